/*
 * Turns each GPS fix into GlobalSettings values: position, speed, the nearest way and camera from
 * the loaded road data, limits in the chosen unit and the camera distance in metres or feet. It
 * then broadcasts speed_info and camera_info intents. With no road data loaded, ways and cameras
 * are treated as absent, giving empty names and zero limits. Binding is not supported.
 */
package com.belroria.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.belroria.app.GlobalSettings;
import com.belroria.app.RoadDataHelper;
import com.belroria.utils.Logger;

/**
 * Turns each GPS fix and the loaded region's road data into GlobalSettings values, then
 * broadcasts speed_info and camera_info to the phone screen.
 */
public class LocationService extends Service implements LocationListener
{
	private static final String TAG = "LocationService";
	private static final double KM_PER_MILE = 1.609344;
	private static final double FEET_PER_METRE = 3.28084;
	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onCreate()
	{
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minimum time of 1000 ms and a minimum distance of 0 ask for a fix at most about
			// once a second, however little the device moves. A failure here, such as a missing
			// permission, is logged and no updates arrive.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (Exception e) {
			Logger.log(e.getMessage(), TAG);
		}
	}

	@Override
	public void onDestroy()
	{
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/** km/h to the chosen unit */
	private static int inUnit(double kph)
	{
		// Any unit other than "KPH" is treated as miles per hour; for example, 100 km/h gives
		// 100/1.609344 = 62.14, rounded to 62.
		return (int) Math.round(GlobalSettings.UNIT.equals("KPH") ? kph : kph / KM_PER_MILE);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		GlobalSettings.lat = location.getLatitude();
		GlobalSettings.lon = location.getLongitude();
		// getSpeed is in metres per second; for example, 25 m/s times 3.6 gives 90 km/h, which is
		// 56 in MPH.
		GlobalSettings.speedInUnit = inUnit(location.getSpeed() * 3.6);
		GlobalSettings.speed = GlobalSettings.speedInUnit;

		// Read once into a local so both lookups use the same helper, even if DownloadActivity
		// clears the shared field in the meantime.
		RoadDataHelper rd = GlobalSettings.rdHelper;
		RoadDataHelper.Way way = rd == null ? null : rd.findWay(GlobalSettings.lat, GlobalSettings.lon);
		GlobalSettings.curWay = way;
		GlobalSettings.roadname = way == null ? "" : way.name;
		// Road data limits are in km/h and are converted like the speed.
		GlobalSettings.limit_from = way == null ? 0 : inUnit(way.from_limit);
		GlobalSettings.limit_to = way == null ? 0 : inUnit(way.to_limit);
		GlobalSettings.way_from_limit = GlobalSettings.limit_from;
		GlobalSettings.way_to_limit = GlobalSettings.limit_to;

		RoadDataHelper.Camera cam = rd == null ? null : rd.findCamera(GlobalSettings.lat, GlobalSettings.lon);
		GlobalSettings.is_camera = cam != null;
		GlobalSettings.cam_type = cam == null ? "" : cam.type;
		GlobalSettings.cam_from_limit = cam == null ? 0 : inUnit(cam.from_limit);
		GlobalSettings.cam_to_limit = cam == null ? 0 : inUnit(cam.to_limit);
		double metres = cam == null ? 0 : RoadDataHelper.distance(GlobalSettings.lat, GlobalSettings.lon, cam.lat, cam.lon);
		boolean kph = GlobalSettings.UNIT.equals("KPH");
		GlobalSettings.dist2cam_unit = kph ? "m" : "ft";
		// For example, 300 m becomes 984.25 ft when the unit is not KPH.
		GlobalSettings.cam_distance = kph ? metres : metres * FEET_PER_METRE;

		// All extras except is_camera are sent as strings, so receivers must parse the numbers.
		Intent speedInfo = new Intent("speed_info");
		speedInfo.putExtra("lat", String.valueOf(GlobalSettings.lat));
		speedInfo.putExtra("lon", String.valueOf(GlobalSettings.lon));
		speedInfo.putExtra("speed", String.valueOf(GlobalSettings.speed));
		speedInfo.putExtra("way_to_limit", String.valueOf(GlobalSettings.way_to_limit));
		speedInfo.putExtra("way_from_limit", String.valueOf(GlobalSettings.way_from_limit));
		speedInfo.putExtra("roadname", GlobalSettings.roadname);
		sendBroadcast(speedInfo);

		Intent cameraInfo = new Intent("camera_info");
		cameraInfo.putExtra("is_camera", GlobalSettings.is_camera);
		cameraInfo.putExtra("cam_to_limit", String.valueOf(GlobalSettings.cam_to_limit));
		cameraInfo.putExtra("cam_from_limit", String.valueOf(GlobalSettings.cam_from_limit));
		cameraInfo.putExtra("cam_distance", String.valueOf(GlobalSettings.cam_distance));
		cameraInfo.putExtra("cam_type", GlobalSettings.cam_type);
		cameraInfo.putExtra("dist2cam_unit", GlobalSettings.dist2cam_unit);
		sendBroadcast(cameraInfo);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
