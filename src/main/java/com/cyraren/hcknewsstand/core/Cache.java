/*
 * Keeps the current subscriber, that subscriber's issues, the title list and two lists of notice
 * hashes in static fields, and mirrors each to its own named TextDB database. Each save method
 * clears its database's objects, rebuilds one TextDBObject per entry with every field turned into
 * a string key, then writes the database through Engine.context. Each load method reads the
 * database back and rebuilds the matching field from those keys, and each delete method empties
 * the in-memory copy and removes the stored database. Two lookup methods search the loaded issues
 * by id pair or by name prefix.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.KTrack;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.Subscriber;
import com.cyraren.hcknewsstand.core.object.Title;
import com.mellavan.textdb.TextDB;
import com.mellavan.textdb.core.Database;
import com.mellavan.textdb.core.Key;
import com.mellavan.textdb.object.TextDBObject;

import java.util.ArrayList;

public class Cache {
	/**
	 * Set by loadSubscriber from the stored record and cleared by deleteSubscriber; saveSubscriber
	 * reads every field from it.
	 */
	public static Subscriber subscriber = null;
	/**
	 * Filled by loadSubscriberIssues, written back by saveSubscriberIssues and searched by both
	 * lookups.
	 */
	public static ArrayList<Issue> subscriberIssues = new ArrayList<Issue>();
	/**
	 * Each hash is stored as its own object under the key "hash" in the expirynoticehash database.
	 */
	public static ArrayList<String> expiryNoticeHash = new ArrayList<String>();
	public static ArrayList<String> noticeHash = new ArrayList<String>();
	/**
	 * Mirrored to the titles database as id, name, publisher and ISBN keys.
	 */
	public static ArrayList<Title> titleList = new ArrayList<Title>();
	public static KTrack kTracker;
	/**
	 * Returns the first issue whose id and titleID both match, or null; id 5 under title 2 does
	 * not match id 5 under title 3.
	 */
	public static Issue getIssueById(int id, int titleID){
		Issue issue;
		for(int i=0;i< subscriberIssues.size();i++){
			issue = subscriberIssues.get(i);
			if(issue.id == id && issue.titleID == titleID)
				return issue;
				
		}
		
		return null;
	}
	/**
	 * Matches by prefix, not equality: the given text only has to start with an issue's name, so
	 * "Vol 10" finds an earlier issue named "Vol 1" before one named "Vol 10". Returns null if
	 * nothing matches.
	 */
	public static Issue getIssueByName(String name){
		Issue issue;
		for(int i=0;i< subscriberIssues.size();i++){
			issue = subscriberIssues.get(i);
			if(name.startsWith(issue.name))
				return issue;
				
		}
		return null;
	}
	/**
	 * Rebuilds the subscriberissues database from the list, storing numbers as text and each list
	 * as items joined with a trailing ';'.
	 */
	public static void saveSubscriberIssues() {
		Database subscriberIssueDB = TextDB.getDatabase("subscriberissues");
		// Clearing first makes the stored database hold exactly the current list rather than old
		// objects plus new ones.
		subscriberIssueDB.objects.clear();
		for (int i = 0; i < subscriberIssues.size(); i++) {
			Issue issue = subscriberIssues.get(i);
			TextDBObject obj = new TextDBObject();
			obj.addKey(new Key("id", ""+issue.id));
			obj.addKey(new Key("titleID", ""+issue.titleID));
			obj.addKey(new Key("name", issue.name));
			
			obj.addKey(new Key("url", issue.url));
			obj.addKey(new Key("publicationDate", ""+issue.publicationDate));
			obj.addKey(new Key("lastSeenPage", ""+issue.lastSeenPage));
			obj.addKey(new Key("totalPage", ""+issue.totalPage));
			obj.addKey(new Key("updatedDate", ""+issue.updatedDate));
			// Categories [a, b] become "a;b;", and an empty list becomes empty text, which
			// loadSubscriberIssues skips when reading.
			String category = "";
			for (int j = 0; j < issue.category.size(); j++) {
				category += issue.category.get(j) + ";";
				
			}
			obj.addKey(new Key("category", category));
			// Bookmarks [3, 7] become "3;7;", and loadSubscriberIssues parses each piece back with
			// Integer.parseInt.
			String bookmark = "";
			for (int j = 0; j < issue.bookmark.size(); j++) {
				bookmark += issue.bookmark.get(j) + ";";
			}
			obj.addKey(new Key("bookmark", bookmark));
			subscriberIssueDB.addObject(obj);
		}
		TextDB.saveDB("subscriberissues", Engine.context);
	}
	/**
	 * Writes the one subscriber as the only object in the subscriber database; subscriber must be
	 * non-null, since its fields are read straight away.
	 */
	public static void saveSubscriber() {
		Database subscriberDB = TextDB.getDatabase("subscriber");
		subscriberDB.objects.clear();
		TextDBObject obj = new TextDBObject();
		
		obj.addKey(new Key("deviceUniqueId",subscriber.deviceUniqueId));
		obj.addKey(new Key("status", subscriber.status));
		// Numeric fields are turned into text by concatenation; loadSubscriber reads subscriberID
		// back with getKeyAsInt.
		obj.addKey(new Key("subscriberID", ""+subscriber.subscriberID));
		obj.addKey(new Key("subscriberName", subscriber.subscriberName));
		obj.addKey(new Key("subscriberType", subscriber.subscriberType));
		obj.addKey(new Key("title", subscriber.title));
		obj.addKey(new Key("icPassport", subscriber.icPassport));
		obj.addKey(new Key("jobTitle", subscriber.jobTitle));
		obj.addKey(new Key("company", subscriber.company));
		obj.addKey(new Key("deliverTo", subscriber.deliverTo));
		obj.addKey(new Key("address1", subscriber.address1));
		obj.addKey(new Key("address2", subscriber.address2));
		obj.addKey(new Key("city", subscriber.city));
		obj.addKey(new Key("postCode", ""+subscriber.postCode));
		obj.addKey(new Key("state", subscriber.state));
		obj.addKey(new Key("country", subscriber.country));
		obj.addKey(new Key("email", subscriber.email));
		obj.addKey(new Key("mobile", subscriber.mobile));
		obj.addKey(new Key("tel", subscriber.tel));
		obj.addKey(new Key("fax", subscriber.fax));
		obj.addKey(new Key("vendorName", subscriber.vendorName));
		obj.addKey(new Key("vendorTel", subscriber.vendorTel));
		obj.addKey(new Key("ageGroup", subscriber.ageGroup));
		obj.addKey(new Key("receivedUpdates", subscriber.receivedUpdates));
		obj.addKey(new Key("agreeToTerms", subscriber.agreeToTerms));
		obj.addKey(new Key("createdDate", subscriber.createdDate));
		obj.addKey(new Key("createdBy", subscriber.createdBy));
		obj.addKey(new Key("updatedBy", subscriber.updatedBy));
		obj.addKey(new Key("updatedDate", subscriber.updatedDate));
		obj.addKey(new Key("website", subscriber.website));
		obj.addKey(new Key("address3", subscriber.address3));
		obj.addKey(new Key("dataImported", subscriber.dataImported));
		obj.addKey(new Key("importComment", subscriber.importComment));
		obj.addKey(new Key("agreeToTerms", subscriber.icPassport));
		obj.addKey(new Key("sendEmailLoginReminder", subscriber.sendEmailLoginReminder));
		obj.addKey(new Key("acceptOffer", subscriber.acceptOffer));
		obj.addKey(new Key("subscriberUniqueID", subscriber.subscriberUniqueID));

		subscriberDB.addObject(obj);
		TextDB.saveDB("subscriber", Engine.context);
	}
	/**
	 * Replaces the in-memory issues with the stored ones. The list is cleared before parsing, so a
	 * non-numeric id, date or page value throws out of the method and leaves only the issues read
	 * before it.
	 */
	public static void loadSubscriberIssues() {
		TextDB.loadDB("subscriberissues", Engine.context);
		Database subscriberIssueDB = TextDB.getDatabase("subscriberissues");
		subscriberIssues.clear();
		for (int i = 0; i < subscriberIssueDB.objects.size(); i++) {
			TextDBObject obj = subscriberIssueDB.objects.get(i);
			Issue issue = new Issue();
			issue.id = Integer.parseInt(obj.getKey("id").value);
			issue.name = obj.getKey("name").value;
			
			issue.url = obj.getKey("url").value;
			issue.publicationDate = Long.parseLong(obj.getKey("publicationDate").value);
			issue.lastSeenPage = Integer.parseInt(obj.getKey("lastSeenPage").value);
			issue.titleID = Integer.parseInt(obj.getKey("titleID").value);
			issue.totalPage = Integer.parseInt(obj.getKey("totalPage").value);
			// updatedDate is optional here: records without that key keep the Issue's default
			// value.
			if(obj.getKey("updatedDate")!=null)issue.updatedDate = Long.parseLong(obj.getKey("updatedDate").value);
			// Any exception while reading categories, such as a missing key, is swallowed, and the
			// issue keeps whatever categories were added before it.
			try{
				String category[] = obj.getKey("category").value.split(";");
				for(int j = 0; j < category.length; j++){
					// no categories are saved as empty text, which splits into one empty entry
					if(category[j].length() != 0) issue.category.add(category[j]);
					
				}
				
			}
			catch(Exception e){
				
			}
			// "3;7;" splits into "3" and "7" because split drops trailing empty strings. Empty
			// text splits into one empty entry whose parseInt throws and is caught, leaving no
			// bookmarks. A bad entry stops the remaining bookmarks of that issue but still keeps
			// the issue.
			try{
				String bookmark[] = obj.getKey("bookmark").value.split(";");
				for(int j = 0; j < bookmark.length; j++){
					issue.bookmark.add(Integer.parseInt(bookmark[j]));
					
				}
				
			}
			catch(Exception e){
				
			}
			subscriberIssues.add(issue);
		}
	}
	/**
	 * Sets subscriber from the stored records: with several records the last one wins, and with
	 * none the current value stays unchanged.
	 */
	public static void loadSubscriber() {
		TextDB.loadDB("subscriber", Engine.context);
		Database subscriberDB = TextDB.getDatabase("subscriber");
		if (subscriberDB != null) {
			for (int i = 0; i < subscriberDB.objects.size(); i++) {
				TextDBObject obj = subscriberDB.objects.get(i);
				Subscriber sub = new Subscriber();
				// Boolean keys are read with getKeyAsBool and subscriberID with getKeyAsInt; every
				// other field is taken as raw text.
				sub.acceptOffer = obj.getKey("acceptOffer").getKeyAsBool();
				sub.address1 = obj.getKey("address1").value;
				sub.address2 = obj.getKey("address2").value;
				sub.address3 = obj.getKey("address3").value;
				sub.ageGroup = obj.getKey("ageGroup").value;
				sub.agreeToTerms = obj.getKey("agreeToTerms").getKeyAsBool();
				sub.city = obj.getKey("city").value;
				sub.company = obj.getKey("company").value;
				sub.country = obj.getKey("country").value;
				sub.createdBy = obj.getKey("createdBy").value;
				sub.createdDate = obj.getKey("createdDate").value;
				sub.dataImported = obj.getKey("dataImported").getKeyAsBool();
				sub.deliverTo = obj.getKey("deliverTo").value;
				sub.deviceUniqueId = obj.getKey("deviceUniqueId").value;
				sub.email = obj.getKey("email").value;
				sub.fax = obj.getKey("fax").value;
				sub.icPassport = obj.getKey("icPassport").value;
				sub.importComment = obj.getKey("importComment").value;
				sub.jobTitle = obj.getKey("jobTitle").value;
				sub.mobile = obj.getKey("mobile").value;
				sub.postCode = obj.getKey("postCode").value;
				sub.receivedUpdates = obj.getKey("receivedUpdates").getKeyAsBool();
				sub.sendEmailLoginReminder = obj.getKey("sendEmailLoginReminder").getKeyAsBool();
				
				sub.state = obj.getKey("state").value;
				sub.status = obj.getKey("status").value;
				sub.subscriberID = obj.getKey("subscriberID").getKeyAsInt();
				sub.subscriberName = obj.getKey("subscriberName").value;
				sub.subscriberType = obj.getKey("subscriberType").value;
				sub.subscriberUniqueID = obj.getKey("subscriberUniqueID").value;
				sub.tel = obj.getKey("tel").value;
				sub.title = obj.getKey("title").value;
				sub.updatedBy = obj.getKey("updatedBy").value;
				sub.updatedDate = obj.getKey("updatedDate").value;
				sub.vendorName = obj.getKey("vendorName").value;
				sub.vendorTel = obj.getKey("vendorTel").value;
				sub.website = obj.getKey("website").value;
				subscriber = sub;
					
			}
		}
	}
	/**
	 * The list is cleared before the null check, so if the titles database is missing, titleList
	 * ends up empty.
	 */
	public static void loadTitles() {
		TextDB.loadDB("titles", Engine.context);
		titleList.clear();
		Database titleDB = TextDB.getDatabase("titles");
		if (titleDB != null) {
			for (int i = 0; i < titleDB.objects.size(); i++) {
				TextDBObject obj = titleDB.objects.get(i);
				Title title = new Title();
				title.id = Integer.parseInt(obj.getKey("id").value);
				title.name = obj.getKey("name").value;
				title.publisher = obj.getKey("publisher").value;
				title.ISBN = obj.getKey("ISBN").value;
				titleList.add(title);
					
			}
		}
	}
	/**
	 * Same pattern as saveSubscriberIssues: clear the database, add one object per title in list
	 * order with id as text, then write it.
	 */
	public static void saveTitles() {
		Database titleDB = TextDB.getDatabase("titles");
		titleDB.objects.clear();
		for (int i = 0; i < titleList.size(); i++) {
			Title title = titleList.get(i);
			TextDBObject obj = new TextDBObject();
			obj.addKey(new Key("id", ""+title.id));
			obj.addKey(new Key("name", title.name));
			obj.addKey(new Key("publisher", title.publisher));
			obj.addKey(new Key("ISBN", title.ISBN));
			titleDB.addObject(obj);
		}
		TextDB.saveDB("titles", Engine.context);
	}
	/**
	 * Clears the subscriber in memory and on storage, so a later loadSubscriber finds no record.
	 */
	public static void deleteSubscriber() {
		subscriber = null;
		TextDB.deleteDB("subscriber", Engine.context);
	}
	/**
	 * Empties the in-memory list as well as the stored database, so the lookups return null until
	 * issues are loaded or added again.
	 */
	public static void deleteSubscriberIssues() {
		subscriberIssues.clear();
		TextDB.deleteDB("subscriberissues", Engine.context);
	}
	/**
	 * Stores one object per hash in list order, so loadExpiryNoticeHash restores the same order.
	 */
	public static void saveExpiryNoticeHash() {
		Database db = TextDB.getDatabase("expirynoticehash");
		db.objects.clear();
		for (int i = 0; i < expiryNoticeHash.size(); i++) {
			String hash = expiryNoticeHash.get(i);
			TextDBObject obj = new TextDBObject();
			obj.addKey(new Key("hash", hash));
			db.addObject(obj);
		}
		TextDB.saveDB("expirynoticehash", Engine.context);
	}
	/**
	 * Clears the list before copying every stored "hash" value back into it.
	 */
	public static void loadExpiryNoticeHash() {
		TextDB.loadDB("expirynoticehash", Engine.context);
		Database db = TextDB.getDatabase("expirynoticehash");
		expiryNoticeHash.clear();
		for (int i = 0; i < db.objects.size(); i++) {
			TextDBObject obj = db.objects.get(i);
			expiryNoticeHash.add(obj.getKey("hash").value);
		}
	}
	public static void deleteExpiryNoticeHash() {
		expiryNoticeHash.clear();
		TextDB.deleteDB("expirynoticehash", Engine.context);
	}
	/**
	 * Same layout as saveExpiryNoticeHash but kept in the separate noticehash database, so the two
	 * hash lists stay apart.
	 */
	public static void saveNoticeHash() {
		Database db = TextDB.getDatabase("noticehash");
		db.objects.clear();
		for (int i = 0; i < noticeHash.size(); i++) {
			String hash = noticeHash.get(i);
			TextDBObject obj = new TextDBObject();
			obj.addKey(new Key("hash", hash));
			db.addObject(obj);
		}
		TextDB.saveDB("noticehash", Engine.context);
	}
	/**
	 * Restores noticeHash from its database in stored order, after clearing the list.
	 */
	public static void loadNoticeHash() {
		TextDB.loadDB("noticehash", Engine.context);
		Database db = TextDB.getDatabase("noticehash");
		noticeHash.clear();
		for (int i = 0; i < db.objects.size(); i++) {
			TextDBObject obj = db.objects.get(i);
			noticeHash.add(obj.getKey("hash").value);
		}
	}
	public static void deleteNoticeHash() {
		noticeHash.clear();
		TextDB.deleteDB("noticehash", Engine.context);
	}
	
}
