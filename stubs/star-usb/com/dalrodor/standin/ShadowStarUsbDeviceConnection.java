// Part of the Star USB printer stand-in: replaces Robolectric's UsbDeviceConnection shadow, whose
// bulk transfers ignore the endpoint's direction and whose control transfers fill nothing, and
// routes each transfer to the FakeStarUsbPrinter attached as the connection's device.
// Register with @Config(shadows = ShadowStarUsbDeviceConnection.class).
package com.dalrodor.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStarUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private FakeStarUsbPrinter printer() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : FakeStarUsbPrinter.BY_DEVICE_NAME.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return printer() != null;
    }

    /**
     * This always returns true here, whereas Android reports whether the release succeeded.
     */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * The body is empty here, whereas Android's close releases the connection's system resources.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        FakeStarUsbPrinter printer = printer();
        return printer == null ? -1 : printer.control(requestType, request, value, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored and the fake answers at once, whereas Android waits up to that many
     * milliseconds.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        FakeStarUsbPrinter printer = printer();
        if (printer == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? printer.bulkIn(buffer, offset, length)
                : printer.bulkOut(buffer, offset, length);
    }
}
