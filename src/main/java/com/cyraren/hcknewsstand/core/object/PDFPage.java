/*
 * Holds the raw bytes of one page, keyed by issue, title and page.
 */
package com.cyraren.hcknewsstand.core.object;

public class PDFPage {
	public int issueID;
	public int titleID;
	public int issuePage;
	public byte[] data;
}
