/*
 * Plays a recorded video named by the FILE_NAME intent extra from the speedlimit folder and shows
 * its record info alongside. onCreate starts playback and loads the matching .dat file into
 * mRecInfos. It then schedules a Timer that posts myRunnable to the main thread through myHandler
 * once a second. myRunnable shows the record whose index equals the current playback second, so
 * the .dat file should hold one line per second of video. onDestroy cancels the timer.
 */
package com.belroria.app.slawear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.belroria.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackActivity extends Activity {

    protected static final String TAG = "PlaybackActivity";
    private VideoView vidView = null;

    private TextView tvDateTime = null;
    private TextView tvLat = null;
    private TextView tvLon = null;
    private TextView tvSpeed = null;
    private TextView tvRoadName = null;

    /**
     * Created on the main thread with the activity, so the runnables posted to it update the views
     * on that thread and not on the Timer thread.
     */
    final Handler myHandler = new Handler();
    private String videoFileName = "";
    /**
     * One entry per accepted .dat line, in file order; the list index is read as the playback
     * second.
     */
    private ArrayList<RecInfo> mRecInfos = null;
    private Timer timer;
    // Shows the record info for the current playback second
    final Runnable myRunnable = new Runnable() {

        public void run() {
            // Milliseconds become whole seconds, rounded down: 2500 ms gives index 2.
            int currentTimeSec = (int)((float)vidView.getCurrentPosition() / 1000.0f);
            Log.d(TAG, String.format("%d", currentTimeSec));
            // Past the last record, or when the list is empty, the views keep whatever they last
            // showed.
            if(currentTimeSec < mRecInfos.size()) {
                RecInfo recInfo = mRecInfos.get(currentTimeSec);
                tvDateTime.setText(recInfo.timestamp);
                tvLat.setText("Lat: " + recInfo.lat);
                tvLon.setText("Lon: " + recInfo.lon);
                tvSpeed.setText("Speed: " + recInfo.speed + recInfo.speedUnit);
                tvRoadName.setText(recInfo.roadName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        vidView = (VideoView) findViewById(R.id.videoView);

        tvDateTime = (TextView)findViewById(R.id.tvDateTime);
        tvLat = (TextView)findViewById(R.id.tvLat);
        tvLon = (TextView)findViewById(R.id.tvLon);
        tvSpeed = (TextView)findViewById(R.id.tvSpeed);
        tvRoadName = (TextView)findViewById(R.id.tvRoadName);

        Intent intent = getIntent();
        videoFileName = intent.getExtras().getString("FILE_NAME");
        // The extra holds only the file name, for example VID_a.mp4, so the folder is put in front
        // of it here.
        String sPath = Environment.getExternalStorageDirectory() + File.separator + "speedlimit" + File.separator + videoFileName;
        vidView.setVideoPath(sPath);
        vidView.start();
        MediaController vidControl = new MediaController(this);
        vidControl.setAnchorView(vidView);
        vidView.setMediaController(vidControl);

        // Read record Info file
        mRecInfos = new ArrayList<RecInfo>();
        // Filled before the timer is scheduled, and posted updates run only after onCreate
        // returns, so every update sees the complete list.
        readRecInfo();

        timer = new Timer();
        // The first tick runs at once, then one every 1000 ms; a tick only posts to the handler,
        // because views must not be touched from the Timer thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                UpdateGUI();
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so that no more updates are posted once the activity is gone.
        timer.cancel();
    }

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }


    private boolean readRecInfo() {
        BufferedReader br = null;
        boolean status = true;
        // The name must be longer than four characters so the extension can be cut off; a null or
        // shorter name returns false and nothing is read.
        if(videoFileName != null && videoFileName.length() > 4) {

            // Replaces the last four characters with .dat, so VID_a.mp4 becomes VID_a.dat.
            String s = videoFileName.substring(0, videoFileName.length()-4);
            s = s +".dat" ;
            s = Environment.getExternalStorageDirectory() + File.separator + "speedlimit" + File.separator + s;

            try {
                String sCurrentLine;
                br = new BufferedReader(new FileReader(s));
                while ((sCurrentLine = br.readLine()) != null) {
                    String[] split = sCurrentLine.split(";");
                    RecInfo recInfo = new RecInfo();
                    // Lines with fewer than six fields are skipped, which moves later records to
                    // earlier seconds; fields after the sixth are ignored.
                    if(split.length >= 6) {
                        recInfo.timestamp = split[0];
                        recInfo.lat = split[1];
                        recInfo.lon = split[2];
                        recInfo.roadName = split[3];
                        recInfo.speed = split[4];
                        recInfo.speedUnit = split[5];
                        mRecInfos.add(recInfo);
                    }
                }

            } catch (IOException e) {
                // After a read error the status stays true and the records read so far are kept.
                e.printStackTrace();
            } finally {
                try {
                    // Closed in finally so the reader is released whether or not reading failed.
                    if (br != null)br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            status = false;
        }

        return status;
    }

}
