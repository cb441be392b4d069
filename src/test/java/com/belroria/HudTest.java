/*
 * Covers the HUD screen: restoring stored state, camera preview, video recording with its
 * per-recording info file, the scene menu, reports, the file list and playback, and what happens
 * on rotation, refused permission or a failing display. Before each test, the host registers one
 * back camera and a high-quality camcorder profile, creates the DVR folder, grants all permissions
 * and clears the display-failure flag. DeviceCamera replaces Robolectric's camera for every test
 * in this class, failing setPreviewDisplay when displayFails is set and refusing the fireworks
 * scene mode. The host creates no real surface, so startWithSurface calls the surface callbacks
 * itself. Timer threads are counted before and after a screen's life to show that destroying it
 * leaves no timer running.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belroria.app.GlobalSettings;
import com.belroria.app.slawear.ArcProgress;
import com.belroria.app.slawear.CameraManager;
import com.belroria.app.slawear.FileListActivity;
import com.belroria.app.slawear.MainActivity;
import com.belroria.app.slawear.PlaybackActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * Installs DeviceCamera for every test in this class in place of the plain camera shadow.
 */
@Config(shadows = HudTest.DeviceCamera.class)
public class HudTest extends HostTest {
    /** A back camera that, like many devices, refuses scene modes it does not have. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so its value outlives a test; device() sets it back to false before each one.
         */
        static boolean displayFails;

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // raise throws the checked IOException from a method that does not declare it; the
            // type argument RuntimeException satisfies the compiler.
            if (displayFails) HudTest.<RuntimeException>raise(new IOException("surface gone"));
            super.setPreviewDisplay(holder);
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            // Only the scene mode "fireworks" is refused; every other parameter set goes through
            // to ShadowCamera.
            if ("fireworks".equals(p.getSceneMode())) throw new RuntimeException("setParameters failed");
            super.setParameters(p);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> void raise(Throwable t) throws T {
        // The cast is unchecked and erased, so t is thrown unchanged whatever its real type.
        throw (T) t;
    }

    /**
     * The folder in external storage that holds videos, their .dat info files and report.dat.
     */
    private final File dvr = new File(Environment.getExternalStorageDirectory(), "speedlimit");
    private MainActivity hud;

    @Before
    public void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back, so the HUD finds a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 30, 1920, 1080, 8000000, 2, 44100, 96000, 1, 3));
        dvr.mkdirs();                                   // made by the phone's start
        grantAll();
        // Reset here because DeviceCamera's flag is static and one test sets it.
        DeviceCamera.displayFails = false;
    }

    /** The HUD as Record opens it, with its preview surface created as a device creates it. */
    void startWithSurface() {
        hud = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView sv = hud.findViewById(R.id.surfaceView1);
        SurfaceHolder holder = sv.getHolder();
        // Each registered callback receives a created surface and then a 1080 by 1920 portrait
        // size, as a device would report.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    static Camera camera() {
        // The camera lives in a static field of the activity class, so it can outlive one activity
        // instance.
        return ReflectionHelpers.getStaticField(MainActivity.class, "mCamera");
    }

    @Test
    @Config(qualifiers = "land")
    public void resumeShowsStoredStateAndAlertsOverLimit() {
        GlobalSettings.lat = 39.9075;
        GlobalSettings.lon = 116.385;
        GlobalSettings.roadname = "Chang'an Avenue";
        GlobalSettings.speedLimit = 50;
        // A speed of 62 against a limit of 50 is over the limit, so the resumed screen should
        // start vibrating.
        GlobalSettings.speed = 62;
        hud = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Lat: 39.90750", BluetoothTest.text(hud, R.id.tvLat));
        assertEquals("Chang'an Avenue", BluetoothTest.text(hud, R.id.txtRoadTitle));
        assertEquals("50", BluetoothTest.text(hud, R.id.txtLimitMph));
        Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
    }

    @Test
    public void previewAndRecordingWithRecordInfo() throws Exception {
        startWithSurface();
        assertTrue(shadowOf(camera()).isPreviewing());
        // 90 degrees is the orientation expected in the host's default portrait configuration.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());

        GlobalSettings.roadname = "Chang'an Avenue";
        GlobalSettings.speed = 31;
        // The first call starts recording and the second one below stops it; the button image
        // shows which state is active.
        hud.onRecordStartStop(null);
        ImageView rec = hud.findViewById(R.id.ivRecBtn);
        assertEquals(R.drawable.btn_recording_p, shadowOf(rec.getDrawable()).getCreatedFromResId());
        MediaRecorder recorder = ReflectionHelpers.getStaticField(CameraManager.class, "mMediaRecorder");
        String video = shadowOf(recorder).getOutputPath();
        // File names follow VID_ with an 8-digit date and a 6-digit time, then .mp4.
        assertTrue(video, new File(video).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        Thread.sleep(1300);                             // at least one tick of the timer
        hud.onRecordStartStop(null);
        assertEquals(R.drawable.btn_recording_n, shadowOf(rec.getDrawable()).getCreatedFromResId());

        // The info file has the video's name with .dat in place of .mp4.
        List<String> info = Files.readAllLines(new File(video.replace(".mp4", ".dat")).toPath());
        assertFalse(info.isEmpty());
        // Each line holds date and time, then latitude and longitude (0.00000 here because
        // HostTest resets them), road, speed and unit, all separated by semicolons.
        assertTrue(info.get(0), info.get(0).matches("\\d\\d-\\d\\d-\\d{4} [\\d:]{8};0\\.00000;0\\.00000;Chang'an Avenue;31;MPH"));
    }

    @Test
    public void rotationKeepsGaugeAndSideMenuAndDestroyStopsTimer() throws Exception {
        // Threads are captured first so only timers started by this screen are counted.
        Set<Thread> before = timers();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        hud = c.get();
        rotate(c);
        String packet = "<PACKET><POS><SPEED>62</SPEED></POS></PACKET>";
        hud.update_status(packet.getBytes(), packet.length());
        assertEquals(62, ((ArcProgress) hud.findViewById(R.id.arc_progress)).getProgress());
        assertEquals(7, ((ListView) hud.findViewById(R.id.lvSideMenu)).getAdapter().getCount());
        // Exactly one new timer after rotation, so the recreated screen does not leave a second
        // one running.
        assertEquals(1, timersSince(before).size());
        c.pause().stop().destroy();
        // Destroying the screen cancels its timer; timersSince waits 300 ms for the thread to end.
        assertEquals(0, timersSince(before).size());
    }

    @Test
    public void withoutCameraPermissionMenuRecordAndRotationLeaveCameraAlone() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        hud = c.get();
        // Item 1 is the Night scene; with no camera permission the tap must not reach a camera.
        shadowOf((ListView) hud.findViewById(R.id.lvSideMenu)).performItemClick(1);
        hud.onRecordStartStop(null);
        rotate(c);
        SurfaceView sv = hud.findViewById(R.id.surfaceView1);
        // No surface callback is registered, so the camera is never hooked to the preview.
        assertTrue(shadowOf(sv).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void surfaceChangeWhoseDisplayFailsReleasesCamera() {
        hud = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView sv = hud.findViewById(R.id.surfaceView1);
        // The first registered callback is the HUD's own surface handler.
        SurfaceHolder.Callback cb = shadowOf(sv).getFakeSurfaceHolder().getCallbacks().iterator().next();
        cb.surfaceCreated(sv.getHolder());
        Camera opened = camera();
        DeviceCamera.displayFails = true;
        // With the display failing, the handler must release the camera and clear the static
        // field.
        cb.surfaceChanged(sv.getHolder(), 0, 1080, 1920);
        assertNull(camera());
        assertTrue(shadowOf(opened).isReleased());
    }

    @Test
    public void fullDvrFolderDropsOldestRecordingsWithTheirInfo() throws Exception {
        // The names sort by date, so the first pair is the older recording.
        String[] names = { "VID_20261201_080000", "VID_20261202_080000" };
        for (String name : names) {
            try (RandomAccessFile video = new RandomAccessFile(new File(dvr, name + ".mp4"), "rw")) {
                video.setLength(2200L << 20);           // 2200 MB, sparse: two fill the 4096 MB folder
            }
            Files.createFile(new File(dvr, name + ".dat").toPath());
        }
        startWithSurface();
        hud.onRecordStartStop(null);
        // Starting and stopping one recording triggers the cleanup: the older video and its .dat
        // go, and the newer pair stays.
        hud.onRecordStartStop(null);
        assertFalse(new File(dvr, names[0] + ".mp4").exists());
        assertFalse(new File(dvr, names[0] + ".dat").exists());
        assertTrue(new File(dvr, names[1] + ".mp4").exists());
        // report.dat is expected in the folder after recording.
        assertTrue(new File(dvr, "report.dat").exists());
    }

    @Test
    public void sceneMenuSetsModeMarksRowAndToastsUnsupported() {
        startWithSurface();
        ListView menu = hud.findViewById(R.id.lvSideMenu);
        // The side menu is made visible first; choosing an item hides it again.
        hud.showMenu(null);
        assertEquals(android.view.View.VISIBLE, menu.getVisibility());
        shadowOf(menu).performItemClick(1);                      // Night
        assertEquals("night", camera().getParameters().getSceneMode());
        assertEquals(android.view.View.INVISIBLE, menu.getVisibility());
        // The row's view is rebuilt from the adapter, and a non-zero colour on its background
        // marks it as the chosen mode.
        ColorDrawable marked = (ColorDrawable) menu.getAdapter().getView(1, null, menu).getBackground();
        assertNotEquals(0, marked.getColor());

        shadowOf(menu).performItemClick(5);                      // Fireworks
        // The toast text must match the app's string exactly.
        assertEquals("Your device doesn't supports fireworks mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportAppendsLineAndShowsDialog() throws Exception {
        dvr.delete();                                   // first launch: no folder yet
        GlobalSettings.roadname = "Chang'an Avenue";
        GlobalSettings.speedLimit = 50;
        hud = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The report line is appended to report.dat, so the folder removed above has to be created
        // again on this call.
        hud.OnReport(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        String report = new String(Files.readAllBytes(new File(dvr, "report.dat").toPath()));
        // Fields are separated by a comma and a space: date and time, latitude and longitude,
        // road, limit 50 and unit, with any trailing whitespace allowed.
        assertTrue(report, report.matches("[\\d-]{10} [\\d:]{8} 0\\.00000, 0\\.00000, Chang'an Avenue, 50, MPH\\s*"));
    }

    @Test
    public void fileListPlaysRecordingWithItsRecordInfo() throws Exception {
        // An empty video with one info line is enough for the list and the playback screen.
        Files.write(new File(dvr, "VID_20261217_101500.mp4").toPath(), new byte[0]);
        Files.write(new File(dvr, "VID_20261217_101500.dat").toPath(),
                "12-17-2026 10:15:00;39.90750;116.38500;Chang'an Avenue;31;MPH\n".getBytes());
        hud = Robolectric.buildActivity(MainActivity.class).setup().get();
        hud.OnFileList(null);
        Intent open = shadowOf(hud).getNextStartedActivity();
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, open).setup().get();
        // The folder holds the video and its .dat, yet the list shows one row, so only the video
        // is listed.
        assertEquals(1, list.getListAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        Intent play = shadowOf(list).getNextStartedActivity();
        // The playback screen receives the file name alone, not a full path.
        assertEquals("VID_20261217_101500.mp4", play.getStringExtra("FILE_NAME"));

        Set<Thread> before = timers();
        ActivityController<PlaybackActivity> c = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
        // The wait lets the playback timer tick once and post its update, which the idle then
        // runs.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12-17-2026 10:15:00", BluetoothTest.text(c.get(), R.id.tvDateTime));
        // Speed and unit from the .dat line are joined as "Speed: 31MPH".
        assertEquals("Speed: 31MPH", BluetoothTest.text(c.get(), R.id.tvSpeed));
        c.pause().stop().destroy();
        // Destroying playback must leave no timer of its own running.
        assertEquals(0, timersSince(before).size());
    }
}
