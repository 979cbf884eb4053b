/*
 * Checked exception that only wraps an optional message; it has no other fields or behavior.
 */
package com.bellatra.exception;

public class parameterException extends Exception {
	private static final long serialVersionUID = -5078779351560862303L;

	public parameterException() {
		super();
	}
	
	public parameterException(String message)
	{
		super(message);
	}
}
