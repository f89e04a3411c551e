/*
 * Drives a Star printer through StarPrinterAdapter, either from request bundles or through direct
 * calls from other controllers. callFunction decodes the integer "function" extra with
 * StarFunction.getFunction and handles the printer and display (CFD) codes; the cash drawer and
 * barcode codes match no case and are ignored. The adapter field holds the connection state:
 * connectPrinter creates it, disconnectPrinter clears it, and every other operation returns
 * silently unless the adapter exists and reports connected. Exceptions are printed and swallowed,
 * never passed to the caller.
 */
package com.dalrodor.com.dalrodor.apiadapter.star;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class StarApiController {
    private Context context;
    private String printerModel;
    /**
     * Public so that EloApiController can tell when to build a new controller; it is null before
     * the first connect and after a disconnect.
     */
    public StarPrinterAdapter starPrinterAdapter;

    public StarApiController(Context context, String printerModel) {
        this.context = context;
        this.printerModel = printerModel;
    }

    public void callFunction(Bundle params) {

        StarFunction.StarFunctionEnum function = StarFunction.getFunction(params.getInt("function", 0));

        if(function == null) return;

        switch (function) {
            case INIT_PRINTER: {
                connectPrinter();
                break;
            }
            case DISCONNECT_PRINTER: {
                disconnectPrinter();
                break;
            }
            case SEND_TO_PRINT: {
                String data = params.getString("data", "");
                int cantidad = params.getInt("copies", 1);
                String qrData = params.getString("qrdata", "");
                String footerData = params.getString("footer", "");
                // The connect step is needed because sendPrint does nothing without a connected
                // adapter.
                connectPrinter();
                sendPrint(data, cantidad, qrData, footerData);
                break;
            }
            // Unlike SEND_TO_PRINT, the display codes do not connect first, so they are ignored
            // until INIT_PRINTER or a print has connected the printer.
            case TURN_ON_CFD: {
                cfdSetBacklight(true);
                break;
            }
            case TURN_OFF_CFD: {
                cfdSetBacklight(false);
                break;
            }
            case CLEAR_CFD: {
                cfdClear();
                break;
            }
            case SEND_TEXT_CFD: {
                String text1 = params.getString("cfd_text_1", "");
                String text2 = params.getString("cfd_text_2", "");

                // El tamaño máximo son 20 caracteres permitidos
                if (text1.length() > 20) {
                    // For example, a 25-character text keeps characters 0 through 19.
                    text1 = text1.substring(0, 20);
                }

                if (text2.length() > 20) {
                    text2 = text2.substring(0, 20);
                }


                cfdSetText(text1, text2);
                break;
            }
        }
    }

    public void connectPrinter() {
        // A connected adapter is reused; otherwise a new StarPrinterUtil and adapter replace the
        // old one. If construction throws, the exception is printed and the field keeps its
        // earlier value.
        if (starPrinterAdapter != null && starPrinterAdapter.isPrinterConnected()) return;

        try {

            StarPrinterUtil starPrinterUtil = new StarPrinterUtil(context);
            starPrinterAdapter = new StarPrinterAdapter(starPrinterUtil, printerModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectPrinter() {
        if (starPrinterAdapter == null) return;

        try {
            starPrinterAdapter.disconnect();
            // The field is cleared only after a successful disconnect; if disconnect throws, the
            // adapter stays set.
            starPrinterAdapter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Form without QR: empty data prints the adapter's demo page once and ignores copies.
     */
    public void sendPrint(String data, int copies) {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            if (data.isEmpty()) {
                starPrinterAdapter.printDemo();
            } else {
                for (int i = 0; i < copies; i++) {
                    starPrinterAdapter.print(data);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPrint(String data, int copies, String qrData, String footerData) {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            if (data.isEmpty()) {
                starPrinterAdapter.printDemo();
            } else {
                // copies sets the repeat count, so 0 or less prints nothing. Empty qrData picks
                // the plain print; otherwise each copy uses the QR layout with footer.
                for (int i = 0; i < copies; i++) {
                    if (qrData.isEmpty()) {
                        starPrinterAdapter.print(data);
                    }
                    else {
                        starPrinterAdapter.printWithQr(data, qrData, footerData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openCashDrawerElo() {
        // Connects by itself, so this can be called without an earlier INIT_PRINTER.
        connectPrinter();

        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            starPrinterAdapter.openCashDrawer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cfdSetBacklight(boolean status) {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            starPrinterAdapter.cfdSetBacklight(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cfdClear() {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            starPrinterAdapter.cfdClear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cfdSetImage(Resources resources) {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            starPrinterAdapter.cfdSetImage(resources);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cfdSetText(String text1, String text2) {
        if (starPrinterAdapter == null) return;
        if (!starPrinterAdapter.isPrinterConnected()) return;

        try {
            starPrinterAdapter.cfdSetText(text1, text2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
