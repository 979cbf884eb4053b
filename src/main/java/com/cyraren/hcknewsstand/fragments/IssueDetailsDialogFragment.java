/*
 * Shows the details of one cached issue in an alert dialog. The "id" and "titleid" arguments
 * select the issue through Cache. The dialog lists its name, publication date, page count,
 * downloaded percentage, folder and disk usage in megabytes. A missing id gives an error dialog
 * instead, and both versions close through the fragment's dismiss.
 */
package com.cyraren.hcknewsstand.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.object.Issue;

import java.text.DecimalFormat;
import java.util.Calendar;

public class IssueDetailsDialogFragment extends DialogFragment {
	Issue issue;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// Both default to -1, but only id is checked below.
		int id = args.getInt("id", -1);
		int titleid = args.getInt("titleid", -1);
		
		// Without an id there is nothing to look up, so only a closable error message is shown.
		if (id==-1){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Error");
			builder.setMessage("Problem retrieving issue details.");
			builder.setCancelable(true);

			class Listener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IssueDetailsDialogFragment.this.dismiss();
				}
			}

			builder.setNegativeButton("Close", new Listener());

			return builder.create();
		}
		
		issue = Cache.getIssueById(id, titleid);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Details for " + issue.name);

		// Completed files over total pages: 30 of 120 gives 0.25, then 25 after scaling; the int
		// cast later truncates, so 33.33 shows as 33.
		double percentage = (double) issue.countCompletedFile()
				/ (double) issue.totalPage;
		percentage = percentage * 100;

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(issue.publicationDate);
		
		// Calendar.MONTH is zero-based, and that is the value passed on.
		String sMonth = Engine.getMonth(c.get(Calendar.MONTH));
		int year = c.get(Calendar.YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Bytes to megabytes: 1,572,864 bytes becomes 1.5, shown as "1.5"; the pattern drops
		// trailing zeros, so 5.0 shows as "5".
		double fileLength = issue.getDiskUsage() / 1024.00 / 1024.00;
		DecimalFormat df = new DecimalFormat("###.##");

		String msg = "Name : " + issue.name + "\n" + "Publish Date : " + day
				+ " " + sMonth + " " + year + "\n" + "Pages : "
				+ issue.totalPage + "\n" + "Downloaded : "
				+ (int) percentage + "%\n" + "Folder : "
				+ issue.getDir() + "\n"
				+ "Disk Usage : " + df.format(fileLength) + "MB";

		builder.setMessage(msg);
		builder.setCancelable(true);

		class Listener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IssueDetailsDialogFragment.this.dismiss();
			}
		}

		builder.setNegativeButton("Close", new Listener());

		return builder.create();
	}

}
