/*
 * Lists the issues of the title passed in the intent. The list view is shown empty first.
 * WebService.getIssues fills the rows, one per issue with its name, then on a second line its
 * publication day, month name and year. A Handler on the main thread then sets the adapter.
 */
package com.cyraren.hcknewsstand;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.Title;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One title from HotActivity and its issues, each by name and publication date.
 */
public class TitleActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is rebuilt from the intent extras by Engine.getTitleFromIntent.
		Title title = Engine.getTitleFromIntent(getIntent());
		setTitle(title.name);
		final ListView list = new ListView(this);
		setContentView(list);

		class Requester extends WebServiceAdapter {
			ArrayList<String> rows = new ArrayList<String>();
			/**
			 * Created in onCreate on the main thread, so the adapter is set on the UI thread.
			 */
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					list.setAdapter(new ArrayAdapter<String>(TitleActivity.this, android.R.layout.simple_list_item_1, rows));
					return true;
				}
			});

			@Override
			public void OnGetIssues(ArrayList<Issue> issues) {
				for (int i = 0; i < issues.size(); i++) {
					Calendar c = Calendar.getInstance();
					// publicationDate is epoch milliseconds, shown in the device's default time
					// zone.
					c.setTimeInMillis(issues.get(i).publicationDate);
					// The month index from Calendar.MONTH (0 to 11) is turned into a name by
					// Engine.getMonth.
					rows.add(issues.get(i).name + "\n" + c.get(Calendar.DAY_OF_MONTH) + " " + Engine.getMonth(c.get(Calendar.MONTH)) + " " + c.get(Calendar.YEAR));
				}
				handler.sendEmptyMessage(0);
			}
		}
		// The numeric id is sent as a string.
		WebService.getIssues("" + title.id, new Requester());
	}
}
