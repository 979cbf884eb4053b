/*
 * A sticky background service that fetches the cached subscriber's issue list when auto-download
 * is enabled and the network allows it, then queues downloads for issues that were not known
 * before. onStartCommand takes a snapshot of the cached issue IDs and sends the request with a
 * local adapter. Its callback replaces Cache.subscriberIssues only when the ID sequence has
 * changed, saves it and signals a handler. That handler builds the download tasks, starts the
 * Downloader if it is not already started and attaches a listener. The listener's own handler
 * passes each finished page to a PDFDownloadHandler for the matching issue.
 */
package com.cyraren.hcknewsstand;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.DownloaderInterface;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.PDFDownloadHandler;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.PDFPage;

import java.util.ArrayList;

public class BgService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Engine.setContext(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bAutoDL = settings.getBoolean("autodownload", false);
		boolean bOnlyWiFi = settings.getBoolean("wifidl", false);
		// Both settings default to false, so nothing runs until auto-download is turned on. With
		// wifidl set, a connection that is not WiFi also skips the fetch.
		if(bAutoDL && Engine.isOnline() && (Engine.isConnectedToWiFi() || !bOnlyWiFi))  {
			Cache.loadSubscriber();
			Cache.loadSubscriberIssues();
			if(Cache.subscriber != null) {
				// This snapshot holds the IDs known before the request. The handler uses it to
				// tell new issues from ones already cached.
				ArrayList<String> hash = new ArrayList<String>();
				for(int i = 0; i < Cache.subscriberIssues.size(); i++)
					hash.add(Cache.subscriberIssues.get(i).getUniqueId());
				class GetSubscriberIssues extends WebServiceAdapter {
					Handler handler;
					GetSubscriberIssues(final ArrayList<String> list) {
						// The Handler is created on the thread that runs onStartCommand, so
						// building the tasks happens on that thread's looper and not inside
						// OnGetSubsribersIssue.
						handler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								ArrayList<Downloader.Task> tasks = new ArrayList<Downloader.Task>();
								for(int i = 0; i < Cache.subscriberIssues.size(); i++) {
									Issue issue = Cache.subscriberIssues.get(i);
									// The loop stops at the first issue that was already cached,
									// so only the issues listed before it get tasks. For example,
									// cached [B, C] and a new list [A, B, C] queue only A.
									if(list.contains(issue.getUniqueId()))
										break;
									ArrayList<Downloader.Task> issueTasks = issue.generateDownloadTasks();
									if(issueTasks.size() != 0)
										tasks.addAll(issueTasks);
								}
								if(!Downloader.isStarted) {
									Downloader downloader = new Downloader();
									downloader.start();
								}
								class Listener implements DownloaderInterface {
									Handler handler = new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											PDFPage data = (PDFPage) msg.obj;
											for(int i = 0; i < Cache.subscriberIssues.size(); i++) {
												Issue issue = Cache.subscriberIssues.get(i);
												if(issue.id == data.issueID && issue.titleID == data.titleID) {
													PDFDownloadHandler pdfH = new PDFDownloadHandler(issue.id, issue.titleID, data.issuePage, data.data);
													pdfH.start();
													break;
												}
											}
											return true;
										}
									});
									@Override
									public void OnDownloadComplete(PDFPage data) {
										handler.obtainMessage(0, data).sendToTarget();
									}
									@Override
									public void OnDownloadQueueEmpty() {
										// Each run attaches a new listener and removes it once the
										// download queue drains.
										Downloader.detachListener(this);
									}
								};
								Downloader.attachListener(new Listener());
								Downloader.addTaskToFront(tasks);
								return true;
							}
						});
					}
					@Override
					public void OnGetSubsribersIssue(final ArrayList<Issue> issues) {
						String str_old = "";
						for(int i = 0; i < Cache.subscriberIssues.size(); i++)
							str_old += Cache.subscriberIssues.get(i).getUniqueId();
						String str_new = "";
						for(int i = 0; i < issues.size(); i++)
							str_new += issues.get(i).getUniqueId();
						// The IDs are joined in order and compared, so a reordered list also
						// counts as a change. For example, old "a1b2" against new "a1b2c3" differs
						// and triggers a save and the download pass, while an identical list does
						// nothing at all.
						if(!str_new.equals(str_old)) {
							Cache.subscriberIssues.clear();
							for(int i = 0; i < issues.size(); i++) {
								Cache.subscriberIssues.add(issues.get(i));
							}
							Cache.saveSubscriberIssues();
							handler.sendEmptyMessage(0);
						}
					}
				};
				WebService.getSubscriberIssues(Cache.subscriber.subscriberUniqueID, new GetSubscriberIssues(hash));
			}
		}
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}
}
