/*
 * Checked exception adding no behavior to Exception; construct it bare or with a message string
 * for callers.
 */
package com.bellatra.exception;

public class searchNotFoundException extends Exception {

	private static final long serialVersionUID = 4946885427679704403L;

	public searchNotFoundException() {
		super();
	}
	
	public searchNotFoundException(String message)
	{
		super(message);
	}
}
