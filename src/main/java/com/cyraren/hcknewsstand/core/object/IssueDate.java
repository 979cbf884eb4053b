/*
 * Pairs a year string with a list of month strings.
 */
package com.cyraren.hcknewsstand.core.object;

import java.util.ArrayList;

public class IssueDate {
	public String year = "";
	public ArrayList<String> months = new ArrayList<String>( );
}
