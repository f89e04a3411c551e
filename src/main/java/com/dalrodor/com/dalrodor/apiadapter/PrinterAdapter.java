/*
 * Declares the calls the service can make on a receipt printer: connecting, text with or without a
 * QR code and footer, barcodes with size and text options, raw bytes, a cut, a demo and a
 * positioned image.
 */
package com.dalrodor.com.dalrodor.apiadapter;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * A receipt printer as the print service drives it.
 */
public interface PrinterAdapter {
    void connect();

    void disconnect();

    boolean isPrinterConnected();

    void print(String data);

    void printWithQr(String data, String qrData, String footer);

    void printBarcode(String data) throws IOException;

    void printBarcode(String data, boolean textVisible, int width, int height) throws IOException;

    void print(byte[] data) throws IOException;

    void cutPaper() throws IOException;

    void printDemo() throws IOException;

    void printImage(Bitmap srcBitmap, int x, int y, int width, int height) throws IOException;
}
