/*
 * Receives web-service results, one method per kind of response, each carrying the parsed objects
 * for that request. OnError carries error text instead.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.core.object.CoverThumbnail;
import com.cyraren.hcknewsstand.core.object.ExpiredSubscriptionNotice;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.IssuePageThumbnail;
import com.cyraren.hcknewsstand.core.object.Notification;
import com.cyraren.hcknewsstand.core.object.PDFPage;
import com.cyraren.hcknewsstand.core.object.Package;
import com.cyraren.hcknewsstand.core.object.Subscriber;
import com.cyraren.hcknewsstand.core.object.TableOfContent;
import com.cyraren.hcknewsstand.core.object.Title;

import java.util.ArrayList;

public interface WebServiceInterface {
    public void OnError(String error);
    public void OnGetAllPricePackage(ArrayList<Package> pricePackages);
    public void OnGetAllTitles(ArrayList<Title> titles);
    public void OnGetIssueCoverThumbnail(CoverThumbnail thumbnail);
    public void OnGetIssuePage(PDFPage pdfPage);
    public void OnGetIssuePageThumbnail(IssuePageThumbnail pageThumbnail);
    public void OnGetIssues(ArrayList<Issue> issues);
    public void OnGetSubsribersIssue(ArrayList<Issue> subsribersIssues);
    public void OnGetTableOfContent(TableOfContent toc);
    public void OnGetTitlesByCategory(ArrayList<Title> titles);
    /**
     * The methods without parameters carry no data; being called only signals that the request
     * finished.
     */
    public void OnInsertSubscription();
    public void OnRegisterNewUser(boolean isRegistered, String returnMessage);
    public void OnUpdateDeviceByDeviceCode();
    public void OnUpdateSubscriptionStatus();
    public void OnUserAuthenticated(Subscriber subscriber);
    public void OnGetNotification(ArrayList<Notification> notifications);
    public void OnGetExpiredSubscription(ExpiredSubscriptionNotice expiredSubscriptionNotice);
}
