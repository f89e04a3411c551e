/*
 * Turns receipt text, an optional QR code and a footer into one ESC/POS byte stream and writes it
 * to a Bluetooth printer reached by its MAC address. The socket and the address it was opened for
 * are the state all methods share: connect opens them, disconnect drops the socket, and the print
 * methods write straight to that socket, so connect must succeed first. Each job resets the
 * printer and selects code page 1252, then sends the text, the QR raster and footer, a feed, and a
 * cut unless autoCut holds NO_AUTO_CUT's value.
 */
package com.dalrodor.com.dalrodor.apiadapter.ecline;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalrodor.com.dalrodor.apiadapter.PrintHelper;
import com.dalrodor.com.dalrodor.apiadapter.PrinterAutoCut;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import timber.log.Timber;

/**
 * Prints on an ESC/POS Bluetooth printer through an RFCOMM socket of the serial port profile.
 * connect and disconnect return 1 on success and 0 on failure.
 */
public class EcLineBluetoothUtil {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 58 mm paper, 384 dots across.
     */
    private static final int PAPER_WIDTH = 384;
    private static final byte[] INITIALIZE = {0x1B, 0x40};
    private static final byte[] CODE_PAGE_1252 = {0x1B, 0x74, 16};
    private static final byte[] FEED_LINES = {0x1B, 0x64, 4};
    private static final byte[] PARTIAL_CUT = {0x1D, 0x56, 1};
    private static final Charset CHARSET = Charset.forName("windows-1252");

    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mSocket;
    private String mMacAddress;

    public EcLineBluetoothUtil(Context context) {
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A connection to another printer is closed first; one to the same printer is kept.
     */
    public int connect(String macAddress) {
        // A connected socket means an earlier connect stored mMacAddress, so the check cannot see
        // a null address; addresses are compared ignoring case.
        if (isPrinterConnected() && mMacAddress.equalsIgnoreCase(macAddress)) return 1;
        disconnect();
        try {
            mSocket = mBluetoothAdapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            // The address is stored before the socket connects, so a failed attempt still leaves
            // it set for the disconnect log.
            mMacAddress = macAddress;
            mSocket.connect();
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException and an
            // unreachable printer ends in IOException; both close the half-open socket and return
            // 0.
            Timber.e(e, "Could not connect to %s", macAddress);
            disconnect();
            return 0;
        }
    }

    public int disconnect() {
        if (mSocket == null) return 1;
        try {
            mSocket.close();
            // The field is cleared only after close succeeds; if close throws, the socket is kept
            // and 0 is returned.
            mSocket = null;
            return 1;
        } catch (IOException e) {
            Timber.e(e, "Could not disconnect from %s", mMacAddress);
            return 0;
        }
    }

    public boolean isPrinterConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    public void print(String data, int autoCut) {
        send(data, null, "", autoCut);
    }

    /**
     * The footer is taken out of the text and printed once, after the QR code.
     */
    public void printWithQr(String data, String qrData, String footer, int autoCut) {
        send(footer.isEmpty() ? data : data.replace(footer, ""), qrData, footer, autoCut);
    }

    /**
     * Writes the whole job and flushes once at the end; an IOException or a QR encoding failure is
     * only logged and the rest of the job is dropped, so the caller cannot tell a printed receipt
     * from a failed one.
     */
    private void send(String text, String qrData, String footer, int autoCut) {
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(INITIALIZE);
            out.write(CODE_PAGE_1252);
            out.write(line(text));
            if (qrData != null) {
                // The QR is drawn at the full 384-dot width, so its raster is 8 header bytes plus
                // 48 × 384 = 18 440 data bytes.
                out.write(rasterImage(PrintHelper.createQRCode(qrData, PAPER_WIDTH)));
                if (!footer.isEmpty()) out.write(line(footer));
            }
            out.write(FEED_LINES);
            // Any value other than NO_AUTO_CUT's 0 cuts, so AUTO_CUT's 1 and unknown values both
            // do.
            if (autoCut != PrinterAutoCut.NO_AUTO_CUT.getType()) out.write(PARTIAL_CUT);
            out.flush();
        } catch (IOException | WriterException e) {
            Timber.e(e, "Could not print on %s", mMacAddress);
        }
    }

    private static byte[] line(String text) {
        // A missing final newline is added so the next command starts on a fresh line; a character
        // windows-1252 cannot encode becomes the charset's replacement byte.
        return (text.endsWith("\n") ? text : text + "\n").getBytes(CHARSET);
    }

    /**
     * GS v 0: the bitmap as a raster bit image, one bit a pixel, set for each black pixel.
     */
    private static byte[] rasterImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a 384-dot row needs 48 bytes, a 385-dot row 49.
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        // After the GS v 0 bytes come mode 0, the width in bytes and the height in dots, each low
        // byte first; for 384 × 384 that is 48, 0, 0x80, 1, since 384 = 1 × 256 + 128.
        byte[] header = {0x1D, 0x76, 0x30, 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, command, 0, header.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel x sets bit 7 - x % 8 of byte x / 8 in its row, leftmost dot in the high
                // bit; only pixels exactly equal to Color.BLACK count, which is what createQRCode
                // draws.
                if (bitmap.getPixel(x, y) == Color.BLACK) command[8 + y * bytesPerRow + x / 8] |= 0x80 >> (x % 8);
            }
        }
        return command;
    }
}
