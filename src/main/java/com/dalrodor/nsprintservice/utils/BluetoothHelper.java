/*
 * Wraps the default Bluetooth adapter and an EC-LINE helper for one activity. It checks, enables
 * and disables Bluetooth. It lists paired devices of the printer-like classes as BluetoothModel
 * items, with the saved address preselected, and it connects or disconnects the printer through
 * EcLineBluetoothUtil. Results are Single values built eagerly, so the work runs on the calling
 * thread at call time, not on subscription. Status reaches other components as a broadcast that
 * carries an ErrorCode value.
 */
package com.dalrodor.nsprintservice.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.dalrodor.com.dalrodor.apiadapter.ecline.EcLineBluetoothUtil;
import com.dalrodor.nsprintservice.models.BluetoothModel;

import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class BluetoothHelper {

    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Weak, so the helper does not keep the activity alive; enableBluetooth needs the activity to
     * still exist.
     */
    private final WeakReference<Activity> weakActivity;
    private final EcLineBluetoothUtil mEcLineUtil;

    public BluetoothHelper(Activity activity) {
        weakActivity = new WeakReference<>(activity);
        // Null on devices without Bluetooth; disableBluetooth is the only method that checks for
        // this.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mEcLineUtil = new EcLineBluetoothUtil(activity);
    }


    /**
     * Check if bluetooth is enabled
     */
    public boolean isEnabled(){
        return mBluetoothAdapter.isEnabled();
    }


    /**
     * Method for enabled bluetooth
     */
    public void enableBluetooth(int RequestCode){
        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer arrives in the activity's onActivityResult under RequestCode.
        weakActivity.get().startActivityForResult(turnOn, RequestCode);
    }

    /**
     * Method for Disable Bluetooth
     */
    public void disableBluetooth(){
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {

                try {
                    mBluetoothAdapter.disable();
                    // Blocks the calling thread for half a second after the disable request; an
                    // interrupt or any other exception is only logged.
                    Thread.sleep(500);
                }catch (Exception e){
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Get Data Paired Devices
     * @return Single<List<BluetoothModel>>
     */
    @SuppressLint("MissingPermission")
    public Single<List<BluetoothModel>> getPairedData(@Nullable String macSelected){

        @SuppressLint("MissingPermission") final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        final List<BluetoothModel> devices = new ArrayList<>();

        // An empty paired set gives an empty list, not an error.
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {
                final String majorDevice = getBTMajorDeviceClass(device.getBluetoothClass().getMajorDeviceClass());

                // Keeps only IMAGING and UNCATEGORIZED devices; any other label, including
                // "unknown!", is dropped.
                if (majorDevice.equals("IMAGING") ||
                        majorDevice.equals("UNCATEGORIZED")) {

                    // The address comparison ignores case, so a saved address in lower case still
                    // preselects a device reported in upper case.
                    if(macSelected!=null && device.getAddress().equalsIgnoreCase(macSelected)){
                        devices.add(new BluetoothModel(device,true));
                    }else {
                        devices.add(new BluetoothModel(device));
                    }

                }
            }
        }

        return Single.just(devices);
    }


    /**
     * Connect Printer
     */
    public Single<Integer> connectPrinter(String macSelected){
        // connect runs synchronously here; the returned code is only wrapped, not interpreted.
        final int code = mEcLineUtil.connect(macSelected);
        return Single.just(code);
    }

    /**
     * Disconnect Printer (EC LINE)
     */
    public Single<Integer> disconnectPrinter(){
        final int code = mEcLineUtil.disconnect();
        return Single.just(code);
    }

    /**
     * Method for send bluetooth broadcast message
     * @param context the application context
     * @param code error code
     */
    public static void sendBluetoothBroadcast(Context context,ErrorCode code){
        final Intent intent = new Intent();
        intent.setAction("com.dalrodor.nsprintservice.bluetooth");
        // Receivers get ErrorCode.value as an int, for example 6 for DEVICE_CONNECTED.
        intent.putExtra("MESSAGE_CODE",code.value);
        context.sendBroadcast(intent);
    }

    /**
     * Devuelve una descripción del dispositivo según el código
     * @param majorDeviceCode el código recibido
     * @return
     */
    private String getBTMajorDeviceClass(int majorDeviceCode){
        switch (majorDeviceCode){
            case BluetoothClass.Device.Major.COMPUTER:
                return "COMPUTER"; //256
            case BluetoothClass.Device.Major.PHONE:
                return "PHONE"; //512
            case BluetoothClass.Device.Major.NETWORKING:
                return "NETWORKING"; //768
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
            // WEARABLE falls through and is reported under the AUDIO_VIDEO label.
            case BluetoothClass.Device.Major.WEARABLE:
                return "AUDIO_VIDEO"; //1024 1792
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "PERIPHERAL"; //1280
            case BluetoothClass.Device.Major.IMAGING:
                return "IMAGING"; //1536
            case BluetoothClass.Device.Major.TOY:
                return "TOY"; //2048
            case BluetoothClass.Device.Major.HEALTH:
                return "HEALTH"; //2304
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "UNCATEGORIZED"; //7936
            case BluetoothClass.Device.Major.MISC:
                return "MISC"; //0
            default:
                return "unknown!";
        }
    }

}
