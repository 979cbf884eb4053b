/*
 * Builds an About dialog from a custom layout on a white background. It shows the installed
 * version name, two fixed paragraphs, a logo and a credit line, and has a Close button. A failed
 * version lookup leaves the version line empty and the rest of the dialog still appears.
 */
package com.cyraren.hcknewsstand.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.hcknewsstand.R;

public class AboutDialogFragment extends DialogFragment {
	
	/**
	 * First paragraph, shown in creditPara1 with a trailing newline.
	 */
	public static String INFO = "HCK Media Sdn Bhd is a member of the HCK Media Group "
			+ "which publishes the weekly business newsmagazine Focus Malaysia, "
			+ "the current affairs magazine Focusweek and a number of lifestyle"
			+ "-themed magazines under the brand MW Magazines. The company is "
			+ "also affiliated to the iGAR Worldwide Alliance that owns and run"
			+ " online platforms such as Theantdaily, The Heat Online, Currentb"
			+ "uzz and mygravytrain.";
	
	/**
	 * Second paragraph, shown in creditPara2 followed by a blank line.
	 */
	public static String INFO2 = "For further information on HCK Media Group\u00a1\u00afs "
			+ "publications and affiliated brands under the iGAR Worldwide "
			+ "Alliance, please visit http://www.publisher-alliance.example.";

	/**
	 * Credit text; its newline splits it over two lines.
	 */
	public static String CREDIT = "HCK Newsstand PDF Reader Powered by Zaltero.\nCopyright (C) 2003-2015 by Zaltero Corporation";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("About HCK Media ");

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		// The null parent means the builder later supplies the container through setView.
		View customView = layoutInflater.inflate(R.layout.about_dialog, null);
		customView.setBackgroundColor(Color.parseColor("#ffffff"));

		
		TextView versionText = (TextView) customView.findViewById(R.id.versionText);
		String versionTextStr = "";
		// getPackageInfo throws if the package name is not found; any exception leaves
		// versionTextStr empty.
		try {
			versionTextStr = "Version " + getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName + "\n\n";
		} catch (Exception e) {
		}
		
		versionText.setText(versionTextStr);

		TextView creditPara1 = (TextView) customView
				.findViewById(R.id.creditPara1);
		creditPara1.setText(INFO + "\n");
		
		TextView creditPara2 = (TextView) customView
				.findViewById(R.id.creditPara2);
		creditPara2.setText(INFO2 + "\n\n");

		ImageView image = (ImageView) customView
				.findViewById(R.id.imageDialog);
		image.setImageResource(R.drawable.about_us_logo);

		TextView credit = (TextView) customView.findViewById(R.id.creditDialog);
		
		credit.setText(CREDIT);

		

		builder.setView(customView);
		// Lets the back key close the dialog as well as the button.
		builder.setCancelable(true);

		class Listener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing the fragment removes it from its manager together with its dialog.
				AboutDialogFragment.this.dismiss();
			}
		}
		builder.setNegativeButton("Close", new Listener());
		
		return builder.create();
	}
}
