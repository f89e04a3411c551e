/*
 * Status codes 0 to 9 in declaration order; value is the int that sendBluetoothBroadcast puts in
 * its MESSAGE_CODE extra.
 */
package com.dalrodor.nsprintservice.utils;

public enum ErrorCode {

    UNDEFINED(0),
    CANCEL(1),
    BLUETOOTH_NOT_ENABLED(2),
    BLUETOOTH_DISABLED(3),
    BLUETOOTH_ENABLED(4),
    DEVICE_DISCONNECTED(5),
    DEVICE_CONNECTED(6),
    DEVICE_NOT_CONNECTED(7),
    DEVICE_NOT_DISCONNECTED(8),
    DEVICE_CONNECTION_ERROR(9);

    public int value;

    ErrorCode(int value){
        this.value = value;
    }

}
