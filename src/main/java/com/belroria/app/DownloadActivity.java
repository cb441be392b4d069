/*
 * Lists the regions the server offers and lets the user download, delete or stop using each one.
 * onCreate fetches the region list file on a background thread, parses it with AvailableRegions,
 * and marks a region downloaded when its serialized road data file already exists. The regions are
 * then added to the shared list on the UI thread. A download click fetches every file of the
 * region while updating its percentage, parses the files into a RoadDataHelper and the ads
 * database, serializes the helper under serName, and makes that file the region in use. Background
 * threads only change RegionData fields and post row refreshes through runOnUiThread; the list
 * itself is only filled on the UI thread.
 */
package com.belroria.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.belroria.app.adapter.RegionAdapter;
import com.belroria.app.listener.OnItemClickListener;
import com.belroria.utils.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Road data: the regions the server offers; each can be downloaded, deleted, or stop being used.
 */
public class DownloadActivity extends Activity
{
	private static final String TAG = "DownloadActivity";
	/**
	 * Shared with the adapter and filled once, after the region list has been fetched; click
	 * positions index into it.
	 */
	private final ArrayList<RegionData> regions = new ArrayList<RegionData>();
	private RegionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView rvRegions = new RecyclerView(this);
		rvRegions.setLayoutManager(new LinearLayoutManager(this));
		adapter = new RegionAdapter(this, regions, new RegionClickListener());
		rvRegions.setAdapter(adapter);
		setContentView(rvRegions);

		// Network and file work runs off the main thread, which Android does not allow to open
		// network connections.
		new Thread(new Runnable() {
			public void run() {
				try {
					// A null region saves the list file without any progress tracking.
					fetch(GlobalSettings.AVAILBLE_REGIONS, null);
					final AvailableRegions available = new AvailableRegions();
					available.initData(openFileInput(GlobalSettings.AVAILBLE_REGIONS));
					// The downloaded flag comes only from whether the region's serialized road
					// data file exists in the app's files.
					for (RegionData r : available.regions)
						r.isDownloaded = getFileStreamPath(serName(r)).exists();
					runOnUiThread(new Runnable() {
						public void run() {
							// Added on the UI thread because the adapter reads the list there.
							regions.addAll(available.regions);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (IOException e) {
					// On failure the list stays empty, since the addAll step is never reached.
					showError(e);
				}
			}
		}).start();
	}

	/**
	 * For example, a region named "China" gives "china.ser", the same form as the value kept in
	 * GlobalSettings.REGION.
	 */
	static String serName(RegionData r)
	{
		return r.name.toLowerCase() + ".ser";
	}

	private void showError(final Exception e)
	{
		Logger.log(String.valueOf(e), TAG);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DownloadActivity.this, "Road data server unreachable: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Lets background threads ask for a single row to be redrawn on the UI thread.
	 */
	private void refresh(final int position)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyItemChanged(position);
			}
		});
	}

	/** Copies one server file into the app's files, adding its bytes to the region's count. */
	private void fetch(String name, RegionData r) throws IOException
	{
		// The file is saved in the app's private files under the same name it has on the server,
		// overwriting any older copy.
		InputStream in = new URL(GlobalSettings.SERVER_URL + name).openStream();
		OutputStream out = openFileOutput(name, Context.MODE_PRIVATE);
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop ends when read returns -1 at the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				if (r != null) {
					r.available_bytes += n;
					// For example, total_bytes 2000 and available_bytes 500 give 500*100L/2000 =
					// 25, shown as "25%". The long multiply keeps available_bytes*100 from
					// overflowing int, a total of 0 shows "100%", and the value is capped at 100.
					r.percentage = (r.total_bytes == 0 ? 100 : Math.min(100, r.available_bytes * 100L / r.total_bytes)) + "%";
					refresh(regions.indexOf(r));
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void download(RegionData r) throws IOException
	{
		// Reset so the percentage counts from zero across all of the region's files.
		r.available_bytes = 0;
		for (String name : r.filenames)
			fetch(name, r);

		// Parsing starts only after every file has been downloaded.
		RoadDataHelper rd = new RoadDataHelper();
		AdsDataHelper ads = new AdsDataHelper(this);
		try {
			for (String name : r.filenames) {
				BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(name)));
				rd.readData(br);
				br.close();
				// Each file is reopened because the first reader has been read to its end; the
				// second pass fills the ads database.
				br = new BufferedReader(new InputStreamReader(openFileInput(name)));
				ads.updateDatabase(br);
				br.close();
			}
		} finally {
			// The ads database is closed even when parsing fails.
			ads.close();
		}
		// Writes the parsed road data to the region's serName file, the same file whose existence
		// marks a region as downloaded.
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(getFileStreamPath(serName(r))));
		os.writeObject(rd);
		os.close();
		// The region becomes the one in use and is persisted under the "region" preference.
		GlobalSettings.REGION = serName(r);
		getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).edit().putString("region", GlobalSettings.REGION).commit();
	}

	private class RegionClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClicked(int position)
		{
		}

		@Override
		public void onItemClicked(final int position, int code)
		{
			final RegionData r = regions.get(position);
			switch (code) {
				// Code 1 downloads the region on a new thread, code 10 deletes its files, and code
				// 0 stops using it.
				case 1:
					new Thread(new Runnable() {
						public void run() {
							try {
								download(r);
								r.isDownloaded = true;
							} catch (IOException | RuntimeException e) {
								// On failure isDownloaded keeps its previous value and the error
								// is shown as a toast.
								showError(e);
							}
							// The percentage is cleared and the row redrawn whether or not the
							// download succeeded.
							r.percentage = "";
							refresh(position);
						}
					}).start();
					break;
				case 10:
					for (String name : r.filenames)
						deleteFile(name);
					deleteFile(serName(r));
					r.isDownloaded = false;
					adapter.notifyItemChanged(position);
					break;
				case 0:
					// Only acts when this region is the one in use; clearing rdHelper makes
					// LocationService find no ways or cameras.
					if (serName(r).equals(GlobalSettings.REGION)) {
						getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).edit().remove("region").commit();
						GlobalSettings.REGION = "";
						GlobalSettings.rdHelper = null;
					}
					break;
			}
		}
	}
}
