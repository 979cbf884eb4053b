/*
 * Callback contract with one hook for a cancelled progress dialog.
 */
package com.cyraren.hcknewsstand.dialog;

public interface ProgressionDialogInterface {
	public void onCancelled();
}
