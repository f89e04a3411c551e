// Stand-in for Elo's device SDK: whether the app may switch the barcode reader on and off.
package com.elo.device.enums;

public enum BcrEnableControl {
    NONE,
    FULL
}
