/*
 * Shows a list of HTML notices as swipeable pages in a dialog, with a circle indicator below them.
 * onCreateDialog reads the "message" string list from the arguments and wraps each entry in a
 * Notification with an empty id and type. The adapter renders each message in its own WebView and
 * sends any tapped link to an outside activity. Close dismisses the fragment and then calls the
 * DialogListener, so setListener must be called before the user can press it.
 */
package com.cyraren.hcknewsstand.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.object.Notification;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class NoticeDialogFragment extends DialogFragment {
	
	DialogListener listener;
	ViewPager pager;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Arguments must hold this list; an empty list gives zero pages.
		ArrayList<String> messages = getArguments().getStringArrayList("message");
		
		View v = inflater.inflate(R.layout.notice, null);
		ArrayList<Notification> notices = new ArrayList<Notification>();
		
		//separate notice info
		for (int i=0;i<messages.size();i++ ){
			String message = messages.get(i);
			Notification notice = new Notification();
			notice.id="";
			notice.message = message;
			notice.messageType = "";
			notices.add(notice);
		}
		
		
        // This local pager, not the field, is the one the Close listener uses.
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
		CirclePageIndicator indicator = (CirclePageIndicator) v
				.findViewById(R.id.indicators);

	
		NotificationPagerAdapter adapter = new NotificationPagerAdapter(notices);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		// The indicator follows the pager, so it must be attached after the adapter is set.
		indicator.setViewPager(pager);
		
		builder.setView(v);

		class Listener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pager.setCurrentItem(2);
				NoticeDialogFragment.this.dismiss();
				listener.onDialogClose();
			}
		}
		
		builder.setNegativeButton("Close", new Listener());

        return builder.create();
    }
	
    /**
     * Required before Close is pressed, since the click handler calls this listener without a
     * check.
     */
    public void setListener(DialogListener listener){
    	this.listener = listener;
    }
	
	/**
	 * Pages the notifications with one inflated view per page; each view is also the key object
	 * that the pager tracks.
	 */
	private class NotificationPagerAdapter extends PagerAdapter {
		
		ArrayList<Notification> notifications; 

		public NotificationPagerAdapter(ArrayList<Notification> notifications) {
			this.notifications = notifications;
		}
		
		@Override
		public float getPageWidth(int position) {
			// Each page fills the full width of the pager.
			return 1f;
		}

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			
			// Needs the fragment to be attached, since it goes through getActivity.
			LayoutInflater inflater = (LayoutInflater) NoticeDialogFragment.this.getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View inflatedView = inflater.inflate(R.layout.notice_item,null);

			((ViewPager) collection).addView(inflatedView, 0);
			WebView web = (WebView) inflatedView.findViewById(R.id.web);
			
			Notification notice = notifications.get(position);

			// The message string is rendered as HTML, not as plain text.
			web.loadData(notice.message, "text/html", "utf-8");
			
			class NoticeWebViewClient extends WebViewClient{
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}
			}
			
			web.setWebViewClient(new NoticeWebViewClient());
			
			return inflatedView;
		}

		@Override
		public void destroyItem(View collection, int arg1, Object view) {
			((ViewPager) collection).removeView((View) view);

		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check, since instantiateItem returns the view itself as the key.
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}
}
