/*
 * Drives a speed heads-up screen from tagged text packets that arrive as bytes, alongside a live
 * camera preview that can record video. onCreate picks the layout for the current orientation,
 * looks up the views and starts a one-second timer that stamps the clock and logs the journey. It
 * opens an append-mode report file, then waits for runtime permissions (or skips them on older
 * platforms) before addSurfaceView. addSurfaceView may start a BluetoothNotification and registers
 * this activity as the preview surface callback, whose surfaceCreated opens the camera and builds
 * the CameraManager. Packets parsed in processPkt update the views and the static GlobalSettings
 * fields, which onResume, UpdateGUI and OnReport read back.
 */
package com.belroria.app.slawear;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.R;
import com.belroria.app.GlobalSettings;
import com.belroria.app.ReportDialog;
import com.belroria.service.BluetoothNotification;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for Speed Limit.
 * Activity that provides Heads-Up display and updates UX.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity	implements SurfaceHolder.Callback{
    // Class Variables
    private static final String TAG = "MainActivity";
    private boolean isPacket = false;
    private String pktBody;

    // Bluetooth
    private ArrayAdapter<String> mAdapter;
    /**
     * Request code that checkBluetooth passes to startActivityForResult and that onActivityResult
     * matches to know the enable-Bluetooth prompt has answered.
     */
    private static final int REQUEST_ENABLE_BT = 12;
    /**
     * Set only in addSurfaceView when checkBluetooth returns true, so it stays null when Bluetooth
     * is absent or off; onResume, onStop and onDestroy check for null before using it.
     */
    private BluetoothNotification btNotif;

    private TextView mTxtCurrentRoadName;
    private TextView mTxtSpeedLimitMph;
    private RelativeLayout mCameraInfoLayout;
    private ImageView mImgAdsBg;
    private TextView mTextView;
    private ArcProgress arcProgress;
    private ImageView ivSpeedLimitKph;
    private ImageView ivSpeedLimitMph;
    private ImageView ivMenu;
    private ListView lvSideMenu;

    //// THis is for accessing the camera
    protected boolean isRecording = false;
    /**
     * True only between a successful startPreview in surfaceChanged and the next stop in
     * surfaceChanged, a setPreviewDisplay failure or surfaceDestroyed.
     */
    private boolean isPreview = false;
    private SurfaceView mPreviewSV = null;
    /**
     * Request code shared by requestPermissions and the switch in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 8;
    /**
     * Stays null until addSurfaceView runs, so onConfigurationChanged treats a non-null holder as
     * proof the permissions were allowed and the surface was set up.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Static, so it is shared by every instance of this activity; openCamera sets it and
     * surfaceDestroyed releases it and sets it back to null.
     */
    private static Camera mCamera = null;
    /**
     * Null until the first surfaceCreated reaches openCamera, so the menu, recording button and
     * journey log all check it first.
     */
    private CameraManager cameraManager = null;
    private TextView tvCameraDistance = null;
    private TextView tvCameraSpeedLimit = null;
    private ImageView ivCameraType = null;
    private ImageView ivRecBtn = null;
    private TextView tvDateTime = null;
    private TextView tvLat = null;
    private TextView tvLon = null;

    /**
     * Written on the timer thread in UpdateGUI and read on the main thread by myRunnable.
     */
    private String currentDateTime = "";


    /**
     * The order of this array fixes the index of each flag in allowedPermissions.
     */
    private final String[] PERMISSIONS  = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One flag per entry of PERMISSIONS, all false at first; set by requestNeedPermissions for
     * permissions already held and by onRequestPermissionsResult for answers.
     */
    private boolean[] allowedPermissions = new boolean[PERMISSIONS.length];
    /**
     * Holds the checkPermissions result taken after the permission dialog returns.
     */
    public boolean mAllowedPermission = false;

    /**
     * OnReport sets timestamp; lat, lon and speed keep the raw text of the latest POS values from
     * processPkt.
     */
    String timestamp = "";
    String lat = "";
    String lon = "";
    String speed = "";
    /**
     * Last way speed limit parsed in processPkt, copied into GlobalSettings.speedLimit.
     */
    int mSpeedlimit = 0;
    /**
     * Append-mode writer for the report file; stays null when OpenReportFile fails, which makes
     * OnReport skip the write.
     */
    BufferedWriter bwReportFile = null;
    private Timer timer;


    /**
     * The layout follows the orientation at start, and lvSideMenu must be looked up before addMenu
     * sets its adapter. The timer task runs UpdateGUI at once and then every 1000 ms on the
     * Timer's own thread. From Android M on, the camera surface waits for the permission flow;
     * below it, permissions come with the install, so addSurfaceView runs at once.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		/* set the layout of activity (for landscape) */
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setContentView(R.layout.activity_main_land);
		/* set the layout of activity (for potrait) */
        else setContentView(R.layout.activity_main_slawear);

        Log.d("AppWear", "onCreat");
        // Preview SurfaceView Added
        mPreviewSV = (SurfaceView) findViewById(R.id.surfaceView1);

        // Round speed gauge; its progress is the current speed and its bottom text the unit.
        arcProgress = (ArcProgress) findViewById(R.id.arc_progress);

        tvCameraDistance = (TextView)findViewById(R.id.txtCameraDistance);
        tvCameraSpeedLimit = (TextView)findViewById(R.id.txtCameraSpeedLimit);
        ivCameraType = (ImageView)findViewById(R.id.ivCameraType);
        ivRecBtn = (ImageView)findViewById(R.id.ivRecBtn);
        ivMenu = (ImageView)findViewById(R.id.ivMenu);
        lvSideMenu = (ListView)findViewById(R.id.lvSideMenu);
        addMenu();

        tvLat = (TextView)findViewById(R.id.tvLat);
        tvLon = (TextView)findViewById(R.id.tvLon);
        tvDateTime = (TextView)findViewById(R.id.tvDateTime);

        // Long-pressing either coordinate copies a map query URL built from GlobalSettings.lat and
        // lon. A 0 in either value is treated as no fix, so with lat 51.5 and lon 0 nothing is
        // copied and no toast is shown.
        tvLon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(GlobalSettings.lon != 0 && GlobalSettings.lat != 0) {
                    ClipboardManager clipboard = (ClipboardManager)
                            MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.lat_data_copied),
                            "http://maps.google.com/?q=" + GlobalSettings.lat + "," + GlobalSettings.lon);
                    Toast.makeText(MainActivity.this, getString(R.string.lat_data_copied), Toast.LENGTH_SHORT).show();
                    clipboard.setPrimaryClip(clip);
                }
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });

        // Same clipboard copy as the longitude label, so both labels act alike.
        tvLat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(GlobalSettings.lon != 0 && GlobalSettings.lat != 0) {
                    ClipboardManager clipboard = (ClipboardManager)
                            MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.lat_data_copied),
                            "http://maps.google.com/?q=" + GlobalSettings.lat + "," + GlobalSettings.lon);
                    Toast.makeText(MainActivity.this, getString(R.string.lat_data_copied), Toast.LENGTH_SHORT).show();
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            }
        });

        mTxtCurrentRoadName = (TextView)findViewById(R.id.txtRoadTitle);
        mTxtSpeedLimitMph = (TextView)findViewById(R.id.txtLimitMph);

        // Because run() is on the Timer thread, UpdateGUI must hand any view changes to myHandler.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 0, 1000);

        //Open the report file
        OpenReportFile();

        // Runtime permission requests exist only from Android M on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestNeedPermissions();
        }else{
            addSurfaceView();
        }
    }

    /**
     * Fills the side menu from the menu_scene_modes string array, and a tap passes the row
     * position to CameraManager as the scene mode index. It has to run again after each layout
     * swap, because the new layout brings a new ListView with no adapter or listener.
     */
    private void addMenu(){
        String[] menuSceneModes = getResources().getStringArray(R.array.menu_scene_modes);

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(menuSceneModes));
        final CustomAdapter mAdapter = new CustomAdapter(this, list);

        lvSideMenu.setAdapter(mAdapter);

        lvSideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelectedIndex(position);
                // Before the camera is open there is no manager, so the row is still marked and
                // the menu hidden, but no scene mode is applied.
                if (cameraManager != null)
                    cameraManager.setSceneMode(MainActivity.this, position);
                lvSideMenu.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Flips the side menu between VISIBLE and INVISIBLE; INVISIBLE keeps its space in the layout,
     * unlike GONE.
     */
    public void showMenu(View v){
        if(lvSideMenu.getVisibility() == View.VISIBLE)
            lvSideMenu.setVisibility(View.INVISIBLE);
        else
            lvSideMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Runs each second on the timer thread. It formats the time, posts the clock update to the
     * main thread, and appends one semicolon-separated journey line through the writer
     * CameraManager supplies: time;lat;lon;road;speed;unit, with lat 51.123456 written as 51.12346
     * by %.5f. Nothing is written while there is no manager or the manager returns no writer.
     */
    private void UpdateGUI(){
        // Write journey information to file
        Date currentTime = Calendar.getInstance().getTime();
        currentDateTime = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(currentTime);
        // Views may only be touched on the main thread, so the clock text goes through myHandler;
        // currentDateTime is set first so the runnable shows the new value.
        myHandler.post(myRunnable);

        BufferedWriter bw = null;
        if(cameraManager != null){
            bw = cameraManager.getBwRecordInfoFile();
        }
        if(bw != null){
            try {
                bw.write(String.format("%s;%.5f;%.5f;%s;%d;%s", currentDateTime, GlobalSettings.lat, GlobalSettings.lon,
                        GlobalSettings.roadname, GlobalSettings.speed, GlobalSettings.UNIT));
                // No flush here, so lines stay in the writer's buffer until its owner flushes or
                // closes it.
                bw.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swapping the layout replaces every view, so each cached view field is looked up again and
     * addMenu runs again; otherwise the fields would point at views no longer on screen.
     * Orientations other than landscape and portrait keep the current content view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("TAG", "onConfigurationChanged");

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setContentView(R.layout.activity_main_land);

        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main_slawear);
        }
        mPreviewSV = (SurfaceView) findViewById(R.id.surfaceView1);
        // Only once addSurfaceView has run, after the permissions were allowed
        if (mSurfaceHolder != null) {
            // Registering on the new holder lets surfaceCreated open the camera on the new
            // layout's surface.
            mSurfaceHolder = mPreviewSV.getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        arcProgress = (ArcProgress) findViewById(R.id.arc_progress);
        mTxtCurrentRoadName = (TextView)findViewById(R.id.txtRoadTitle);
        mTxtSpeedLimitMph = (TextView)findViewById(R.id.txtLimitMph);
        ivMenu = (ImageView)findViewById(R.id.ivMenu);
        lvSideMenu = (ListView)findViewById(R.id.lvSideMenu);
        addMenu();

        tvCameraDistance = (TextView)findViewById(R.id.txtCameraDistance);
        tvCameraSpeedLimit = (TextView)findViewById(R.id.txtCameraSpeedLimit);
        ivCameraType = (ImageView)findViewById(R.id.ivCameraType);
        ivRecBtn = (ImageView)findViewById(R.id.ivRecBtn);

        tvDateTime = (TextView)findViewById(R.id.tvDateTime);
        tvLat = (TextView)findViewById(R.id.tvLat);
        tvLon = (TextView)findViewById(R.id.tvLon);
    }

    /**
     * Does nothing until the camera is open. Recording starts only when prepareVideoRecorder
     * succeeds; on failure the recorder is released and isRecording stays false. The button shows
     * btn_recording_p while recording and btn_recording_n when idle. surfaceDestroyed also calls
     * this to stop a recording before the camera is released.
     */
    public void onRecordStartStop(View v){
        if (cameraManager == null)
            return;
        if(isRecording){
            //Stop the recording
            cameraManager.stopRecording();
            ivRecBtn.setImageResource(R.drawable.btn_recording_n);
            isRecording = false;
        }else{
            boolean br = cameraManager.prepareVideoRecorder();
            if(br){
                cameraManager.startRecording();
                ivRecBtn.setImageResource(R.drawable.btn_recording_p);
                isRecording = true;
            }else{
                // prepare didn't work, release the recorder
                cameraManager.releaseMediaRecorder();
            }
        }
    }

    public void OpenReportFile() {
        try {
            // The speedlimit folder is made first, because createNewFile does not create parent
            // folders. On failure, bwReportFile stays null and OnReport writes nothing.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "speedlimit" + File.separator + "report.dat");
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
                Log.d("MainActivity", "Created report file");
            }

            // The true flag opens the file in append mode, so reports from earlier runs are kept
            // and new lines go after them.
            FileWriter fw = new FileWriter(file, true);
            bwReportFile = new BufferedWriter(fw);
            Log.d("MainActivity", "BufferWriter for report file is ready");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Shows the report dialog and appends one line: time, lat, lon, road name, speed limit and
     * unit, as in "time 51.12346, -0.12000, Main St, 50, MPH". The line holds the speed limit, not
     * the current speed as the journey log does. The flush after each line writes it to disk
     * straight away rather than waiting for the close in onDestroy.
     */
    public void OnReport(View v){
        ReportDialog dialog = new ReportDialog();
        dialog.show(getFragmentManager(), "DIALOG_FRAGMENT");
        if(bwReportFile!= null) {
            try {
                Date currentTime = Calendar.getInstance().getTime();
                timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentTime);

                bwReportFile.write(String.format("%s %.5f, %.5f, %s, %d, %s", timestamp, GlobalSettings.lat, GlobalSettings.lon, GlobalSettings.roadname, GlobalSettings.speedLimit, GlobalSettings.UNIT));
                bwReportFile.newLine();
                bwReportFile.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens FileListActivity on top of this screen.
     */
    public void OnFileList(View v){
        Intent fileListActivity = new Intent(this, FileListActivity.class);
        startActivity(fileListActivity);
    }


    /**
     * Returns true only when a Bluetooth adapter exists and is already on. If it is off, the
     * system enable prompt is launched and false is returned, and onActivityResult calls
     * addSurfaceView again on RESULT_OK. With no adapter at all it returns false and shows no
     * prompt.
     */
    public boolean checkBluetooth() {
        boolean ret = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		/* check if there's any usable device for bluetooth */
        if(mBluetoothAdapter != null) {
			/* check if the device's bluetooth was enabled */
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    // BT Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled; on RESULT_OK addSurfaceView runs again,
        // this time with Bluetooth on so BluetoothNotification can be created. Other results and
        // codes are ignored.
        switch (requestCode){
            case REQUEST_ENABLE_BT:
                if(resultCode == RESULT_OK){
                    addSurfaceView();
                }
                break;
        }
    }

    /**
     * handles activity resume, and shows/hides
     * warnings, speed limit, speedval
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onResume() {
        super.onResume();

        if(btNotif != null)
            btNotif.onResume();

        // A 0 coordinate is shown as a placeholder; any other value with five decimals, so
        // 51.1234567 shows as 51.12346.
        if(GlobalSettings.lat != 0)
            tvLat.setText(String.format("Lat: %.5f", GlobalSettings.lat));
        else
            tvLat.setText("Lat: ---");

        if(GlobalSettings.lon != 0)
            tvLon.setText(String.format("Lon: %.5f", GlobalSettings.lon));
        else
            tvLon.setText("Lon: ---");
        // An empty road name falls back to the default_road string.
        if(!GlobalSettings.roadname.equals(""))
            mTxtCurrentRoadName.setText(GlobalSettings.roadname);
        else
            mTxtCurrentRoadName.setText(getResources().getString(R.string.default_road));
        mTxtSpeedLimitMph.setText(String.format("%d",GlobalSettings.speedLimit));
        Log.d("MainActivitynotification", String.valueOf(GlobalSettings.isEnableNotification));
        // isUpperLimit remembers whether the previous resume was already over the limit, so the
        // vibration and sound fire only when crossing into over-limit. With a limit of 50: speed
        // 55 alerts and sets the flag, speed 57 next time stays silent, and speed 48 clears it so
        // the next crossing alerts again.
        if(GlobalSettings.speed > GlobalSettings.speedLimit ){
            if (!isUpperLimit) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (GlobalSettings.isEnableNotification) {
                    // The sound is a URI string stored under the "selected sound" preference; when
                    // it is unset no notification is posted, but the vibration still runs.
                    SharedPreferences preferences = getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
                    String value = preferences.getString("selected sound", null);
                    if (value != null) {
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        Uri soundUri = Uri.parse(value);
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle("Sound Notification")
                                .setSound(soundUri)
                                .build();
                        // Id 0 is used each time, so a new alert replaces the previous
                        // notification.
                        notificationManager.notify(0, notification);

                    }
                }

                // Any vibration error is caught and dropped so the rest of the screen update still
                // runs.
                try {
                    v.vibrate(500); // 500 is time in ms
                } catch (Exception e){

                }
            }
            isUpperLimit = true;
            arcProgress.setTextColor(ContextCompat.getColor(this, R.color.default_color));
            // startWarning holds the current over-limit state, and warning is set true on each
            // change of it: here when entering over-limit, below when leaving it.
            if(!GlobalSettings.startWarning) GlobalSettings.warning = true;
            GlobalSettings.startWarning = true;
        }else{
            isUpperLimit = false;
            if(GlobalSettings.startWarning) GlobalSettings.warning = true;
            GlobalSettings.startWarning = false;
        }

        arcProgress.setProgress(GlobalSettings.speed);
        arcProgress.setBottomText(GlobalSettings.UNIT);
        if(GlobalSettings.UNIT.equals(getResources().getString(R.string.unit_mph))) {

        }
        // In kph the label is set to the same number as above.
        if(GlobalSettings.UNIT.equals(getResources().getString(R.string.unit_kph))) {
            mTxtSpeedLimitMph.setText(String.format("%d", GlobalSettings.speedLimit));
        }


        //Show camera data
        tvCameraDistance = (TextView)findViewById(R.id.txtCameraDistance);
        tvCameraSpeedLimit = (TextView)findViewById(R.id.txtCameraSpeedLimit);
        ivCameraType = (ImageView)findViewById(R.id.ivCameraType);

        mCameraInfoLayout = (RelativeLayout) findViewById(R.id.cameraInfoLayout);
        // The distance is cut to an int before display, so 123.7 with unit "m" shows as "123m".
        tvCameraDistance.setText(String.format("%d%s", (int)(GlobalSettings.cam_distance), GlobalSettings.dist2cam_unit));
        // A camera limit of 60 with unit "MPH" shows as "60mph"; 0 or below clears the label.
        if(GlobalSettings.cam_speed_limit > 0)
            tvCameraSpeedLimit.setText(String.format("%d", GlobalSettings.cam_speed_limit) + speedLimitUnit.toLowerCase());
        else
            tvCameraSpeedLimit.setText("");
        if(GlobalSettings.is_camera) mCameraInfoLayout.setVisibility(View.VISIBLE);
        else mCameraInfoLayout.setVisibility(View.INVISIBLE);


    }

    /**
     * destroys BT thread and activity
     */
    @Override
    public void onDestroy() {
        // The timer is cancelled so UpdateGUI stops posting to this activity. The Bluetooth helper
        // is destroyed and dropped, and the report writer is closed, which also flushes it.
        super.onDestroy();
        timer.cancel();
        if(btNotif != null) {
            btNotif.onDestroy();
            btNotif = null;
        }
        // Close the BufferWriter for report
        try {
            if(bwReportFile!= null){
                bwReportFile.close();
            }
        }catch (Exception ex){
            System.out.println("Error in closing the BufferedWriter"+ex);
        }

        Log.d("MainActivity", "onDestroy");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The link is stopped here and onResume starts it listening again.
        if(btNotif != null) {
            btNotif.onDestroy();
        }
    }

    /**
     * Decodes Base64 text into bytes and then an image; BitmapFactory returns null for bytes it
     * cannot read, which leaves the view blank, and Base64.decode throws IllegalArgumentException
     * on bad text.
     */
    public void decodeImage(ImageView iv, String input){
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
        iv.setImageBitmap(bitmap);
    }

    /**
     * Decodes with NO_PADDING, shows the ads layout, then sets the background only when both the
     * view and the bitmap exist and the message only when its view exists. The layout is shown
     * even if the image fails to decode; a Base64 error throws before that, into the try in
     * processPkt.
     */
    public void show_ads(String adsmsg, String imgdata){
        byte[] bitmapdata=Base64.decode(imgdata, Base64.NO_PADDING);
        RelativeLayout ir = (RelativeLayout)findViewById(R.id.ir_adslayout);
        ir.setVisibility(View.VISIBLE);
        TextView tvMsg=(TextView)findViewById(R.id.txtAdsMsg);


        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

        mImgAdsBg = (ImageView)findViewById(R.id.iv_adsbackground);
        if(mImgAdsBg != null && bitmap != null)
            mImgAdsBg.setImageBitmap(bitmap);
        if(tvMsg != null) tvMsg.setText(adsmsg);
    }

    // Process data packet from device
    public void processPkt(String data){
        mTxtCurrentRoadName = (TextView)findViewById(R.id.txtRoadTitle);
        mTxtSpeedLimitMph = (TextView)findViewById(R.id.txtLimitMph);

        String adsdata = "";
        String adstitle;
        String adsmsg="";
        Integer adslength=0;
        String imgdata= "";
        String position;
        String sp_warning;
        String st_name;
        String st_limit;
        String caminfo;
        int speedlimit;
        int speedlimit1 = 0;
        int speedlimit2 = 0;

        Matcher matcher;
        // DOTALL lets the dot match line breaks, so a section split over several lines is still
        // found.
        Pattern regex = Pattern.compile("<ADS>(.*?)</ADS>", Pattern.DOTALL);
        matcher = regex.matcher(data);
        // Process ADS section
        if(matcher.find()){
            adsdata = matcher.group(1);
            regex = Pattern.compile("<TITLE>(.*?)</TITLE>", Pattern.DOTALL);
            matcher = regex.matcher(adsdata);
            if(matcher.find()) adstitle = matcher.group(1);
            else adstitle = "";

            regex = Pattern.compile("<MSG>(.*?)</MSG>", Pattern.DOTALL);
            matcher = regex.matcher(adsdata);
            if(matcher.find()) adsmsg = matcher.group(1);
            else adsmsg = "";

            regex = Pattern.compile("<LENGTH>(.*?)</LENGTH>", Pattern.DOTALL);
            matcher = regex.matcher(adsdata);
            // A LENGTH tag must hold a plain integer; a missing tag gives 0.
            if(matcher.find()) adslength = Integer.parseInt(matcher.group(1));
            else adslength = 0;

            // Process Ads image

            regex = Pattern.compile("<IMG>(.*?)</IMG>", Pattern.DOTALL);
            matcher = regex.matcher(adsdata);
            // show_ads runs inside a try so a bad image is logged and the POS, WAY and CAM
            // sections are still read.
            if(matcher.find()){
                try{
                    imgdata = matcher.group(1);
                    show_ads(adsmsg, imgdata);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // process Position section
        regex = Pattern.compile("<POS>(.*?)</POS>", Pattern.DOTALL);
        matcher = regex.matcher(data);
        if(matcher.find()){
            position = matcher.group(1);
            // Process lat and lon
            regex = Pattern.compile("<LAT>(.*?)</LAT>", Pattern.DOTALL);
            matcher = regex.matcher(position);
            if(matcher.find()){
                // The label shows the latitude text as received, while GlobalSettings keeps it as
                // a double.
                lat = matcher.group(1);
                tvLat.setText("Lat: " + lat);
                Log.d("MainActivity" + lat, lat);
                GlobalSettings.lat = Double.parseDouble(lat);
            }

            regex = Pattern.compile("<LON>(.*?)</LON>", Pattern.DOTALL);
            matcher = regex.matcher(position);
            if(matcher.find()) {
                lon = matcher.group(1);
                tvLon.setText("Lon: " + lon);
                GlobalSettings.lon = Double.parseDouble(lon);
            }

            // Process current speed
            regex = Pattern.compile("<SPEED>(.*?)</SPEED>", Pattern.DOTALL);
            matcher = regex.matcher(position);
            if(matcher.find()) {
                speed = matcher.group(1);
                // The same speed text is parsed for the gauge and for GlobalSettings, so "42"
                // moves the gauge to 42 and stores 42.
                arcProgress.setProgress(Integer.parseInt(speed));
                GlobalSettings.speed = Integer.parseInt(speed);
            }
            // Process speed warning
            regex = Pattern.compile("<SPWARN>(.*?)</SPWARN>", Pattern.DOTALL);
            matcher = regex.matcher(position);
            if(matcher.find()) {
                sp_warning = matcher.group(1);
                GlobalSettings.spWarning = Integer.parseInt(sp_warning);
            }
            regex = Pattern.compile("<UNIT>(.*?)</UNIT>", Pattern.DOTALL);
            matcher = regex.matcher(position);
            if(matcher.find()){
                String unit = matcher.group(1);
                arcProgress.setBottomText(unit);
                // speedLimitUnit is later added in lower case to the camera limit label.
                speedLimitUnit = unit;
                if(unit.equals(getResources().getString(R.string.unit_mph))) {

                }
                if(unit.equals(getResources().getString(R.string.unit_kph))) {

                }
                GlobalSettings.UNIT = speedLimitUnit;
            }
        }
        //Process Way Section
        regex = Pattern.compile("<WAY>(.*?)</WAY>", Pattern.DOTALL);
        matcher = regex.matcher(data);
        if(matcher.find()){
            // Holds the WAY section; road name and limit are read from it separately.
            String street = matcher.group(1);
            // Process street name
            regex = Pattern.compile("<Road>(.*?)</Road>", Pattern.DOTALL);
            matcher = regex.matcher(street);
            if(matcher.find()){
                st_name = matcher.group(1);
                GlobalSettings.roadname = st_name;
                mTxtCurrentRoadName.setText(st_name);
            }
            // Process street limit
            regex = Pattern.compile("<Limit>(.*?)</Limit>", Pattern.DOTALL);
            matcher = regex.matcher(street);
            if(matcher.find()){
                st_limit = matcher.group(1);
                // The limit text may hold more than one number; the first two runs of digits are
                // read and the larger kept. "30;50" gives 30 and 50, so 50; "40 mph" gives 40 and
                // leaves the second at 0, so 40; text with no digits gives 0.
                Pattern pattern = Pattern.compile("\\d+");
                matcher = pattern.matcher(st_limit);

                if(matcher.find())
                    speedlimit1 = Integer.parseInt(matcher.group());

                if(matcher.find())
                    speedlimit2 = Integer.parseInt(matcher.group());

                if(speedlimit1 >= speedlimit2)
                    speedlimit = speedlimit1;
                else
                    speedlimit = speedlimit2;

                // Both known units show the same number; with any other unit the label is left as
                // it was, but GlobalSettings.speedLimit is still updated.
                if(GlobalSettings.UNIT.toLowerCase().equals("kph"))
                    mTxtSpeedLimitMph.setText(String.format("%d",speedlimit));
                if(GlobalSettings.UNIT.toLowerCase().equals("mph")) {
                    mTxtSpeedLimitMph.setText(String.format("%d", speedlimit));
                }
                mSpeedlimit = speedlimit;
                GlobalSettings.speedLimit = mSpeedlimit;
            }
        }
        // An Image tag, when present, replaces the gauge's bottom text.
        regex = Pattern.compile("<Image>(.*?)</Image>", Pattern.DOTALL);
        matcher = regex.matcher(data);
        if(matcher.find()){
            arcProgress.setBottomText(matcher.group(1));
        }
        //Process camera
        regex = Pattern.compile("<CAM>(.*?)</CAM>", Pattern.DOTALL);

        String cam_dist = "";
        String dist2cam_unit = "";
        String cam_type = "";
        String limit_from = "";
        String limit_to = "";
        String is_camera = "";

        matcher = regex.matcher(data);
        // ToLimit and FromLimit must both be integers, since Integer.parseInt of an empty string
        // throws. The larger of the two is kept: to 40 and from 60 gives 60.
        if(matcher.find()){
            caminfo = matcher.group(1);
            regex = Pattern.compile("<IsCamera>(.*?)</IsCamera>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find())
                is_camera = matcher.group(1);

            regex = Pattern.compile("<ToLimit>(.*?)</ToLimit>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find())
                limit_to = matcher.group(1);

            regex = Pattern.compile("<FromLimit>(.*?)</FromLimit>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find())
                limit_from = matcher.group(1);

            speedlimit = Integer.parseInt(limit_to);
            if(speedlimit < Integer.parseInt(limit_from))
                speedlimit = Integer.parseInt(limit_from);
            GlobalSettings.cam_speed_limit = speedlimit;
            if(speedlimit > 0 )
                tvCameraSpeedLimit.setText(String.format("%d",speedlimit) + speedLimitUnit.toLowerCase());
            else
                tvCameraSpeedLimit.setText("");

            // DistUnit is read before Dist so the distance label carries the new unit; without
            // DistUnit the suffix is empty, so "250" shows as "250".
            regex = Pattern.compile("<DistUnit>(.*?)</DistUnit>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find()) {
                dist2cam_unit = matcher.group(1);
                GlobalSettings.dist2cam_unit = dist2cam_unit;
            }

            regex = Pattern.compile("<Dist>(.*?)</Dist>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find()) {
                cam_dist = matcher.group(1);
                tvCameraDistance.setText(cam_dist + dist2cam_unit);
                GlobalSettings.cam_distance = Double.parseDouble(cam_dist);
            }
            regex = Pattern.compile("<Type>(.*?)</Type>", Pattern.DOTALL);
            matcher = regex.matcher(caminfo);
            if(matcher.find())
                cam_type = matcher.group(1);
            // Only "RedLight" and "Speed" change the icon and cam_type; any other type keeps the
            // previous ones.
            if(cam_type.equals("RedLight")) {
                ivCameraType.setImageResource(R.drawable.redlight_camera);
                GlobalSettings.cam_type = "RedLight";
            }
            if(cam_type.equals("Speed")) {
                ivCameraType.setImageResource(R.drawable.speed_camera);
                GlobalSettings.cam_type = "Speed";
            }
            Log.d("App", is_camera);
            mCameraInfoLayout = (RelativeLayout)findViewById(R.id.cameraInfoLayout);
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or other
            // IsCamera value hides the camera panel.
            if(Boolean.valueOf(is_camera)) {
                mCameraInfoLayout.setVisibility(View.VISIBLE);
                GlobalSettings.is_camera = true;
            }
            else {
                mCameraInfoLayout.setVisibility(View.INVISIBLE);
                GlobalSettings.is_camera = false;
            }
        }
    }

    /**
     * Stays "MPH" until a UNIT tag in a POS section replaces it.
     */
    private String speedLimitUnit = "MPH";

    /**
     * Turns the first len bytes into ASCII text and passes it on only when the whole text is one
     * complete packet, starting with <PACKET> and ending with </PACKET>. A read that holds part of
     * a packet, or a packet with trailing bytes, is dropped rather than buffered.
     */
    public void update_status(byte[] readBuf, int len) {
        String data;
        try {
            data = new String(readBuf, 0, len, "ASCII");
            Log.d("Bluetooth", data);
            if(data.startsWith("<PACKET>") && data.endsWith("</PACKET>")){
                processPkt(data);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls connect once for the address of each bonded device in turn; with no bonded devices
     * nothing happens.
     */
    private void try_connect() {
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                btNotif.connect(device.getAddress());
            }
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so its posts run there, where
     * views may be changed.
     */
    final Handler myHandler = new Handler();
    boolean isUpperLimit = false;

    /**
     * Runs on the main thread and shows the clock text last set by UpdateGUI.
     */
    final Runnable myRunnable = new Runnable() {
        public void run() {
            tvDateTime.setText(currentDateTime);
        }
    };

    /**
     * The camera is opened only once the preview surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        Log.i("myLog", "camera is:::");
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("myLog", "surface dchanged::" + isPreview);
        // A running preview has to stop before the surface is reattached.
        if (isPreview) {
            // Stop preview before making changes
            mCamera.stopPreview();
        }
        if (mCamera != null) {
            Log.i("MainActivity", "SurfaceHolder.Callback:surfaceChanged!");

            // Set preview size and make any resize, rotate or
            // reformatting changes here
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);

            // Any orientation other than landscape rotates the preview 90 degrees; landscape uses
            // 0.
            if(MainActivity.this.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE)
            {
                mCamera.setDisplayOrientation(90);
            }else{
                parameters.set("orientation", "landscape");
                mCamera.setDisplayOrientation(0);
            }

            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e){
                // If the surface cannot be attached, the camera is released and cleared so the
                // later callbacks skip it.
                mCamera.release();
                mCamera = null;
                isPreview = false;
                return;
            }
            // Start preview with new settings
            mCamera.startPreview();
            isPreview = true;
        }
    }

    /**
     * Order matters: a running recording is stopped first through onRecordStartStop, then the
     * recorder is released, then the preview stops and the camera is released. Setting the field
     * to null makes later callbacks skip the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("myLog", "surface destroyed::");
        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview
            if (isRecording)
                onRecordStartStop(ivRecBtn);
            cameraManager.releaseMediaRecorder();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreview = false;
            // Release the camera for use by other applications
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Marks permissions already held as allowed and asks only for the rest; when nothing is
     * missing it goes straight to addSurfaceView.
     */
    public void requestNeedPermissions(){
        List<String> permissionRequestList = new ArrayList<String>();

        for(int i = 0; i< PERMISSIONS.length; i++){
            if(checkCallingOrSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED){
                permissionRequestList.add(PERMISSIONS[i]);
            }else{
                // This permission is allowed permission
                allowedPermissions[i] = true;
            }
        }
        if(permissionRequestList.size() > 0){
            String[] permissionRequests = permissionRequestList.toArray(new String[0]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionRequests, PERMISSIONS_REQUEST);
            }
        }else{
            addSurfaceView();
        }
    }
    /**
     * Maps each answered permission back to its slot through IndexOf and sets the flag. An empty
     * grantResults leaves every flag as it was. Afterwards the report file is opened again if the
     * first attempt failed, since storage access may just have been allowed, and the camera and
     * Bluetooth setup runs only when all three flags are true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode){
            case PERMISSIONS_REQUEST:{
                if(grantResults.length > 0){
                    for( int i = 0; i< permissions.length; i++){
                        int permission_index = IndexOf(PERMISSIONS, permissions[i]);
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            //Granted
                            if(permission_index > -1){
                                allowedPermissions[permission_index] = true;
                                Log.d("MainActivity", "Allowed permission1111");
                            }
                        }else{
                            //Denied
                            allowedPermissions[permission_index] = false;
                        }
                    }
                }
                break;
            }
        }

        // After requesting the permissions, check the allowed permissions
        mAllowedPermission = checkPermissions();
        if (bwReportFile == null)
            OpenReportFile();

        if(mAllowedPermission){
            addSurfaceView();
        }
    }
    /**
     * The Bluetooth helper is created only when checkBluetooth returns true, and any exception
     * from its constructor is dropped, leaving btNotif null. Registering the callback makes
     * surfaceCreated open the camera.
     */
    private void addSurfaceView(){
        if( checkBluetooth()){
            try {
                Log.d("turtle", "onCreate" + btNotif);
                btNotif = new BluetoothNotification(this);
            } catch (Exception e) {
            }
        }
        Log.i("myLog", "opennnnnn");
        mSurfaceHolder = mPreviewSV.getHolder();
        mSurfaceHolder.addCallback(this);
        // The push-buffers surface type is what older platform versions need for a camera preview.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
    /**
     * Camera.open opens the first back-facing camera and returns null when there is none, in which
     * case no manager is built. A failure to attach the preview releases the camera before the
     * manager is made.
     */
    private void openCamera(){
        mCamera =  Camera.open();
        if (mCamera == null)
            return;
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            Log.i("MainActivity", "SurfaceHolder.Callback: surfaceCreated!");
        } catch (IOException e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            e.printStackTrace();
        }
        cameraManager = new CameraManager(mCamera, mSurfaceHolder);
    }
    /**
     * Returns false at the first permission not allowed and true only when all flags are set.
     */
    private boolean checkPermissions(){
        Log.d("MainActivity", "Called checkPermissions");
        for(int i=0;i<allowedPermissions.length;i++){
            Log.i("myLog", "allow:::" + allowedPermissions[i]);
            if(!allowedPermissions[i]){

                return false;
            }
        }
        return true;
    }

    // Get index of given string in array
    private int IndexOf(String[] arr, String element){
        // Linear search with equals, returning the first matching index or -1; for the three
        // entries, a RECORD_AUDIO answer maps to 1.
        for(int i = 0; i< arr.length; i++){
            if(arr[i].equals(element)){
                return i;
            }
        }
        return -1;
    }
}
