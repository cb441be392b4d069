/*
 * Runs the main driving screen. It starts a license check, opens log and report files on external
 * storage, builds the navigation drawer, and starts LocationService once all four runtime
 * permissions are granted. Updates arrive as speed_info and camera_info broadcasts, which the
 * receiver turns into the speed arc, limit text, coordinates and camera panel, reading mostly from
 * the static GlobalSettings rather than from the intent extras. A one-second Timer runs UpdateGUI,
 * which refreshes the clock through myHandler, plays a beep when the receiver has flagged a
 * warning edge, and sends position, road, camera and ad packets to the Bluetooth peer.
 */
package com.belroria.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.belroria.R;
import com.belroria.app.adapter.NavigationDrawerAdapter;
import com.belroria.app.listener.OnItemClickListener;
import com.belroria.app.model.MenuSettingItem;
import com.belroria.app.model.Person;
import com.belroria.app.slawear.ArcProgress;
import com.belroria.app.slawear.SettingsActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belroria.service.BluetoothNotification;
import com.belroria.service.Connections;
import com.belroria.service.LocationService;
import com.belroria.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds view references, license state and warning state that the receiver, the timer thread and
 * the lifecycle callbacks all read and write.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {
	// you must transform this code to your public key at Google Play market
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// you must transform this code to get another sample of random data
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	private static final String TAG = "MainActivity";
	/**
	 * Request code sent with the enable-Bluetooth intent in startSync; onActivityResult only acts
	 * on request code 5, the ringtone pick.
	 */
	private static final int REQUEST_ENABLE_BT = 12;
	/**
	 * Request code for the runtime permission dialog; onRequestPermissionsResult updates
	 * allowedPermissions only for this code, but re-runs checkPermissions for any code.
	 */
	private static final int PERMISSIONS_REQUEST = 0xA;
	
	public static String FileNameArg = "arg_filename";
	/**
	 * Preferences file "speedlimit", used here only for the shortcut flag; unit, region and the
	 * other settings are read from the "com.belroria.app" file.
	 */
	private SharedPreferences appSettings;
	
	@Bind(R.id.root_layout)
	FrameLayout rootLayout;
	
	@Bind(R.id.toolbar)
	Toolbar toolbar;
	
	@Bind(R.id.drawer_layout)
	DrawerLayout drawerLayout;
	/**
	 * Built in addDrawer with its drawer indicator disabled, so opening and closing go through the
	 * toolbar navigation listener instead.
	 */
	ActionBarDrawerToggle drawerToggle;
	
	@Bind(R.id.lvMenu)
	RecyclerView lvMenu;
	LinearLayoutManager mNavLayoutManager;
	ImageView ivMenu;
	
	SQLController sqlcon;
	/**
	 * Queried on each timer tick for an advertisement near the current coordinates.
	 */
	AdsDataHelper adsHelper;
	/**
	 * Name of the last advertisement sent over Bluetooth, so the same ad is not resent every
	 * second; null until the first send.
	 */
	String sentAdsName;
	private ArcProgress arcProgress;
	private TextView tvCamera;
	public LinearLayout cameraLayout;
	public TextView tvRoadTitle;
	public TextView tvCameraDistance;
	public TextView tvCameraSpeedLimit;
	public ImageView ivCameraType;
	public TextView tvLat;
	public TextView tvLon;
	public TextView tvDateTime = null;
	/**
	 * Written on the timer thread by UpdateGUI and read on the main thread by myRunnable.
	 */
	public String currentDateTime = "";
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * timer thread run on the main thread.
	 */
	final Handler myHandler = new Handler();
	/**
	 * License state set by MyLicenseCheckerCallback; didCheck becomes true after an allow or
	 * dontAllow answer and stays false after an application error.
	 */
	boolean licensed;
	boolean checkingLicense;
	boolean didCheck;
	
	NavigationDrawerAdapter menuAdapter;
	/**
	 * Mixed list of Person, MenuSettingItem and MenuItem objects handed to
	 * NavigationDrawerAdapter; addDrawer clears it and adds the rows again on every call.
	 */
	ArrayList<Object> menuList= new ArrayList<Object>();
	public TextView tvLimitMph;
	/**
	 * Bluetooth link to the device at GlobalSettings.BLUETOOTH_DEVICE_ADDR; UpdateGUI sends
	 * packets through it every second.
	 */
	private BluetoothNotification mNotifService;
	public Ringtone r = null;
	public int warningDelay = 0;
	/**
	 * True while the speed is at or above the warning threshold, so the vibration and the sound
	 * notification fire once when the threshold is crossed, not on every broadcast.
	 */
	boolean isUpperLimit = false;
	MediaPlayer mediaPlayer = null;
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	/**
	 * Non-null only after LocationService has been started, which is how onDestroy knows whether
	 * there is a service to stop.
	 */
	private Intent serviceIntent;
	private BroadcastReceiver receiver;

	/**
	 * Order matters: allowedPermissions uses the same indices, and IndexOf maps each permission
	 * result back to its slot.
	 */
	private final String[] PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	/**
	 * All false at the start; requestNeedPermissions marks the permissions already held and
	 * onRequestPermissionsResult marks those granted through the dialog.
	 */
	private boolean[] allowedPermissions = new boolean[PERMISSIONS.length];

	/**
	 * True only when every entry of allowedPermissions is true, as computed by checkPermissions.
	 */
	public boolean mAllowedPermission = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created on the first beep, at maximum volume on the music stream, and released in onDestroy.
	 */
	private ToneGenerator toneG;
	/**
	 * Runs UpdateGUI once per second on its own background thread; replaced in
	 * onConfigurationChanged and cancelled in onDestroy.
	 */
	private Timer timer;

	/**
	 * Called by UpdateGUI when GlobalSettings.warning is set. Only the start of a warning plays
	 * the one-second acknowledge tone: crossing above the threshold passes true and sounds;
	 * dropping back below passes false and stays silent.
	 */
	public void playBeep(boolean warningStart){
		if (toneG == null)
			toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		if(warningStart)
			toneG.startTone(ToneGenerator.TONE_PROP_ACK, 1000);
	}

	/**
	 * Hides the whole main layout and shows a dialog whose only button finishes the activity. With
	 * isRetry true it shows the could-not-check message; with false it shows the unauthorised
	 * message, and its button first tries to open the app's store page.
	 */
	private void showUnauthorisedVersionDialog(boolean isRetry) {
		rootLayout.setVisibility(View.GONE);
		Builder builder = new Builder(this);
		builder.setIcon(android.R.drawable.stat_notify_error);
		if (isRetry) {
			builder.setMessage(getString(R.string.unable_to_check_license));
			builder.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

		} else {
			builder.setMessage(getString(R.string.unauth_version_error));
			builder.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// A failure to start the store viewer is ignored so that the activity
							// still finishes.
							try {
								Intent i = new Intent("android.intent.action.VIEW");
								i.setData(Uri
										.parse("https://play.google.com/store/apps/details?id=com.belroria"));
								startActivity(i);
							} catch (Exception e) {

							}
							finish();
						}
					});
		}

		AlertDialog alert = builder.create();
		// Not cancelable, so back or an outside touch cannot dismiss it and leave the user on the
		// hidden, empty layout.
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Broadcasts the launcher's install-shortcut action for this activity, then stores "shortcut"
	 * in appSettings so that later launches skip this step.
	 */
	private void addShortcut() {
		// Adding shortcut for MainActivity
		// on Home screen
		Intent shortcutIntent = new Intent(
				getApplicationContext(), MainActivity.class);

		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SpeedLimit");
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(
						getApplicationContext(),
						R.drawable.icon));

		// Asks the launcher not to add a second icon when a shortcut with this name already
		// exists.
		addIntent.putExtra("duplicate", false);
		addIntent
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);

		SharedPreferences.Editor prefEditor = appSettings.edit();
		prefEditor.putBoolean("shortcut", true);
		prefEditor.commit();
	}

	/**
	 * Order matters here: the layout must be set and bound before any view lookup, loadSettings
	 * must run before mNotifService.connect reads the Bluetooth address, and addDrawer needs the
	 * bound drawerLayout, toolbar and lvMenu. The timer starts before permissions are settled, so
	 * UpdateGUI runs even when LocationService is not started.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(
				this,
				new ServerManagedPolicy(getApplicationContext(),
						new AESObfuscator(SALT, getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY);

		didCheck = false;
		// Start the spinner while things get cranking

		checkingLicense = true;
		setProgressBarIndeterminateVisibility(true);

		// Returns at once; the licensing library reports later, off the main thread, through
		// MyLicenseCheckerCallback, which is why that callback posts its dialogs with
		// runOnUiThread.
		mChecker.checkAccess(mLicenseCheckerCallback);

		Log.v(TAG, "onCreate");
		// Runs before the storage permission is requested; if opening the files fails here,
		// onRequestPermissionsResult tries again while reportbw is still null.
		openLogFile();
		
		appSettings = getSharedPreferences("speedlimit", Context.MODE_PRIVATE);
		// The flag is false only until addShortcut has run once for this install.
		if (!appSettings.getBoolean("shortcut", false)) {
			addShortcut();
		}

		tvLimitMph = (TextView) findViewById(R.id.txtLimitMph);
		tvRoadTitle = (TextView) findViewById(R.id.tvRoadName);
		arcProgress = (ArcProgress) findViewById(R.id.arc_progress);
		tvCamera = (TextView) findViewById(R.id.txtCameraMsg);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		cameraLayout = (LinearLayout)findViewById(R.id.cameraLayout);
		tvCameraDistance = (TextView) findViewById(R.id.txtCamDistance);
		tvCameraSpeedLimit = (TextView) findViewById(R.id.txtCamSpeedLimit);
		ivCameraType = (ImageView) findViewById(R.id.ivCameraType);
		tvLat = (TextView)findViewById(R.id.tvLat);
		tvLon = (TextView)findViewById(R.id.tvLon);
		tvDateTime = (TextView)findViewById(R.id.tvCurTime);

		// Copies a maps query link built from GlobalSettings.lat and lon to the clipboard. A zero
		// in either coordinate counts as having no fix, and the press is consumed without copying
		// anything.
		tvLon.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
					if(GlobalSettings.lon == 0 || GlobalSettings.lat == 0)
						return true;
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(getString(R.string.lat_data_copied), "http://maps.google.com/?q=" +GlobalSettings.lat + "," + GlobalSettings.lon);
					Toast.makeText(MainActivity.this, getString(R.string.lat_data_copied), Toast.LENGTH_SHORT).show();
					clipboard.setPrimaryClip(clip);
	                return true;
	            }
	        }
		);
		
		// Same copy behaviour as the longitude view, so either coordinate line can be
		// long-pressed.
		tvLat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        public boolean onLongClick(View v) {
            	if(GlobalSettings.lon == 0 || GlobalSettings.lat == 0)
    				return true;
            	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    			ClipData clip = ClipData.newPlainText(getString(R.string.lat_data_copied), "http://maps.google.com/?q=" +GlobalSettings.lat + "," + GlobalSettings.lon);
    			Toast.makeText(MainActivity.this, getString(R.string.lat_data_copied), Toast.LENGTH_SHORT).show();
    			clipboard.setPrimaryClip(clip);
                return true;
            }
        }
		);

		loadSettings();

		mNotifService = new BluetoothNotification(getApplicationContext());

		mNotifService.connect(GlobalSettings.BLUETOOTH_DEVICE_ADDR);
		adsHelper = new AdsDataHelper(getApplicationContext());

		// Fresco is set up only once per process, because the activity can be created more than
		// once.
		if (!Fresco.hasBeenInitialized())
			Fresco.initialize(getApplicationContext());
		addDrawer();

		// No initial delay and a 1000 ms period; the task runs on the Timer's thread, not on the
		// main thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateGUI();
			}
		}, 0, 1000);

		// requestNeedPermissions only opens the dialog, and its answer arrives later in
		// onRequestPermissionsResult. At this point checkPermissions is true only when every
		// permission was already held, which is the only case in which the service starts here.
		requestNeedPermissions();
		mAllowedPermission = checkPermissions();

		if(mAllowedPermission) {
			serviceIntent = new Intent(getApplicationContext(),LocationService.class);
			startService(serviceIntent);
			Logger.log("Allowed neccessary permissions and started LocationService", this.getClass().getSimpleName());
		}
		else {
			Logger.log("Not allowed neccessary permissions", this.getClass().getSimpleName());
		}

		// Created here but registered only in onResume, so broadcasts sent before the first resume
		// are not received.
		receiver = new BroadcastReceiver() {
			@Override
			@SuppressLint("LongLogTag")
			public void onReceive(Context context, Intent intent) {
				Logger.log("Called onReceive()", TAG);
				String action = intent.getAction();
				if ((action != null) && action.equals("speed_info")) {
					String lat = intent.getStringExtra("lat");
					String lon = intent.getStringExtra("lon");
					String speed = intent.getStringExtra("speed");
					String to_limit = intent.getStringExtra("way_to_limit");
					String from_limit = intent.getStringExtra("way_from_limit");
					String roadname = intent.getStringExtra("roadname");

					// The limits come from GlobalSettings, not from the extras read above; the
					// larger one is shown. For example, from 30 and to 50 give 50.
					int speed_from = GlobalSettings.way_from_limit;
					int speed_to = GlobalSettings.way_to_limit;
					int cur_speed = GlobalSettings.speed;
					int max = 0;
					if (speed_from >= speed_to) {
						max = speed_from;
					} else {
						max = speed_to;
					}

					// Pads to two digits: 5 becomes "05" and 0 becomes "00".
					String limit = String.format("%02d", max);

					tvLimitMph.setText(limit);
					arcProgress.setBottomText(GlobalSettings.UNIT);
					arcProgress.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));

					Log.d("MainActivity", String.format("curren speed: %d, speedlimit: %d", cur_speed, max));


					// Warns when the speed reaches the limit plus spWarning, and only when a limit
					// is known. For example, with a limit of 50 and spWarning 10, a speed of 60
					// warns and 59 does not; a limit of 0 never warns.
					if(cur_speed >= (GlobalSettings.spWarning + max) && max > 0){
						// Vibration and sound happen only on the broadcast that first crosses the
						// threshold.
						if(!isUpperLimit) {
							Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

							//if alert sound is set
							if(GlobalSettings.isEnableNotification) {
								// The sound is the ringtone stored by onActivityResult under
								// "selected sound"; when none was chosen, no notification is
								// posted and only the vibration happens.
								SharedPreferences sharedPref = getSharedPreferences("com.belroria.app",Context.MODE_PRIVATE);
								String value = sharedPref.getString("selected sound", null);
								if(value != null) {
									NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
									Uri soundUri = Uri.parse(value);
									NotificationCompat.Builder mBuilder =
											new NotificationCompat.Builder(context)
													.setSmallIcon(R.drawable.notification_icon)
													.setContentTitle("Sound Notification")
													.setSound(soundUri);
									// A fixed id of 0, so each new alert replaces the previous
									// one.
									mNotificationManager.notify(0, mBuilder.build());
								}
							}

							// A vibration failure is ignored so that the rest of the update still
							// runs.
							try {
								v.vibrate(500);
							}catch (Exception ex){

							}
						}
						isUpperLimit = true;
						arcProgress.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.default_color));

						// warning is raised only on the edge where startWarning goes from false to
						// true; UpdateGUI consumes it and plays the beep.
						if(!GlobalSettings.startWarning)
							GlobalSettings.warning = true;
						GlobalSettings.startWarning = true;
					}else{
						isUpperLimit = false;
						// The opposite edge: warning is raised when startWarning goes back to
						// false, and UpdateGUI then calls playBeep(false), which stays silent.
						if(GlobalSettings.startWarning)
							GlobalSettings.warning = true;
						GlobalSettings.startWarning = false;
					}

					// The speed is parsed as a float and truncated, so "57.8" becomes 57, then
					// capped at the arc's maximum. A malformed value leaves the arc as it was.
					if(speed != null && !speed.isEmpty()) {
						try {
							int progress = (int) Float.parseFloat(speed);
							if (progress > arcProgress.getMax()) {
								progress = arcProgress.getMax();
							}
							arcProgress.setProgress(progress);
						}catch (Exception ex){

						}
					}
					// A missing or empty road name keeps the previous title.
					if(roadname != null && !roadname.isEmpty()) {
						tvRoadTitle.setText(roadname);
					}
					
					Log.d("======",String.valueOf(GlobalSettings.lat));
					tvLat.setText(String.format("Lat:%.5f", GlobalSettings.lat));
					tvLon.setText(String.format("Lon:%.5f", GlobalSettings.lon));
				}
				// Of the extras read here, only is_camera decides anything; the panel text comes
				// from GlobalSettings.
				if ((action != null) && action.equals("camera_info")) {
					String cam_to_limit = intent.getStringExtra("cam_to_limit");
					String cam_from_limit = intent.getStringExtra("cam_from_limit");
					String cam_distnace = intent.getStringExtra("cam_distance");
					String cam_type = intent.getStringExtra("cam_type");
					String cam_distance_unit = intent.getStringExtra("dist2cam_unit");

					boolean isCamera = intent.getBooleanExtra("is_camera", false);

					if(isCamera){
						cameraLayout.setVisibility(View.VISIBLE);
						String msg = String.format("Camera - distance %s %s, type :%s, Speed limit: %s/%s",
								GlobalSettings.cam_distance, GlobalSettings.dist2cam_unit, GlobalSettings.cam_type,
								GlobalSettings.cam_from_limit, GlobalSettings.cam_to_limit);
						tvCamera.setText(msg);
						// The cast drops the fraction, so a distance of 123.9 shows as 123
						// followed by the unit.
						tvCameraDistance.setText(String.format("%d", (int) GlobalSettings.cam_distance)
								+ GlobalSettings.dist2cam_unit);

						// Shows the smaller of the two camera limits: from 40 and to 30 give 30.
						// When the result is 0 or below, nothing is written and the earlier text
						// stays.
						int cameraSpeedLimit = GlobalSettings.cam_from_limit;
						if(cameraSpeedLimit > GlobalSettings.cam_to_limit) {
							cameraSpeedLimit = GlobalSettings.cam_to_limit;
						}
						if ( cameraSpeedLimit > 0)
							tvCameraSpeedLimit.setText(String.format("%d" + GlobalSettings.UNIT.toLowerCase(), cameraSpeedLimit));

						// Only "RedLight" and "Speed" select a drawable; when getIdentifier yields
						// 0, the image is set to null.
						String resourceName="";

						if(GlobalSettings.cam_type.equals("RedLight"))
							resourceName = "drawable/redlight_camera";
						if(GlobalSettings.cam_type.equals("Speed"))
							resourceName = "drawable/speed_camera";

						int imageResource = getResources().getIdentifier(resourceName, null,
								getPackageName());
						Drawable res = imageResource == 0 ? null : getResources().getDrawable(imageResource);
						ivCameraType.setImageDrawable(res);
					}else{
						tvCamera.setText("");
						cameraLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
		};

		// After a configuration change this listener is replaced by one that opens the settings
		// screen instead of the drawer.
		ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}

	/**
	 * Sets up the drawer toggle and the toolbar navigation, then rebuilds the menu rows from the
	 * stored unit and notification preferences. It runs from onCreate and again after every
	 * configuration change, which is why it clears menuList first. It also copies the unit and
	 * notification flag into GlobalSettings, where the receiver's alert check reads them.
	 */
	private void addDrawer(){
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		// Registering the toggle as the drawer listener keeps its state in step with the drawer.
		drawerLayout.setDrawerListener(drawerToggle);
		// Hides the toggle's own icon; the toolbar navigation listener set above does the opening
		// and closing.
		drawerToggle.setDrawerIndicatorEnabled(false);

		SharedPreferences prefs = this.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
		String unit = prefs.getString("unit", "MPH");
		boolean isNoti = prefs.getBoolean("isNoti", true);
		GlobalSettings.UNIT = unit;
		GlobalSettings.isEnableNotification = isNoti;
		menuList.clear();
		menuList.add(new Person());
		// The setting row shows the KPH label when the unit is KPH and the MPH label otherwise;
		// its last argument is true only when the unit is MPH.
		menuList.add(new MenuSettingItem(R.drawable.ic_unit, (GlobalSettings.UNIT.equals("KPH")) ? R.string.unit_kph : R.string.unit_mph, R.drawable.mph, R.drawable.mph, 1, GlobalSettings.UNIT.equals("MPH")));
		menuList.add(new com.belroria.app.model.MenuItem(R.drawable.ic_bluetooth, R.string.title_bluetooth));
		
		menuList.add(new MenuSettingItem(R.drawable.ic_notification, R.string.notification, R.drawable.on, R.drawable.on, 2,isNoti));
		menuList.add(new com.belroria.app.model.MenuItem(R.drawable.ic_road_data, R.string.road_data));
		menuList.add(new com.belroria.app.model.MenuItem(R.drawable.ic_speed_warning, R.string.speed_warning));
		menuList.add(new com.belroria.app.model.MenuItem(R.drawable.ic_call, R.string.contact_us));

		mNavLayoutManager = new LinearLayoutManager(this);
		lvMenu.setLayoutManager(mNavLayoutManager);
		menuAdapter = new NavigationDrawerAdapter(this, menuList, new NavMenuItemClickListener());
		lvMenu.setAdapter(menuAdapter);

	}

	/**
	 * Acts on msg.arg1: 1 shows the "from/to" limits, with "-" for a zero limit and
	 * GlobalSettings.guess after each number, and 3 shows or clears the camera text. Both need
	 * rdHelper to be loaded. For example, from 0 and to 50 give "-/" followed by 50 and the guess
	 * suffix.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			int msg_type = msg.arg1;

			Log.d("Message Hanlder", "--------Display speed limit---------");

			switch (msg_type) {
			case 1:
				if (GlobalSettings.rdHelper != null) {
					String limit = String.format("%s/%s", (GlobalSettings.way_from_limit == 0) ? "-"
							: String.format("%d", GlobalSettings.way_from_limit) + GlobalSettings.guess, (GlobalSettings.way_to_limit == 0) ? "-"
							: String.format("%d", GlobalSettings.way_to_limit) + GlobalSettings.guess);
					tvLimitMph.setText(limit);
					tvRoadTitle.setText(GlobalSettings.roadname);
				}
				break;

			case 3:
				if (GlobalSettings.rdHelper != null) {
					if (GlobalSettings.is_camera) {
						String msg_camera = "Camera - distance " + String.format("%.0f", GlobalSettings.cam_distance) + " "
								+ GlobalSettings.dist2cam_unit + ", type :" + GlobalSettings.cam_type + ", Speed limit: "
								+ GlobalSettings.cam_from_limit + "/" + GlobalSettings.cam_to_limit;
						tvCamera.setText(msg_camera);
					} else {
						tvCamera.setText("");
					}
				}
				break;

			}
		}
	};

	/**
	 * Receives the license result; each callback returns without doing anything if the activity is
	 * already finishing.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			Log.i("License", "Accepted!");

			licensed = true;
			checkingLicense = false;
			didCheck = true;
		}

		public void dontAllow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			// Should not allow access: show a dialog that takes the user to the store.

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUnauthorisedVersionDialog(false);
				}
			});

			licensed = false;
			checkingLicense = false;
			didCheck = true;

			showDialog(0);
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// The license check could not be performed; ask the user to retry later.

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUnauthorisedVersionDialog(true);
				}
			});

			licensed = false;
			checkingLicense = false;
			didCheck = false;
			showDialog(0);
		}
	}

	/**
	 * Only request code 5 with RESULT_OK is handled. The picked ringtone uri is saved under
	 * "selected sound" for the over-limit notification, while a null pick clears chosenRingtone
	 * but keeps the saved preference.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 5) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				Log.d("MainActivity", uri.toString());
				this.chosenRingtone = uri.toString();

				SharedPreferences sharedPref = getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("selected sound",this.chosenRingtone);
				editor.commit();
			} else {
				this.chosenRingtone = null;
			}
		}
	}

	private LicenseCheckerCallback mLicenseCheckerCallback;

	private LicenseChecker mChecker;

	/**
	 * Runs on the Timer thread once a second, and the clock text goes to the main thread through
	 * myHandler. Each tick sends a position packet first. With a current way it then sends one
	 * road packet and one camera packet. Without a current way it sends a blank camera packet and
	 * a blank road packet, and the camera block then sends a second camera packet.
	 */
	private void UpdateGUI() {
		Date now = Calendar.getInstance().getTime();
		String pattern = "MM-dd-yyyy HH:mm:ss";
		// A new formatter on each call, so no formatter is shared between threads.
		SimpleDateFormat date = new SimpleDateFormat(pattern);
		currentDateTime = date.format(now);
		myHandler.post(myRunnable);

		// warning is a one-shot flag from the receiver; clearing it here keeps the beep to once
		// per edge.
		if(GlobalSettings.warning) {
			playBeep(GlobalSettings.startWarning);
			GlobalSettings.warning = false;
		}

		mNotifService.sendMessage(String.format("<PACKET><POS><LAT>%.5f</LAT><LON>%.5f</LON><SPEED>%d</SPEED><SPWARN>%d</SPWARN><UNIT>%s</UNIT></POS></PACKET>",
				GlobalSettings.lat,
				GlobalSettings.lon,
				GlobalSettings.speedInUnit,
				GlobalSettings.spWarning,
				GlobalSettings.UNIT).getBytes());

		if(GlobalSettings.curWay != null)
			mNotifService.sendMessage(String.format("<PACKET><WAY><Road>%s</Road><Limit>%d/%d</Limit></WAY></PACKET>", GlobalSettings.curWay.name, GlobalSettings.limit_from, GlobalSettings.limit_to).getBytes());
		else{
			//camera msgs
			mNotifService.sendMessage(String.format("<PACKET><CAM><IsCamera>%b</IsCamera><ToLimit>%d</ToLimit><FromLimit>%d</FromLimit><Dist>%d</Dist><Type>%s</Type><DistUnit>%s</DistUnit></CAM></PACKET>",
					GlobalSettings.is_camera,
					0,
					0,
					0,
					"",
					""
			).getBytes());

			mNotifService.sendMessage(String.format("<PACKET><WAY><Road>%s</Road><Limit>%d/%d</Limit><Unit>%s</Unit></WAY></PACKET>", "", 0, 0, GlobalSettings.UNIT).getBytes());

		}
		if(GlobalSettings.is_camera) {
			mNotifService.sendMessage(String.format("<PACKET><CAM><IsCamera>%b</IsCamera><ToLimit>%d</ToLimit><FromLimit>%d</FromLimit><Dist>%d</Dist><Type>%s</Type><DistUnit>%s</DistUnit></CAM></PACKET>",
					GlobalSettings.is_camera,
					GlobalSettings.cam_to_limit,
					GlobalSettings.cam_from_limit,
					(int)GlobalSettings.cam_distance,
					GlobalSettings.cam_type,
					GlobalSettings.dist2cam_unit
			).getBytes());
		}else{
			mNotifService.sendMessage(String.format("<PACKET><CAM><IsCamera>%b</IsCamera><ToLimit>%d</ToLimit><FromLimit>%d</FromLimit><Dist>%d</Dist><Type>%s</Type><DistUnit>%s</DistUnit></CAM></PACKET>",
					GlobalSettings.is_camera,
					0,
					0,
					0,
					"",
					""
			).getBytes());
		}

		// An ad is sent only when its name differs from the last one sent, so a nearby ad goes out
		// once until a different ad appears.
		Advertisement ads = adsHelper.getAvailableAds(GlobalSettings.lat, GlobalSettings.lon);
		if (ads != null && !ads.name.equals(sentAdsName)) {
			mNotifService.sendAds(ads);
			sentAdsName = ads.name;
		}
	}

	/**
	 * Creates a speedlimit folder on external storage, opens a new log file named log_ plus a
	 * yyyyMMdd_HHmmss stamp and a report.txt that is appended to, and publishes buffered writers
	 * for both through GlobalSettings. An IOException sets logFileAvailable to false; other
	 * exceptions are only logged.
	 */
	private void openLogFile(){
		File rootFolder = Environment.getExternalStorageDirectory();
		File myFolder = new File(rootFolder + "/speedlimit");
		if(!myFolder.exists()){
			myFolder.mkdir();
		}

		try {

			Date now = Calendar.getInstance().getTime();
			String pattern = "yyyyMMdd_HHmmss";
			SimpleDateFormat date = new SimpleDateFormat(pattern);
			String timeStamp = date.format(now);

			File file = new File(myFolder.getPath() + "/log_" + timeStamp + ".txt");
			File reportfile = new File(myFolder.getPath() + "/report.txt");

			FileOutputStream fopLog = new FileOutputStream(file);
			// Append mode keeps earlier reports, while the log stream starts a new file.
			FileOutputStream fopReport = new FileOutputStream(reportfile, true);

			if (!file.exists()) { // if file doesn't exist, then create it
				file.createNewFile();
			}

			if (!reportfile.exists()) { // if file doesn't exist, then create it
				reportfile.createNewFile();
			}

			BufferedWriter logbw = new BufferedWriter(new OutputStreamWriter(fopLog));
			// Both writers stay open until onDestroy closes them; OnReportWrongInfo writes through
			// reportbw.
			GlobalSettings.logbw = logbw;

			BufferedWriter reportbw = new BufferedWriter(new OutputStreamWriter(fopReport));
			GlobalSettings.reportbw = reportbw;

			System.out.println("Log file is available.");

		} catch (IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Logger.log(errors.toString(), this.getClass().getSimpleName());
			e.printStackTrace();
			GlobalSettings.logFileAvailable = false;
			System.out.println("Log file is not available.");
		}catch (Exception ex){
			Logger.log(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	/**
	 * Starts a logcat process that writes to speedlimit.log on external storage, rotating at 60
	 * kilobytes and keeping 10 files. exec returns without waiting, and the process output is not
	 * read.
	 */
	public void executeLogcat() {
		File logFilePath = new File(Environment.getExternalStorageDirectory() + "/speedlimit.log");
		int sizePerFile = 60;
		int rotationCount = 10;
		String logLevel = "*:I *:D";

		String[] command = {"logcat", "-v", "time", "-f", logFilePath.getAbsolutePath(), "-r", Integer.toString(sizePerFile),
				"-n", Integer.toString(rotationCount), logLevel};

		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Logger.log(errors.toString(), this.getClass().getSimpleName());
			e.printStackTrace();
		}catch (Exception ex){
			Logger.log(ex.getMessage(), this.getClass().getSimpleName());
		}

	}

	/**
	 * Posted from UpdateGUI so that the clock text is set on the main thread.
	 */
	final Runnable myRunnable = new Runnable() {
		public void run() {
			tvDateTime.setText(currentDateTime);
		}
	};

	/**
	 * Defaults when unset: MPH, the region file "china.ser", notifications on, and a warning
	 * margin of 10 over the limit.
	 */
	private void loadSettings() {
		SharedPreferences prefs = this.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);
		GlobalSettings.UNIT = prefs.getString("unit", "MPH");
		GlobalSettings.REGION = prefs.getString("region", "china.ser");
		GlobalSettings.ENABLE_NOTIFICATION = prefs.getBoolean("notification", true);
		GlobalSettings.BLUETOOTH_DEVICE_ADDR = prefs.getString("bluetooth", "");
		GlobalSettings.spWarning = prefs.getInt("spwarn", 10);
	}

	/**
	 * Sets the unit label, loads the road data for the current REGION on each resume, and
	 * registers the receiver for both broadcast actions.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		arcProgress.setBottomText(GlobalSettings.UNIT);
		loadLastRegion(GlobalSettings.REGION);

		IntentFilter iUpdate = new IntentFilter();

		iUpdate.addAction("speed_info");
		iUpdate.addAction("camera_info");

		// Stays registered through onPause until onDestroy, so updates still arrive while another
		// screen is in front.
		registerReceiver(receiver, iUpdate);
	}

	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * Stops the license checker, the timer and the tone generator, closes both writers, stops the
	 * service if it was started, and unregisters the receiver before calling the superclass.
	 */
	@Override
	protected void onDestroy() {
		mChecker.onDestroy();
		timer.cancel();
		if (toneG != null)
			toneG.release();
		
		Log.d(TAG, "onDestroy");
		try {
			if (GlobalSettings.logbw != null)
				GlobalSettings.logbw.close();

			if (GlobalSettings.reportbw != null)
				GlobalSettings.reportbw.close();

			Log.d(TAG, "Closed log file.");
			Log.d(TAG, "Closed report file.");

		} catch (IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Logger.log(errors.toString(), this.getClass().getSimpleName());
			e.printStackTrace();
		}catch (Exception ex){
			Logger.log(ex.getMessage(), this.getClass().getSimpleName());
		}
		// The service is only started once all permissions are granted
		if (serviceIntent != null)
			stopService(serviceIntent);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Inflates the layout again and repeats the binding, drawer setup and view lookups from
	 * onCreate. The timer is cancelled and recreated so that a single UpdateGUI schedule keeps
	 * running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		addDrawer();

		tvLimitMph = (TextView) findViewById(R.id.txtLimitMph);
		tvRoadTitle = (TextView) findViewById(R.id.tvRoadName);
		arcProgress = (ArcProgress) findViewById(R.id.arc_progress);
		tvCamera = (TextView) findViewById(R.id.txtCameraMsg);
		cameraLayout = (LinearLayout)findViewById(R.id.cameraLayout);
		tvCameraDistance = (TextView) findViewById(R.id.txtCamDistance);
		tvCameraSpeedLimit = (TextView) findViewById(R.id.txtCamSpeedLimit);
		ivCameraType = (ImageView)findViewById(R.id.ivCameraType);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		tvLat = (TextView)findViewById(R.id.tvLat);
		tvLon = (TextView)findViewById(R.id.tvLon);
		tvDateTime = (TextView)findViewById(R.id.tvCurTime);

		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateGUI();
			}
		}, 0, 1000);

		if (GlobalSettings.UNIT.equals("MPH")) {
		}
		if (GlobalSettings.UNIT.equals("KPH")) {
		}

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		// From now on the menu icon opens the settings screen.
		ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingOpen(ivMenu);
			}
		});
	}

	/**
	 * Reads a serialized RoadDataHelper from the app's private file named regionName into
	 * GlobalSettings.rdHelper, unless the name equals AVAILBLE_REGIONS. REGION is updated only
	 * when the file opened. An IOException, such as a missing or damaged file, deletes that file;
	 * a missing class is only logged.
	 */
	public void loadLastRegion(String regionName) {
		try (FileInputStream fis = openFileInput(regionName);
			 ObjectInputStream is = new ObjectInputStream(fis)) {

			if (!regionName.equals(GlobalSettings.AVAILBLE_REGIONS))
				GlobalSettings.rdHelper = (RoadDataHelper) is.readObject();
			GlobalSettings.REGION = regionName;
		} catch (IOException e) {
			deleteFile(regionName);
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Logger.log(errors.toString(), this.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Logger.log(errors.toString(), this.getClass().getSimpleName());
			e.printStackTrace();
		}catch (Exception ex){
			Logger.log(ex.getMessage(), this.getClass().getSimpleName());
		}
	}

	public void settingOpen(View view) {
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		// SINGLE_TOP reuses the settings screen when it is already at the top instead of stacking
		// a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void OnRecord(View view){

		// A different class from the slawear package that shares this activity's simple name.
		Intent intent = new Intent(MainActivity.this, com.belroria.app.slawear.MainActivity.class);
		startActivity(intent);
	}
	
	public void OnReport(View view) {
		ReportDialog dialog = new ReportDialog();
		dialog.show(getFragmentManager(), "DIALOG_FRAGMENT");
	}
	
	/**
	 * Appends one line to report.txt with the time, latitude and longitude to five decimals, the
	 * larger way limit and the unit. For example, lat 1.5, lon 2.25 and limits 30 and 50 in MPH
	 * give "... 1.50000 2.25000 50 MPH". Returns without writing when the report writer was never
	 * opened.
	 */
	public void OnReportWrongInfo(View view) {
		int speed_from = GlobalSettings.way_from_limit;
		int speed_to = GlobalSettings.way_to_limit;
		int max = 0;
		if (speed_from >= speed_to) {
			max = speed_from;
		} else {
			max = speed_to;
		}

		Date now = Calendar.getInstance().getTime();
		String pattern = "MM-dd-yyyy HH:mm:ss";
		SimpleDateFormat date = new SimpleDateFormat(pattern);
		String currentDateTime = date.format(now);
		BufferedWriter bw = GlobalSettings.reportbw;
		if (bw == null)
			return;

		try {
			bw.write(String.format("%s %.5f %.5f %d %s", currentDateTime, GlobalSettings.lat,
					GlobalSettings.lon, max, GlobalSettings.UNIT));
			// The writer is buffered, so the line reaches the file only when the buffer fills or
			// onDestroy closes the writer.
			bw.newLine();
		} catch (IOException e) {
			Logger.log(e.getMessage(), this.getClass().getSimpleName());
			e.printStackTrace();
		}

	}

	public void startSync(View view) {
		// Asks the user to enable Bluetooth only when Connections.blueTooth() returns true.
		if (Connections.blueTooth()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Marks the permissions already held in allowedPermissions and asks for the rest in a single
	 * dialog; nothing is requested when all are held.
	 */
	public void requestNeedPermissions() {
		List<String> permissionRequestList = new ArrayList<String>();

		for(int i =0;i<= PERMISSIONS.length - 1;i++) {
			if ((checkCallingOrSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)) {
				permissionRequestList.add(PERMISSIONS[i]);

			} else {
				allowedPermissions[i] = true;
			}
		}
		if (permissionRequestList.size() > 0) {
			String[] permissionRequests = permissionRequestList.toArray(new String[0]);
			requestPermissions(permissionRequests, PERMISSIONS_REQUEST);
		}
	}

	/**
	 * Maps each returned permission back to its PERMISSIONS slot through IndexOf. When all four
	 * are granted, it opens the log files if onCreate could not and starts LocationService; for
	 * example, granting location but denying camera leaves the service stopped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST: {

				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0))
					for (int i = 0; i < permissions.length; i++) {
						int permission_index = this.IndexOf(PERMISSIONS,permissions[i]);

						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							if(permission_index > -1) {
								allowedPermissions[permission_index] = true;
								Log.d(TAG, "Allowed permission");
							}
						} else {
							allowedPermissions[permission_index]  = false;
						}
					}
			}

		}
		mAllowedPermission = checkPermissions();

		if(mAllowedPermission) {
			if (GlobalSettings.reportbw == null)
				openLogFile();
			serviceIntent = new Intent(getApplicationContext(),LocationService.class);
			startService(serviceIntent);
			Log.v(TAG, "Started LocationService");
		}
	}

	/**
	 * Check the permission
	 * @return true : allowed permission / false: not allowed permission
	 */
	public boolean checkLocationPermission(){
		// Queries the system directly rather than allowedPermissions, so it also reflects grants
		// made outside this activity's request.
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		int res = this.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private boolean checkPermissions()
	{
		boolean result = true;
		Log.d("MainActivity", "Called checkPermissions");
		// Stops at the first false: {true, false, true, true} gives false after the second entry.
		for(int i = 0; i<= allowedPermissions.length - 1;i++) {
			if(!allowedPermissions[i])
			{
				result = false;
				break;
			}
		}
		if(result)
			Log.i("myLog", "permission allow");
		return result;
	}

	/**
	 * Linear search by equals; returns -1 when the element is absent.
	 */
	private int IndexOf(String[] arr, String element){
		int i=0;
		while(i< arr.length) {
			if(arr[i].equals(element))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * The last ringtone uri picked in this activity instance, as a string; the saved copy lives in
	 * preferences.
	 */
	private String chosenRingtone= null;

	/**
	 * Rows 2, 4 and 5 open the Bluetooth, download and speed-warning screens; every other row,
	 * including the setting rows, only closes the drawer here.
	 */
	private class NavMenuItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClicked(int position, int id) {
		}

		@Override
		public void onItemClicked(int position) {
			// Positions follow the order of menuList built in addDrawer()
			switch (position) {
				case 2:
					Intent iBluetooth = new Intent(MainActivity.this, BluetoothActivity.class);
					startActivity(iBluetooth);
					break;
				case 4:
					Intent iDownload = new Intent(MainActivity.this, DownloadActivity.class);
					startActivity(iDownload);
					break;
				case 5:

					Intent iSP = new Intent(MainActivity.this, SpeedWarning.class);
					startActivity(iSP);
					break;
				default:
					break;
			}
			drawerLayout.closeDrawers();
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}
}
