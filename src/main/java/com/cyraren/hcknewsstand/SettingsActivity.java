package com.cyraren.hcknewsstand;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Check boxes for the default shared preferences autodownload and wifidl, read by BgService,
 * LibraryFragment and PDFActivity.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check boxes defined in the XML store their values under their keys in the default shared
		// preferences.
		addPreferencesFromResource(R.xml.settings);
	}
}
