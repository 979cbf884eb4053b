/*
 * Shows the subscriber's downloaded and purchasable issues as a grid of cover tiles, where a
 * cover's share of colour shows how much of the issue is on disk. onCreateView builds the grid
 * from Cache.subscriberIssues through sortBy, which filters by the group chosen in MainActivity.
 * When online, it refreshes that list from the web service, and in demo builds it shows new expiry
 * notices. A listener on the static Downloader re-renders a tile's cover as pages finish. Each
 * tile's long-press menu and tap start downloads, remove files or open the reader. Cover rendering
 * runs on a three-thread pool, and its results are posted back through Handlers built on the UI
 * thread.
 */
package com.cyraren.hcknewsstand.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatra.reader.PDFActivity;
import com.cyraren.hcknewsstand.KTrack;
import com.cyraren.hcknewsstand.MainActivity;
import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.BitmapLoaderInterface;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.DownloaderInterface;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.Imaging;
import com.cyraren.hcknewsstand.core.PDFDownloadHandler;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.CoverThumbnail;
import com.cyraren.hcknewsstand.core.object.ExpiredSubscriptionNotice;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.IssueDate;
import com.cyraren.hcknewsstand.core.object.PDFPage;
import com.mellavan.netlib.NetManager;
import com.mellavan.netlib.WebRequestAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LibraryFragment extends Fragment {

	/**
	 * Holder kept in each inflated tile's tag, so a recycled tile reuses its views, and so
	 * download callbacks can find a tile by the issue name in its title.
	 */
	class GridItemViewHandle {
		public GridItemViewHandle(ImageView img, TextView title) {
			this.img = img;
			this.title = title;
		}
		ImageView img;
		TextView title;
	}
	
	/**
	 * Only the first GROUP_DATE grouping replaces the value passed in with the first month in the
	 * date list.
	 */
	private boolean firsttime = true;
	private TextView fragmentTitle = null;
	private GridAdapter mAdapter = null;
	private GridView gridView = null;	
	/**
	 * Static so that a new instance of this fragment can detach the hook left by an earlier
	 * instance before it attaches its own.
	 */
	private static DownloaderInterface mDownloadListener = null;
	
	/**
	 * Worker threads for cover rendering, so that blending bitmaps stays off the UI thread.
	 */
	ExecutorService pool = Executors.newFixedThreadPool( 3 );
	/**
	 * Filled only when getView inflates a new tile, and emptied by each new GridAdapter, so it
	 * holds the tiles of the adapter now shown.
	 */
	ArrayList<GridItemViewHandle> gridItemView = new ArrayList<GridItemViewHandle>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
                    
        View v = inflater.inflate(R.layout.library,null);
        
        Cache.kTracker = new KTrack(getActivity(),getActivity(), "My Library");
        // A fragment recreated from saved state is a new instance, so it is set up the same way.
			fragmentTitle = (TextView) v.findViewById(R.id.title);
	
			gridView = (GridView) v.findViewById(R.id.gridview);
			
			// Four columns in landscape and three otherwise; the value is read once per view
			// creation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) gridView.setNumColumns(4);
			else gridView.setNumColumns(3);
			
	        // With no cached issues the grid gets no adapter until the web service answers and the
	        // handler below calls sortBy.
	        if (Cache.subscriberIssues.size() != 0)
	        	sortBy(MainActivity.selectedCategory, MainActivity.selectedCategoryItem);
	        
	        
	        if (Engine.isOnline()) {
		        new WebService(getActivity());
		        
		        // Cache.subscriber must be present here, because its id is read by both web
		        // service calls below.
		        if (Cache.subscriber == null) Cache.loadSubscriber();
	
		        // Callback for the subscriber's issue list; it merges the list into the cache and
		        // asks for a redraw only when the set or order of ids has changed.
		        class GetSubscriberIssues extends WebServiceAdapter {
					/**
					 * Built while onCreateView runs, so its messages are handled on the UI thread,
					 * where the menu and grid can be touched.
					 */
					Handler handler = new Handler(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
				        	MainActivity main = (MainActivity) getActivity();
				        	// The screen may have been left before the answer came.
				        	if (main == null) return true;
							// The options menu is rebuilt before regrouping, so it reflects the
							// new issue list.
							getActivity().supportInvalidateOptionsMenu();
		    				sortBy(MainActivity.selectedCategory, MainActivity.selectedCategoryItem);
							return true;
						}
					});
		        	
		        	@Override
		        	public void OnGetSubsribersIssue( ArrayList<Issue> issues ) {
		        		// Concatenating every unique id makes a cheap fingerprint. Cached ids A,B
		        		// against server ids A,B,C give "AB" and "ABC", so the list is replaced.
		        		String diskHash = "";
		        		int i;
		        		for (i = 0; i < Cache.subscriberIssues.size(); i++) diskHash += Cache.subscriberIssues.get(i).getUniqueId();
		        		String newHash = "";
		        		// Issues already cached take the server's updated date and page count in
		        		// place; unseen ones are appended. When the fingerprints match, only these
		        		// in-place updates remain, and nothing is saved.
		        		for (i = 0; i < issues.size(); i++) {
		        			newHash += issues.get(i).getUniqueId();
		        			boolean found = false;
		        			for (int j = 0; j < Cache.subscriberIssues.size(); j++) {
		        				if (Cache.subscriberIssues.get(j).getUniqueId().equals(issues.get(i).getUniqueId())) {
		        					found = true;
		        					Cache.subscriberIssues.get(j).updatedDate = issues.get(i).updatedDate;
		        					Cache.subscriberIssues.get(j).totalPage = issues.get(i).totalPage;
		        					break;
		        				}
		        			}
		        			if (!found)
		        				Cache.subscriberIssues.add(issues.get(i));
		        		}
		        		
		        		// Any difference, including the same ids in another order, makes the cache
		        		// an exact copy of the server list in server order, saved to disk.
		        		if (!newHash.equals(diskHash)) {
		        			Cache.subscriberIssues.clear();
			        		for (i = 0; i < issues.size(); i++) Cache.subscriberIssues.add(issues.get(i));
			        		
			        		Cache.saveSubscriberIssues();
			        		
			        		handler.sendEmptyMessage(0);
			        		
		        		}
		        	}
		        
		        }
		        WebService.getSubscriberIssues(Cache.subscriber.subscriberUniqueID,new GetSubscriberIssues());
		        
		        /*
		         * Show each expired subscription notice once
		         * 
		         */
		        if (Engine.DEMO_BUILD) {
			        // Callback for expiry notices, shown in demo builds only. A notice is told
			        // apart by its hash, so each one is shown at most once across runs.
			        class GetExpirySubscription extends WebServiceAdapter {
			        	
			        	String message;
			        	
						/**
						 * Shows the stored message in a dialog that can't be cancelled; the "Ok"
						 * button only closes it.
						 */
						Handler handler = new Handler(new Handler.Callback() {
							
							@Override
							public boolean handleMessage(Message msg) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );
	 
								// set title
								alertDialogBuilder.setTitle("Subscription Expired");
					 
								// set dialog message
								alertDialogBuilder
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
										}
									});
					 
									AlertDialog alertDialog = alertDialogBuilder.create();
					 
									// show it
									alertDialog.show();
									
									return true;
							}
						});
						
			        	@Override
						public void OnGetExpiredSubscription(ExpiredSubscriptionNotice notice) {
			        		// The stored hash set is reloaded first, so notices seen in earlier
			        		// runs are skipped. The hash is saved before the dialog is posted.
			        		Cache.loadExpiryNoticeHash();
			        		String hash = notice.getHash();
			        		if (!Cache.expiryNoticeHash.contains(hash)) {
			        			Cache.expiryNoticeHash.add(hash);
			        			Cache.saveExpiryNoticeHash();
			        			message = notice.message;
			        			handler.sendEmptyMessage(0);
			        		}
						}
			        }
			        

			        WebService.getExpiredSubscription(Cache.subscriber.subscriberUniqueID, new GetExpirySubscription());
		        }
	        }
	        
	        // Keeps at most one UIDownloadHook from this class attached to Downloader.
	        if (mDownloadListener != null) {
	        	Downloader.detachListener(mDownloadListener);
			}
	        
	        // Downloader listener that refreshes the cover of the tile whose issue just finished a
	        // page.
	        class UIDownloadHook implements DownloaderInterface {

				@Override
				public void OnDownloadComplete(PDFPage data) {
					// The ids are kept in fields because the handler reads them later on the UI
					// thread.
					issueID = data.issueID;
					titleID = data.titleID;
					handler.sendEmptyMessage(0);
				}

				int issueID, titleID;
	        	Handler handler = new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						Issue issue;
						// The tile is found by looking up the issue through its title text, so the
						// title must still resolve through Cache.getIssueByName. Only the first
						// matching tile is re-rendered.
						for (int i = 0; i < gridItemView.size(); i++) {
							GridItemViewHandle handle = gridItemView.get(i);
							if (handle != null) {
								issue = Cache.getIssueByName(handle.title.getText().toString());
								if (issue.id == issueID && issue.titleID == titleID) {									
									pool.execute(new BitmapRenderer(handle));
									return true;
								}
							}
						}
						return true;
					}
				});

				/**
				 * Blends an issue's cached colour and grey covers by download progress on the
				 * pool, then posts the bitmap and the title with its percentage to the UI thread.
				 */
				class BitmapRenderer implements Runnable {

					GridItemViewHandle handle;
					Bitmap bmap;
					String titleText;
					
					public BitmapRenderer(GridItemViewHandle handle) {
						this.handle = handle;
						titleText = "";
					}

		        	/**
		        	 * Created with the renderer on the UI thread, so the tile's image and title
		        	 * are set there; the rendered cover is also stored on the issue.
		        	 */
		        	Handler handler = new Handler(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {	 
							Issue issue = Cache.getIssueByName(handle.title.getText().toString());
							issue.setCachedRenderedCover(bmap);
						 	handle.img.setImageBitmap(bmap);
						 	handle.title.setText(titleText);
							return true;
						}
					});
					
					@Override
					public void run() {
						
						Issue issue = Cache.getIssueByName(handle.title.getText().toString());
						// One is added to the completed file count before computing progress.
						int i = issue.countCompletedFile();
						i++;
        				int max = issue.totalPage;
        				// Example: 4 of 10 files counted gives i = 5 and progress 0.5, so half the
        				// cover is in colour and the title reads "Name(50%)".
        				double progress = (double) i / max;
						
						// Without a cached colour cover nothing is rendered and the tile keeps its
						// image.
						if (issue.cachedCoverPage != null) {
	    					Bitmap cachedBitmap = issue.getCachedCover();
	    					Bitmap cachedGreyscaleBitmap = issue.getCachedGreyscaledCover();
	    	        		// At i equal to max or above, the full colour cover and the bare name
	    	        		// are shown.
	    	        		if (i < max) {
	    	        			bmap = Imaging.toPartialGrayscale(cachedBitmap, cachedGreyscaleBitmap, progress);
	    	        			double percentage = progress * 100;
	    	        			// Rounded up, so 1 of 3 files (33.3%) shows as 34%.
	    	        			int result = (int) Math.ceil(percentage);       			
	    	        			titleText = issue.name + "(" + result + "%)";
	    	        		}
	    	        		else {
	    	        			bmap = cachedBitmap;
	    	        			titleText = issue.name;
	    	        		}
							handler.sendEmptyMessage(0);
						}
					}
				}

				@Override
				public void OnDownloadQueueEmpty() {					
				}
	        }
	        
			mDownloadListener = new UIDownloadHook();
			
			// Attached after the earlier hook is detached.
			Downloader.attachListener(mDownloadListener);
		
		return v;
	}
	
	/**
	 * Safe to call before the view exists; the call is then ignored.
	 */
	public void setTitle(String text) {
		if (fragmentTitle != null)
			fragmentTitle.setText(text);
	}
	
	/**
	 * Rewrites each tile's title: the name with a percentage while its issue is downloading,
	 * otherwise the bare name.
	 */
	public void refreshAllIssueTitles() {
		if (gridItemView != null) {
			for (int i = 0; i < gridItemView.size(); i++) {
				GridItemViewHandle handle = gridItemView.get(i);
				if (handle != null) {
					Issue issue = Cache.getIssueByName(handle.title.getText().toString());
					if (Downloader.isDownloadingIssue(issue.titleID, issue.id)) {
						// Unlike BitmapRenderer, no one is added here. Example: 3 of 8 files is
						// 37.5%, which shows as 38%.
						int j = issue.countCompletedFile();
	   				 	int max = issue.totalPage;
	   				 	double progress = (double) j / max;
	    				double percentage = progress * 100;
	    				int result = (int) Math.ceil(percentage);
	    				String text;
	    				
	    				text = issue.name + "(" + result + "%)";
	    				
	    				handle.title.setText(text);
					}
					else {
						handle.title.setText(issue.name);
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the grid adapter with the subset of cached issues for one grouping. TYPE values
	 * other than the four groups leave the grid unchanged.
	 */
	public void sortBy(int TYPE, String value) {
		if (TYPE == MainActivity.GROUP_ALL) {
			setTitle("ALL");
			// This adapter is given the cache list itself, so later changes to
			// Cache.subscriberIssues show through it.
			mAdapter = new GridAdapter(this.getActivity(),R.layout.library_item, Cache.subscriberIssues);
	        gridView.setAdapter(mAdapter);
		}
		else if (TYPE == MainActivity.GROUP_DATE) {
			// On the first date grouping, the first month of the first IssueDate is shown in place
			// of the value given.
			if(firsttime) {
				ArrayList<IssueDate> dates = Engine.getIssuesDateList(Cache.subscriberIssues);
	    		value = dates.get(0).months.get(0) + " " + dates.get(0).year;
	    		firsttime = false;
	    	}
	    	
	    	fragmentTitle.setText(value);
			ArrayList<Issue> issues = new ArrayList<Issue>();
			for (int i = 0; i < Cache.subscriberIssues.size(); i++) {
	    		Issue issue = Cache.subscriberIssues.get(i);
	    		// Each publication time is turned into a "Month Year" string with Engine.getMonth,
	    		// and an issue is kept when that string equals the value exactly.
	    		Calendar c = Calendar.getInstance();
				c.setTimeInMillis(issue.publicationDate);
		    	int month = c.get(Calendar.MONTH);
		    	String sMonth = Engine.getMonth(month);
		    	int year = c.get(Calendar.YEAR);
		    						
				String date = sMonth + " " + year;
				
	    		if (value.equals(date)) {
	    			issues.add(issue);
	    		}
	    	}
			mAdapter = new GridAdapter(this.getActivity(),R.layout.library_item,issues);
	        gridView.setAdapter(mAdapter);
		}
		else if (TYPE == MainActivity.GROUP_CATEGORY) {
			ArrayList<Issue> issues = new ArrayList<Issue>();
			for (int i = 0; i < Cache.subscriberIssues.size(); i++) {
	    		Issue issue = Cache.subscriberIssues.get(i);
	    		// An issue is kept when one of its categories is exactly the value.
	    		if (issue.category.contains(value)) {
	    			issues.add(issue);
	    		}
			}
			mAdapter = new GridAdapter(this.getActivity(),R.layout.library_item,issues);
	    	gridView.setAdapter(mAdapter);
		}
		else if (TYPE == MainActivity.GROUP_TITLE) {
			ArrayList<Issue> issues = new ArrayList<Issue>();
			for (int i = 0; i < Cache.subscriberIssues.size(); i++) {
				Issue issue = Cache.subscriberIssues.get(i);
				// An issue is kept when its titleID is the id of a title in Cache.titleList whose
				// name equals the value.
				for (int j = 0; j < Cache.titleList.size(); j++) {
					if (Cache.titleList.get(j).name.equals(value) &&
							Cache.titleList.get(j).id == issue.titleID) {
						issues.add(issue);
					}
				}
			}
			mAdapter = new GridAdapter(this.getActivity(), R.layout.library_item, issues);
			gridView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Adapter that binds issues to cover tiles and wires each tile's tap and long-press actions.
	 */
	class GridAdapter extends ArrayAdapter<Issue> {
		private Context c;
		ArrayList<Issue> list;
		public GridAdapter(Context context, int textViewResourceId, ArrayList<Issue> list) {
			super(context, textViewResourceId, list);
			c = context;
			this.list = list;
			// Handles from the previous adapter no longer belong to the grid, so they are dropped.
			gridItemView.clear();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			View v = convertView;
			try {
				final Issue issue = list.get(position);
	
				TextView title;
				ImageView img;
				// A new tile records its handle in gridItemView; recycled tiles are already there.
				if (v == null) {
	
					LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.library_item, null);
				    title = (TextView) v.findViewById(R.id.title);
				    img = (ImageView) v.findViewById(R.id.image);

				    GridItemViewHandle itemHandle = new GridItemViewHandle(img, title);
				    gridItemView.add(itemHandle);
				    v.setTag(itemHandle);
				}
				else 
				{
					GridItemViewHandle itemHandle = (GridItemViewHandle) v.getTag();
					title = itemHandle.title;
					img = itemHandle.img;
				}
				// The issue the tile shows now; a recycled tile takes no cover meant for its last one.
				img.setTag(issue);
				
				// A cover already rendered is shown directly. Otherwise a blank cover-sized bitmap
				// stands in until a loader posts the real one.
				if (issue.cachedRenderedCoverPage != null) 
					img.setImageBitmap(issue.getCachedRenderedCover());
				else {
					Bitmap holder = Bitmap.createBitmap(Engine.COVERPAGE_WIDTH, Engine.COVERPAGE_HEIGHT, Bitmap.Config.ARGB_8888);
					img.setImageBitmap(holder);
					
					// Renders the cover for the current progress and posts it to a tile. The tag
					// check drops the result when the tile now shows a different issue.
					class CoverImageLoader implements BitmapLoaderInterface {
						Bitmap bmap;
						Handler handler;
						CoverImageLoader(final Issue targetIssue, final ImageView view) {
							handler = new Handler(new Handler.Callback() {
								
								@Override
								public boolean handleMessage(Message msg) {
									if (view.getTag() == targetIssue) view.setImageBitmap(bmap);
									return true;
								}
							});
						}
						
						@Override
						public void onBitMapLoaded(Bitmap bitmap) {
							
						}
						
						/**
						 * No files gives the grey cover, some files a partial blend, and all files
						 * the colour cover. The rendered bitmap and its progress are stored on the
						 * issue.
						 */
						@Override
						public void onBitMapLoaded() {
							int i = issue.countCompletedFile();
		   				 	int max = issue.totalPage;
		   				 	double progress = (double) i / max;
		    						
		    				if (i == 0) {
		    					bmap = issue.getCachedGreyscaledCover();
		    				}
		    				else if (i < max) {
		    					bmap = Imaging.toPartialGrayscale(issue.getCachedCover(), issue.getCachedGreyscaledCover(), progress);
		    				} else bmap = issue.getCachedCover();
		    				issue.setCachedRenderedCover(bmap);
		    				issue.cachedRenderedCoverPageProgress = i;
		    				handler.sendEmptyMessage(0);
						}
					}
					
					
					// When both cached covers are in memory, the blend is done on the pool.
					if (issue.cachedCoverPage != null && issue.cachedGreyscaledCoverPage != null) {
						
						class Loader implements Runnable { 
							CoverImageLoader loader;
							public Loader(CoverImageLoader loader) {
								this.loader = loader;
							}
							@Override
							public void run()
							{
							   loader.onBitMapLoaded();
							}
						}
						pool.execute(new Loader(new CoverImageLoader(issue, img)));
					} else {
						// The loader goes to issue.getCoverImage; when that returns false, the
						// cover is fetched from issue.url instead.
						if (!issue.getCoverImage(new CoverImageLoader(issue, img))) {
							class ImgRequester extends WebServiceAdapter {
								Handler handler;
								Bitmap grey;
								/**
								 * Its handler shows the issue's rendered cover if the tile still
								 * shows this issue, and sets the stored rendered progress to zero.
								 */
								ImgRequester(final Issue targetIssue, final ImageView view) {
									handler = new Handler(new Handler.Callback() {
										
										@Override
										public boolean handleMessage(Message msg) {
											if (view.getTag() == targetIssue) view.setImageBitmap(issue.getCachedRenderedCover());
				  							issue.cachedRenderedCoverPageProgress = 0;
											return true;
										}
									});
								}
								
								@Override
								public void OnGetIssueCoverThumbnail(CoverThumbnail thumbnail) {
									byte[] imageTile = thumbnail.getBytes();
									// Decoded covers are scaled to the cover size before the colour and
									// grey versions are cached and saved.
									Bitmap colour = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageTile, 0, imageTile.length), Engine.COVERPAGE_WIDTH, Engine.COVERPAGE_HEIGHT, true);
									issue.setCachedCover(colour);
									grey = Imaging.toGrayscale(colour);
									issue.setCachedGreyscaledCover(grey);
									
									issue.saveCoverImage(colour, grey);
									
									int i = issue.countCompletedFile();
	   				 				int max = issue.totalPage;
	   				 				double progress = (double) i / max;
	    								
	    							// No files gives the grey cover, exactly max gives the colour
	    							// cover, and any other count gives a partial blend.
	    							if (i == 0) {
	    								issue.setCachedRenderedCover(grey);
	    							}
	    							else if (i == max) issue.setCachedRenderedCover(colour);
	    							else issue.setCachedRenderedCover(Imaging.toPartialGrayscale(colour, grey, progress));
	    								
	    							handler.sendEmptyMessage(0);
								}
							}
							final ImgRequester requester = new ImgRequester(issue, img);
							// Wraps the raw downloaded bytes as a page-one CoverThumbnail for this
							// issue and hands it to ImgRequester.
							class ImageRequester extends WebRequestAdapter {
								@Override
								public void onGetResult(byte[] result) {
									CoverThumbnail thumbnail = new CoverThumbnail();
				                    thumbnail.issueID = issue.id;
				                    thumbnail.issuePage = 1;
				                    thumbnail.bData = result;					                    
				                    requester.OnGetIssueCoverThumbnail(thumbnail);
								}
							}
							NetManager.getBinary(issue.url, new ImageRequester(), false);
						}
					}
				}
				
		        String text;
				// The same percentage rule as refreshAllIssueTitles: completed files over total
				// pages, rounded up.
				if (Downloader.isDownloadingIssue(issue.titleID, issue.id)) {
					int j = issue.countCompletedFile();
   				 	int max = issue.totalPage;
   				 	double progress = (double) j / max;
    				double percentage = progress * 100;
    				int result = (int) Math.ceil(percentage);
    				text = issue.name + "(" + result + "%)";
    				title.setText(text);
				}
				else title.setText(issue.name);
			
				
				// The long-press menu always starts with "Details" and ends with "Remove from
				// disk". "Download" or "Stop Download" appears between them only while the issue's
				// files are incomplete.
				v.setOnLongClickListener(new View.OnLongClickListener(){
				
					@Override
					public boolean onLongClick(View view) {
						ArrayList<String> list = new ArrayList<String>();
				        	
						list.add("Details");
						
						boolean downloading = Downloader.isDownloadingIssue(issue.titleID, issue.id);
	
						if (!issue.isFilesCompleted()) {
							if (!downloading) list.add("Download");
							else list.add("Stop Download");
						}
						list.add("Remove from disk");
						
						CharSequence[] items = new CharSequence[list.size()];
						for (int i = 0; i < list.size(); i++) {
							items[i] = list.get(i);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	
						builder.setTitle(issue.name);
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	String itemClicked = "";
						    	// Actions are chosen by comparing label text, so these strings
						    	// must match the ones added to the menu.
						    	itemClicked = items[item].toString();
						    	if (itemClicked.equals("Download")) {
						    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
									// Downloading is allowed on Wi-Fi, or on any connection when
									// the "wifidl" preference is off (off by default).
									if (Engine.isConnectedToWiFi() || !prefs.getBoolean("wifidl", false)) {	
				    					// Listener for this issue's download. Each finished page
				    					// of the issue is saved through PDFDownloadHandler, and
				    					// when the queue empties the listener detaches itself and
				    					// reports completion.
				    					class Listener implements DownloaderInterface {
				    						
				    						Handler handler;
				    						Handler completedHandler;
				    						
				    						Listener(final Issue targetIssue, final TextView titleView) {
				    							handler = new Handler(new Handler.Callback() {
    										
				    								@Override
				    								public boolean handleMessage(Message msg) {
				    									PDFPage data = (PDFPage) msg.obj;
				    									// Each finished page of this issue is handed to
				    									// PDFDownloadHandler on the handler's thread; another
				    									// issue's pages are its own listener's.
				    									if (data.issueID == targetIssue.id && data.titleID == targetIssue.titleID)
				    										new PDFDownloadHandler(targetIssue.id, targetIssue.titleID, data.issuePage, data.data).start();
				    									return true;
				    								}
				    							});
				    							// Shows the toast, resets the tile title to the bare
				    							// name and updates the issue's last-update time.
				    							completedHandler = new Handler(new Handler.Callback() {
    										
				    								@Override
				    								public boolean handleMessage(Message msg) {
				    									Toast.makeText( getActivity(), targetIssue.name + " completed download", Toast.LENGTH_LONG).show();
				    									titleView.setText(targetIssue.name);
				    									targetIssue.updateLastUpdate();
				    									return true;				    									
				    								}
				    							});
				    						}
				    						
				    						@Override
				    						public void OnDownloadComplete(PDFPage data) {
				    							// The page is carried in the message object to the
				    							// UI-thread handler.
				    							handler.obtainMessage(0, data).sendToTarget();
				    						}
				    						
				    						@Override
				    						public void OnDownloadQueueEmpty() {
				    							// Detaching inside the callback keeps later queues
				    							// from reaching this listener.
				    							Downloader.detachListener(this);
				    							completedHandler.sendEmptyMessage(0);
				    							
				    						}
				    						
				    					}
				    					// The listener is attached before any tasks are queued, so
				    					// no page completes unseen.
				    					Downloader.attachListener(new Listener(issue, title));
				    					ArrayList<Downloader.Task> tasks = issue.generateDownloadTasks();
						    	    	// The downloader thread is started only if it isn't
						    	    	// running, then this issue's tasks go to the front of the
						    	    	// queue.
						    	    	if (!Downloader.isStarted) {
						    	    		new Downloader().start();
						    	    	}
				    					Downloader.addTaskToFront(tasks);

										// Every tile's title is reset to its bare name before this
										// tile gets its percentage.
										for (int i = 0; i < gridItemView.size(); i++) {
											GridItemViewHandle handle = gridItemView.get(i);
											if (handle != null)
												handle.title.setText(Cache.getIssueByName(handle.title.getText().toString()).name);
										}
										
										int j = issue.countCompletedFile();
					    				int max = issue.totalPage;
					    				double progress = (double) j / max;
										double percentage = progress * 100;
				    					int result = (int) Math.ceil(percentage);
				    					String text;
				    				
				    					text = issue.name + "(" + result + "%)";

				    					title.setText(text);
				    					Toast.makeText( getActivity(), "Downloading " + issue.name, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText( getActivity(), R.string.blockeddlnowifi, Toast.LENGTH_LONG).show();
										return;
									}
						    	}
						    	else if(itemClicked.equals("Details")) {
						    		IssueDetailsDialogFragment dialogFragment = new IssueDetailsDialogFragment();
							    	Bundle args = new Bundle();
							    	args.putInt("id", issue.id);
							    	args.putInt("titleid", issue.titleID);
							    	dialogFragment.setArguments(args);
							    	dialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
						    	}
						    	else if (itemClicked.equals("Remove from disk")) {
						    		// When this issue is downloading, Downloader.killAllTask is
						    		// called before its files are removed.
						    		boolean downloading = Downloader.isDownloadingIssue(issue.titleID, issue.id);
	
						    		if (downloading) {
						    			Downloader.killAllTask();
						    		}

						    		issue.removeFromDisk();
						    		// After removal the tile falls back to the grey cover, and
						    		// notifyDataSetChanged redraws the grid.
						    		issue.setCachedRenderedCover(issue.getCachedGreyscaledCover());
						    		mAdapter.notifyDataSetChanged();
						    		Toast.makeText( getActivity(), "Removed " + issue.name, Toast.LENGTH_LONG).show();
						    	}
						    	else if (itemClicked.equals("Stop Download")) {
						    		// Stopping calls Downloader.killAllTask and puts back this
						    		// tile's bare name.
						    		Downloader.killAllTask();
						    		
						    		title.setText(issue.name);
						    		Toast.makeText( getActivity(), R.string.stop_download, Toast.LENGTH_LONG).show();
						    }
						}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
							
						return true;
					}
				});
	        	
				// The tap first records a tracking event with the title and issue names, then
				// opens the reader or offers an update, depending on whether the files are
				// complete and whether requiresUpdate is true.
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Engine.getIssuesTitleIDList(Cache.subscriberIssues);
						for (int i = 0; i < Cache.titleList.size(); i++) {
							if (issue.titleID == Cache.titleList.get(i).id) {
								Cache.kTracker = new KTrack(getActivity(),getActivity(), "Issue < " + Cache.titleList.get(i).name + " > < " + issue.name + " >" );
							}
						}
						// A complete, current issue opens the reader directly with its id and
						// title id, using request code 1.
						if (issue.isFilesCompleted() && !issue.requiresUpdate()) {
							Intent readerIntent = new Intent(getActivity(), PDFActivity.class);
							readerIntent.setAction(Intent.ACTION_VIEW);
							readerIntent.putExtra("id", issue.id);
							readerIntent.putExtra("titleid", issue.titleID);
							startActivityForResult(readerIntent, 1);
						} else {
						// A complete issue that needs an update asks first. "Yes" downloads again
						// and "No" opens the copy on disk.
						if (issue.isFilesCompleted() && issue.requiresUpdate()) {
							AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
							builder.setMessage("Newest version available. Update now?");
							builder.setCancelable(true);
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
									// The old copy is removed only once the new one may be downloaded.
									if (Engine.isConnectedToWiFi() || !prefs.getBoolean("wifidl", false)) {	
										issue.removeFromDisk();
										
				    					class Listener implements DownloaderInterface {
				    						Handler handler;
				    						Handler completedHandler;
				    						
				    						Listener(final Issue targetIssue, final TextView titleView) {
				    							handler = new Handler(new Handler.Callback() {

				    								@Override
				    								public boolean handleMessage(Message msg) {
				    									PDFPage data = (PDFPage) msg.obj;
				    									if (data.issueID == targetIssue.id && data.titleID == targetIssue.titleID)
				    										new PDFDownloadHandler(targetIssue, data.issuePage, data.data).start();
				    									return true;
				    								}
				    							});
				    							
				    							completedHandler = new Handler(new Handler.Callback() {
												
				    								@Override
				    								public boolean handleMessage(Message msg) {
				    									// This toast does not include the issue name, unlike
				    									// the one shown for the Download item.
				    									Toast.makeText( getActivity(), " completed download", Toast.LENGTH_LONG).show();
				    									titleView.setText(targetIssue.name);
				    									targetIssue.updateLastUpdate();
				    									return true;
				    								}
				    							});
				    						}
				    						@Override
				    						public void OnDownloadComplete(PDFPage data) {
				    							handler.obtainMessage(0, data).sendToTarget();
				    						}
				    						
				    						@Override
				    						public void OnDownloadQueueEmpty() {
				    							Downloader.detachListener(this);
				    							completedHandler.sendEmptyMessage(0);
				    						}
				    					}
				    					// The same order as the Download item: attach the
				    					// listener, start the downloader if needed, then queue
				    					// tasks at the front.
				    					Downloader.attachListener(new Listener(issue, title));
				    					ArrayList<Downloader.Task> tasks = issue.generateDownloadTasks();
						    	    	if (!Downloader.isStarted) {
						    	    		new Downloader().start();
						    	    	}
				    					Downloader.addTaskToFront(tasks);
										
				    					for (int i = 0; i < gridItemView.size(); i++) {
											GridItemViewHandle handle = gridItemView.get(i);
											if (handle != null)
												handle.title.setText(Cache.getIssueByName(handle.title.getText().toString()).name);
										}
				    					
				    					int i = issue.countCompletedFile();
		 				 				int max = issue.totalPage;
		 				 				double progress = (double) i / max;
		 								double percentage = progress * 100;
		 				    			int result = (int) Math.ceil(percentage);
		 				    			String text;
		 				    		
		 				    			text = issue.name + "(" + result + "%)";

		 				    			title.setText(text);
				    					Toast.makeText( getActivity(), "Downloading " + issue.name, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText( getActivity(), R.string.blockeddlnowifi, Toast.LENGTH_LONG).show();
										return;
									}
								}
							});
							builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();								
									Intent readerIntent = new Intent(getActivity(), PDFActivity.class);
									readerIntent.setAction(Intent.ACTION_VIEW);
									readerIntent.putExtra("id", issue.id);
									readerIntent.putExtra("titleid", issue.titleID);
									startActivityForResult(readerIntent, 1);
								}
							});
	
							AlertDialog alert = builder.create();
							alert.show();
						}
						// An incomplete issue still opens the reader, without starting a download.
						if (!issue.isFilesCompleted()) {
	
							Intent readerIntent = new Intent(getActivity(), PDFActivity.class);
							readerIntent.setAction(Intent.ACTION_VIEW);
							readerIntent.putExtra("id", issue.id);
							readerIntent.putExtra("titleid", issue.titleID);
							startActivityForResult(readerIntent, 1);
						}
						}
					}
				});
				// The pressed state shows the pressed drawable; other states get no background.
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.abc_list_pressed_holo_light));
				v.setBackgroundDrawable(states);
			}
			catch (Exception e) {
			}
			
			// Any exception above is caught and ignored, and the tile is returned as far as it was
			// set up.
			return v;
		}
		
	}
}
