package com.belroria.app;

import java.io.Serializable;

/**
 * One downloadable region: its bounds, its files on the server and its download state.
 */
public class RegionData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String country;
	public String name;
	public double from_lat, from_lon, to_lat, to_lon;
	public int size;
	public String[] filenames;
	public int[] filesizes;
	public int total_bytes;
	public int available_bytes;
	public boolean isDownloaded = false;
	public String percentage = "";
}
