package com.belroria.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ways and cameras of one region, read from its plain-text data, one record a line:
 * way,name,from limit,to limit,lat,lon,lat,lon,... and camera,type,from limit,to limit,lat,lon
 * (limits in km/h). Other lines are skipped.
 */
public class RoadDataHelper implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final double WAY_RANGE = 30;       // metres
	public static final double CAMERA_RANGE = 500;   // metres

	public static class Way implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String name;
		public int from_limit, to_limit;
		public double[] lats, lons;
	}

	public static class Camera implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String type;
		public int from_limit, to_limit;
		public double lat, lon;
	}

	public ArrayList<Way> ways = new ArrayList<Way>();
	public ArrayList<Camera> cameras = new ArrayList<Camera>();

	public void readData(BufferedReader br) throws IOException
	{
		String line;
		while ((line = br.readLine()) != null)
		{
			String[] args = line.split(",");
			try {
				if (args[0].equals("way") && args.length >= 8) {
					Way w = new Way();
					w.name = args[1];
					w.from_limit = Integer.parseInt(args[2].trim());
					w.to_limit = Integer.parseInt(args[3].trim());
					int n = (args.length - 4) / 2;
					w.lats = new double[n];
					w.lons = new double[n];
					for (int i = 0; i < n; i++) {
						w.lats[i] = Double.parseDouble(args[4 + 2 * i]);
						w.lons[i] = Double.parseDouble(args[5 + 2 * i]);
					}
					ways.add(w);
				} else if (args[0].equals("camera") && args.length >= 6) {
					Camera c = new Camera();
					c.type = args[1];
					c.from_limit = Integer.parseInt(args[2].trim());
					c.to_limit = Integer.parseInt(args[3].trim());
					c.lat = Double.parseDouble(args[4]);
					c.lon = Double.parseDouble(args[5]);
					cameras.add(c);
				}
			} catch (NumberFormatException e) {
				// a broken record is skipped
			}
		}
	}

	/** Metres between two positions (equirectangular, fine at these ranges). */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	/** Metres from a position to the segment a-b. */
	private static double distanceToSegment(double lat, double lon, double alat, double alon, double blat, double blon)
	{
		double k = Math.cos(Math.toRadians(lat));
		double bx = (blon - alon) * k, by = blat - alat;
		double px = (lon - alon) * k, py = lat - alat;
		double len = bx * bx + by * by;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
		return distance(lat, lon, alat + t * by, alon + t * (blon - alon));
	}

	/** The way nearest the position within WAY_RANGE, or null. */
	public Way findWay(double lat, double lon)
	{
		Way best = null;
		double bestDist = WAY_RANGE;
		for (Way w : ways) {
			for (int i = 0; i < w.lats.length; i++) {
				int j = Math.min(i + 1, w.lats.length - 1);
				double d = distanceToSegment(lat, lon, w.lats[i], w.lons[i], w.lats[j], w.lons[j]);
				if (d <= bestDist) {
					bestDist = d;
					best = w;
				}
			}
		}
		return best;
	}

	/** The camera nearest the position within CAMERA_RANGE, or null. */
	public Camera findCamera(double lat, double lon)
	{
		Camera best = null;
		double bestDist = CAMERA_RANGE;
		for (Camera c : cameras) {
			double d = distance(lat, lon, c.lat, c.lon);
			if (d <= bestDist) {
				bestDist = d;
				best = c;
			}
		}
		return best;
	}
}
