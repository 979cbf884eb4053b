/*
 * Shows one issue as a swipeable pager with one single-page PDF per page, plus a thumbnail strip,
 * a thumbnail grid (all pages or bookmarks only), page bookmarking, text search with highlight
 * overlays and a landscape two-page zoom screen. onCreate reads the issue from Cache, builds one
 * PDF entry per page (an empty path for pages not on disk), queues downloads for the missing pages
 * and wires the listeners. Download callbacks swap in real paths and thumbnails through Handlers
 * made on the main thread. A Timer retries rendering of the visible page or pages while they stay
 * unrendered. The pager uses 0-based indexes, while bookmarks, the issue's page calls and
 * lastSeenPage use 1-based page numbers.
 */
package com.bellatra.reader;

import ZalteroEMBSDK.EMBJavaSupport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.search.PDFSearchResult;
import com.bellatra.handler.PDFHandler;
import com.bellatra.handler.PDFHandlerAdapter;
import com.bellatra.handler.PDFHandlerTask;
import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.DownloaderInterface;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.PDFDownloadHandler;
import com.cyraren.hcknewsstand.core.PDFDownloadHandlerInterface;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.IssuePageThumbnail;
import com.cyraren.hcknewsstand.core.object.PDFPage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * It implements OnQueryTextListener so that the action-bar SearchView sends its submits to
 * onQueryTextSubmit.
 */
public class PDFActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	/**
	 * These titles are also the dispatch keys, because onOptionsItemSelected compares item titles
	 * as text, so changing a title changes which branch runs.
	 */
	static String TAG_UNMARKTHIS = "Unmark Page";
	static String TAG_MARKTHIS = "Mark Page";
	static String TAG_VIEWALL = "View All";
	
	/**
	 * Set in onCreate from Cache and then used without null checks by most methods, so they all
	 * need onCreate to have found the issue.
	 */
	Issue issue = null;
	
	CustomViewPager mDocViewPager = null;
	DocViewAdapter mDocViewAdapter = null;
	/**
	 * Holds exactly one entry per page index; an empty path means the page is not downloaded yet,
	 * and OnFileLoaded replaces the entry once the file arrives.
	 */
	ArrayList<PDF> documents = new ArrayList<>();
	ViewPager mThumbnailViewPager = null;
	ThumbnailViewAdapter mThumbnailViewAdapter = null;
	/**
	 * Empty until the first loadThumbnail call, which fills it to issue.totalPage entries; index i
	 * holds page i + 1.
	 */
	ArrayList<IssuePageThumbnail> thumbnails = new ArrayList<>();
	
	boolean isThumbnailShown = false;
	RelativeLayout mThumbnailGridContainer = null;
	GridView mThumbnailGrid = null;
	ThumbnailGridAdapter mThumbnailGridAdapter = null;
	TextView mThumbnailGridTitle = null; 
	ImageView mCloseThumbnailGrid = null;
	
	/**
	 * -1 before any grid is opened, 0 for the full overview grid, 1 for the bookmarks grid;
	 * switching between 0 and 1 closes the open grid first so that it reopens with the other list.
	 */
	int lastUsingGridThumbnailView = -1;
	MenuItem mMarkPageItem = null;
	
	RelativeLayout mPageNumberContainer = null;
	TextView mPageNumber = null;
	
	Timer timer;
	/**
	 * Slot 0 counts the timer ticks for which the current page has stayed unrendered, and slot 1
	 * counts the same for the right-hand page in landscape; both reset on every page change.
	 */
	int[] timerCounter = new int[2];
	
	SearchView searchView;

	@Override
	public void onBackPressed() {
		// Back first undoes zoom on the visible page, or on both pages (curIndex and curIndex + 1)
		// in landscape, and only when nothing was zoomed does it close the strip, then the grid,
		// and finally the activity.
		if (mDocViewAdapter != null) {
			int curIndex = getCurIndex();
			boolean reset = false;
			
			
			// The adapter also keeps offscreen pages, so containers are matched by page index
			// rather than by position in the list.
			for (int i = 0; i < mDocViewAdapter.viewContainers.size(); i++) {
				PDFPageView view;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (mDocViewAdapter.viewContainers.get(i).index == curIndex || mDocViewAdapter.viewContainers.get(i).index == curIndex + 1) {
						view = mDocViewAdapter.viewContainers.get(i).view;
						if (view != null && view.scaleFactor != 1) {
							view.resetBitmap(false);
							view.invalidate();
							reset = true;
						}
					}
				} else {
					if (mDocViewAdapter.viewContainers.get(i).index == curIndex) {
						view = mDocViewAdapter.viewContainers.get(i).view;
						if (view != null && view.scaleFactor != 1) {
							view.resetBitmap(false);
							view.invalidate();
							reset = true;
						}
					}
				}				
			}
			
			// A press that reset a zoom is used up by that reset, so closing panels or leaving
			// takes a further press.
			if (!reset) {
				if (isThumbnailShown) {
					hideThumbnail();
				} else if (mThumbnailGridContainer != null && mThumbnailGridContainer.getVisibility() == View.VISIBLE) {
					hideThumbnailGrid();
				} else {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch except home falls through to super at the end.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (item.getTitle().equals("Grid")) {
			// Coming from the bookmarks grid, the open grid is hidden first, so the toggle below
			// sees GONE and shows the full list instead of just closing.
			if (lastUsingGridThumbnailView != 0) {
				if (mThumbnailGridContainer.getVisibility() == View.VISIBLE)
					hideThumbnailGrid();
			}
			lastUsingGridThumbnailView = 0;
			
			if (mThumbnailGridContainer.getVisibility() == View.GONE) {
				hideThumbnail();
				showThumbnailGrid();
			} else {
				hideThumbnailGrid();
			}
		} else if (item.getTitle().equals(TAG_VIEWALL)) {
			if (lastUsingGridThumbnailView != 1) {
				if (mThumbnailGridContainer.getVisibility() == View.VISIBLE)
					hideThumbnailGrid();
			}
			lastUsingGridThumbnailView = 1;
			
			final ArrayList<IssuePageThumbnail> list = new ArrayList<>();
			// loadThumbnail guarantees totalPage entries before the lookup; bookmark 3, for
			// example, reads thumbnails.get(2).
			loadThumbnail();
			for (int i = 0; i < issue.bookmark.size(); i++) {
				int page = issue.bookmark.get(i);
				list.add(thumbnails.get(page - 1));
			}
			
			class Listener implements ThumbnailViewInterface {
				@Override
				public void OnThumbnailClicked(int position) {
					if (mDocViewPager != null) {
						// The position indexes the filtered list, so the page comes from
						// issuePage; for example, position 0 holding bookmark 7 moves the pager to
						// item 6.
						int page = list.get(position).issuePage;
						mDocViewPager.setCurrentItem(page - 1);
						hideThumbnailGrid();
					}
				}		
			}
			mThumbnailGridAdapter = new ThumbnailGridAdapter(this, R.layout.thumbnail_item, list, getCurIndex(), new Listener());
			mThumbnailGrid.setAdapter(mThumbnailGridAdapter);
			
			// Uses the same column counts as showThumbnailGrid: 10 in landscape and 7 in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				mThumbnailGrid.setNumColumns(10);
			else
				mThumbnailGrid.setNumColumns(7);
			mThumbnailGridContainer.setVisibility(View.VISIBLE);
			mPageNumberContainer.setVisibility(View.VISIBLE);
			mThumbnailGridTitle.setText("Bookmarks");
		} else if (item.getTitle().equals(TAG_MARKTHIS)) {
			// add
			issue.bookmark.add(getCurIndex() + 1);
			// Retitling turns the same menu item into its opposite toggle, and onPageChanged keeps
			// it in step through mMarkPageItem.
			item.setTitle(TAG_UNMARKTHIS);
			Toast.makeText(this, "Page bookmarked.", Toast.LENGTH_SHORT).show();
		} else if (item.getTitle().equals(TAG_UNMARKTHIS)) {
			// remove
			int index = getCurIndex() + 1;
			// Removes only the first entry equal to the current page number, by list position.
			for (int i = 0; i < issue.bookmark.size(); i++) {
				if (issue.bookmark.get(i) == index) {
					issue.bookmark.remove(i);
					break;
				}
			}
			item.setTitle(TAG_MARKTHIS);
			Toast.makeText(this, "Page unmarked.", Toast.LENGTH_SHORT).show();
		} else if (item.getTitle().equals("Zoom")) {
			// In portrait, Zoom has no effect.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				openLandscapeZoom();
			}
		}
			
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pdf_activity, menu);		
		// Builds the bookmark submenu on each inflate, taking the item at position 1 as its
		// holder; the first entry reflects whether the current page is bookmarked and is kept in
		// mMarkPageItem.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		searchView.setOnQueryTextListener(this);
		
		SubMenu sub = menu.getItem(1).getSubMenu();
		sub.clear();
		if (issue.bookmark.contains(getCurIndex() + 1)) {
			sub.add(TAG_UNMARKTHIS);
		} else {
			sub.add(TAG_MARKTHIS);
		}		
		mMarkPageItem = sub.getItem(0);
		sub.add(TAG_VIEWALL);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The full list is passed, so a clicked position equals the pager index and the grid closes
	 * after the jump.
	 */
	void showThumbnailGrid() {		
		loadThumbnail();
		class Listener implements ThumbnailViewInterface {
			@Override
			public void OnThumbnailClicked(int position) {
				if (mDocViewPager != null) {
					mDocViewPager.setCurrentItem(position);
					hideThumbnailGrid();
				}
			}		
		}
		mThumbnailGridAdapter = new ThumbnailGridAdapter(this, R.layout.thumbnail_item, thumbnails, getCurIndex(), new Listener());
		mThumbnailGrid.setAdapter(mThumbnailGridAdapter);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mThumbnailGrid.setNumColumns(10);
		else
			mThumbnailGrid.setNumColumns(7);
		mThumbnailGridContainer.setVisibility(View.VISIBLE);
		mPageNumberContainer.setVisibility(View.VISIBLE);
		mThumbnailGridTitle.setText("Overview");
	}
	
	/**
	 * The page number stays visible whether the grid is open or closed.
	 */
	void hideThumbnailGrid() {
		mThumbnailGridContainer.setVisibility(View.GONE);
		mPageNumberContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Moves the page number above the strip, builds a new adapter on each call and scrolls the
	 * strip to the current page; a thumbnail tap moves the pager but leaves the strip open.
	 */
	void showThumbnail() {
		isThumbnailShown = true;
		mPageNumberContainer.setLayoutParams(getParams(isThumbnailShown));
		mThumbnailViewPager.setBackgroundResource(R.color.black_semi_transparent);
		mThumbnailViewPager.setVisibility(View.VISIBLE);
		loadThumbnail();
		
		class Listener implements ThumbnailViewInterface {
			@Override
			public void OnThumbnailClicked(int position) {
				if (mDocViewPager != null) {
					mDocViewPager.setCurrentItem(position);
				}
			}		
		}
		mThumbnailViewAdapter = new ThumbnailViewAdapter(this, thumbnails, new Listener());
		mThumbnailViewPager.setAdapter(mThumbnailViewAdapter);
		mThumbnailViewPager.setCurrentItem(getCurIndex());
	}
	
	void hideThumbnail() {
		isThumbnailShown = false;
		mPageNumberContainer.setLayoutParams(getParams(isThumbnailShown));
		mThumbnailViewPager.setVisibility(View.GONE);
	}
		
	/**
	 * The first call creates totalPage placeholders and marks every page missing; later calls
	 * retry only the entries whose bitmap is still null. A missing page gets its cached thumbnail
	 * decoded if getPageThumbnail returns bytes. Otherwise it gets a placeholder holding only the
	 * page number, and a PDFDownloadHandler is started if the page's PDF is on disk. For example,
	 * with 3 pages and only page 2 cached, index 1 gets a bitmap and indexes 0 and 2 get
	 * placeholders.
	 */
	void loadThumbnail() {
		ArrayList<Integer> missingList = new ArrayList<>();
		int i = 0;
		if (thumbnails.size() != 0) {
			for (i = 0; i < issue.totalPage; i++) {
				if (thumbnails.get(i).getBitmap() == null) {
					missingList.add(i);
				}
			}
		} else {
			for (i = 0; i < issue.totalPage; i++) {
				missingList.add(i);
				thumbnails.add(new IssuePageThumbnail());
			}
		}
		for (i = 0; i < issue.totalPage; i++) {
			if (missingList.contains(i) ) {
				byte[] imageTile = issue.getPageThumbnail(i + 1);
				if (imageTile != null) {
					IssuePageThumbnail thumbnail = new IssuePageThumbnail();
					thumbnail.bitmap = BitmapFactory.decodeByteArray(imageTile, 0, imageTile.length);
					thumbnail.issuePage = i + 1;
					thumbnails.set(i, thumbnail);
				}  else {
					IssuePageThumbnail thumbnail = new IssuePageThumbnail();
					thumbnail.issuePage = i + 1;
					thumbnails.set(i, thumbnail);
					if (issue.havePDFPage(i + 1)) {
						(new PDFDownloadHandler(issue.id, issue.titleID, i + 1)).start();
					}
				}
			}
		}
	}
	
	/**
	 * Centers the page number horizontally: directly above the strip with no margin when the strip
	 * is shown, otherwise at the parent's bottom with a 10-pixel margin.
	 */
	RelativeLayout.LayoutParams getParams(boolean thumbnailShown) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		if (thumbnailShown) {
			params.bottomMargin = 0;
			params.addRule(RelativeLayout.ABOVE, R.id.thumbnailviewpager);
		} else {
			params.bottomMargin = 10;
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		return params;
	}
	
	
	/**
	 * Opens the two-page zoom screen on the pages shown, from the Zoom menu item or a landscape
	 * pinch.
	 */
	void openLandscapeZoom() {
		// index1 is the left page and index2 the right page of the landscape spread.
		int index1 = getCurIndex();
		int index2 = index1 + 1;
		// get bitmap
		Bitmap map1 = null;
		Bitmap map2 = null;
		Rect size1 = null;
		Rect size2 = null;
		// Only pages the adapter currently holds can supply a bitmap and a PDF size.
		for (int i = 0; i < mDocViewAdapter.viewContainers.size(); i++) {
			DocViewAdapter.ViewContainer c = mDocViewAdapter.viewContainers.get(i);
			if (c.index == index1) {
				map1 = c.view.getBitmap();
				size1 = new Rect(0, 0, c.view.pdfWidth, c.view.pdfHeight);
			} else if (c.index == index2) {
				map2 = c.view.getBitmap();
				size2 = new Rect(0, 0, c.view.pdfWidth, c.view.pdfHeight);
			}
		}
		// The zoom screen opens only when both pages have bitmaps; the last page has no page
		// beside it.
		if (map1 != null && map2 != null) {
			// The pages, bitmaps and sizes are handed over through setup before the intent starts
			// the zoom screen, with request code 1.
			LandscapeZoomActivity.setup(this, documents.get(index1), documents.get(index2), map1, map2, size1, size2);
			Intent intent = new Intent(this, LandscapeZoomActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Takes a 1-based page; for example, 4 in a 20-page issue shows "4 / 20".
	 */
	void updatePageNumber(int page) {
		mPageNumber.setText(page + " / " + issue.totalPage);
	}
	
	int getCurIndex() {
		// Returns 0 before the pager exists, so calls made before onCreate finishes see the first
		// page.
		return mDocViewPager != null ? mDocViewPager.getCurrentItem(): 0;
	}
	
	/**
	 * Reads the third-to-last path segment as the title id and the second-to-last as the id; for
	 * example, "a/12/345/p.pdf" gives {12, 345}. A path with fewer than three segments throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric segment throws NumberFormatException.
	 */
	int[] getIDFromPath(String path) {
		String[] list = path.split("/");
		int size = list.length;
		String id = list[size - 2];
		String titleid = list[size - 3];
		
		int[] result = { Integer.parseInt(titleid), Integer.parseInt(id) };
		return result;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hides the keyboard, resets zoom on the current page, clears the query field and then
		// searches that page's document at the adapter's size; in landscape it also searches the
		// right-hand page.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
		
		if (mDocViewAdapter != null) {
			int curIndex = getCurIndex();
			for (int i = 0; i < mDocViewAdapter.viewContainers.size(); i++) {
				if (mDocViewAdapter.viewContainers.get(i).index == curIndex) {
					mDocViewAdapter.viewContainers.get(i).view.resetBitmap(false);
				}
			}		
			int searchPlateId = R.id.search_src_text;
			TextView textView = (TextView) searchView.findViewById(searchPlateId);
			textView.setText("");
			
			PDF doc = documents.get(curIndex);
			// Its Handler is created here on the main thread, so the toast and the invalidate run
			// there whichever thread calls onSearchDone.
			class SearchReturn extends PDFHandlerAdapter {
				PDFPageView view = null;
				int size = 0;
				Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						Toast.makeText(PDFActivity.this, size + " results found.", Toast.LENGTH_SHORT).show();
						view.invalidate();
						return true;
					}
				});
				int index;
				
				public SearchReturn(int index) {
					this.index = index;
				}
				
				@Override
				public void onSearchDone(PDFSearchResult result) {
					if (mDocViewAdapter != null) {
						for (int i = 0; i < mDocViewAdapter.viewContainers.size(); i++) {
							// The view is looked up when the result arrives; if the page has left
							// the adapter, view stays null and the results are dropped.
							if (mDocViewAdapter.viewContainers.get(i).index == index) {
								view = mDocViewAdapter.viewContainers.get(i).view;
							}
						}
						if (view != null) {
							// Earlier highlights are replaced; each result rectangle gets a
							// translucent blue bitmap of its own size, so a 100×20 rectangle gives
							// 2000 pixels.
							view.highlightedBitmap.clear();
							for (int i = 0; i < result.rect.size(); i++) {
								EMBJavaSupport.RectangleF rect = result.rect.get(i);
								int width = (int)(rect.right - rect.left);
								int stride = (width * 4);
								int height = (int)(rect.bottom - rect.top);
								Bitmap bmap = getHighLightMarkedRectBitmap(width, height, stride);
								view.highlightedBitmap.add(new PDFPageView.HighlightedBitmap(rect, bmap));
							}
							// The count is stored before the message is sent, so the toast reads
							// the value for this result.
							size = result.rect.size();
							handler.sendEmptyMessage(0);
						}
					}
				}
				
				Bitmap getHighLightMarkedRectBitmap(int width, int height, float stride) {
					int[] colors = new int[width * height];
					for (int i = 0; i < width * height; i++)
						colors[i] = 0;
					int r = 0, g = 0, b = 255, alpha = 50;
					// Alpha 50 out of 255 keeps the page text visible under the blue fill.
					int color_blue = Color.argb(alpha, r, g, b);
					for (int j = 0; j < width * height; j++) {
						colors[j] = color_blue;
					}
					return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
				}
			};
			PDFHandler.searchPDF(doc.path, query, mDocViewAdapter.getWidth(), mDocViewAdapter.getHeight(), new SearchReturn(curIndex));
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Past the last page, documents.get throws and the error is swallowed, so a final
				// single page is searched alone.
				try {
					doc = documents.get(curIndex + 1);
					PDFHandler.searchPDF(doc.path, query, mDocViewAdapter.getWidth(), mDocViewAdapter.getHeight(), new SearchReturn(curIndex + 1));
				} catch (Exception e) {}
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the default handling, so a search runs only on submit.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		int id = getIntent().getIntExtra("id", 0);
		int titleid = getIntent().getIntExtra("titleid", 0);
		issue = Cache.getIssueById(id, titleid);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(issue.name);
		
		setContentView(R.layout.pdf_activity);
		mThumbnailViewPager = (ViewPager) findViewById(R.id.thumbnailviewpager);
		mThumbnailGrid = (GridView) findViewById(R.id.thumbnailGrid);
		mThumbnailGridContainer = (RelativeLayout) findViewById(R.id.thumbnailGridContainer);
		mThumbnailGridTitle = (TextView) findViewById(R.id.thumbnailGridTitle);
		mCloseThumbnailGrid = (ImageView) findViewById(R.id.closeThumbnailGrid);
		mPageNumberContainer = (RelativeLayout) findViewById(R.id.pageContainer);
		mPageNumber = (TextView) findViewById(R.id.pageNumber);
		mPageNumberContainer.setLayoutParams(getParams(isThumbnailShown));
		
		ArrayList<Downloader.Task> downloadTasks = new ArrayList<>();
		ArrayList<String> tempPaths = new ArrayList<>();
		// Adds exactly totalPage entries, so pager index i always maps to page i + 1.
		for (int i = 0; i < issue.totalPage; i++) {
			int page = i + 1;
			if (issue.havePDFPage(page)) {
				String path = issue.getPDFPath(page);
				documents.add(new PDF(issue, path));
				PDFHandler.loadPDFDocument(path);
			} else {
				documents.add(new PDF(issue, ""));
				downloadTasks.add(new Downloader.Task(issue.id, issue.titleID, page));
			}
		}
		PDFHandler.removeRenderTaskNotInPathList(tempPaths, false);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When the WiFi-only preference is set and there is no WiFi, no downloads are queued and
		// missing pages keep empty paths.
		if (!Engine.isConnectedToWiFi() && prefs.getBoolean("wifidl", false)) {
			Toast.makeText(this, R.string.blockeddlnowifi, Toast.LENGTH_LONG).show();
		} else {
			// OnDownloadComplete takes the issue from Cache.subscriberIssues by both ids (the last
			// match wins) and posts the page data to the main thread. There a PDFDownloadHandler
			// is started with a DownloadHandler for that page. Its issue field shadows the
			// activity's issue and stays null if nothing matches.
			class DownloadListener implements DownloaderInterface {
				Issue issue;
				Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// each message carries its own page and issue, since the next may arrive first
						PDFPage data = (PDFPage) msg.obj;
						PDFDownloadHandler dHandle = new PDFDownloadHandler(data.issueID, data.titleID, data.issuePage, data.data);
						dHandle.attachListener(new DownloadHandler(data.issuePage));
						dHandle.start();
						return true;
					}
				});
				
				@Override
				public void OnDownloadComplete(PDFPage data) {
					int i = 0;
					for (i = 0; i < Cache.subscriberIssues.size(); i++) {
						if (Cache.subscriberIssues.get(i).id == data.issueID && Cache.subscriberIssues.get(i).titleID == data.titleID) {
							issue = Cache.subscriberIssues.get(i);
						}
					}
					handler.obtainMessage(0, data).sendToTarget();
				}

				@Override
				public void OnDownloadQueueEmpty() {
					// The listener detaches itself once the download queue is empty.
					Downloader.detachListener(this);
				}
				
				/**
				 * One instance serves one page. Its Handlers are made inside a main-thread
				 * handleMessage, so the pager and strip refreshes they post run on the main
				 * thread.
				 */
				class DownloadHandler implements PDFDownloadHandlerInterface {
					int page = 0;
					Bitmap bitmap;
					public DownloadHandler(int page) {
						this.page = page;
					}
					
					
					Handler handler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (mDocViewAdapter != null) {
								mDocViewAdapter.notifyDataSetChanged();
								mDocViewAdapter.refreshView(page - 1, issue.getPDFPath(page));
							}
							return true;
						}
					});
					
					Handler thumbnailHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (mThumbnailViewAdapter != null) {
								mThumbnailViewAdapter.notifyDataSetChanged();
								mThumbnailViewAdapter.refreshView(page - 1, bitmap);
							}
							return true;
						}
						
					});
					@Override
					public void OnFileLoaded() {
						try {
							// page - 1 converts the page number to the list index; any exception
							// here is swallowed.
							documents.set(page - 1, new PDF(issue, issue.getPDFPath(page)));
							handler.sendEmptyMessage(0);
						} catch (Exception e) {}
					}

					@Override
					public void OnRendered(Bitmap bitmap) {
						// A rendered bitmap is kept only after loadThumbnail has filled the list;
						// for example, page 5 needs at least 5 entries, otherwise the bitmap is
						// discarded.
						if (thumbnails.size() >= page) {
							try {
								IssuePageThumbnail thumbnail = new IssuePageThumbnail();
								thumbnail.bitmap = bitmap;
								thumbnail.issuePage = page;
								thumbnails.set(page - 1, thumbnail);
								this.bitmap = bitmap;
								thumbnailHandler.sendEmptyMessage(0);
							} catch (Exception e) {}
						}
					}
					
				}
			}
						
			Downloader.attachListener(new DownloadListener());
			Downloader.addTaskToFront(downloadTasks);
		}
		
		// A tap toggles the strip and a pinch hides it. The page view can turn off pager swiping,
		// for example while panning a zoomed page, and a landscape pinch opens the zoom screen.
		class PDFViewListener extends PDFPageViewAdapter {
			@Override
			public void onSingleTapConfirmed() {
				if (isThumbnailShown)
					hideThumbnail();
				else
					showThumbnail();
			}
			
			@Override
			public void setViewPagerScrolling(boolean allow) {
				if (mDocViewPager != null)
					mDocViewPager.setPagingEnabled(allow);
			}
			
			@Override
			public boolean onScaled(float scale, int x, int y) {
				hideThumbnail();
				return true;
			}
			
			@Override
			public void onLandscapeScaled() {
				openLandscapeZoom();
			}
		}
				
		// The adapter gets the orientation at creation time, so it lays out pages as they are at
		// that moment.
		mDocViewAdapter = new DocViewAdapter(this, documents, new PDFViewListener(), getResources().getConfiguration().orientation);
		mDocViewPager = (CustomViewPager) findViewById(R.id.viewpager);
		class PDFViewPagerListener implements CustomViewPagerInterface {
			@Override
			public void onPageChanged(int position) {
				if (mMarkPageItem != null) {
					if (issue.bookmark.contains(position + 1)) {
						mMarkPageItem.setTitle(TAG_UNMARKTHIS);
					} else {
						mMarkPageItem.setTitle(TAG_MARKTHIS);
					}
				}
				updatePageNumber(position + 1);
				if (mThumbnailViewPager != null)
					mThumbnailViewPager.setCurrentItem(position);
				
				mDocViewAdapter.currentScale = 1;
				timerCounter[0] = 0;
				timerCounter[1] = 0;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					try {
						PDF doc = documents.get(position + 1);
						if (!doc.path.equals(""))
							PDFHandler.pushRenderTaskToFront(doc.path, PDFHandlerTask.RENDER_PDF);
					} catch (Exception e) {}
				}
				
				PDF doc = documents.get(position);
				if (!doc.path.equals(""))
					PDFHandler.pushRenderTaskToFront(doc.path, PDFHandlerTask.RENDER_PDF);
			}
		}
		
		mDocViewPager.setListener(new PDFViewPagerListener());
		
		// One page is kept on each side, which lets the lookups in openLandscapeZoom and search
		// find the right-hand page.
		mDocViewPager.setOffscreenPageLimit(1);
		mDocViewPager.setAdapter(mDocViewAdapter);
		// lastSeenPage is 1-based and is saved back in onDestroy.
		mDocViewPager.setCurrentItem(issue.lastSeenPage - 1);
		updatePageNumber(issue.lastSeenPage);
		
		// Runs on the Timer's thread. After 5 unrendered ticks (about 5 seconds) with no render
		// task queued for that path, it asks the adapter to refresh the page; the right-hand page
		// in landscape uses its own counter. Errors are swallowed, such as an index past the last
		// page, and the task cancels itself once the adapter is destroyed.
		class RefreshTask extends TimerTask {
			@Override
			public void run() {
				if (mDocViewAdapter != null && !mDocViewAdapter.isDestroyed) {
					try {
						int curIndex = getCurIndex();
						if (!mDocViewAdapter.isViewRendered(curIndex)) {
							timerCounter[0]++;
							if (timerCounter[0] == 5) {
								timerCounter[0] = 0;
								if (!PDFHandler.isRenderTaskInQueue(documents.get(curIndex).path, PDFHandlerTask.RENDER_PDF))
									mDocViewAdapter.refreshView(curIndex, documents.get(curIndex).path);
							}
						}
						curIndex++;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							if (!mDocViewAdapter.isViewRendered(curIndex)) {
								timerCounter[1]++;
								if (timerCounter[1] == 5) {
									timerCounter[1] = 0;
									if (!PDFHandler.isRenderTaskInQueue(documents.get(curIndex).path, PDFHandlerTask.RENDER_PDF))
										mDocViewAdapter.refreshView(curIndex, documents.get(curIndex).path);							
								}
							}
						}	
					} catch (Exception e) {}
				} else {
					cancel();
				}
			}
		}
		timer = new Timer();
		timerCounter[0] = 0;
		timerCounter[1] = 0;
		// The first run comes after 2000 ms, then one run every 1000 ms.
		timer.scheduleAtFixedRate(new RefreshTask(), 2000, 1000);

		mCloseThumbnailGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideThumbnailGrid();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// The timer is cancelled before the adapter is destroyed, so RefreshTask stops calling
		// into it; the current index is stored as a 1-based page and persisted through Cache.
		timer.cancel();
		issue.lastSeenPage = getCurIndex() + 1;
		Cache.saveSubscriberIssues();
		mDocViewAdapter.onDestroy();
		System.gc();
		super.onDestroy();
	}
	

}
