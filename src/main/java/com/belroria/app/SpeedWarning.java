package com.belroria.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belroria.R;

/**
 * Sets the margin over the limit at which the over-limit alert starts.
 */
public class SpeedWarning extends Activity
{
	private EditText etSpeedWarning;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_warning);
		etSpeedWarning = (EditText) findViewById(R.id.etSpeedWarning);
		etSpeedWarning.setText(String.valueOf(GlobalSettings.spWarning));
	}

	public void onSave(View view)
	{
		try {
			GlobalSettings.spWarning = Integer.parseInt(etSpeedWarning.getText().toString().trim());
			getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).edit()
					.putInt("spwarn", GlobalSettings.spWarning).commit();
		} catch (NumberFormatException e) {
			// an empty or non-number entry keeps the old margin
			etSpeedWarning.setText(String.valueOf(GlobalSettings.spWarning));
			return;
		}
		finish();
	}
}
