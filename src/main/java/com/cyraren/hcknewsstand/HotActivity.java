/*
 * Shows a horizontally paged strip of titles with a circle indicator and opens TitleActivity for
 * the title that is tapped. onCreate first binds an adapter over nine empty Title placeholders,
 * then asks the web service for all titles. The Requester callback stores the returned list and
 * signals a handler, which binds a new adapter with the real titles and rewires the indicator to
 * the pager.
 */
package com.cyraren.hcknewsstand;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.Title;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HotActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot);
    	
    	ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
    	CirclePageIndicator indicators = (CirclePageIndicator) findViewById(R.id.indicators);

		// Placeholder entries shown until the real titles arrive
		ArrayList<Title> titles = new ArrayList<Title>();
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		titles.add(new Title());
		class Requester extends WebServiceAdapter {
			ArrayList<Title> titles;
			Handler handler;

			Requester(final ViewPager pager, final CirclePageIndicator indicators) {
				// The handler is built inside onCreate, so its callback runs on the main thread,
				// where the pager and indicator may be changed.
				handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						TitlesPagerAdapter mPagerAdapter = new TitlesPagerAdapter(titles);
						pager.setAdapter(mPagerAdapter);
						pager.setCurrentItem(0);
						indicators.setFillColor(getResources().getColor(R.color.white));
						indicators.setRadius(4.0f);
						indicators.setViewPager(pager);
						return true;
					}
				});
			}

			@Override
			public void OnGetAllTitles(ArrayList<Title> titles) {
				// The list must be stored before the message is sent, because the handler reads
				// this field when it runs.
				this.titles = titles;
				handler.sendEmptyMessage(0);
			}
		}
		// The request goes out before the placeholder adapter is bound below. This still works:
		// the handler's message can only be processed after onCreate returns, so the real titles
		// replace the placeholders and not the other way round.
		WebService.getAllTitles(new Requester(mPager, indicators));

		TitlesPagerAdapter mPagerAdapter = new TitlesPagerAdapter(titles);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		indicators.setFillColor(getResources().getColor(R.color.white));
		indicators.setRadius(4.0f);
		indicators.setViewPager(mPager);
    }

	private class TitlesPagerAdapter extends PagerAdapter {
		ArrayList<Title> titles;

		public TitlesPagerAdapter(ArrayList<Title> titles) {
			this.titles = titles;
		}

		public float getPageWidth(int position) {
			// Each page takes a third of the pager width, so three titles show at once.
			return 0.33f;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater =
					(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The view is inflated without a parent and added at index 0. The view itself is
			// returned as the page key, and isViewFromObject matches it by identity.
			View view = inflater.inflate(R.layout.hot_item, null);
			((ViewPager) collection).addView(view, 0);

			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView name = (TextView) view.findViewById(R.id.title);
			final Title title = titles.get(position);
			name.setText(title.name);
			// Only the pressed state gets a drawable, so the item shows no background when it is
			// not pressed.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.abc_list_pressed_holo_light));
			view.setBackgroundDrawable(background);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title is captured for each page, so a click opens the title that page
					// was bound with.
					Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent = Engine.putTitleToIntent(title, intent);
					startActivityForResult(intent, 100);
				}
			});

			return view;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state, and restoreState ignores
			// whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
