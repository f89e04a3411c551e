/*
 * Holds the string keys that callers and this app's components share: intent extras that configure
 * and answer BluetoothDevicesActivity, print-job fields, dialog arguments and a broadcast action.
 * The class carries only constants.
 */
package com.dalrodor.nsprintservice;

public class BundleKeys {
    /**
     * Read by BluetoothDevicesActivity to set the theme, orientation, toolbar title and colour,
     * and the preselected printer.
     */
    public static final String BUNDLE_FULLSCREEN = "APP_FULLSCREEN";
    public static final String BUNDLE_ORIENTATION = "APP_ORIENTATION";
    public static final String BUNDLE_ACTIVITY_TITLE = "APP_TITLE_TEXT";
    public static final String BUNDLE_ACTIVITY_TITLE_COLOR = "APP_TITLE_COLOR";
    public static final String BUNDLE_SELECTED_PRINTER_ADDRESS = "SELECTED_PRINTER_ADDRESS";
    /**
     * Put in the activity's result intent: the code and optional message on cancel, or the address
     * and name on success.
     */
    public static final String BUNDLE_ERROR_CODE = "ERROR_CODE";
    public static final String BUNDLE_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String BUNDLE_RESULT_ADDRESS = "RESULT_DEVICE_ADDRESS";
    public static final String BUNDLE_RESULT_NAME = "RESULT_DEVICE_NAME";

    public static final String ACTION_CALLBACK = "action_callback";
    public static final String CLASS_CALLBACK = "class_callback";
    public static final String PACKAGE_CALLBACK = "package_callback";

    /**
     * Keys identifying the target printer and the function to run.
     */
    public static final String PRINTER_BRAND = "printerbrand";
    public static final String PRINTER_MODEL = "printermodel";
    public static final String PRINTER_ADDRESS = "printeraddress";
    public static final String PRINTER_FUNCTION = "function";

    /**** Printer  *****/
    public static final String DATA = "data";
    /**
     * Keys for the content and options of a print job, such as copies, cutting and the drawer
     * model.
     */
    public static final String CFD_TEXT_1 = "cfd_text_1";
    public static final String CFD_TEXT_2 = "cfd_text_2";
    public static final String FOOTER = "footer";
    public static final String QRDATA = "qrdata";
    public static final String COPIES = "copies";
    public static final String AUTOCUT = "autocut";
    public static final String DRAWER_MODEL = "drawer_model";

    /**** Dialogs  ****/
    public static final String BUNDLE_LOADING_RES = "LOADING_RES";
    /**
     * Argument keys for the loading and information dialogs.
     */
    public static final String BUNDLE_TITLE = "TITLE";
    public static final String BUNDLE_MESSAGE = "MESSAGE";
    public static final String BUNDLE_MESSAGE_CODE = "MESSAGE_CODE";

    /**
     * Tag under which a dialog fragment is added.
     */
    public static final String DIALOG_TAG = "DIALOG_TAG";
    /**** Broadcast *****/
    public static final String BROADCAST_BLUETOOTH_ACTION = "com.dalrodor.nsprintservice.bluetooth";
}
