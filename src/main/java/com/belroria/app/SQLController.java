/*
 * Stores ads in an SQLite table and looks one up by position. The constructor only builds the open
 * helper, which creates the table on first open at version 1. open() must be called before
 * insertAds or getAds, since both use the database it sets. close() closes the helper.
 */
package com.belroria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ads table: one ad a row, found by position.
 */
public class SQLController
{
	private static final String DB_NAME = "ads.db";
	private static final String TABLE = "ads";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public SQLController(Context c)
	{
		// Version 1 with an empty onUpgrade means there is no schema migration.
		helper = new SQLiteOpenHelper(c, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "lat REAL, lon REAL, name TEXT, message TEXT, image TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open()
	{
		database = helper.getWritableDatabase();
	}

	public void close()
	{
		helper.close();
	}

	public void insertAds(double lat, double lon, String name, String message, String image)
	{
		ContentValues cv = new ContentValues();
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("name", name);
		cv.put("message", message);
		cv.put("image", image);
		database.insert(TABLE, null, cv);
	}

	/** The ad within AdsDataHelper.range of both coordinates, or null. */
	public Advertisement getAds(double lat, double lon)
	{
		// Searches a square box of plus or minus range around the position, in the same units as
		// the lat and lon columns. The "1" limit returns at most one row: the first match SQLite
		// gives, not necessarily the nearest.
		double r = AdsDataHelper.range;
		Cursor c = database.query(TABLE, new String[] { "lat", "lon", "name", "message", "image" },
				"lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
				new String[] { String.valueOf(lat - r), String.valueOf(lat + r), String.valueOf(lon - r), String.valueOf(lon + r) },
				null, null, null, "1");
		Advertisement ads = null;
		if (c.moveToFirst()) {
			ads = new Advertisement();
			ads.lat = c.getDouble(0);
			ads.lon = c.getDouble(1);
			ads.name = c.getString(2);
			ads.message = c.getString(3);
			ads.imgname = c.getString(4);
		}
		// The cursor is closed on both paths before the result is returned.
		c.close();
		return ads;
	}
}
