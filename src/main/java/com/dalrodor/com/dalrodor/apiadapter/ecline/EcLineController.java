/*
 * Turns a request bundle into Bluetooth printer actions for one MAC address fixed at construction.
 * callFunction decodes the integer "function" extra with StarFunction.getFunction and refuses
 * every command except disconnect while the default Bluetooth adapter is off. It then connects,
 * disconnects or prints through EcLineBluetoothUtil. Failures are not thrown: they are reported as
 * broadcasts through BluetoothHelper with an ErrorCode, sent with the weakly held context.
 */
package com.dalrodor.com.dalrodor.apiadapter.ecline;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;

import com.dalrodor.com.dalrodor.apiadapter.PrinterAutoCut;
import com.dalrodor.com.dalrodor.apiadapter.star.StarFunction;
import com.dalrodor.nsprintservice.utils.BluetoothHelper;
import com.dalrodor.nsprintservice.utils.ErrorCode;

import java.lang.ref.WeakReference;

public class EcLineController {
    private final WeakReference<Context> mWeakContext;
    private final EcLineBluetoothUtil mBluetoothUtil;
    private final BluetoothAdapter mBluetoothAdapter;
    private final String mMacAddress;

    public EcLineController(Context context, String macAddress) {
        mWeakContext = new WeakReference<>(context);
        mBluetoothUtil = new EcLineBluetoothUtil(mWeakContext.get());
        mMacAddress = macAddress;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void callFunction(Bundle params) {
        // A missing or unknown code (the default is 0) yields null, and the request is dropped
        // without any broadcast.
        StarFunction.StarFunctionEnum function = StarFunction.getFunction(params.getInt("function", 0));

        if(function == null) return;

        // Disconnect is let through so that a link can still be closed after Bluetooth has been
        // switched off.
        if (function != StarFunction.StarFunctionEnum.DISCONNECT_PRINTER && !mBluetoothAdapter.isEnabled()) {
            BluetoothHelper.sendBluetoothBroadcast(mWeakContext.get(), ErrorCode.BLUETOOTH_NOT_ENABLED);
            return;
        }

        switch (function) {
            case INIT_PRINTER:
                // A return value of 0 from connect is treated as failure.
                if (mBluetoothUtil.connect(mMacAddress) == 0) {
                    BluetoothHelper.sendBluetoothBroadcast(mWeakContext.get(), ErrorCode.DEVICE_CONNECTION_ERROR);
                }
                break;
            case DISCONNECT_PRINTER:
                if (mBluetoothUtil.disconnect() == 0) {
                    BluetoothHelper.sendBluetoothBroadcast(mWeakContext.get(), ErrorCode.DEVICE_NOT_DISCONNECTED);
                }
                break;
            case SEND_TO_PRINT:
                String data = params.getString("data", "");
                int cantidad = params.getInt("copies", 1);
                String qrData = params.getString("qrdata", "");
                String footerData = params.getString("footer", "");
                int autoCut = params.getInt("autocut", PrinterAutoCut.NO_AUTO_CUT.getType());

                // The connect result is not checked here; isPrinterConnected below decides whether
                // to go on.
                mBluetoothUtil.connect(mMacAddress);

                if (!mBluetoothUtil.isPrinterConnected() || data == null || data.isEmpty()) {
                    BluetoothHelper.sendBluetoothBroadcast(mWeakContext.get(), ErrorCode.DEVICE_NOT_CONNECTED);
                    return;
                }

                // copies sets the loop count, so copies=3 sends three jobs, and 0 or a negative
                // value prints nothing. A non-empty qrdata picks the QR layout with footer for
                // every copy.
                for (int i = 0; i < cantidad; i++) {
                    if (qrData.isEmpty()) {
                        mBluetoothUtil.print(data, autoCut);
                    } else {
                        mBluetoothUtil.printWithQr(data, qrData, footerData, autoCut);
                    }
                }

                break;
        }
    }
}
