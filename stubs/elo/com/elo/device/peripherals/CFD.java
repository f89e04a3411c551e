// Stand-in for Elo's device SDK: the customer facing display, two lines and a backlight.
package com.elo.device.peripherals;

public class CFD {
    private final String[] lines = {"", ""};
    private boolean backlight;

    public void setLine(int line, String text) {
        lines[line - 1] = text;
    }

    public void clear() {
        lines[0] = "";
        lines[1] = "";
    }

    public void setBacklight(boolean on) {
        backlight = on;
    }

    public String getLine(int line) {
        return lines[line - 1];
    }

    public boolean isBacklightOn() {
        return backlight;
    }
}
