/*
 * Checked exception with no state or logic of its own, built either bare or with a message text.
 */
package com.bellatra.exception;

public class unparsedPageException extends Exception{

	private static final long serialVersionUID = -8888918295071067995L;

	public unparsedPageException() {
		super();
	}
	
	public unparsedPageException(String message)
	{
		super(message);
	}
}
