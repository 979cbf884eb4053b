/*
 * Plain data holder for a message with its id and type.
 */
package com.cyraren.hcknewsstand.core.object;

public class Notification {
	public String id;
	public String message;
	public String messageType;
}
