package com.belroria;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belroria.app.GlobalSettings;
import com.belroria.app.RoadDataHelper;
import com.belroria.service.LocationService;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric host: it has no native libraries, so Fresco's library loader is told so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Before
    public void host() {
        SoLoader.setInTestMode();
        // The app's static state outlives one test in this host
        GlobalSettings.lat = GlobalSettings.lon = 0;
        GlobalSettings.speed = GlobalSettings.speedInUnit = GlobalSettings.speedLimit = 0;
        GlobalSettings.rdHelper = null;
        GlobalSettings.curWay = null;
        GlobalSettings.roadname = "";
        GlobalSettings.is_camera = GlobalSettings.startWarning = GlobalSettings.warning = false;
        GlobalSettings.cam_speed_limit = 0;
        GlobalSettings.BLUETOOTH_DEVICE_ADDR = "";
        GlobalSettings.UNIT = "MPH";
        GlobalSettings.spWarning = 10;
        GlobalSettings.logbw = GlobalSettings.reportbw = null;
    }

    /** The timer threads that run now and did not run before, once cancelled ones have ended. */
    static Set<Thread> timersSince(Set<Thread> before) throws InterruptedException {
        Thread.sleep(300);
        Set<Thread> now = timers();
        now.removeAll(before);
        return now;
    }

    /** The device turns to landscape. */
    static void rotate(ActivityController<? extends Activity> c) {
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
    }

    static Set<Thread> timers() {
        Set<Thread> t = new HashSet<>(Thread.getAllStackTraces().keySet());
        t.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return t;
    }

    /** The user allows every runtime permission the app asks for. */
    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Saves a region's road data as the region in use (china.ser, the default). */
    static void writeRegion(String roads) throws Exception {
        RoadDataHelper rd = new RoadDataHelper();
        rd.readData(new BufferedReader(new StringReader(roads)));
        try (ObjectOutputStream os = new ObjectOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("china.ser", Context.MODE_PRIVATE))) {
            os.writeObject(rd);
        }
    }

    /** The host runs the service the phone started. */
    static void runLocationService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, service).create();
    }

    /** A GPS fix a second after the last one. */
    static void fix(double lat, double lon, double kph) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed((float) (kph / 3.6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
