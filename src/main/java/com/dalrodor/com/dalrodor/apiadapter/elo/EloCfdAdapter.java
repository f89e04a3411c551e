/*
 * Forwards line text, clearing and backlight calls unchanged to the CFD the Elo DeviceManager
 * returns when the adapter is built; the display is fetched once and reused for every call.
 */
package com.dalrodor.com.dalrodor.apiadapter.elo;

import com.elo.device.DeviceManager;
import com.elo.device.peripherals.CFD;

/**
 * The PayPoint's two-line customer facing display, through the Elo device API.
 */
public class EloCfdAdapter {
    private final CFD cfd;

    public EloCfdAdapter(DeviceManager deviceManager) {
        cfd = deviceManager.getCfd();
    }

    public void cfdSetLine(int line, String data) {
        cfd.setLine(line, data);
    }

    public void cfdClear() {
        cfd.clear();
    }

    public void cfdSetBacklight(boolean enabled) {
        cfd.setBacklight(enabled);
    }
}
