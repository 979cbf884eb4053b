/*
 * Holds an issue's table-of-contents type and its list of entries.
 */
package com.cyraren.hcknewsstand.core.object;

import java.util.ArrayList;

public class TableOfContent {
	public int issueID;
	public String tocType;
	public ArrayList<TOCObject> tocObject = new ArrayList<TOCObject>();
}
