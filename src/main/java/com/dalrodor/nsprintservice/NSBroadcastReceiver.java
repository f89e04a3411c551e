package com.dalrodor.nsprintservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The main screen's barcode reply target: passes the scanned code on to the screen as
 * "com.dalrodor.DataText" with the code in "datos".
 */
public class NSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dataText = new Intent("com.dalrodor.DataText");
        dataText.putExtra("datos", intent.getStringExtra("barcoderesponse"));
        context.sendBroadcast(dataText);
    }
}
