/*
 * Describes an expired subscription. getHash joins all five fields in order and trims the outer
 * whitespace; a null field is appended as "null".
 */
package com.cyraren.hcknewsstand.core.object;

public class ExpiredSubscriptionNotice {
	public String packageId;
	public String packageName;
	public String titleId;
	public String titleName;
	public String message;

	public String getHash(){
		StringBuilder string = new StringBuilder();
		
		string.append(packageId);
		string.append(packageName);
		string.append(titleId);
		string.append(titleName);
		string.append(message);
		
		return string.toString().trim();
	}
}
