/*
 * Holds an Android Context and a connection flag for StarPrinterAdapter. The adapter takes the
 * context from here and updates the flag from printer connection events. The flag is false until
 * first set.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

import android.content.Context;

public class StarPrinterUtil {

    private Context context;
    private boolean isStarPrinterConnected;

    public StarPrinterUtil(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isStarPrinterConnected() {
        return isStarPrinterConnected;
    }

    public void setStarPrinterConnected(boolean isStarPrinterConnected) {
        this.isStarPrinterConnected = isStarPrinterConnected;
    }

}
