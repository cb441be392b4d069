/*
 * Wraps a BluetoothService so byte payloads, including advertisement packets, can be sent to one
 * remote device, and received bytes reach the UI. The constructor takes the default adapter and
 * builds the service around mHandler. The service posts its messages to that handler, which hands
 * MESSAGE_READ buffers to MainActivity.update_status. sendMessage connects on demand to
 * GlobalSettings.BLUETOOTH_DEVICE_ADDR before writing, and sendAds builds its packet from a stored
 * image. The owner forwards lifecycle events and activity results through onResume, onDestroy and
 * onActivityResult.
 */
package com.belroria.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import com.belroria.app.Advertisement;
import com.belroria.app.BluetoothActivity;
import com.belroria.app.GlobalSettings;
import com.belroria.app.slawear.Constants;
import com.belroria.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class BluetoothNotification {
    private static final String TAG = "BluetoothNotification";
    /**
     * Request codes matched in onActivityResult; they must equal the codes the caller used to
     * start the matching activities.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    Context context;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mChatService = null;
    private StringBuffer mOutStringBuffer;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object, so construction must happen on a thread with a Looper, and messages are handled on
     * that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("Called handleMessage()", TAG);
            // Bytes read are handed to the HUD screen.
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // state change: nothing to do
                    break;
                case Constants.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Reads are dropped unless the context is a MainActivity; arg1 is passed
                    // through unchanged alongside the buffer.
                    if (context instanceof com.belroria.app.slawear.MainActivity)
                        ((com.belroria.app.slawear.MainActivity) context).update_status(readBuf, msg.arg1);
                    break;
            }
        }
    };

    public BluetoothNotification(Context ctx) {
        context = ctx;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(ctx, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        // mChatService is always null at this point, so every instance builds its service
        // immediately, even when no adapter was found.
        if (mChatService == null) {
            setupChat();
        }
    }

    public void onDestroy() {
        if (mChatService != null) mChatService.stop();
    }

    /**
     * Restarts the service only when it is neither listening nor connected.
     */
    public void onResume() {
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothService.STATE_NONE) {
                mChatService.start();
            }
        }
    }

    private void setupChat() {
        mChatService = new BluetoothService(context, mHandler);
        mOutStringBuffer = new StringBuffer("");
    }

    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

        }
    }

    /**
     * Returns -1 unless the service is connected after the connect attempt, otherwise 0. An empty
     * message returns 0 without writing anything.
     */
    public int sendMessage(byte[] message) {
        // connect first to the configured device while idle or listening
        if(mChatService.getState() == BluetoothService.STATE_NONE || mChatService.getState() == BluetoothService.STATE_LISTEN){
            // An empty address skips the connect attempt, so the state stays NONE or LISTEN and
            // the check below returns -1.
            if(!GlobalSettings.BLUETOOTH_DEVICE_ADDR.equals("")){
                mChatService.connect(mBluetoothAdapter.getRemoteDevice(GlobalSettings.BLUETOOTH_DEVICE_ADDR), false);
            }
        }
        // The state is read again right after connect, so the result depends on whether the
        // service already reports STATE_CONNECTED at this moment.
        if (mChatService.getState() != BluetoothService.STATE_CONNECTED) {
            return -1;
        }

        if (message.length > 0) {
            mChatService.write(message);
            mOutStringBuffer.setLength(0);
        }
        return 0;
    }

    public  String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts line
        // breaks every 76 characters, so the returned string contains newlines.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Reads the image from app-private storage, re-encodes it as PNG and sends one PACKET string.
     * This always returns 0: the send result is dropped, file errors are only logged and an image
     * that can't be decoded is not sent.
     */
    public int sendAds(Advertisement curAds){
        try (FileInputStream fis = context.openFileInput(curAds.imgname)) {
            // The buffer is sized from available(), which for a freshly opened file stream is the
            // file's remaining length.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (bm == null)
                return 0;
            String encodedbuf = getStringImage(bm);
            // LENGTH carries the raw file size, not the size of the PNG or the Base64 text: a
            // 10000-byte stored file gives LENGTH 10000, even though IMG holds the re-encoded PNG
            // in Base64.
            String adsData =  String.format("<PACKET><ADS><TITLE>%s</TITLE><MSG>%s</MSG><LENGTH>%d</LENGTH><IMG>%s</IMG></ADS></PACKET>",
                    curAds.name, curAds.message, buffer.length, encodedbuf);
            // getBytes uses the platform default charset to turn the packet text into bytes.
            sendMessage(adsData.getBytes());
        } catch (FileNotFoundException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.log(errors.toString(), TAG);
            e.printStackTrace();
        } catch(IOException e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logger.log(errors.toString(), TAG);
            e.printStackTrace();
        }

        return 0;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds a fresh service and buffer, replacing the ones setupChat made in the
                    // constructor.
                    setupChat();
                }
                break;
        }
    }

    public void connect(String macAddress) {
        // An empty address is ignored and a null one throws from equals; getRemoteDevice rejects
        // malformed addresses with IllegalArgumentException.
        if(!macAddress.equals("")){
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
            mChatService.connect(device, false);
        }
    }
    /**
     * Reads the address extra under BluetoothActivity.EXTRA_DEVICE_ADDRESS; data and its extras
     * must be non-null.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(BluetoothActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }
}
