/*
 * Lists the bonded Bluetooth devices as radio buttons so the user can pick one. The pick is
 * written to GlobalSettings.BLUETOOTH_DEVICE_ADDR and, on every pause, saved to SharedPreferences
 * together with the unit and notification settings. If there is no adapter, or it is disabled,
 * nothing is added to the list.
 */
package com.belroria.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belroria.R;

import java.util.Set;

public class BluetoothActivity extends Activity
{
    private static final String TAG = "BluetoothActivity";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true shows the options menu, but no items are added to it.
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_bluetooth);		
		listPairDevices();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	}
	
	public void listPairDevices()
	{
		// Get the local Bluetooth adapter
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth.
		if (blueAdapter != null && blueAdapter.isEnabled())
		{
			//get paired devices
			Set<BluetoothDevice> pairedDevices = blueAdapter.getBondedDevices();
			
			//one radio button per paired device
			RadioGroup rg = new RadioGroup(this);
			// Ids start at CUSTOM_R_ID + 1 and go up by one per device, so each button in the
			// group gets a distinct id.
			int id = 0;
			for(BluetoothDevice btdevice : pairedDevices)
			{
				id += 1;
	        	RadioButton rdBtn = new RadioButton(this);
	        	rdBtn.setId(GlobalSettings.CUSTOM_R_ID + id);
	        	// The address is kept in the content description so the shared click listener can
	        	// read it back from the clicked view.
	        	rdBtn.setContentDescription(btdevice.getAddress());
	        	rdBtn.setBackgroundResource(R.drawable.bar_bg);
	        	rdBtn.setText(btdevice.getName());
	        	// Pre-selects the device already stored in GlobalSettings.
	        	if (btdevice.getAddress().equals(GlobalSettings.BLUETOOTH_DEVICE_ADDR))
	        		rdBtn.setChecked(true);
	        	rdBtn.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View v)
	        		{
	        			// Updates the in-memory setting; saveSettings stores it on pause.
	        			GlobalSettings.BLUETOOTH_DEVICE_ADDR = v.getContentDescription().toString();
	        		}
	        	});
	        	rg.addView(rdBtn);
			}
			
			// The group goes into the btdevicelist container of activity_bluetooth, which onCreate
			// must inflate first.
			LinearLayout list = (LinearLayout)findViewById(R.id.btdevicelist);
			list.addView(rg);
			
		}
	}
	
	private void saveSettings()
	{
		// Writes the keys unit, notification and bluetooth to the private com.belroria.app
		// preferences file.
		SharedPreferences prefs = getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("unit", GlobalSettings.UNIT);
		editor.putBoolean("notification", GlobalSettings.ENABLE_NOTIFICATION);
		editor.putString("bluetooth", GlobalSettings.BLUETOOTH_DEVICE_ADDR);
		editor.apply();
		editor.commit();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stores unit, notification and device every time the activity leaves the foreground.
		saveSettings();
	}
}
