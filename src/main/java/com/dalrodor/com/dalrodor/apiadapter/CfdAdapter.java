package com.dalrodor.com.dalrodor.apiadapter;

import android.content.res.Resources;

/**
 * A customer facing display (CFD) of two text lines.
 */
public interface CfdAdapter {
    void cfdSetBacklight(boolean enabled);

    void cfdClear();

    void cfdSetLine(int line, String data);

    void cfdSetImage(Resources resources);

    void cfdSetText(String line1, String line2);
}
