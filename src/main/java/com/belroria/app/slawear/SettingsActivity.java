/*
 * Shows the settings screen defined in the preferences_slawear XML resource, using the framework's
 * PreferenceActivity.
 */
package com.belroria.app.slawear;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belroria.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_slawear);
    }
}
