package com.cyraren.hcknewsstand.core;

import android.util.Log;

import com.cyraren.hcknewsstand.core.object.PDFPage;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Polling worker that feeds one page request at a time from the shared queue.
 */
public class Downloader extends Thread {
	/**
	 * RUNNING_TASK counts requests in flight and is limited by MAX_TASK; it is not updated
	 * atomically across threads.
	 */
	public static int RUNNING_TASK = 0;
	public static int MAX_TASK = 1;
	/**
	 * Counts the resets of RUNNING_TASK in addTaskToFront; a request sent before the latest reset
	 * is no longer counted, so its answer doesn't count down.
	 */
	static int resets = 0;
	public static ArrayList<DownloaderInterface> listeners = new ArrayList<DownloaderInterface>();
	public static Vector<Task> downloadQueue = new Vector<Task>();
	public boolean running = true;
	public static class Task {
		public int issueID;
		public int titleID;
		public int page;
		public Task(int issueID, int titleID, int page){
			this.issueID = issueID;
			this.titleID = titleID;
			this.page = page;
		}
		/**
		 * Identity key, e.g. issue 12, title 3, page 5 gives "12|3|5".
		 */
		public String getHash(){
			return ""+issueID+"|"+titleID+"|"+page;
		}
	}
	public static boolean isStarted = false;
	/**
	 * True only when each given task appears in the queue; duplicates in the queue inflate the
	 * count.
	 */
	public synchronized static boolean isTheseTaskRunning(ArrayList<Task> tasks){
		int count = 0, size = tasks.size();
		synchronized(downloadQueue){
			for(int i=0;i<tasks.size();i++){
				
				for(int j=0;j<downloadQueue.size();j++){
					if(tasks.get(i).issueID == downloadQueue.get(j).issueID && tasks.get(i).page == downloadQueue.get(j).page && tasks.get(i).titleID == downloadQueue.get(j).titleID)
						count++;
				}
			}
		}
		
		return count == size;
	}
	public synchronized static boolean isDownloadingIssue(int titleID, int issueID){
		int count = 0;
		synchronized(downloadQueue){
			for(int i=0;i<downloadQueue.size();i++){
				if(issueID == downloadQueue.get(i).issueID && titleID == downloadQueue.get(i).titleID)
					count++;
			}
		}
		return count!=0;
	}
	/**
	 * Replaces the queue instead of prepending; resetting the counter lets the new head start at
	 * once while older requests finish, uncounted, and get rejected by the hash check.
	 */
	public synchronized static void addTaskToFront(ArrayList<Task> tasks){
		downloadQueue.clear();
		for(int i=0;i<tasks.size();i++){
			downloadQueue.add(tasks.get(i));
		}
		if(RUNNING_TASK!=0)RUNNING_TASK = 0;
		resets++;
	}
	public static void killAllTask(){
		downloadQueue.clear();
	}
	public static void attachListener(DownloaderInterface listener) {
		listeners.add(listener);
	}
	
	public static void detachListener(DownloaderInterface listener) {
		listeners.remove(listener);
	}
	/**
	 * Loops every 100 ms until running is false; offline it resets the in-flight count and waits 5
	 * more seconds.
	 */
	public void run() {
		
		isStarted = true;
		while(true){
			
			if(!running){
				isStarted = false;
				
				return;
			}
			
			if(Engine.isOnline())
			{
				
				if(downloadQueue.size() != 0 && RUNNING_TASK < MAX_TASK){
					
					// The head stays in the queue until its page arrives, so it is sent only while
					// the in-flight limit allows.
					final Task task = downloadQueue.get(0);
					final String hash = task.getHash();
					final int sentAfter = resets;
					RUNNING_TASK++;
					class Requester extends WebServiceAdapter {
						@Override
						public void OnGetIssuePage(PDFPage data) {
							
							// Only accept the page if it still belongs to the task at the head of the queue,
							// which may have been emptied meanwhile
							if(downloadQueue.size() != 0 && hash.equals(downloadQueue.get(0).getHash())){
								data.titleID = task.titleID;
								
								// Head may already be gone if the queue was cleared concurrently.
								try{downloadQueue.remove(0);}
								catch(Exception e){}
								for (int i = 0; i < listeners.size(); i++) {
									listeners.get(i).OnDownloadComplete(data);
								}
								if (sentAfter == resets) RUNNING_TASK--;
								if (downloadQueue.size() == 0) {
									
									for (int i = listeners.size() - 1; i >= 0; i--) {
										listeners.get(i).OnDownloadQueueEmpty();
									}
								}
							} else if (sentAfter == resets)
								RUNNING_TASK--;
						}
						@Override
						public void OnError(String error) {
							Log.e("DownloadError", error);
							if (sentAfter == resets) RUNNING_TASK--;
						}
					};
					
					// Requires Cache.subscriber to be set.
					WebService.getIssuePage(Cache.subscriber.deviceUniqueId, ""+task.issueID, ""+task.page, new Requester());
					
				}
			} else {
				RUNNING_TASK = 0;
				try{sleep(5000);}catch(Exception e){}
			}
			try{
				sleep(100);
			} catch(Exception e){}
			
		}
	}
}
