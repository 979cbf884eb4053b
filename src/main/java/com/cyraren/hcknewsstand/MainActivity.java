/*
 * Shows the library and starts the background workers. onCreate sets the Engine context, then adds
 * a LibraryFragment or takes back the restored one. It starts the Downloader thread, PDFHandler
 * and BgService, shows cached titles, and refreshes them from the web service when online. The
 * options menu is rebuilt from Cache.subscriberIssues and Cache.titleList. Grouping items carry
 * the GROUP_ constants as menu group IDs, and choosing one stores the choice in the static fields
 * and re-sorts the library.
 */
package com.cyraren.hcknewsstand;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.bellatra.handler.PDFHandler;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.IssueDate;
import com.cyraren.hcknewsstand.core.object.Title;
import com.cyraren.hcknewsstand.fragments.AboutDialogFragment;
import com.cyraren.hcknewsstand.fragments.LibraryFragment;

import java.util.ArrayList;

/**
 * The main screen: the library, its grouping menu, and the workers that downloads and the reader
 * run on.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * These values are also the menu group IDs; onOptionsItemSelected uses an item's group to tell
	 * grouping entries from the plain items, which are added with group 0.
	 */
	public static final int GROUP_ALL = 1;
	public static final int GROUP_DATE = 2;
	public static final int GROUP_CATEGORY = 3;
	public static final int GROUP_TITLE = 4;

	/**
	 * The grouping the library shows, kept across screens; selectedCategoryItem is its month,
	 * category or title name.
	 */
	public static int selectedCategory = GROUP_ALL;
	public static String selectedCategoryItem = "";

	LibraryFragment library = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Engine.setContext(this);
		setContentView(R.layout.main);

		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up rather than added a second time.
		if (savedInstanceState == null) {
			library = new LibraryFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, library).commit();
		} else {
			library = (LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		// Each worker starts only when its static flag says it is not already running, so
		// recreating the activity does not start a second one.
		if (!Downloader.isStarted) new Downloader().start();
		if (!PDFHandler.isAlive) new PDFHandler().start();
		startService(new Intent(this, BgService.class));

		// Cached titles are loaded first, so the Title submenu can be built even offline.
		Cache.loadTitles();
		if (Engine.isOnline()) {
			class TitleRequester extends WebServiceAdapter {
				ArrayList<Title> titles;
				/**
				 * The Handler is created on the main thread in onCreate, so the cache and the menu
				 * change on that thread wherever OnGetAllTitles is called.
				 */
				Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The list is cleared and refilled in place, so holders of Cache.titleList
						// keep seeing the same object.
						Cache.titleList.clear();
						Cache.titleList.addAll(titles);
						Cache.saveTitles();
						// Rebuilds the menu so the Title submenu shows the fresh names.
						supportInvalidateOptionsMenu();
						return true;
					}
				});

				@Override
				public void OnGetAllTitles(ArrayList<Title> titles) {
					this.titles = titles;
					handler.sendEmptyMessage(0);
				}
			}
			WebService.getAllTitles(new TitleRequester());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(GROUP_ALL, Menu.NONE, Menu.NONE, "All");

		SubMenu months = menu.addSubMenu("Month");
		// Each month of each year becomes an item titled with the month, a space and the year.
		ArrayList<IssueDate> dates = Engine.getIssuesDateList(Cache.subscriberIssues);
		for (int i = 0; i < dates.size(); i++)
			for (int j = 0; j < dates.get(i).months.size(); j++)
				months.add(GROUP_DATE, Menu.NONE, Menu.NONE, dates.get(i).months.get(j) + " " + dates.get(i).year);

		SubMenu categories = menu.addSubMenu("Category");
		ArrayList<String> categoryList = Engine.getIssuesCategoriesList(Cache.subscriberIssues);
		for (int i = 0; i < categoryList.size(); i++)
			categories.add(GROUP_CATEGORY, Menu.NONE, Menu.NONE, categoryList.get(i));

		SubMenu titles = menu.addSubMenu("Title");
		ArrayList<Integer> titleIDs = Engine.getIssuesTitleIDList(Cache.subscriberIssues);
		// Only titles the subscriber has issues of are listed, in titleList order.
		for (int i = 0; i < Cache.titleList.size(); i++)
			if (titleIDs.contains(Cache.titleList.get(i).id))
				titles.add(GROUP_TITLE, Menu.NONE, Menu.NONE, Cache.titleList.get(i).name);

		// These items have no group and are recognised by their text alone, so a label change here
		// must match the equals checks below.
		menu.add("Titles");
		menu.add("Settings");
		menu.add("About");
		menu.add("Log out");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = item.getTitle().toString();
		int group = item.getGroupId();
		if (group == GROUP_ALL || group == GROUP_DATE || group == GROUP_CATEGORY || group == GROUP_TITLE) {
			selectedCategory = group;
			selectedCategoryItem = title;
			library.sortBy(group, title);
			// Only the category and title groupings set the library's title; All and month
			// groupings leave it as it is.
			if (group == GROUP_CATEGORY || group == GROUP_TITLE) library.setTitle(title);
			return true;
		} else if (title.equals("Titles")) {
			startActivity(new Intent(this, HotActivity.class));
		} else if (title.equals("Settings")) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (title.equals("About")) {
			new AboutDialogFragment().show(getSupportFragmentManager(), "About");
		} else if (title.equals("Log out")) {
			// The subscriber data is cleared before LoginActivity opens, and finish keeps Back
			// from returning to this screen.
			Cache.deleteSubscriber();
			Cache.deleteSubscriberIssues();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		// Grouping items returned true above; the plain items fall through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}
}
