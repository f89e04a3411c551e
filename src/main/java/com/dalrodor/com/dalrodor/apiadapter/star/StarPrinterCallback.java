package com.dalrodor.com.dalrodor.apiadapter.star;

import android.util.Log;

import com.starmicronics.starioextension.IConnectionCallback;

/**
 * Connection events of a Star printer. StarPrinterHelper calls onConnected only for a connection
 * that is up, and onPrinterImpossible when the printer could not be reached.
 */
public class StarPrinterCallback implements IConnectionCallback {
    private static final String TAG = "StarPrinterCallback";

    @Override
    public void onConnected(ConnectResult connectResult) {
        Log.d(TAG, "Connected: " + connectResult);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "Disconnected");
    }

    public void onPrinterImpossible() {
        Log.d(TAG, "Printer could not be connected");
    }
}
