/*
 * Routes request bundles to Elo device peripherals: a Star printer reached through
 * StarApiController, the barcode reader and the customer-facing display (CFD). callFunction
 * decodes the integer "function" extra with StarFunction.getFunction and dispatches on it. Each
 * peripheral is created lazily on first use: initEloPeripericals first sets up the DeviceManager
 * and Inventory, and the reader or display adapter is built only when the inventory reports that
 * hardware. Scanned barcodes return through the reader callback and are sent as an explicit
 * broadcast to the component named by the latest INIT_BARCODE_READER request. When an adapter
 * could not be created, the call returns silently.
 */
package com.dalrodor.com.dalrodor.apiadapter.elo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elo.device.DeviceManager;
import com.elo.device.enums.BcrEnableControl;
import com.elo.device.enums.EloPlatform;
import com.elo.device.exceptions.UnsupportedEloPlatform;
import com.elo.device.inventory.Inventory;
import com.elo.device.peripherals.BarCodeReader;
import com.dalrodor.com.dalrodor.apiadapter.star.StarApiController;
import com.dalrodor.com.dalrodor.apiadapter.star.StarFunction;

import java.io.UnsupportedEncodingException;

import timber.log.Timber;

public class EloApiController {
    private Context context;
    private StarApiController starApiController;
    private DeviceManager deviceManager;
    private Inventory inventory;
    private EloBarCodeReaderAdapter barCodeReaderAdapter;
    /**
     * Extra key under which the scanned text travels in the barcode broadcast.
     */
    private static final String KeyBarcodeResponse = "barcoderesponse";

    /**
     * Built by initCFD only when the inventory reports a display; while it is null, every display
     * call is a no-op.
     */
    private EloCfdAdapter cfdAdapter;

    /**
     * Static, so barcode callback targets are shared by every instance. They are empty until
     * INIT_BARCODE_READER sets them, and last until it sets them again.
     */
    private static String class_callback = "";
    private static String package_callback = "";
    private static String action_callback = "";
    /**
     * Taken from the reader's current keyboard-mode state, and only when the reader supports both
     * keyboard and VCOM modes.
     */
    private static boolean isKeyBoardModeOn;
    /**
     * Attached to the reader by turnOnEloBarCode and detached by turnOffEloBarCode. The bytes are
     * decoded as US-ASCII, and any message containing "TRGM0" is dropped; the rest go to
     * sendBroadcast. A decoding failure is only logged.
     */
    private BarCodeReader.BarcodeReadCallback callback = new BarCodeReader.BarcodeReadCallback() {
        @Override
        public void onBarcodeRead(byte[] bytes) {
            try {
                String msg = new String(bytes, "US-ASCII");
                if(!msg.contains("TRGM0")) {
                    EloApiController.this.sendBroadcast(msg);
                }
            } catch (UnsupportedEncodingException e) {
                Timber.e(e);
            }
        }
    };

    public EloApiController(Context context) {
        this.context = context;
    }

    /**
     * The null checks make repeated calls reuse the first DeviceManager and Inventory. If the
     * platform is not supported, the exception is printed and deviceManager stays null, but the
     * inventory is still fetched.
     */
    private void initEloPeripericals() {
        if(deviceManager == null) {
            try {
                deviceManager = DeviceManager.getInstance(EloPlatform.PAYPOINT_2, context);
            } catch (UnsupportedEloPlatform unsupportedEloPlatform) {
                unsupportedEloPlatform.printStackTrace();
            }
        }

        if(inventory == null) {
            inventory = DeviceManager.getInventory(context);
        }
    }

    private void initEloPrinter() {
        // A new controller is built when none exists or when its printer adapter has been cleared,
        // for example after DISCONNECT_PRINTER set it to null. The model string passed in is
        // fixed.
        if(starApiController == null || starApiController.starPrinterAdapter == null) {
            starApiController = new StarApiController(context, "Star TSP143IIIU");
        }
    }

    public void callFunction(Bundle params) {
        StarFunction.StarFunctionEnum function = StarFunction.getFunction(params.getInt("function", 0));

        if(function == null) return;

        switch (function) {
            case INIT_PRINTER: {
                initEloPrinter();
                starApiController.connectPrinter();
                break;
            }
            case DISCONNECT_PRINTER: {
                initEloPrinter();
                starApiController.disconnectPrinter();
                break;
            }
            case SEND_TO_PRINT: {
                String data = params.getString("data", "");
                int cantidad = params.getInt("copies", 1);
                String qrData = params.getString("qrdata", "");
                String footerData = params.getString("footer", "");
                initEloPrinter();
                // The connect step is needed because sendPrint returns without printing unless the
                // adapter is connected.
                starApiController.connectPrinter();
                starApiController.sendPrint(data, cantidad, qrData, footerData);
                break;
            }
            case OPEN_CASH_DRAWER: {
                initEloPrinter();
                starApiController.connectPrinter();
                // openCashDrawerElo connects again on its own; when the printer is already
                // connected, that second connect returns at once.
                starApiController.openCashDrawerElo();
                break;
            }
            case INIT_BARCODE_READER: {
                // A missing extra becomes an empty string, and an empty target makes sendBroadcast
                // drop every scan until a later INIT call supplies one.
                class_callback = params.getString("class_callback", "");
                package_callback = params.getString("package_callback", "");
                action_callback = params.getString("action_callback", "");

                initEloBarCodeReader();
                break;
            }
            case TURN_ON_BARCODE_READER: {
                turnOnEloBarCode();
                break;
            }
            case TURN_OFF_BARCODE_READER: {
                turnOffEloBarCode();
                break;
            }
            case TURN_ON_CFD: {
                // When initCFD creates the adapter it already turns the backlight on, so turnOnCFD
                // repeats that step; on later calls initCFD returns at once and only turnOnCFD
                // acts.
                initCFD();
                turnOnCFD();
                break;
            }
            // Unlike TURN_ON_CFD, this case and CLEAR_CFD do not create the display adapter, so
            // before a first TURN_ON_CFD they do nothing.
            case TURN_OFF_CFD: {
                turnOffCFD();
                break;
            }
            case SEND_TEXT_CFD: {
                String text1 = params.getString("cfd_text_1", "");
                String text2 = params.getString("cfd_text_2", "");

                // El tamaño máximo son 16 caracteres permitidos
                if (text1.length() > 16) {
                    // For example, a 20-character text keeps only its first 16 characters.
                    text1 = text1.substring(0, 16);
                }

                if (text2.length() > 16) {
                    text2 = text2.substring(0, 16);
                }


                // sendTextToCFD skips an empty line, so an empty text leaves the earlier content
                // of that line on the display.
                sendTextToCFD(text1, text2);
                break;
            }
            case CLEAR_CFD: {
                clearCFD();
                break;
            }
        }
    }

    private void initEloBarCodeReader() {
        initEloPeripericals();

        // An existing adapter is kept, so later INIT calls only change the static callback
        // targets.
        if (barCodeReaderAdapter != null) return;

        // Without a reader the adapter stays null, and the turn-on and turn-off calls then return
        // early.
        if(inventory.hasBarCodeReader()) {
            barCodeReaderAdapter = new EloBarCodeReaderAdapter(deviceManager);
            if (inventory.barCodeReaderSupportsKeyboardMode() && inventory.barCodeReaderSupportsVComMode()) {
                isKeyBoardModeOn = barCodeReaderAdapter.isBarCodeReaderKbdMode();
            }

            // The toast appears only when a new adapter is created.
            Toast.makeText(context, "Barcode ready", Toast.LENGTH_SHORT).show();
        }
    }

    private void turnOnEloBarCode() {
        if (barCodeReaderAdapter == null) {
            initEloBarCodeReader();
        }

        if (barCodeReaderAdapter == null) return;

        // Only readers with FULL enable control are switched; for any other control the call does
        // nothing. The callback is attached before the reader is enabled, and turn-off removes it
        // only after disabling.
        if (inventory.barCodeReaderEnableControl() == BcrEnableControl.FULL) {
            if (!barCodeReaderAdapter.isBarCodeReaderEnabled()) {
                barCodeReaderAdapter.setBarCodeReaderCallback(callback);
                barCodeReaderAdapter.setBarCodeReaderEnabled(true);
            }
        }
    }

    private void turnOffEloBarCode() {
        if(barCodeReaderAdapter == null) {
            initEloBarCodeReader();
        }

        if (barCodeReaderAdapter == null) return;

        if (inventory.barCodeReaderEnableControl() == BcrEnableControl.FULL) {
            if (barCodeReaderAdapter.isBarCodeReaderEnabled()) {
                barCodeReaderAdapter.setBarCodeReaderEnabled(false);
                barCodeReaderAdapter.setBarCodeReaderCallback(null);
            }
        }
    }

    private void sendBroadcast(String barcode) {
        // All three targets must be non-empty, or the scan is dropped. The explicit component,
        // together with FLAG_INCLUDE_STOPPED_PACKAGES, lets the broadcast reach the named receiver
        // even when its app is in the stopped state.
        if (action_callback.isEmpty() || package_callback.isEmpty() || class_callback.isEmpty()) return;

        Intent intent = new Intent();
        intent.setAction(action_callback);
        intent.putExtra(KeyBarcodeResponse, barcode);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(package_callback, class_callback));
        context.sendBroadcast(intent);
    }

    private void initCFD() {
        if (cfdAdapter != null) return;
        initEloPeripericals();
        if (inventory.hasCfd()) {
            cfdAdapter = new EloCfdAdapter(deviceManager);
            turnOnCFD(); //Turn ON CFD
        }
    }

    private void sendTextToCFD(String text1, String text2) {
        if (cfdAdapter == null) return;

        // When both texts are empty, nothing is sent and the backlight is left as it is.
        if (!text1.isEmpty() || !text2.isEmpty()) {
            turnOnCFD();

            if (!text1.isEmpty()) cfdAdapter.cfdSetLine(1, text1);
            if (!text2.isEmpty()) cfdAdapter.cfdSetLine(2, text2);
        }
    }

    private void clearCFD() {
        if (cfdAdapter == null) return;

        cfdAdapter.cfdClear();
    }

    private void turnOnCFD() {
        if (cfdAdapter == null) return;

        cfdAdapter.cfdSetBacklight(true);
    }

    private void turnOffCFD() {
        if (cfdAdapter == null) return;

        // The display is cleared before its backlight goes off.
        cfdAdapter.cfdClear();
        cfdAdapter.cfdSetBacklight(false);
    }
}
