/*
 * Writes timestamped lines to the shared GlobalSettings.logbw writer and mirrors each line to
 * logcat at debug level. Both outputs happen only while that writer is set; otherwise a call just
 * records the message as the latest one.
 */
package com.belroria.utils;

import android.util.Log;

import com.belroria.app.GlobalSettings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
    private static String preMsg = "";
    private static final String TAG = "belroria";

    public static void log(String msg, String tag) {
        // Compares by reference: a call is skipped only when msg is the same String object passed
        // last time, so equal text in a new String is logged again.
        if (preMsg != msg) {
            preMsg = msg;
            BufferedWriter bw = GlobalSettings.logbw;
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            String timeStamp = sdf.format(currentTime);
            if (bw != null) {
                try {
                    Log.d(tag, msg);
                    // Each line is the timestamp, a space, the message, " in ", then the tag.
                    bw.write(timeStamp + " " + msg + " in " + tag);
                    bw.newLine();
                } catch (IOException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, errors.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
    public static void log(String msg) {
        log(msg, TAG);
    }
}
