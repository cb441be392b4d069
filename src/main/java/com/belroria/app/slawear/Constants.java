/*
 * Shared constants: message type codes, warning type strings, a report file name, bundle key names
 * and the recordings folder name.
 */
package com.belroria.app.slawear;

public interface Constants {
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Warning types
    public static final String SPEED_CAMERA = "Speed";
    public static final String RED_LIGHT_CAMERA = "RedLight";

    // Report file name
    public static final String REPORT_FILE_NAME = "report.dat";

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Folder under external storage that holds the recordings and their .dat record info files;
     * PlaybackActivity builds its paths from the same literal.
     */
    public static final String DVR_VIDEOS_FOLDER_NAME = "speedlimit";
}
