package com.belroria.service;

import android.bluetooth.BluetoothAdapter;

public class Connections {
    /**
     * True when the device has a Bluetooth adapter that is off, so it can be asked to turn it on.
     */
    public static boolean blueTooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && !adapter.isEnabled();
    }
}
