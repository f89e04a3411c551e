/*
 * Pairs a Bluetooth device with a mutable selected flag, which BluetoothDeviceAdapter toggles in
 * selectDevice and reads to show its check mark.
 */
package com.dalrodor.nsprintservice.models;

import android.bluetooth.BluetoothDevice;

public class BluetoothModel {

    public final BluetoothDevice bluetoothDevice;

    public boolean selected = false;


    /**
     * Constructor of class
     * @param bluetoothDevice
     */
    public BluetoothModel(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.selected = false;
    }

    /**
     * Constructor of class
     * @param bluetoothDevice
     */
    public BluetoothModel(BluetoothDevice bluetoothDevice,boolean selected) {
        this.bluetoothDevice = bluetoothDevice;
        this.selected = selected;
    }

}
