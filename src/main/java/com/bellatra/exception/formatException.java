/*
 * Checked exception that only carries an optional message; it adds no state or behavior to
 * Exception.
 */
package com.bellatra.exception;

public class formatException extends Exception {
	private static final long serialVersionUID = -8233216374385182599L;

	public formatException() {
		super();
	}
	
	public formatException(String message)
	{
		super(message);
	}
}
