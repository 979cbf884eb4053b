/*
 * Checked exception with no extra state; the message constructor forwards its text, the other
 * leaves it unset.
 */
package com.bellatra.exception;

public class passwordException extends Exception {
	private static final long serialVersionUID = 7677693059429599922L;

	public passwordException() {
		super();
	}
	
	public passwordException(String message)
	{
		super(message);
	}
}
