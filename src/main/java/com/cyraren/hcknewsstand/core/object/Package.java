/*
 * Plain data holder for a package's id, name, amount and currency.
 */
package com.cyraren.hcknewsstand.core.object;

public class Package {
	public double amount;
	public int id;
	public String name;
	public String currency;
}
