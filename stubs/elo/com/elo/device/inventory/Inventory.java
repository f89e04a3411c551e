// Stand-in for Elo's device SDK: the peripherals of a PayPoint 2.
package com.elo.device.inventory;

import com.elo.device.enums.BcrEnableControl;

public class Inventory {
    public boolean hasBarCodeReader() {
        return true;
    }

    public boolean barCodeReaderSupportsKeyboardMode() {
        return true;
    }

    public boolean barCodeReaderSupportsVComMode() {
        return true;
    }

    public BcrEnableControl barCodeReaderEnableControl() {
        return BcrEnableControl.FULL;
    }

    public boolean hasCfd() {
        return true;
    }
}
