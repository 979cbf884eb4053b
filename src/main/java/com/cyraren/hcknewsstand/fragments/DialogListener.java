/*
 * Callback contract that NoticeDialogFragment invokes when its Close button is pressed.
 */
package com.cyraren.hcknewsstand.fragments;

public interface DialogListener {
	public void onDialogClose();
}
