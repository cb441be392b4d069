/*
 * Exercises the phone's side drawer row by row: position 0 is the header, 1 the unit switch, 2
 * Bluetooth, 3 notifications, 4 road data and 5 the speed warning. Each test starts the phone with
 * all permissions granted, clicks a row or a button, and follows the started intent into the next
 * activity. Settings are checked three ways where the code keeps them: in the GlobalSettings
 * statics, in the shared preferences file, and on screen. The row and next helpers are shared with
 * DownloadTest. The helper row idles the main looper first so the RecyclerView has bound its rows.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belroria.app.BeeperActivity;
import com.belroria.app.BluetoothActivity;
import com.belroria.app.DownloadActivity;
import com.belroria.app.GlobalSettings;
import com.belroria.app.MainActivity;
import com.belroria.app.SpeedWarning;
import com.belroria.app.slawear.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class DrawerTest extends HostTest {
    /**
     * The same preferences file the app writes to, so the tests can read back what each screen
     * saved.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE);

    MainActivity startPhone() {
        grantAll();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View row(MainActivity a, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = a.findViewById(R.id.lvMenu);
        // Returns null for a row that is not laid out; the idle above makes sure the menu has been
        // bound.
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    static Intent next(Activity a) {
        // Each call takes the next recorded start off the queue, so two clicks need two calls.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void headerShowsPersonAndMenuIconOpensDrawer() {
        MainActivity a = startPhone();
        View header = row(a, 0);
        assertEquals("Jordan", ((TextView) header.findViewById(R.id.tvName)).getText().toString());
        assertEquals("jordan@mail.example", ((TextView) header.findViewById(R.id.tvEmail)).getText().toString());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The drawer starts closed, so the open state below comes from the menu icon's click.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        a.findViewById(R.id.ivMenu).performClick();
        for (int frame = 0; frame < 60; frame++) {    // this host draws no frames: run the slide's
            // 60 steps of 16 ms give about a second of slide; computeScroll advances the drawer's
            // animation one step each time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void unitAndNotificationSwitchesAreSavedAndToneIsPicked() {
        MainActivity a = startPhone();
        // HostTest resets the unit to MPH, so one click switches it to KPH in the static, the
        // preference and the row label.
        row(a, 1).findViewById(R.id.swSetting1).performClick();
        assertEquals("KPH", GlobalSettings.UNIT);
        assertEquals("KPH", prefs.getString("unit", null));
        assertEquals("KPH", ((TextView) row(a, 1).findViewById(R.id.tvItemLabel)).getText().toString());

        row(a, 3).findViewById(R.id.swSetting1).performClick();         // on by default: now off
        assertFalse(prefs.getBoolean("isNoti", true));
        assertFalse(GlobalSettings.isEnableNotification);
        // Turning notifications off must not open the tone picker.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        row(a, 3).findViewById(R.id.swSetting1).performClick();         // on again: the tone picker
        assertTrue(prefs.getBoolean("isNoti", false));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The request code is the one the phone expects back in onActivityResult, so the result
        // below only reaches its handler if the two match.
        assertEquals(5, picker.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/3");
        // Feeds the picker's answer back as if the user had chosen a tone; the phone stores its
        // URI under "selected sound".
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("selected sound", null));
    }

    @Test
    public void bluetoothItemListsBondedDevicesAndKeepsTheChosenOne() {
        MainActivity a = startPhone();
        row(a, 2).performClick();
        Intent open = next(a);
        assertEquals(BluetoothActivity.class.getName(), open.getComponent().getClassName());

        // The bonded devices are set after the click but before the activity is built, so
        // BluetoothActivity lists these two when it sets up.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String addr : new String[] { "00:11:22:33:44:55", "66:77:88:99:AA:BB" }) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(addr);
            // Names become "HUD 00" and "HUD 66" from the first two characters of each address.
            shadowOf(d).setName("HUD " + addr.substring(0, 2));
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        ActivityController<BluetoothActivity> c = Robolectric.buildActivity(BluetoothActivity.class, open).setup();
        RadioGroup group = (RadioGroup) ((LinearLayout) c.get().findViewById(R.id.btdevicelist)).getChildAt(0);
        // One radio button per bonded device, inside a single group that is the first child of the
        // list.
        assertEquals(2, group.getChildCount());
        RadioButton chosen = (RadioButton) group.getChildAt(1);
        chosen.performClick();
        // The choice reaches preferences once the screen pauses, and what is saved is the button's
        // content description.
        c.pause();
        assertEquals(chosen.getContentDescription().toString(), prefs.getString("bluetooth", null));

        shadowOf(adapter).setEnabled(false);
        BluetoothActivity off = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // With the adapter off, no group is added and the list stays empty.
        assertEquals(0, ((LinearLayout) off.findViewById(R.id.btdevicelist)).getChildCount());
    }

    @Test
    public void speedWarningSavesNumberAndKeepsOldOnBadEntry() {
        MainActivity a = startPhone();
        row(a, 5).performClick();
        Intent open = next(a);
        assertEquals(SpeedWarning.class.getName(), open.getComponent().getClassName());
        SpeedWarning sw = Robolectric.buildActivity(SpeedWarning.class, open).setup().get();
        EditText margin = sw.findViewById(R.id.etSpeedWarning);
        // 10 is the margin HostTest resets before each test.
        assertEquals("10", margin.getText().toString());
        margin.setText("");
        // An empty entry leaves the margin at 10 and keeps the screen open.
        sw.onSave(null);
        assertEquals(10, GlobalSettings.spWarning);
        assertFalse(sw.isFinishing());
        margin.setText("7");
        sw.onSave(null);
        assertEquals(7, GlobalSettings.spWarning);
        // A valid number goes to both the static and the "spwarn" preference.
        assertEquals(7, prefs.getInt("spwarn", 0));

        row(a, 4).performClick();
        assertEquals(DownloadActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void settingsRecordAndSyncOpenTheirScreens() {
        MainActivity a = startPhone();
        a.settingOpen(null);
        Intent settings = next(a);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        PreferenceActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The DVR settings screen is expected to include a "dvr_loop" preference.
        assertNotNull(s.getPreferenceScreen().findPreference("dvr_loop"));
        // The beeper screen is built directly, without a start from the phone.
        PreferenceActivity beeper = Robolectric.buildActivity(BeeperActivity.class).setup().get();
        assertNotNull(beeper.getPreferenceScreen().findPreference("beep"));

        a.OnRecord(null);
        assertEquals(com.belroria.app.slawear.MainActivity.class.getName(), next(a).getComponent().getClassName());

        // With Bluetooth off, sync asks the system to enable it instead of starting a transfer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        a.startSync(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next(a).getAction());
    }
}
