/*
 * Plain data holder pairing a name with its description text.
 */
package com.cyraren.hcknewsstand.core.object;

public class Book{
	public String name;
	public CharSequence description;
}
