/*
 * Stores ads through an SQLController that is opened in the constructor, and looks up one ad by
 * coordinates. updateDatabase turns comma-separated region lines into inserts. close releases the
 * controller, so no calls should follow it.
 */
package com.belroria.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;

public class AdsDataHelper
{
	@SuppressWarnings("unused")
	private static final String TAG = "AdsDataHelper";
	public static double range = 0.01;
	
	private SQLController sqlAdsDb;
	@SuppressWarnings("unused")
	private Context context;

	public AdsDataHelper(Context c)
	{
		context = c;
		sqlAdsDb = new SQLController(c);
		sqlAdsDb.open();
	}
	
	public void addNewAds(double lat, double lon, String adsName, String adsMessage, String adsImage)
	{
		sqlAdsDb.insertAds(lat, lon, adsName, adsMessage, adsImage);
	}
	
	public Advertisement getAvailableAds(double lat, double lon)
	{
		Advertisement ads = sqlAdsDb.getAds(lat, lon);
		return ads;
	}
	
	/**
	 * Adds each ad line of a region's data: ad,lat,lon,name,message,image file.
	 */
	public void updateDatabase(BufferedReader br) throws IOException
	{
		String line;
		while ((line = br.readLine()) != null)
		{
			// split drops no leading fields, so args[0] always exists. Lines that do not start
			// with "ad", or that have fewer than six fields, are skipped, and any extra fields are
			// ignored. For example, "ad,1.5,2.5,Cafe,Hi,cafe.png" inserts an ad at lat 1.5 and lon
			// 2.5. A bad number throws NumberFormatException out of this method.
			String[] args = line.split(",");
			if (args[0].equals("ad") && args.length >= 6)
				addNewAds(Double.parseDouble(args[1]), Double.parseDouble(args[2]), args[3], args[4], args[5]);
		}
	}

	public void close()
	{
		sqlAdsDb.close();
	}
}
