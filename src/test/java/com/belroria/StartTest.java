/*
 * Checks what each screen shows right after start: the phone screen, whose licence check the
 * LicenseChecker here always refuses, and the HUD screen's first views.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belroria.app.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends HostTest {
    @Test
    public void licenceRefusedShowsDialogAndHidesScreen() {
        grantAll();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The refused check leaves a dialog with the unauthorised-version message and hides the
        // whole root layout.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.unauth_version_error), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.root_layout).getVisibility());
        // The neutral button starts a view intent and finishes the activity; idling runs the work
        // the click posted.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void hudStartsInPortraitWithItsViews() {
        grantAll();
        com.belroria.app.slawear.MainActivity hud =
                Robolectric.buildActivity(com.belroria.app.slawear.MainActivity.class).setup().get();
        // Before any fix, the HUD shows placeholder coordinates, the default road title and a
        // hidden side menu.
        assertEquals("Lat: ---", ((TextView) hud.findViewById(R.id.tvLat)).getText().toString());
        assertEquals(hud.getString(R.string.default_road), ((TextView) hud.findViewById(R.id.txtRoadTitle)).getText().toString());
        assertEquals(View.INVISIBLE, hud.findViewById(R.id.lvSideMenu).getVisibility());
        assertNotNull(hud.findViewById(R.id.surfaceView1));
    }
}
