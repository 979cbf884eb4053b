/*
 * Pairs an issue with one PDF file's path. isBlank checks for an empty path.
 */
package com.bellatra.reader;

import com.cyraren.hcknewsstand.core.object.Issue;

public class PDF {
	public Issue issue;
	public String path;
	
	public PDF(Issue issue, String path){
		this.issue = issue;
		this.path = path;
	}
	
	public boolean isBlank(){
		return path.equals("");
	}
}
