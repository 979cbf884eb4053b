/*
 * Checked exception that adds nothing to Exception; the single-argument constructor stores a
 * message for later retrieval.
 */
package com.bellatra.exception;

public class toBeContinuedException extends Exception {
	private static final long serialVersionUID = -8239562433766138401L;

	public toBeContinuedException() {
		super();
	}
	
	public toBeContinuedException(String message)
	{
		super(message);
	}
}
