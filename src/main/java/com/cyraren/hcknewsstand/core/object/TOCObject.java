/*
 * Plain data holder for one table-of-contents entry, linking an article to its section, title,
 * issue and page.
 */
package com.cyraren.hcknewsstand.core.object;

public class TOCObject {
	public int id;
	public String articleTitle;
	public String articleDescription;
	public String url;
	public String sectionName;
	public int sectionId;
	public int sectionID1;
	public int titleID;
	public int issueID;
	public int pageNo;
	
}
