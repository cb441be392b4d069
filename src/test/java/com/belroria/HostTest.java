package com.belroria;

import android.Manifest;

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
    }

    /** The user allows every runtime permission the app asks for. */
    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }
}
