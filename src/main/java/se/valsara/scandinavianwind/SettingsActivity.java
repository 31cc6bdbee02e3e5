/*
 * Loads the preference screen from R.xml.preferences through the older resource-based call, which
 * is why the deprecation warning is suppressed.
 */
package se.valsara.scandinavianwind;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Edits the default preferences that the app reads.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
