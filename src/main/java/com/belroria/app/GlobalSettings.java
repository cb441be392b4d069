package com.belroria.app;

import java.io.BufferedWriter;

/**
 * State shared by the screens, the location service and the Bluetooth link.
 */
public class GlobalSettings
{
	// Settings
	public static String UNIT = "MPH";
	public static String REGION = "china.ser";
	public static String AVAILBLE_REGIONS = "available_regions.txt";
	public static String SERVER_URL = "http://localhost:8000/";
	public static String BLUETOOTH_DEVICE_ADDR = "";
	public static boolean ENABLE_NOTIFICATION = true;
	public static boolean isEnableNotification = true;
	public static int spWarning = 10;
	public static int CUSTOM_R_ID = 0x1000;

	// Road data of the region in use
	public static RoadDataHelper rdHelper = null;

	// Position and speed
	public static double lat = 0;
	public static double lon = 0;
	public static int speed = 0;
	public static int speedInUnit = 0;

	// Way the position is on
	public static RoadDataHelper.Way curWay = null;
	public static String roadname = "";
	public static String guess = "";
	public static int way_from_limit = 0;
	public static int way_to_limit = 0;
	public static int limit_from = 0;
	public static int limit_to = 0;
	public static int speedLimit = 0;

	// Camera ahead
	public static boolean is_camera = false;
	public static double cam_distance = 0;
	public static String dist2cam_unit = "";
	public static String cam_type = "";
	public static int cam_from_limit = 0;
	public static int cam_to_limit = 0;
	public static int cam_speed_limit = 0;

	// Over-limit warning
	public static boolean warning = false;
	public static boolean startWarning = false;

	// Log and report files
	public static boolean logFileAvailable = true;
	public static BufferedWriter logbw = null;
	public static BufferedWriter reportbw = null;
}
