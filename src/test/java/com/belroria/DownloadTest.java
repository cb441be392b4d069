/*
 * Drives the road-data download screen against a local HTTP server that serves files from
 * stubs/server by request path and answers 404 when a file is missing. SERVER_URL is pointed at
 * the server's port before each test, and the server is stopped after each one. When gate is set,
 * china.txt is sent in two halves with a wait in between, so a test can see the download in
 * progress. Tests open the screen from the phone's drawer, as a user does, and poll with waitFor,
 * which idles the main looper so callbacks posted by background work run. The tests cover a full
 * download with its ads, cancelling and deleting a region, and an unreachable server.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.app.AdsDataHelper;
import com.belroria.app.Advertisement;
import com.belroria.app.DownloadActivity;
import com.belroria.app.GlobalSettings;
import com.belroria.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public class DownloadTest extends HostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** While set, the server sends half of china.txt and waits for it before the rest. */
    private volatile CountDownLatch gate;
    private ActivityController<MainActivity> phone;
    private DownloadActivity download;

    @Before
    public void serveStubs() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when SERVER_URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The request path is resolved under stubs/server; a missing file throws, and the
                // catch answers 404.
                byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // The volatile field is read once, so the whole response follows a single decision
                // even if a test changes gate meanwhile.
                CountDownLatch g = gate;
                if (g != null && exchange.getRequestURI().getPath().equals("/china.txt")) {
                    // The first write sends body.length / 2 bytes and the second sends the
                    // remainder; for 1001 bytes that is 500, then 501 from offset 500.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // Blocks this handler thread until the test counts the latch down, keeping the
                    // client part-way through the file.
                    g.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
                out.close();
            } catch (Exception e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // The trailing slash matters: the app appends file names such as china.txt to this prefix.
        GlobalSettings.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 seconds, running posted main-thread work on each try.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(done.getAsBoolean());
    }

    /** Opens road data from the phone's drawer, as the user does, and waits for the region list. */
    void openFromDrawer() throws Exception {
        grantAll();
        phone = Robolectric.buildActivity(MainActivity.class).setup();
        // Row 4 of the drawer is the road-data item; DrawerTest checks that it starts
        // DownloadActivity.
        DrawerTest.row(phone.get(), 4).performClick();
        Intent open = shadowOf(phone.get()).getNextStartedActivity();
        // The download screen is built from the exact intent the click started, so it gets
        // whatever extras the phone added.
        download = Robolectric.buildActivity(DownloadActivity.class, open).setup().get();
        waitFor(() -> list().getAdapter().getItemCount() == 2);
    }

    RecyclerView list() {
        // The list is the first child of the content frame, so the activity sets the RecyclerView
        // itself as its content view.
        return (RecyclerView) ((ViewGroup) download.findViewById(android.R.id.content)).getChildAt(0);
    }

    View row(int position, int id) {
        // Idling first lets pending binds and layout finish; findViewHolderForAdapterPosition
        // finds only rows that have been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    void downloadChina() throws Exception {
        row(0, R.id.ivRegionData).performClick();
        // The delete icon appearing on the row marks the end of a download.
        waitFor(() -> row(0, R.id.ivDelete).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadFeedsRoadDataAndAds() throws Exception {
        openFromDrawer();
        assertEquals("China", ((TextView) row(0, R.id.txtRegionName)).getText().toString());
        assertEquals("Texas", ((TextView) row(1, R.id.txtRegionName)).getText().toString());

        // Set before the click, so the server stalls china.txt halfway and the row keeps showing a
        // partial percentage.
        gate = new CountDownLatch(1);
        row(0, R.id.ivRegionData).performClick();
        waitFor(() -> row(0, R.id.txtDownloadProgress).getVisibility() == View.VISIBLE);
        String percent = ((TextView) row(0, R.id.txtDownloadProgress)).getText().toString();
        // Accepts 1% to 99% only, so a value of 0% or 100% means the progress shown is not
        // mid-download.
        assertTrue(percent, percent.matches("([1-9]|[1-9]\\d)%"));
        // Releases the rest of china.txt so the download can finish.
        gate.countDown();
        waitFor(() -> row(0, R.id.ivDelete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(0, R.id.ivRegionData).getVisibility());
        assertEquals(View.GONE, row(0, R.id.txtDownloadProgress).getVisibility());

        // A finished download makes china.ser the region in use.
        assertEquals("china.ser", app.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).getString("region", null));
        phone.pause().resume();                                   // the phone loads the region in use
        assertEquals("Chang'an Avenue", GlobalSettings.rdHelper.findWay(39.9075, 116.385).name);

        AdsDataHelper ads = new AdsDataHelper(app);
        Advertisement near = ads.getAvailableAds(39.9075, 116.386);
        assertEquals("Tea House", near.name);
        assertEquals("china_ad.png", near.imgname);
        assertTrue(app.getFileStreamPath(near.imgname).exists());
        // At 39.95 the point is about 4.7 km north of the ad, 0.0425 degrees of latitude, so no ad
        // is returned there.
        assertNull(ads.getAvailableAds(39.95, 116.385));
        ads.close();
    }

    @Test
    public void deleteRemovesFilesAndCancelDropsRegionInUse() throws Exception {
        openFromDrawer();
        downloadChina();
        phone.pause().resume();
        assertNotNull(GlobalSettings.rdHelper);

        // Cancel drops the region in use, both the loaded helper and the saved preference, but
        // keeps the downloaded file.
        row(0, R.id.btnRegionCancel).performClick();
        assertNull(GlobalSettings.rdHelper);
        assertNull(app.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).getString("region", null));
        assertTrue(app.getFileStreamPath("china.ser").exists());

        // Delete removes both the serialized data and the raw text file and puts the row back to
        // its download state.
        row(0, R.id.ivDelete).performClick();
        assertFalse(app.getFileStreamPath("china.ser").exists());
        assertFalse(app.getFileStreamPath("china.txt").exists());
        assertEquals(View.VISIBLE, row(0, R.id.ivRegionData).getVisibility());
        assertEquals(View.GONE, row(0, R.id.ivDelete).getVisibility());
    }

    @Test
    public void serverGoneShowsMessageAndRowGoesBackToDownload() throws Exception {
        openFromDrawer();
        // The server stops after the list has loaded, so only the download request fails.
        server.stop(0);
        row(1, R.id.ivRegionData).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Road data server unreachable"));
        waitFor(() -> row(1, R.id.ivRegionData).getVisibility() == View.VISIBLE);
        // A failed download must leave no partial texas.ser behind.
        assertFalse(app.getFileStreamPath("texas.ser").exists());
    }
}
