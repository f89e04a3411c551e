/*
 * Hands the Elo barcode reader's keyboard-mode and enabled state, its enabling and its scan
 * callback straight to the reader the DeviceManager returns, adding no logic of its own.
 */
package com.dalrodor.com.dalrodor.apiadapter.elo;

import com.elo.device.DeviceManager;
import com.elo.device.peripherals.BarCodeReader;

/**
 * The PayPoint's barcode reader, through the Elo device API.
 */
public class EloBarCodeReaderAdapter {
    /**
     * Fetched once when the adapter is built and used by every call after that.
     */
    private final BarCodeReader barCodeReader;

    public EloBarCodeReaderAdapter(DeviceManager deviceManager) {
        barCodeReader = deviceManager.getBarCodeReader();
    }

    public boolean isBarCodeReaderKbdMode() {
        return barCodeReader.isKbdMode();
    }

    public boolean isBarCodeReaderEnabled() {
        return barCodeReader.isEnabled();
    }

    public void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback) {
        barCodeReader.setBarcodeReadCallback(callback);
    }

    public void setBarCodeReaderEnabled(boolean enabled) {
        barCodeReader.setEnabled(enabled);
    }
}
