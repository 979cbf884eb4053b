/*
 * Checked exception adding nothing to Exception beyond an optional message passed to the
 * superclass constructor.
 */
package com.bellatra.exception;

public class memoryException extends Exception {
	private static final long serialVersionUID = 9089324558358476427L;

	public memoryException() {
		super();
	}
	
	public memoryException(String message)
	{
		super(message);
	}
}
