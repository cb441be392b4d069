/*
 * Drives the phone screen end to end under Robolectric. start hands a road text to writeRegion,
 * grants permissions, builds and resumes MainActivity and runs the location service; each test
 * then feeds position fixes and reads views, GlobalSettings fields and system-service shadows. The
 * shared ROADS text puts one road along latitude 39.90750 between longitudes 116.38 and 116.40,
 * with a camera on it at 116.395. Fixes on that latitude therefore land on the road, and fixes a
 * thousandth of a degree away do not. GlobalSettings is static, so the activity, the service and
 * the assertions all see the same road and warning state.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.app.GlobalSettings;
import com.belroria.app.MainActivity;
import com.belroria.app.slawear.ArcProgress;
import com.belroria.service.LocationService;
import com.belroria.utils.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

public class PhoneTest extends HostTest {
    /**
     * Each line is one record: a way has a name, two speeds and two end points, and a camera has a
     * type, two speeds and one point. The tests show the way's 80 as its limit (50 mph) and the
     * camera's 60 as its limit (37 mph).
     */
    static final String ROADS = "way,Chang'an Avenue,60,80,39.90750,116.38000,39.90750,116.40000\n"
            + "camera,Speed,60,80,39.90750,116.39500\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity phone;

    /**
     * Region data and permissions are put in place before setup builds and resumes the activity,
     * and the service runs only after phone is set.
     */
    void start(String roads) throws Exception {
        writeRegion(roads);
        grantAll();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        phone = controller.get();
        runLocationService();
    }

    String text(int id) {
        return ((TextView) phone.findViewById(id)).getText().toString();
    }

    @Test
    public void fixOnRoadShowsLimitRoadPositionAndSpeed() throws Exception {
        start(ROADS);
        fix(39.9075, 116.385, 50);
        assertEquals("50", text(R.id.txtLimitMph));            // 80 km/h in MPH
        assertEquals("Chang'an Avenue", text(R.id.tvRoadName));
        assertEquals("Lat:39.90750", text(R.id.tvLat));
        assertEquals("Lon:116.38500", text(R.id.tvLon));
        ArcProgress arc = phone.findViewById(R.id.arc_progress);
        // The fix speed of 50 shows as 31 with MPH below it, since 50 × 0.621 ≈ 31.
        assertEquals(31, arc.getProgress());
        assertEquals("MPH", arc.getBottomText());
    }

    @Test
    public void fixOffTheRoadsGivesNoLimit() throws Exception {
        start(ROADS);
        fix(39.9085, 116.385, 50);                              // 111 m north of the road
        // Leaving the road clears all road state: an empty name, the "00" limit placeholder, no
        // current way and no camera flag.
        assertEquals("", GlobalSettings.roadname);
        assertEquals("00", text(R.id.txtLimitMph));
        assertNull(GlobalSettings.curWay);
        assertFalse(GlobalSettings.is_camera);
    }

    @Test
    public void overLimitAndMarginVibratesAndNotifies() throws Exception {
        // The sound choice is stored before start, so it is already saved when the activity is
        // created.
        app.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).edit()
                .putString("selected sound", "content://media/internal/audio/media/7").commit();
        start(ROADS);
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ArcProgress arc = phone.findViewById(R.id.arc_progress);

        fix(39.9075, 116.385, 90);                              // 56 mph < 50 + 10
        assertFalse(shadowOf(v).isVibrating());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        fix(39.9075, 116.385, 100);                             // 62 mph >= 60
        assertTrue(shadowOf(v).isVibrating());
        // Exactly one notification follows the first over-limit fix, and the vibrator is running.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(phone.getColor(R.color.default_color), arc.getTextColor());
        assertTrue(GlobalSettings.startWarning);

        // Dropping back to 50 clears startWarning and turns the arc text black again, so the
        // warning ends on the first fix below the threshold.
        fix(39.9075, 116.385, 50);
        assertFalse(GlobalSettings.startWarning);
        assertEquals(phone.getColor(R.color.black), arc.getTextColor());
    }

    @Test
    public void cameraNearShowsPanelFarHidesIt() throws Exception {
        start(ROADS);
        fix(39.9075, 116.393, 50);                              // about 171 m before the camera
        assertEquals(View.VISIBLE, phone.findViewById(R.id.cameraLayout).getVisibility());
        // Values are shown in imperial units: 559 ft is the roughly 171 m gap, and 37 mph is the
        // camera's 60 km/h.
        assertEquals("559ft", text(R.id.txtCamDistance));
        assertEquals("37mph", text(R.id.txtCamSpeedLimit));
        ImageView icon = phone.findViewById(R.id.ivCameraType);
        // getCreatedFromResId tells which drawable resource filled the icon, which shows that the
        // Speed type maps to speed_camera.
        assertEquals(R.drawable.speed_camera, shadowOf(icon.getDrawable()).getCreatedFromResId());

        fix(39.9075, 116.38, 50);                               // 1.3 km away
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.cameraLayout).getVisibility());
    }

    @Test
    public void cameraOfAnotherTypeShowsPanelWithoutIcon() throws Exception {
        // Only the camera type changes; any type other than Speed still shows the panel but leaves
        // the icon empty.
        start(ROADS.replace("camera,Speed", "camera,Mobile"));
        fix(39.9075, 116.393, 50);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.cameraLayout).getVisibility());
        assertNull(((ImageView) phone.findViewById(R.id.ivCameraType)).getDrawable());
    }

    @Test
    public void rotationKeepsScreenDrawerAndOneTimerUntilDestroy() throws Exception {
        // Timer threads that are alive before start are recorded, so only threads made by this
        // activity are counted.
        Set<Thread> before = timers();
        start(ROADS);
        // After rotation the fix must reach the recreated views: the same progress, road name and
        // camera message, plus the seven-entry drawer menu. Exactly one timer thread must exist,
        // so recreation must not leave a second one running.
        rotate(controller);
        fix(39.9075, 116.393, 50);
        assertEquals(31, ((ArcProgress) phone.findViewById(R.id.arc_progress)).getProgress());
        assertEquals("Chang'an Avenue", text(R.id.tvRoadName));
        assertTrue(text(R.id.txtCameraMsg).startsWith("Camera - distance 559"));
        assertEquals(7, ((RecyclerView) phone.findViewById(R.id.lvMenu)).getAdapter().getItemCount());
        assertEquals(1, timersSince(before).size());
        // Destroying the activity must end that timer thread.
        controller.pause().stop().destroy();
        assertEquals(0, timersSince(before).size());
    }

    @Test
    public void longPressLatCopiesMapsLinkOnlyWithFix() throws Exception {
        start(ROADS);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a fix, the long press copies nothing.
        phone.findViewById(R.id.tvLat).performLongClick();
        assertFalse(cb.hasPrimaryClip());

        fix(39.9075, 116.385, 50);
        phone.findViewById(R.id.tvLat).performLongClick();
        // The link uses the raw coordinates with trailing zeros dropped, unlike the five-decimal
        // labels.
        assertEquals("http://maps.google.com/?q=39.9075,116.385", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(phone.getString(R.string.lat_data_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportConfirmedWritesLineAndLogIsWritten() throws Exception {
        // An earlier report line is written first, so the test can check that a new report is
        // appended rather than written over it.
        File dir = new File(Environment.getExternalStorageDirectory(), "speedlimit");
        dir.mkdir();
        Files.write(new File(dir, "report.txt").toPath(), "12-16-2026 09:00:00 39.90750 116.38000 50 MPH\n".getBytes());
        start(ROADS);
        fix(39.9075, 116.385, 50);
        // OnReport only asks for confirmation. Idling the main looper lets the dialog appear, and
        // idling again after the click runs the work that the click posted.
        phone.OnReport(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The log is closed with the activity, and logging afterwards must not throw.
        controller.pause().stop().destroy();
        Logger.log("after the log file closed");

        String report = new String(Files.readAllBytes(new File(dir, "report.txt").toPath()));
        // The pattern requires the old line unchanged, then one new line with a date-time stamp,
        // the fix position and the speed.
        assertTrue(report, report.matches("12-16-2026 09:00:00 39\\.90750 116\\.38000 50 MPH\n"
                + "\\d\\d-\\d\\d-\\d{4} [\\d:]{8} 39\\.90750 116\\.38500 50 MPH\\s*"));
        // The log file name varies, so it is found by its log_ prefix and .txt suffix; logs[0]
        // needs at least one match.
        File[] logs = dir.listFiles((f, name) -> name.startsWith("log_") && name.endsWith(".txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("started LocationService in MainActivity"));
    }

    @Test
    public void reportWithoutStorageWritesNothing() throws Exception {
        File taken = new File(Environment.getExternalStorageDirectory(), "speedlimit");
        // An empty plain file stands where the folder would go, so no folder can be made; it must
        // still be zero bytes after the report attempt.
        Files.write(taken.toPath(), new byte[0]);              // no folder can be made there
        start(ROADS);
        phone.OnReportWrongInfo(null);
        assertEquals(0, taken.length());
    }

    @Test
    public void serviceStartsOnlyOnceAllPermissionsAreGranted() {
        // grantAll is not called here, so setup runs without permissions and must not start the
        // service.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        grantAll();
        // The service starts only once the permissions are granted and the result reports 0
        // (PERMISSION_GRANTED) for all four.
        a.onRequestPermissionsResult(0xA, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO }, new int[] { 0, 0, 0, 0 });
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
