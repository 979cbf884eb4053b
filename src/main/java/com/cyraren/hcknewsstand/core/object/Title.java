/*
 * Title record whose fields start with placeholder values until they are filled.
 */
package com.cyraren.hcknewsstand.core.object;

public class Title{
	public int id = 0;
	public String name = "Unknown Title";
	public String publisher = "Unknown Publisher";
	public String ISBN = "0";
}
