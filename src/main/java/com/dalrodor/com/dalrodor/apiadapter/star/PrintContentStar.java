/*
 * Builds Star printer command byte arrays with StarIoExt's ICommandBuilder. Receipt text is
 * rendered as a monospace bitmap at the paper width, appended to the document, optionally followed
 * by a QR code and a footer, and finished with a partial cut. StarPrinterHelper supplies the paper
 * width and emulation for the given model string. Each public method opens and closes its own
 * document and returns the builder's commands.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalrodor.com.dalrodor.apiadapter.PrintHelper;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.util.Date;

public class PrintContentStar {
    /**
     * Lays the text out with StaticLayout at printWidth pixels, wrapping long lines and breaking
     * at each '\n', and draws it on a white bitmap exactly as tall as the layout.
     */
    private static Bitmap createBitmapFromText(final String printText,
                                               final int textSize,
                                               final int printWidth,
                                               final Typeface typeface) {
        Paint paint = new Paint();
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        Rect bounds = new Rect();
        paint.getTextBounds(printText, 0, printText.length(), bounds);

        TextPaint textPaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(printText, textPaint, printWidth, align,
                1.0F,
                0.0F,
                false);

        // The layout's width is the printWidth passed in, so the bitmap width matches the paper
        // width.
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so it is filled with white before the text is
        // drawn on it.
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }
    static private Bitmap create3inchRasterReceiptImage(final int paperWidth) {
        String textToPrint = "NS PRINT SERVICE\n";
        textToPrint += "--------------------------------------\n";
        textToPrint += " PRINT TEST " + '\n';
        // The current date and time show on each test page when it was printed.
        textToPrint += new Date().toString() + '\n';
        textToPrint += "--------------------------------------\n";

        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        return createBitmapFromText(textToPrint, 20, paperWidth, typeface);
    }

    static private byte[] createScaleRasterReceiptData(String printerModel) {
        int paperWidth = StarPrinterHelper.getPaperSize(printerModel);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarPrinterHelper.getEmulation(printerModel));

        builder.beginDocument();

        Bitmap bitmap = create3inchRasterReceiptImage(paperWidth);
        builder.appendBitmap(bitmap, false, paperWidth, true);

        final String reference = "1234567890";
        // Appends a Code93 barcode of a fixed reference without human-readable text, then prints
        // the same digits as a text image below it.
        builder.appendBarcode(reference.getBytes(), ICommandBuilder.BarcodeSymbology.Code93, ICommandBuilder.BarcodeWidth.Mode1, 100, false);

        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Bitmap barcodeImg = createBitmapFromText("1234567890", 25, paperWidth, typeface);
        builder.appendBitmap(barcodeImg, false, paperWidth, true);

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        return builder.getCommands();
    }

    static public byte[] createTextReceiptData(String printData, String printerModel, String qrData, String footerData) {
        int paperWidth = StarPrinterHelper.getPaperSize(printerModel);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarPrinterHelper.getEmulation(printerModel));
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

        builder.beginDocument();

        String finalPrintData;

        // The footer is cut out of the body only when both QR data and footer are given, because
        // it is then printed after the QR code. For example, body "A\nB\nFOOT" with footer "FOOT"
        // prints "A\nB\n", then the QR, then "FOOT". replace removes every occurrence of the
        // footer.
        if (qrData.isEmpty() || footerData.isEmpty()) {
            finalPrintData = printData;
        }
        else {
            finalPrintData = printData.replace(footerData, "");
        }

        Bitmap bitmap = createBitmapFromText(finalPrintData, 20, paperWidth, typeface);
        builder.appendBitmap(bitmap, false, paperWidth, true);

        if (!qrData.isEmpty()) {
            // If the QR code or footer fails, the exception is printed and that part is skipped;
            // the body is still cut and returned.
            try {
                Bitmap qr = PrintHelper.createQRCode(qrData, paperWidth);
                builder.appendBitmap(qr, false);

                // A footer is printed separately only together with a QR code; without one it
                // remains part of the body text.
                if (!footerData.isEmpty()) {
                    Bitmap footerBitmap = createBitmapFromText(footerData, 20, paperWidth, typeface);
                    builder.appendBitmap(footerBitmap, false, paperWidth, true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        return builder.getCommands();
    }

    /**
     * Holds only paper cuts and no content: a full cut with feed, a partial cut with feed, then a
     * full cut, in that order.
     */
    static public byte[] createAutoCutData(String printerModel) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarPrinterHelper.getEmulation(printerModel));
        builder.beginDocument();

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCutWithFeed);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCut);
        builder.endDocument();

        return builder.getCommands();
    }

    /**
     * The test page is the raster receipt with the fixed barcode built above.
     */
    static public byte[] getTestPage(String printerModel) {
        return createScaleRasterReceiptData(printerModel);
    }
}
