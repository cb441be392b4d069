/*
 * Shows a preference screen built only from the pref_beep XML resource.
 */
package com.belroria.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belroria.R;

public class BeeperActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_beep);
	}
}
