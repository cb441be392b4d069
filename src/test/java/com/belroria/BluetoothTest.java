/*
 * Tests both ends of the Bluetooth link: the phone sending position, road, camera and ad packets
 * to the chosen device, and the HUD screen parsing packets it receives. Before each test, the
 * default adapter is enabled with exactly one bonded device at HUD and every permission is
 * granted, so either activity finds a device to talk to. The phone test must store the device,
 * region, ad and image before it launches MainActivity, and only then run the location service and
 * feed a fix. The helpers reach into the private service objects by field name. On the HUD side,
 * send plays the phone's part by writing to the server-side socket and then running the main
 * looper, so the asserts see the updated views; text is also used by HudTest.
 */
package com.belroria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.app.AdsDataHelper;
import com.belroria.app.Advertisement;
import com.belroria.app.GlobalSettings;
import com.belroria.app.MainActivity;
import com.belroria.app.slawear.ArcProgress;
import com.belroria.service.BluetoothNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;

public class BluetoothTest extends HostTest {
    /**
     * Used both as the bonded device and as the device saved in preferences, so the phone test can
     * check that the link goes to it.
     */
    static final String HUD = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice hud;

    @Before
    public void bondedHud() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow device exists only in Robolectric's adapter; setBondedDevices replaces the
        // whole bonded set with this one device.
        hud = ShadowBluetoothDevice.newInstance(HUD);
        shadowOf(adapter).setBondedDevices(Collections.singleton(hud));
        grantAll();
    }

    /** The socket of the link the service holds once connected. */
    static BluetoothSocket linkSocket(BluetoothNotification notif) throws InterruptedException {
        // Polls up to 300 times at 10 ms, so it waits about 3 seconds for the service to open its
        // connected thread before reading the socket from it.
        Object service = ReflectionHelpers.getField(notif, "mChatService");
        for (int i = 0; i < 300 && ReflectionHelpers.getField(service, "mConnectedThread") == null; i++)
            Thread.sleep(10);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mConnectedThread"), "mSocket");
    }

    /** What the phone writes on the link for about the given time. */
    static String readFor(InputStream in, long millis) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A fixed deadline rather than a byte count, because the phone keeps writing packets with
        // no end marker.
        long end = System.currentTimeMillis() + millis;
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < end) {
            // Reads only when bytes are already available, so read never blocks past the deadline;
            // otherwise it sleeps 10 ms and checks the clock again.
            if (in.available() > 0) sb.append(new String(buf, 0, in.read(buf)));
            else Thread.sleep(10);
        }
        return sb.toString();
    }

    @Test
    public void phoneSendsPacketsAndEachAdOnceToChosenDevice() throws Exception {
        // Saved under "bluetooth" before the activity starts, so the notification service picks
        // this address as the device to connect to.
        app.getSharedPreferences("com.belroria.app", Context.MODE_PRIVATE).edit().putString("bluetooth", HUD).commit();
        // Writes china.ser as the region in use, giving the fix below a road to match, which the
        // WAY and CAM packets then report.
        writeRegion(PhoneTest.ROADS);
        AdsDataHelper ads = new AdsDataHelper(app);
        // The ad sits at lon 116.385, while the fix below is at 116.393 on the same latitude.
        ads.addNewAds(39.9075, 116.385, "Tea House", "Green tea", "tea.png");
        ads.close();
        // The ad refers to its image by file name, so the file goes into the app's own files
        // directory under exactly that name.
        Files.copy(Paths.get("stubs/server/china_ad.png"), app.getFileStreamPath("tea.png").toPath());

        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLocationService();
        // 100 km/h becomes 62 in the SPEED field below because the unit is MPH: 100 / 1.609 is
        // about 62.1. SPWARN 10 is the margin HostTest resets before each test.
        fix(39.9075, 116.393, 100);
        BluetoothSocket socket = linkSocket(ReflectionHelpers.getField(phone, "mNotifService"));
        assertEquals(HUD, socket.getRemoteDevice().getAddress());
        // About 2.5 seconds of output, long enough for several packets, so the asserts below look
        // for pieces anywhere in the stream.
        String sent = readFor(shadowOf(socket).getOutputStreamSink(), 2500);
        assertTrue(sent, sent.contains("<PACKET><POS><LAT>39.90750</LAT><LON>116.39300</LON><SPEED>62</SPEED><SPWARN>10</SPWARN><UNIT>MPH</UNIT></POS></PACKET>"));
        assertTrue(sent, sent.contains("<PACKET><WAY><Road>Chang'an Avenue</Road><Limit>37/50</Limit></WAY></PACKET>"));
        assertTrue(sent, sent.contains("<PACKET><CAM><IsCamera>true</IsCamera><ToLimit>50</ToLimit><FromLimit>37</FromLimit><Dist>559</Dist><Type>Speed</Type><DistUnit>ft</DistUnit></CAM></PACKET>"));
        // A split limit of -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences even when the ad ends the text; the test requires
        // exactly one.
        assertEquals(sent, 1, sent.split("<ADS><TITLE>Tea House</TITLE><MSG>Green tea</MSG>", -1).length - 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                 // decodes as a device does
    public void adWithUndecodableImageIsNotSent() throws Exception {
        // The bytes are not an image, so under native decoding the bitmap cannot be built and
        // sendAds is expected to return 0.
        Files.write(app.getFileStreamPath("tea.png").toPath(), "not an image".getBytes());
        Advertisement ad = new Advertisement();
        ad.name = "Tea House";
        ad.imgname = "tea.png";
        assertEquals(0, new BluetoothNotification(app).sendAds(ad));
    }

    @Test
    public void sendWithNoDeviceChosenFails() {
        // An empty address stands for no chosen device; sendMessage then returns -1 without
        // opening a link.
        GlobalSettings.BLUETOOTH_DEVICE_ADDR = "";
        BluetoothNotification notif = new BluetoothNotification(app);
        assertEquals(-1, notif.sendMessage("<PACKET></PACKET>".getBytes()));
    }

    @Test
    public void hudShowsReceivedPackets() throws Exception {
        // The HUD screen is a different MainActivity in the slawear package, hence the full name.
        com.belroria.app.slawear.MainActivity screen =
                Robolectric.buildActivity(com.belroria.app.slawear.MainActivity.class).setup().get();
        Object service = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "btNotif"), "mChatService");
        // State 1 is the value the restart test below checks again after the screen is shown a
        // second time.
        assertEquals(1, ReflectionHelpers.<Integer>callInstanceMethod(service, "getState").intValue());
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mAcceptThread"), "mServerSocket");
        // deviceConnected simulates the phone connecting and returns the HUD's side of the socket;
        // what is written to its input-stream feeder is what the HUD reads.
        OutputStream phone = shadowOf(shadowOf(server).deviceConnected(hud)).getInputStreamFeeder();

        // One PACKET carries POS, WAY and CAM together; the HUD must split all three out of a
        // single message.
        send(phone, "<PACKET><POS><LAT>39.90750</LAT><LON>116.39300</LON><SPEED>62</SPEED><SPWARN>10</SPWARN><UNIT>MPH</UNIT></POS>"
                + "<WAY><Road>Chang'an Avenue</Road><Limit>37/50</Limit></WAY><CAM><IsCamera>true</IsCamera><ToLimit>50</ToLimit>"
                + "<FromLimit>37</FromLimit><Dist>559</Dist><Type>Speed</Type><DistUnit>ft</DistUnit></CAM></PACKET>");
        assertEquals("Lat: 39.90750", text(screen, R.id.tvLat));
        assertEquals("Lon: 116.39300", text(screen, R.id.tvLon));
        assertEquals(62, ((ArcProgress) screen.findViewById(R.id.arc_progress)).getProgress());
        assertEquals("Chang'an Avenue", text(screen, R.id.txtRoadTitle));
        // The limit text "37/50" shows as 50, its second number, which is also the camera's
        // ToLimit shown as 50mph below.
        assertEquals("50", text(screen, R.id.txtLimitMph));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cameraInfoLayout).getVisibility());
        assertEquals("559ft", text(screen, R.id.txtCameraDistance));
        assertEquals("50mph", text(screen, R.id.txtCameraSpeedLimit));

        String img = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/server/china_ad.png")));
        // The image travels Base64-encoded inside IMG; the HUD must decode it into a bitmap
        // drawable for the check at the end of this step.
        send(phone, "<PACKET><ADS><TITLE>Tea House</TITLE><MSG>Green tea</MSG><LENGTH>97</LENGTH><IMG>" + img + "</IMG></ADS></PACKET>");
        assertEquals("Green tea", text(screen, R.id.txtAdsMsg));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ir_adslayout).getVisibility());
        assertTrue(((ImageView) screen.findViewById(R.id.iv_adsbackground)).getDrawable() instanceof BitmapDrawable);

        // This packet has no closing PACKET tag, and the road title keeps the earlier value.
        send(phone, "<PACKET><WAY><Road>Elsewhere</Road><Limit>30</Limit></WAY>");
        assertEquals("Chang'an Avenue", text(screen, R.id.txtRoadTitle));
    }

    @Test
    public void hudListensAgainWhenShownAgain() {
        ActivityController<com.belroria.app.slawear.MainActivity> screen =
                Robolectric.buildActivity(com.belroria.app.slawear.MainActivity.class).setup();
        // A full hide-and-show cycle, after which the service must again report state 1.
        screen.pause().stop().restart().start().resume();
        Object service = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "btNotif"), "mChatService");
        assertEquals(1, ReflectionHelpers.<Integer>callInstanceMethod(service, "getState").intValue());
    }

    static void send(OutputStream phone, String packet) throws Exception {
        // The flush pushes the bytes to the HUD's reading thread; the sleep gives that thread time
        // to parse them and post its UI work.
        phone.write(packet.getBytes());
        phone.flush();
        Thread.sleep(200);
        // The posted view updates run only when the main looper is idled, so without this the
        // asserts would read stale views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
