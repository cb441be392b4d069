package com.belroria;

import android.Manifest;

import com.belroria.app.GlobalSettings;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    }

    /** The user allows every runtime permission the app asks for. */
    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }
}
