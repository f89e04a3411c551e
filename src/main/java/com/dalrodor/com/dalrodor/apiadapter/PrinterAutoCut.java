package com.dalrodor.com.dalrodor.apiadapter;

/**
 * Values of the "autocut" key: whether the paper is cut after a receipt.
 */
public enum PrinterAutoCut {
    NO_AUTO_CUT(0),
    AUTO_CUT(1);

    private final int type;

    PrinterAutoCut(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
