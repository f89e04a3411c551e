// Stand-in for Elo's device SDK, which no package registry serves: a PayPoint 2 with a barcode
// reader and a customer facing display, kept in memory.
package com.elo.device;

import android.content.Context;

import com.elo.device.enums.EloPlatform;
import com.elo.device.exceptions.UnsupportedEloPlatform;
import com.elo.device.inventory.Inventory;
import com.elo.device.peripherals.BarCodeReader;
import com.elo.device.peripherals.CFD;

public class DeviceManager {
    private static DeviceManager instance;

    private final Context context;
    private final BarCodeReader barCodeReader = new BarCodeReader();
    private final CFD cfd = new CFD();

    private DeviceManager(Context context) {
        this.context = context;
    }

    /**
     * One device for the running application.
     */
    public static synchronized DeviceManager getInstance(EloPlatform platform, Context context) throws UnsupportedEloPlatform {
        if (platform != EloPlatform.PAYPOINT_2) throw new UnsupportedEloPlatform("Not a PayPoint 2: " + platform);
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public static Inventory getInventory(Context context) {
        return new Inventory();
    }

    public BarCodeReader getBarCodeReader() {
        return barCodeReader;
    }

    public CFD getCfd() {
        return cfd;
    }
}
