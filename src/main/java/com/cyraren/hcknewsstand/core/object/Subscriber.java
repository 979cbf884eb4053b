/*
 * Plain data holder for a subscriber's profile: identity, contact and address details, audit
 * fields, vendor details and consent flags. All text values, including the created and updated
 * dates, are kept as strings, and every boolean flag starts as false.
 */
package com.cyraren.hcknewsstand.core.object;

public class Subscriber {
	public int subscriberID;
	public String subscriberName;
	public String subscriberType;
	public String ageGroup;
	public String subscriberUniqueID;
	
	public String email;
	public String jobTitle;
	public String company;

	public String address1;
	public String address2;
	public String address3;
	public String postCode;
	public String city;
	public String state;
	public String country;
	public String tel;
	public String fax;
	public String mobile;
	
	public String createdDate;
	public String createdBy;
	public String updatedDate;
	public String updatedBy;
	public String status;
	
	public String importComment;
	public String title;
	
	public String deliverTo;
	public String vendorName;
	public String vendorTel;
	public String website;
	public String icPassport;
	public String deviceUniqueId;
	
	public boolean receivedUpdates = false;
	public boolean agreeToTerms = false;
	public boolean dataImported = false;
	public boolean sendEmailLoginReminder = false;
	public boolean acceptOffer = false;
}
