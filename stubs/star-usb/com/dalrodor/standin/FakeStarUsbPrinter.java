// Stand-in for a Star USB printer (and the customer display behind its port), a device these
// machines lack. Attached through Robolectric's USB shadows, it keeps every byte written to it
// and answers every status read; ShadowStarUsbDeviceConnection routes the transfers to it.
package com.dalrodor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FakeStarUsbPrinter {
    static final Map<String, FakeStarUsbPrinter> BY_DEVICE_NAME = new ConcurrentHashMap<>();
    private static final byte[] ETB_COUNTER_RESET = {0x1b, 0x1e, 0x45, 0x00};
    private static final byte[] ETB_AFTER_RESET = {0x1b, 0x1e, 0x45, 0x00, 0x17};
    private static final byte[] ETB_THEN_STATUS_REQUEST = {0x17, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final byte[] window = new byte[7];
    private int etbCounter;

    /**
     * Plugs in a Star printer (vendor 0x0519) whose USB product name is the model.
     */
    public static FakeStarUsbPrinter attach(Context context, String model) {
        String deviceName = "/dev/bus/usb/001/" + (BY_DEVICE_NAME.size() + 2);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x82, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        String serial = "SN" + (BY_DEVICE_NAME.size() + 1);
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x0519, 3, 0, 0, 0, "Star Micronics", model, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        FakeStarUsbPrinter printer = new FakeStarUsbPrinter();
        BY_DEVICE_NAME.put(deviceName, printer);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return printer;
    }

    public static void detachAll() {
        BY_DEVICE_NAME.clear();
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * The 9-byte automatic status: online, cover closed, paper in, and the ETB counter.
     */
    synchronized int bulkIn(byte[] buffer, int offset, int length) {
        int counter = etbCounter & 0x1f;
        byte[] status = {0x23, 0x06, 0, 0, 0, 0, 0, (byte) (((counter & 0x07) << 1) | ((counter & 0x18) << 2)), 0};
        int n = Math.min(status.length, length);
        System.arraycopy(status, 0, buffer, offset, n);
        return n;
    }

    /**
     * Keeps the bytes and counts the ETBs that close StarIO's checked blocks.
     */
    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        received.write(buffer, offset, length);
        for (int i = offset; i < offset + length; i++) {
            System.arraycopy(window, 1, window, 0, window.length - 1);
            window[window.length - 1] = buffer[i];
            if (endsWith(ETB_COUNTER_RESET)) etbCounter = 0;
            if (endsWith(ETB_AFTER_RESET) || endsWith(ETB_THEN_STATUS_REQUEST)) etbCounter++;
        }
        return length;
    }

    /**
     * Answers the device descriptor request; any other control transfer succeeds as asked.
     */
    synchronized int control(int requestType, int request, int value, byte[] buffer, int offset, int length) {
        if (requestType == 0x80 && request == 6 && value == 0x0100) {
            byte[] descriptor = {18, 1, 0x00, 0x02, 0, 0, 0, 64, 0x19, 0x05, 0x03, 0x00, 0x00, 0x01, 1, 2, 3, 1};
            int n = Math.min(length, descriptor.length);
            System.arraycopy(descriptor, 0, buffer, offset, n);
            return n;
        }
        return length;
    }

    private boolean endsWith(byte[] pattern) {
        int start = window.length - pattern.length;
        for (int i = 0; i < pattern.length; i++) {
            if (window[start + i] != pattern[i]) return false;
        }
        return true;
    }
}
