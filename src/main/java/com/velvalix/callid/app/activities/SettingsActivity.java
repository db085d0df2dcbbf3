package com.velvalix.callid.app.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velvalix.callid.app.R;

/**
 * The three switches that CallReceiver reads from the default preferences, each on by default.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
