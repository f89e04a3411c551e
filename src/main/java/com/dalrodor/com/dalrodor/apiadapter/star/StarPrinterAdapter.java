/*
 * Drives a Star printer and its customer display through a StarPrinterHelper, and tracks the
 * connection state from StarPrinterCallback events. Construction builds the callback, looks up a
 * port for the given model, creates the helper and starts connecting at once; if no port is found
 * the helper stays null. Each callback event writes the connected flag both here and in the
 * StarPrinterUtil passed in. Most print and display calls need the local flag to be true and
 * otherwise throw RuntimeException.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.dalrodor.com.dalrodor.apiadapter.CfdAdapter;
import com.dalrodor.com.dalrodor.apiadapter.PrinterAdapter;
import com.starmicronics.starioextension.IConnectionCallback;

import java.io.IOException;

public class StarPrinterAdapter implements PrinterAdapter, CfdAdapter {

    private static final String TAG = "StarPrinterAdapter";
    private StarPrinterUtil starPrinterUtil;
    /**
     * Set only by the callback events, starting false; the output methods check this copy, not the
     * one in StarPrinterUtil.
     */
    private boolean starPrinterConnected;
    private String printerModel;
    private StarPrinterCallback starPrinterCallback;
    /**
     * Records a connect() request made while still connected, so that the next disconnect event
     * can carry it out.
     */
    private boolean starPrinterWaitingToConnect;
    /**
     * Stays null when no port was found for the model; connect() and disconnect() then return
     * early.
     */
    private StarPrinterHelper starPrinterHelper;

    public StarPrinterAdapter (StarPrinterUtil starPrinterUtil, String printerModel) {
        this.starPrinterUtil = starPrinterUtil;
        this.printerModel = printerModel;

        init();
    }

    private void init() {
        this.starPrinterCallback = new StarPrinterCallback() {
            @Override
            public void onDisconnected() {
                super.onDisconnected();

                starPrinterConnected = false;
                starPrinterUtil.setStarPrinterConnected(false);

                // The flag is cleared before reconnecting so the request is served once; a later
                // disconnect with no new request will not reconnect again.
                if (starPrinterWaitingToConnect) {
                    Log.d(TAG, "Disconnect, reconnecting to printer");
                    starPrinterWaitingToConnect = false;
                    starPrinterHelper.connect(starPrinterCallback);
                }
            }

            @Override
            public void onConnected(IConnectionCallback.ConnectResult connectResult) {
                super.onConnected(connectResult);

                starPrinterConnected = true;
                starPrinterUtil.setStarPrinterConnected(true);
            }

            @Override
            public void onPrinterImpossible() {
                super.onPrinterImpossible();

                starPrinterConnected = false;
                starPrinterUtil.setStarPrinterConnected(false);
            }
        };

        // The callback must exist before this step, because connect() below hands it to the
        // helper.
        Context context = starPrinterUtil.getContext();
        String port = StarPrinterHelper.getPrinterPortName(context, printerModel);
        if (port != null) {
            Toast.makeText(context, "Printer found: " + port, Toast.LENGTH_LONG).show();
            starPrinterHelper = new StarPrinterHelper(port, context);
            this.connect();
        } else {
            Toast.makeText(context, "Printer not found", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void connect() {
        // No port was found at construction, so there is nothing to connect through.
        if (starPrinterHelper == null) {
            return;
        }

        if (!starPrinterConnected) {
            Log.d(TAG, "Connecting to the printer");
            starPrinterHelper.connect(starPrinterCallback);
        } else {
            Log.d(TAG, "Waiting on printer disconnect, will connect when ready");
            starPrinterWaitingToConnect = true;
        }
    }

    @Override
    public void disconnect() {
        if (starPrinterHelper == null) {
            // Only logs and returns; there is no connection to close.
            Log.d(TAG, "Attempt to connect without initialize instance");
            return;
        }

        // The Throwable only puts the caller's stack trace in the log entry; nothing is thrown.
        Log.d(TAG, "Disconnecting from the printer", new Throwable());
        // State is not changed here; it changes when the callback reports the disconnect.
        starPrinterHelper.disconnect(starPrinterCallback);
    }

    @Override
    public boolean isPrinterConnected() {
        // Reads the StarPrinterUtil copy of the flag. The callback sets it together with the local
        // field, so both read the same after each event.
        return starPrinterUtil.isStarPrinterConnected();
    }

    @Override
    public void print(String data) {
        if (starPrinterConnected) {
            // Same builder as printWithQr, with empty QR data and footer arguments.
            starPrinterHelper.print(PrintContentStar.createTextReceiptData(data, printerModel, "", ""),
                    StarPrinterHelper.defaultSendCallback);
        } else {
            // Unchecked, so callers are not forced to handle it the way they handle the declared
            // IOException.
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void printWithQr(String data, String qrData, String footer) {
        if (starPrinterConnected) {
            // Empty qrData and footer strings reach this builder from print(String).
            starPrinterHelper.print(PrintContentStar.createTextReceiptData(data, printerModel, qrData, footer),
                    StarPrinterHelper.defaultSendCallback);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void printBarcode(String data) throws IOException {
        // Not implemented.
    }

    @Override
    public void printBarcode(String data, boolean textVisible, int width, int height) throws IOException {
        // Not implemented.
    }


    @Override
    public void print(byte[] data) throws IOException {
        // Sends the bytes to the printer as they are.
        if (starPrinterConnected) {
            starPrinterHelper.print(data, StarPrinterHelper.defaultSendCallback);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void cutPaper() throws IOException {
        if (starPrinterConnected) {
            // The model is passed along with the callback, as the image and drawer calls do.
            starPrinterHelper.cutPaper(StarPrinterHelper.defaultSendCallback, printerModel);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void printDemo() throws IOException {
        if (starPrinterConnected) {
            starPrinterHelper.print(PrintContentStar.getTestPage(printerModel), StarPrinterHelper.defaultSendCallback);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void printImage(Bitmap srcBitmap, int x, int y, int width, int heigth) throws IOException {
        // Goes straight to the helper, with no check of the connected flag.
        starPrinterHelper.printImage(srcBitmap, x, y, width, heigth, StarPrinterHelper.defaultSendCallback, printerModel);
    }

    public void openCashDrawer() {
        starPrinterHelper.openDrawer(StarPrinterHelper.defaultSendCallback, printerModel);
    }

    @Override
    public void cfdSetBacklight(boolean enabled) {
        if (starPrinterConnected) {
            starPrinterHelper.cfdSetBacklight(StarPrinterHelper.defaultSendCallback, enabled);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void cfdClear() {
        if (starPrinterConnected) {
            starPrinterHelper.cfdClear(StarPrinterHelper.defaultSendCallback);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void cfdSetLine(int line, String data) {
        // Not implemented.
    }

    @Override
    public void cfdSetImage(Resources resources) {
        if (starPrinterConnected) {
            starPrinterHelper.cfdSetImage(StarPrinterHelper.defaultSendCallback, resources);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }

    @Override
    public void cfdSetText(String line1, String line2) {
        if (starPrinterConnected) {
            starPrinterHelper.cfdSetText(line1, line2, StarPrinterHelper.defaultSendCallback);
        } else {
            throw new RuntimeException("Printer not connected, cannot perform operation");
        }
    }
}
