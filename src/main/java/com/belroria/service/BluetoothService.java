/*
 * Keeps one RFCOMM link and reports its state to a handler. start() listens and connect() dials;
 * both first cancel every worker thread. On success the accept or connect thread passes its socket
 * to connected(), which installs a ConnectedThread to read into MESSAGE_READ messages. After each
 * synchronized step at most one of the three thread fields is set. Every failure goes through
 * lost(), which ignores threads that have already been replaced. Thread fields and mState are only
 * changed while holding this object's monitor.
 */
package com.belroria.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.belroria.app.slawear.Constants;
import com.belroria.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM link between the phone and the HUD: listens for it, or connects to a device, then
 * reads and writes bytes on it. Events go to the handler: MESSAGE_STATE_CHANGE (arg1 = state),
 * MESSAGE_READ (arg1 = length, obj = buffer), MESSAGE_WRITE (obj = bytes).
 */
@SuppressLint("MissingPermission")
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    private static final String NAME = "SpeedLimit";
    /**
     * Both ends must use this UUID for the service record to match.
     */
    public static final UUID APP_UUID = UUID.fromString("6f0c4f3e-8d1a-4c52-9a3b-2b7e5d1c9a40");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Every state change notifies the handler, with the new state in arg1.
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Cancelling closes the thread's socket, so a blocked accept, connect or read throws and the
     * thread ends. Its later call to lost() is then ignored, because the field has already been
     * cleared.
     */
    private void cancelThreads() {
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
        if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
    }

    /** Listens for the other screen on an insecure server socket. */
    public synchronized void start() {
        cancelThreads();
        try {
            mAcceptThread = new AcceptThread(mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, APP_UUID));
            setState(STATE_LISTEN);
            mAcceptThread.start();
        } catch (IOException | RuntimeException e) {
            Logger.log("listen failed: " + e.getMessage(), TAG);
            setState(STATE_NONE);
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        try {
            // The secure flag chooses an authenticated socket or the insecure variant.
            BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(APP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(APP_UUID);
            mConnectThread = new ConnectThread(socket);
            setState(STATE_CONNECTING);
            mConnectThread.start();
        } catch (IOException | RuntimeException e) {
            Logger.log("connect failed: " + e.getMessage(), TAG);
            setState(STATE_NONE);
        }
    }

    /**
     * If getting the streams throws, nothing has changed yet, and the calling thread's catch
     * reports the loss.
     */
    private synchronized void connected(BluetoothSocket socket) throws IOException {
        ConnectedThread t = new ConnectedThread(socket);
        // The connect thread is only dropped, not cancelled, because its cancel would close the
        // socket just handed over. Cancelling the accept thread closes the server socket, so no
        // second link is accepted.
        mConnectThread = null;
        if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
        mConnectedThread = t;
        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // Silently does nothing unless connected. The write itself runs outside the lock, so a
            // slow write does not block state changes.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /** A lost or failed link goes back to idle. */
    private synchronized void lost(Thread t) {
        // The identity check keeps an old, cancelled thread from tearing down a newer link.
        if (t == mConnectThread || t == mConnectedThread || t == mAcceptThread) {
            cancelThreads();
            setState(STATE_NONE);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            Logger.log("close failed: " + e.getMessage(), TAG);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mServerSocket = serverSocket;
        }

        public void run() {
            try {
                BluetoothSocket socket = mServerSocket.accept();
                synchronized (BluetoothService.this) {
                    // Covers an accept that returned just before this thread was cancelled or
                    // replaced.
                    if (mAcceptThread != this) { close(socket); return; }
                    connected(socket);
                }
            } catch (IOException e) {
                lost(this);
            }
        }

        void cancel() {
            close(mServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        public void run() {
            try {
                mSocket.connect();
                synchronized (BluetoothService.this) {
                    if (mConnectThread != this) { close(mSocket); return; }
                    connected(mSocket);
                }
            } catch (IOException e) {
                // A failed connect closes its socket before reporting the loss.
                close(mSocket);
                lost(this);
            }
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();
        }

        public void run() {
            // Each message gets a copy sized to the bytes read, so the next read cannot overwrite
            // data the handler has not yet processed.
            byte[] buffer = new byte[65536];
            try {
                int bytes;
                while ((bytes = mIn.read(buffer)) > 0) {
                    mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Logger.log("read failed: " + e.getMessage(), TAG);
            }
            // Both end of stream and a read error count as a lost link.
            lost(this);
        }

        void write(byte[] bytes) {
            try {
                mOut.write(bytes);
                mOut.flush();
                // MESSAGE_WRITE carries the same array the caller passed in.
                mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
                // This runs on the caller's thread, so a failed write resets the link from there.
                lost(this);
            }
        }

        void cancel() {
            close(mSocket);
        }
    }
}
