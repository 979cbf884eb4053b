/*
 * Wraps each operation of the publication web service as a static method. Each method packs its
 * arguments into form pairs and posts them through NetManager.postHtml to WEB_SERVICE_URL plus the
 * operation name, with an adapter that receives the reply. Each reply handler unwraps the text
 * with formatResult, and most then use isError to tell plain-text errors from JSON. They map JSON
 * fields onto model objects for one WebServiceInterface method, or call OnError. The static
 * mcontext and errorMessage feed the error toast of ExpiredSubscriptionRequester, and the static
 * requests list holds back repeat cover-thumbnail requests while one is outstanding.
 */
package com.cyraren.hcknewsstand.core;

import android.content.Context;

import com.cyraren.hcknewsstand.core.object.CoverThumbnail;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.IssuePageThumbnail;
import com.cyraren.hcknewsstand.core.object.Notification;
import com.cyraren.hcknewsstand.core.object.Package;
import com.cyraren.hcknewsstand.core.object.PDFPage;
import com.cyraren.hcknewsstand.core.object.Subscriber;
import com.cyraren.hcknewsstand.core.object.TOCObject;
import com.cyraren.hcknewsstand.core.object.TableOfContent;
import com.cyraren.hcknewsstand.core.object.Title;
import android.util.Base64;
import com.mellavan.netlib.NetManager;
import com.mellavan.netlib.WebRequestAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
	// The system property hcknewsstand.webservice points the app at another host, such as the stand-in in stubs/
	static final String WEB_SERVICE_URL = System.getProperty("hcknewsstand.webservice", "http://ws.newsstand.example/v1/WebService/wsPublication.asmx");
	/**
	 * Only stores the context in the static mcontext, so each new instance replaces the context
	 * that every user of the class shares, the error toast included.
	 */
	public WebService(Context FormActivity)
	{
		mcontext = FormActivity;
	}
	public static Context mcontext;
	/**
	 * Cover-thumbnail requests still awaiting a reply; getIssueCoverThumbnail holds this Vector's
	 * monitor while it checks and adds entries.
	 */
	static Vector<Request> requests = new Vector<Request>();

	/**
	 * An entry in requests recording which device and issue a cover thumbnail was asked for.
	 */
	public static class Request{
		String tag;
		String issueCoverThumbnail_deviceUniqueID;
		String issueCoverThumbnail_issueID;
	}
	
// ==========================================Web Service Method======================================================

	public static void authenticateUser(final String username, final String password, final String deviceCode, final WebServiceInterface callback)
	{
		// The credentials and device code go as form fields; a good reply is one object with a
		// DeviceCollection array, a top-level Status and a SubscriberObject.
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("username", username) );
		data.add( new BasicNameValuePair("password", password) );
		data.add( new BasicNameValuePair("deviceCode", deviceCode) );
		
		// Declared inside the method, so it captures this call's callback; most operations below
		// define their own class of this name.
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					Subscriber item = new Subscriber();
					JSONArray jArray;
					try {
						JSONObject jobjTmp = new JSONObject(result);
						jArray = jobjTmp.getJSONArray("DeviceCollection");
						for (int j = 0; j < jArray.length(); j++) {
							JSONObject jsonObj = jArray.getJSONObject(j);
							// Only the device entry whose code matches Engine.getDeviceCode()
							// fills deviceUniqueId and status, and status comes from the reply's
							// top level, not the entry. With no match both stay as Subscriber
							// leaves them, and with several matches the last one wins.
							if (jsonObj.getString("DeviceCode").equals(Engine.getDeviceCode())) {
								item.deviceUniqueId = jsonObj.getString("DeviceUniqueId");
								item.status = jobjTmp.getString("Status");
							}
						}

						// Every field read with getString or getInt must be present, or the
						// JSONException skips OnUserAuthenticated and reports OnError instead.
						JSONObject jsonObj = jobjTmp.getJSONObject("SubscriberObject");
						item.subscriberID = jsonObj.getInt("SubscriberId");
						item.subscriberName = jsonObj.getString("SubscriberName");
						item.subscriberType = jsonObj.getString("SubscriberType");
						item.title = jsonObj.getString("Title");
						item.jobTitle = jsonObj.getString("JobTitle");
						item.company = jsonObj.getString("Company");
						item.deliverTo = jsonObj.getString("DeliverTo");
						item.address1 = jsonObj.getString("Address1");
						item.address2 = jsonObj.getString("Address2");
						item.city = jsonObj.getString("City");
						item.postCode = jsonObj.getString("Postcode");
						item.state = jsonObj.getString("State");
						item.country = jsonObj.getString("Country");
						item.email = jsonObj.getString("Email");

						item.mobile = jsonObj.getString("Mobile");
						item.tel = jsonObj.getString("Tel");
						item.fax = jsonObj.getString("Fax");
						item.vendorName = jsonObj.getString("VendorName");
						item.vendorTel = jsonObj.getString("VendorTel");
						item.ageGroup = jsonObj.getString("AgeGroup");
						// Booleans are read only when isNull is false, so a JSON null or a missing
						// key keeps the Subscriber default instead of failing the whole parse.
						if(!jsonObj.isNull("ReceivedUpdates")) {
							item.receivedUpdates = jsonObj.getBoolean("ReceivedUpdates");
						}
						if(!jsonObj.isNull("AgreeToTerms")) {
							item.agreeToTerms = jsonObj.getBoolean("AgreeToTerms");
						}
						item.createdDate = jsonObj.getString("CreatedDate");
						item.createdBy = jsonObj.getString("CreatedBy");
						item.updatedBy = jsonObj.getString("UpdatedBy");
						item.updatedDate = jsonObj.getString("UpdatedDate");
						item.website = jsonObj.getString("Website");
						item.address3 = jsonObj.getString("Address3");

						if(!jsonObj.isNull("DataImported")) {
							item.dataImported = jsonObj.getBoolean("DataImported");
						}
						item.importComment = jsonObj.getString("ImportComment");
						item.icPassport = jsonObj.getString("ICPassport");
						if(!jsonObj.isNull("SendEmailLoginReminder")) {
							item.sendEmailLoginReminder = jsonObj.getBoolean("SendEmailLoginReminder");
						}
						if(!jsonObj.isNull("AcceptOffer")) {
							item.acceptOffer = jsonObj.getBoolean("AcceptOffer");
						}
						item.subscriberUniqueID = jsonObj.getString("SubscriberUniqueId");

						callback.OnUserAuthenticated(item);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}

				}
			}
		}
		// The operation name becomes a path segment after the base URL, as in
		// .../wsPublication.asmx/AuthenticateUser.
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"AuthenticateUser",data, new NetRequester());
	}

	public static void getAllPricePackage(final WebServiceInterface callback)
	{
		// The operation takes no arguments, so the post carries an empty form.
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					ArrayList<Package> retVal = new ArrayList<Package>();
					JSONArray jArray;
					try {
						// The reply must be a JSON array of package objects; an empty array gives
						// an empty list to OnGetAllPricePackage.
						jArray = new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							Package item = new Package();
							item.id = jsonObj.getInt("PackageId");
							item.name = jsonObj.getString("PackageName");
							item.currency = jsonObj.getString("Currency");
							item.amount = jsonObj.getDouble("Amount");
							retVal.add(item);
						}
						callback.OnGetAllPricePackage(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetAllPricePackage",data, new NetRequester());
	}

	public static void getAllTitles(final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				if(isError(result))
				{
					callback.OnError(result);
					return;
				}
				ArrayList<Title> retVal = new ArrayList<Title>();
				JSONArray jArray;
				try {
					// One item with a missing key fails the whole list through OnError rather than
					// being skipped.
					jArray = new JSONArray(result);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jsonObj = jArray.getJSONObject(i);
						Title item = new Title();
						item.id = jsonObj.getInt("TitleId");
						item.name = jsonObj.getString("TitleName");
						item.publisher = jsonObj.getString("Publisher");
						item.ISBN = jsonObj.getString("ISBN");						
						retVal.add(item);
					}
					callback.OnGetAllTitles(retVal);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.OnError(e.getMessage());
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetAllTitles",data, new NetRequester());
	}
	
	/**
	 * Parses titles as getAllTitles does, but sends the category as a form field and hands the
	 * list to OnGetTitlesByCategory.
	 */
	public static void getTitlesByCategory(String category, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("category", category) );
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					ArrayList<Title> retVal = new ArrayList<Title>();
					JSONArray jArray;
					try {
						jArray = new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							Title item = new Title();
							item.id = jsonObj.getInt("TitleId");
							item.name = jsonObj.getString("TitleName");
							item.publisher = jsonObj.getString("Publisher");
							item.ISBN = jsonObj.getString("ISBN");
							retVal.add(item);
						}
						callback.OnGetTitlesByCategory(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetTitlesByCategory",data, new NetRequester());
	}

	public static void getIssues(String titleID, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("titleId", titleID) );
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{
					callback.OnError(result);				
				}
				else
				{
					ArrayList<Issue> retVal = new ArrayList<Issue>();
					JSONArray jArray;
					try {
						jArray = new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							Issue item = new Issue();
							item.id = jsonObj.getInt("IssueId");
							item.titleID = jsonObj.getInt("TitleId");
							item.name = jsonObj.getString("IssueName");							
							// the date comes as "/Date(millis)/"; take the number between the parentheses
							String temp = jsonObj.getString("IssuePubDate");
							int start = temp.indexOf("(")+1;
							int end = temp.indexOf(")");
							// Example: "/Date(1500)/" has "(" at index 5 and ")" at 10, so start
							// is 6, length is 4 and substring(6, 10) gives "1500".
							int length = end-start;
							item.publicationDate = Long.parseLong(temp.substring(start, start+length));
							item.totalPage = jsonObj.getInt("TotalPage");							
							retVal.add(item);
						}
						
						callback.OnGetIssues(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetIssues",data, new NetRequester());
	}

	/**
	 * Unlike getIssues, also reads each issue's Url, SubscriptionUniqueId, UpdatedDate and
	 * Category list, and passes onError messages on to the caller.
	 */
	public static void getSubscriberIssues(String subscriberUniqueId, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("subscriberUniqueId", subscriberUniqueId) );

		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)
			{
				result = formatResult(result);

				if(isError(result))
				{
					callback.OnError(result);
				}
				else
				{
					ArrayList<Issue> retVal = new ArrayList<Issue>();
					JSONArray jArray;
					try {
						jArray = new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							Issue item = new Issue();
							item.id = jsonObj.getInt("IssueId");
							item.titleID = jsonObj.getInt("TitleId");
							item.name = jsonObj.getString("IssueName");
							// Strips the "/Date(" prefix and ")/" suffix, so "/Date(1500)/" parses
							// as 1500.
							item.publicationDate = Long.parseLong(jsonObj.getString("IssuePubDate").replace("/Date(", "").replace(")/", ""));
							item.totalPage = jsonObj.getInt("TotalPage");
							item.url = jsonObj.getString("Url");
							item.subscriptionUniqueId = jsonObj.getString("SubscriptionUniqueId");
							item.updatedDate = Long.parseLong(jsonObj.getString("UpdatedDate").replace("/Date(", "").replace(")/", ""));

							// Category names are appended in array order to the issue's category
							// list.
							JSONArray categoriesArr = jsonObj.getJSONArray("Category");
							for (int j = 0; j < categoriesArr.length(); j++) {
								JSONObject categoryObj = categoriesArr.getJSONObject(j);
								item.category.add(categoryObj.getString("CategoryName"));
							}
							retVal.add(item);
						}

						callback.OnGetSubsribersIssue(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}

				}
			}

			/**
			 * Passes any message given to onError on to the caller's OnError.
			 */
			@Override
			public void onError(String msg) {
				callback.OnError(msg);
			}
		}

		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetSubscriberIssues",data, new NetRequester());
	}

	public static void getTableOfContents(String issueId, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("issueId", issueId) );
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					TableOfContent retVal = new TableOfContent();
					JSONObject jsonObjTmp;
					JSONArray TOCObjectArr;
					try {
						// The reply is one object: a top-level issueId (lower-case i) and TOCType,
						// then a TOCObject array whose entries become items in the same order.
						jsonObjTmp = new JSONObject(result);
						
						retVal.issueID = jsonObjTmp.getInt("issueId");
						retVal.tocType = jsonObjTmp.getString("TOCType");
						
						
						TOCObjectArr = jsonObjTmp.getJSONArray("TOCObject");
						for (int i = 0; i < TOCObjectArr.length(); i++) {
							JSONObject jsonObj = TOCObjectArr.getJSONObject(i);
							
							TOCObject item = new TOCObject();
							item.id = jsonObj.getInt("Toc_Id");
							item.pageNo = jsonObj.getInt("PageNo");
							item.sectionId = jsonObj.getInt("SectionId");
							item.articleTitle = jsonObj.getString("ArticleTitle");
							item.articleDescription = jsonObj.getString("ArticleDescription");
							item.issueID = jsonObj.getInt("IssueId");
							item.sectionID1 = jsonObj.getInt("SectionId1");
							item.sectionName = jsonObj.getString("SectionName");
							item.titleID = jsonObj.getInt("TitleId");
							item.url = jsonObj.getString("Url");
							retVal.tocObject.add(item);
						}
						callback.OnGetTableOfContent(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetTableOfContents",data, new NetRequester());
	}
	
	public static void getIssuePage(String deviceUniqueId, String issueId, String pageNo, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("deviceUniqueId", deviceUniqueId));
		data.add( new BasicNameValuePair("issueId", issueId));
		data.add( new BasicNameValuePair("pageNo", pageNo) );
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					PDFPage retVal = new PDFPage();
					JSONObject jobj;
					try {
						jobj = new JSONObject(result);
						retVal.issueID = jobj.getInt("IssueId");
						retVal.issuePage = jobj.getInt("IssuePage");
						// PDFData holds the page as Base64 text, decoded whole into one byte array
						// with the DEFAULT flag (0).
						String data = jobj.getString("PDFData");
						try
						{
							retVal.data = Base64.decode(data, 0);
						}
						catch (Exception | OutOfMemoryError e)
						{
							// Only a hint that the runtime may collect garbage before the error is
							// reported.
							System.gc();
							callback.OnError("Out of memory");
							return;
						}
						
						callback.OnGetIssuePage(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetIssuePage",data, new NetRequester());
	}


	public static void getIssueCoverThumbnail(final String deviceUniqueID, final String issueID, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("deviceUniqueId", deviceUniqueID));
		data.add( new BasicNameValuePair("issueId", issueID));

		// skip the call while the same thumbnail request is still pending
		synchronized (WebService.requests) {
			boolean found = false;
			// Vector methods lock the same monitor, so the list cannot change between this scan
			// and the add below.
			for(int i =0; i< WebService.requests.size(); i++){
				Request req = WebService.requests.get(i);
				if (req.issueCoverThumbnail_deviceUniqueID == deviceUniqueID && req.issueCoverThumbnail_issueID == issueID) {
					found = true;
				}
			}

			// A repeat call returns without any callback, so only the first caller hears about
			// this cover.
			if (found) {
				return;
			}
			Request request = new Request();
			request.tag = "getIssueCoverThumbnail";
			request.issueCoverThumbnail_deviceUniqueID = deviceUniqueID;
			request.issueCoverThumbnail_issueID = issueID;
			WebService.requests.add(request);

			class NetRequester extends WebRequestAdapter
			{
				@Override
				public void onGetResult(String result)
				{
					// The pending entry goes before the reply is parsed, so a later call for the
					// same cover is sent again even after an error reply; this is the only place
					// entries are removed.
					for(int i =0; i< WebService.requests.size(); i++){
						Request req = WebService.requests.get(i);
						if (req.issueCoverThumbnail_deviceUniqueID == deviceUniqueID && req.issueCoverThumbnail_issueID == issueID) {
							// Only the first matching entry is removed; break ends the scan.
							WebService.requests.remove(i);
							break;
						}
					}

					result = formatResult(result);

					if(isError(result))
					{
						callback.OnError(result);
					}
					else
					{
						CoverThumbnail retVal = new CoverThumbnail();
						JSONObject jobj;
						try {
							jobj = new JSONObject(result);
							retVal.issueID = jobj.getInt("IssueId");
							retVal.issuePage = jobj.getInt("IssuePage");
							// Unlike getIssuePage, the thumbnail's PDFData is kept as the reply's
							// string without decoding.
							retVal.data = jobj.getString("PDFData");

							callback.OnGetIssueCoverThumbnail(retVal);
						} catch (JSONException e) {
							e.printStackTrace();
							callback.OnError(e.getMessage());
						}

					}
				}
			}

			NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetIssueCoverImageThumbnail",data, new NetRequester());
		}
	}

	public static void getIssuePageThumbnail(String deviceUniqueID, String issueID, String pageNo, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("deviceUniqueId", deviceUniqueID));
		data.add( new BasicNameValuePair("issueId", issueID));
		data.add( new BasicNameValuePair("pageNo", pageNo) );
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				if(isError(result))
				{		
					callback.OnError(result);				
				}
				else
				{
					IssuePageThumbnail retVal = new IssuePageThumbnail();
					JSONObject jobj;
					try {
						jobj = new JSONObject(result);
						retVal.issueID = jobj.getInt("IssueId");
						retVal.issuePage = jobj.getInt("IssuePage");
						// As with the cover thumbnail, PDFData is stored as the reply's string
						// without decoding.
						retVal.data = jobj.getString("PDFData");
						
						callback.OnGetIssuePageThumbnail(retVal);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.OnError(e.getMessage());
					}
					
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetIssuePageImageThumbnail",data, new NetRequester());
	}
	
	public static void insertSubscription(String subsriberUniqueId, String packageId, String currency, String amount, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("subscriberUniqueId", subsriberUniqueId));
		data.add( new BasicNameValuePair("packageId", packageId));
		data.add( new BasicNameValuePair("currency", currency));
		data.add( new BasicNameValuePair("amount", amount));
		
		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)  
			{
				result = formatResult(result);
				
				// Only an error reply reaches the callback, through OnError.
				if(isError(result))
				{		
					callback.OnError(result);				
				}
			}
		}
		
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"InsertSubscription",data, new NetRequester());
	}

	public static void getNotification(String deviceOS, String appVersion, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("deviceOS", deviceOS));
		data.add( new BasicNameValuePair("appVersion", appVersion));

		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)
			{
				result = formatResult(result);

				if(isError(result))
				{
					callback.OnError(result);
				}
				else
				{
					// The catch takes any exception, not only JSONException, so each parse failure
					// reaches OnError with its message.
					try
					{
						ArrayList<Notification> retVal = new ArrayList<Notification>();
						JSONArray jArray;

						jArray = new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							Notification item = new Notification();
							item.id = jsonObj.getString("NotificationId");
							item.messageType = jsonObj.getString("MessageType");
							item.message = jsonObj.getString("Message");
							retVal.add(item);
						}
						// An empty array still calls OnGetNotification, with an empty list.
						callback.OnGetNotification(retVal);
					}
					catch (final Exception ex)
					{
						callback.OnError(ex.getMessage());
					}
				}
			}

			/**
			 * Passes any message given to onError on to the caller's OnError.
			 */
			@Override
			public void onError(String msg)
			{
				callback.OnError(msg);
			}
		}

		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetNotification",data, new NetRequester());
	}

	public static void getExpiredSubscription(final String subscriberUniqueId, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("subscriberUniqueId", subscriberUniqueId));

		// ExpiredSubscriptionRequester is built here, so its toast Handler belongs to the calling
		// thread, and an error reply is both shown and passed to OnError.
		NetManager.postHtml(WEB_SERVICE_URL+"/"+"GetExpiredSubscription",data, new ExpiredSubscriptionRequester(callback));
	}

	public static void registerNewUser(final String name, final String email, final String password, final String deviceCode, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("subscriberName", name));
		data.add( new BasicNameValuePair("subscriberEmail", email));
		data.add( new BasicNameValuePair("password", password));
		data.add( new BasicNameValuePair("deviceCode", deviceCode));

		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)
			{
				result = formatResult(result);
				// Success needs the unwrapped text to equal "Success" ignoring case; isError is
				// not used, and any other text, an error or a payload, comes back as false with
				// that text.
				if (result.equalsIgnoreCase("Success")) {
					callback.OnRegisterNewUser(true, result);
				} else {
					callback.OnRegisterNewUser(false, result);
				}
			}
		}

		NetManager.postHtml(WEB_SERVICE_URL+"/"+"RegisterNewUser",data, new NetRequester());
	}

	public static void updateDeviceByDeviceCode(final String deviceCode, final String deviceName, final String deviceModel, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("deviceCode", deviceCode));
		data.add( new BasicNameValuePair("deviceName", deviceName));
		data.add( new BasicNameValuePair("deviceModel", deviceModel));

		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)
			{
				result = formatResult(result);
			}
		}

		NetManager.postHtml(WEB_SERVICE_URL+"/"+"UpdateDeviceByDeviceCode",data, new NetRequester());
	}

	public static void updateSubscriptionStatus(final String subscriptionUniqueId, final String status, final WebServiceInterface callback)
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add( new BasicNameValuePair("subscriptionUniqueId", subscriptionUniqueId));
		data.add( new BasicNameValuePair("status", status));

		class NetRequester extends WebRequestAdapter
		{
			@Override
			public void onGetResult(String result)
			{
				result = formatResult(result);
			}
		}

		NetManager.postHtml(WEB_SERVICE_URL+"/"+"UpdateSubscriptionStatus",data, new NetRequester());
	}
	
// ==========================================Helper Method======================================================
	
	// strips the XML declaration and the <string> wrapper around the service's payload
	static String formatResult(String rawResult)
	{
		rawResult = Parser_Delete(rawResult, "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		rawResult = Parser_Delete(rawResult, "<string xmlns=\"http://tempuri.org/\">");
		// a fault page without the wrapper is handed on whole, as the error it is
		int end = rawResult.indexOf("</string>");
		// Cuts at the first closing tag, dropping anything after it.
		if (end != -1) rawResult = rawResult.substring(0, end);
		return rawResult;
	}

	/**
	 * Returns the text after the first occurrence of DeleteTxt, or the input unchanged when it is
	 * absent; for ("ab<x>cd", "<x>") the result is "cd".
	 */
	private static String Parser_Delete(String Originaltxt, String DeleteTxt)
	{
		int IndexP1 = Originaltxt.indexOf(DeleteTxt);
		if (IndexP1 == -1) return Originaltxt;
		return Originaltxt.substring(IndexP1+DeleteTxt.length());		
	}
	
	// an error is plain text; a payload is JSON, an empty list included
	static boolean isError(String result)
	{
		// For example "[]" and "{\"a\":1}" count as payload, while "Success", "[1,2]" or "[ ]"
		// count as errors, and plain text holding a "{" counts as payload.
		if(result.contains("{") || result.trim().equals("[]"))
			return false;
		return true;
	}

	/**
	 * Written on each expired-subscription reply and read by ErrorToastCallback; one static value
	 * shared by all requests.
	 */
	public static String errorMessage;

}
