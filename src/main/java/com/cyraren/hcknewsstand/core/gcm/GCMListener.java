/*
 * Callback that receives the registration id after it has been stored.
 */
package com.cyraren.hcknewsstand.core.gcm;

public interface GCMListener {
	public void OnRegistered( String registrationId );
}
