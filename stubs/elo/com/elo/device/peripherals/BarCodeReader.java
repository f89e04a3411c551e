// Stand-in for Elo's device SDK: the barcode reader. It reads in serial (VCOM) mode, and scan()
// stands for a code held in front of it.
package com.elo.device.peripherals;

public class BarCodeReader {
    public interface BarcodeReadCallback {
        void onBarcodeRead(byte[] bytes);
    }

    private boolean enabled;
    private BarcodeReadCallback callback;

    public boolean isKbdMode() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBarcodeReadCallback(BarcodeReadCallback callback) {
        this.callback = callback;
    }

    /**
     * A code is read only while the reader is on, and handed to the callback.
     */
    public void scan(byte[] bytes) {
        if (enabled && callback != null) callback.onBarcodeRead(bytes);
    }
}
