/*
 * Builds Star command bytes for receipts, images, cuts, the cash drawer and an SCD222 customer
 * display, and sends them all through one print method to the port of a StarIoExtManager made for
 * a single port name. Static lookups find a USB printer's port by model and pick the emulation for
 * a model. connect must have given the manager a port before any job, or print reports "Printer
 * not connected". Each path through print ends in one onStatus call on the SendCallback, and
 * connection events reach a StarPrinterCallback through a wrapper that turns a failed connect into
 * onPrinterImpossible.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalrodor.nsprintservice.R;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.IDisplayCommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;

import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Talks to a USB Star printer, and to the customer display plugged into it, through Star's
 * StarIoExtManager.
 */
public class StarPrinterHelper {

    /**
     * Told whether a job reached the printer, with the reason when it did not.
     */
    public interface SendCallback {
        void onStatus(boolean result, String message);
    }

    /**
     * Logs a failure as an error carrying a StarIOPortException built from the message; a success
     * is not logged.
     */
    public static final SendCallback defaultSendCallback = (result, message) -> {
        if (!result) Timber.e(new StarIOPortException(message), "Star printer job failed");
    };

    /**
     * Both models the app drives print on 80 mm paper, 576 dots across.
     */
    private static final int PAPER_SIZE_THREE_INCH = 576;

    private final StarIoExtManager starIoExtManager;

    public StarPrinterHelper(String portName, Context context) {
        // One manager is made per helper for a fixed port; the empty string and 10000 go to its
        // port settings and timeout.
        starIoExtManager = new StarIoExtManager(StarIoExtManager.Type.Standard, portName, "", 10000, context);
    }

    /**
     * The model is ignored: any model, null included, gets 576.
     */
    public static int getPaperSize(String printerModel) {
        return PAPER_SIZE_THREE_INCH;
    }

    public static StarIoExt.Emulation getEmulation(String printerModel) {
        // Only a model equal to StarPrinterModel.MC_PRINT3 gets StarPRNT; any other string, or
        // null, falls to StarGraphic.
        return StarPrinterModel.MC_PRINT3.equals(printerModel) ? StarIoExt.Emulation.StarPRNT : StarIoExt.Emulation.StarGraphic;
    }

    /**
     * The port of the attached USB printer of that model, or null when there is none.
     */
    public static String getPrinterPortName(Context context, String printerModel) {
        try {
            // Searches USB ports only and returns the first port whose model name matches ignoring
            // case; a failed search is logged and counts as no printer.
            for (PortInfo portInfo : StarIOPort.searchPrinter("USB:", context)) {
                if (portInfo.getModelName().equalsIgnoreCase(printerModel)) return portInfo.getPortName();
            }
        } catch (StarIOPortException e) {
            Timber.e(e, "Star printer search failed");
        }
        return null;
    }

    public void connect(StarPrinterCallback callback) {
        starIoExtManager.connect(forward(callback));
    }

    public void disconnect(StarPrinterCallback callback) {
        starIoExtManager.disconnect(forward(callback));
    }

    /**
     * A failed connection reaches the callback as onPrinterImpossible, never as onConnected.
     */
    private static IConnectionCallback forward(StarPrinterCallback callback) {
        return new IConnectionCallback() {
            @Override
            public void onConnected(ConnectResult connectResult) {
                // Any result other than Failure counts as connected and is passed on unchanged.
                if (connectResult == ConnectResult.Failure) {
                    callback.onPrinterImpossible();
                } else {
                    callback.onConnected(connectResult);
                }
            }

            @Override
            public void onDisconnected() {
                callback.onDisconnected();
            }
        };
    }

    /**
     * Writes the commands in one checked block and reports the printer's status after it.
     */
    public void print(byte[] commands, SendCallback callback) {
        StarIOPort port = starIoExtManager.getPort();
        if (port == null) {
            callback.onStatus(false, "Printer not connected");
            return;
        }
        try {
            StarPrinterStatus status;
            // Holding the port's lock from beginCheckedBlock to endCheckedBlock keeps a job from
            // another thread from writing into the middle of this one.
            synchronized (port) {
                status = port.beginCheckedBlock();
                // An offline printer gets no bytes; the status from beginCheckedBlock is kept, and
                // the checks below report it as offline unless the cover or paper flag comes
                // first.
                if (!status.offline) {
                    port.writePort(commands, 0, commands.length);
                    // The timeout is set before endCheckedBlock, which waits up to 30 000 ms for
                    // the printer to finish before its status is read.
                    port.setEndCheckedBlockTimeoutMillis(30000);
                    status = port.endCheckedBlock();
                }
            }
            // The checks run in a fixed order, so a printer with the cover open and no paper
            // reports the cover.
            if (status.coverOpen) {
                callback.onStatus(false, "Printer cover is open");
            } else if (status.receiptPaperEmpty) {
                callback.onStatus(false, "Printer is out of paper");
            } else if (status.offline) {
                callback.onStatus(false, "Printer is offline");
            } else {
                callback.onStatus(true, "Success");
            }
        } catch (StarIOPortException e) {
            // A port error ends the job with the exception's message as its status; the lock is
            // already released when the exception leaves the synchronized block.
            callback.onStatus(false, e.getMessage());
        }
    }

    public void cutPaper(SendCallback callback, String printerModel) {
        // The cut bytes come from PrintContentStar for the model and go through print like any
        // other job.
        print(PrintContentStar.createAutoCutData(printerModel), callback);
    }

    /**
     * Prints the bitmap scaled to width x height, y dots down the paper and x dots from its left
     * edge.
     */
    public void printImage(Bitmap bitmap, int x, int y, int width, int height, SendCallback callback, String printerModel) {
        ICommandBuilder builder = beginDocument(printerModel);
        builder.appendUnitFeed(y);
        builder.appendBitmapWithAbsolutePosition(Bitmap.createScaledBitmap(bitmap, width, height, true), false, x);
        printDocument(builder, callback);
    }

    public void openDrawer(SendCallback callback, String printerModel) {
        ICommandBuilder builder = beginDocument(printerModel);
        // Fires the drawer on peripheral channel 1; the document carries no print content.
        builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
        printDocument(builder, callback);
    }

    /**
     * Every builder started here is closed by printDocument, whose endDocument runs before
     * getCommands so the bytes hold a complete document.
     */
    private static ICommandBuilder beginDocument(String printerModel) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(getEmulation(printerModel));
        builder.beginDocument();
        return builder;
    }

    private void printDocument(ICommandBuilder builder, SendCallback callback) {
        builder.endDocument();
        print(builder.getCommands(), callback);
    }

    public void cfdSetBacklight(SendCallback callback, boolean enabled) {
        IDisplayCommandBuilder builder = createDisplayCommandBuilder();
        builder.appendTurnOn(enabled);
        // getPassThroughCommands wraps the display commands so the printer forwards them to the
        // display; they travel over the printer's port, so with no printer connected the display
        // call fails with "Printer not connected".
        print(builder.getPassThroughCommands(), callback);
    }

    public void cfdClear(SendCallback callback) {
        IDisplayCommandBuilder builder = createDisplayCommandBuilder();
        builder.appendClearScreen();
        print(builder.getPassThroughCommands(), callback);
    }

    public void cfdSetImage(SendCallback callback, Resources resources) {
        IDisplayCommandBuilder builder = createDisplayCommandBuilder();
        // The bitmap is decoded from the app's resources again on each call.
        builder.appendBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_stat_ic_printer_pos_white_48dp), false);
        print(builder.getPassThroughCommands(), callback);
    }

    public void cfdSetText(String line1, String line2, SendCallback callback) {
        IDisplayCommandBuilder builder = createDisplayCommandBuilder();
        builder.appendClearScreen();
        builder.appendSpecifiedPosition(1, 1);
        // US_ASCII turns each character it cannot encode, such as an accented letter, into '?'.
        builder.append(line1.getBytes(StandardCharsets.US_ASCII));
        builder.appendSpecifiedPosition(1, 2);
        builder.append(line2.getBytes(StandardCharsets.US_ASCII));
        print(builder.getPassThroughCommands(), callback);
    }

    private static IDisplayCommandBuilder createDisplayCommandBuilder() {
        // Every display command in this class is built for the SCD222 model.
        return StarIoExt.createDisplayCommandBuilder(StarIoExt.DisplayModel.SCD222);
    }
}
