/*
 * Drives a bound print service from a test screen. onStart binds PrintService by explicit
 * component, and the ServiceConnection stores a Messenger and sets mBound, which every send method
 * checks before building a Message. Each button handler becomes a Message whose what is
 * NS_SERVICE_CALL and whose obj is a Bundle. That Bundle carries a numeric function id, brand keys
 * chosen from the radio buttons, and optional text, QR, display-line or callback keys. Two
 * receivers run alongside: one fills the message field from a data broadcast while the screen is
 * resumed, and the other shows toasts for Bluetooth status codes while it is started. A separate
 * setup screen returns a device address into the address field.
 */
package com.dalrodor.nsprintservice;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalrodor.nsprintservice.utils.ErrorCode;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private RadioButton radioEloPos;
    private RadioButton radioEcLineBluetooth;
    private RadioButton radioStarMCPrinter3;
    private CheckBox chkPrintQR;
    public EditText edtMessage;
    public EditText edtAddress;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; it is only read after
     * mBound has been checked.
     */
    private Messenger mService = null;
    /**
     * Set true on connect and false on disconnect or in onStop. It gates every send method, so
     * nothing is sent while no Messenger is held.
     */
    private boolean mBound;
    /**
     * Created anew in each onResume and unregistered in onPause, so one DataReceiver is registered
     * while the screen is in the foreground.
     */
    private BroadcastReceiver myReceiver;
    protected BluetoothBroadcastReceiver mBluetoothBroadCastReceiver;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity reaches STARTED. On RESULT_OK the callback fills the address field from
     * RESULT_DEVICE_ADDRESS. On any other result it toasts ERROR_MESSAGE if present, and it does
     * nothing when the result carries no data.
     */
    ActivityResultLauncher<Intent> bluetoothSetupResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (data != null && data.hasExtra("RESULT_DEVICE_ADDRESS"))
                            edtAddress.setText(data.getStringExtra("RESULT_DEVICE_ADDRESS"));
                    } else {
                        if (data != null && data.hasExtra("ERROR_MESSAGE")) {
                            Toast.makeText(MainActivity.this, data.getStringExtra("ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        radioEloPos = findViewById(R.id.radioEloPos);
        radioStarMCPrinter3 = findViewById(R.id.radioStarMCPRINT3);
        radioEcLineBluetooth = findViewById(R.id.radioEcLineBt);
        chkPrintQR = findViewById(R.id.chkPrintQR);
        edtMessage = findViewById(R.id.edtMessage);
        edtAddress = findViewById(R.id.edtAddress);
        // Created only here; onStart registers it and onStop unregisters it, so its registration
        // follows the visible lifecycle.
        mBluetoothBroadCastReceiver = new BluetoothBroadcastReceiver();
    }

    public void onClickBtSetup(View view) {
        // Implicit intent resolved by its action. When the address field is not empty, its current
        // value is passed along as SELECTED_PRINTER_ADDRESS.
        Intent btSetupIntent = new Intent("com.dalrodor.nsprintservice.bluetoothsetup");
        if (edtAddress.getText().toString() != null && !edtAddress.getText().toString().isEmpty())
            btSetupIntent.putExtra("SELECTED_PRINTER_ADDRESS", edtAddress.getText().toString());
        bluetoothSetupResultLauncher.launch(btSetupIntent);
        // Called right after launch, so the slide animations replace the default transition into
        // the setup screen.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onClickInit(View view) {
        // Function ids are plain ints. This handler sends 1 and onClickDisconnect sends 2, the
        // same ids PrintService itself sends to its Bluetooth controller on connect and disconnect
        // events; neither asks for a callback.
        sendMsg(1, false);
    }

    public void onClickDisconnect(View view) {
        sendMsg(2, false);
    }

    public void onClick(View view) {
        sendMsg(edtMessage.getText().toString());
    }

    public void onClickDrawer(View view) {
        sendMsg(4, false);
    }

    /**
     * Builds a print request (function 3) carrying the given text, with brand keys from whichever
     * radio is checked. If no radio is checked, no printerbrand key is set, so
     * PrintService.evaluateDevice resolves the type to -1 and ignores the message.
     */
    private void sendMsg(String textToPrint){

        if(!mBound)
            return;

        Message msg = Message.obtain(null, PrintService.NS_SERVICE_CALL);
        Bundle bundle = new Bundle();
        if(radioStarMCPrinter3.isChecked()){
            bundle.putString("printerbrand", "STAR_MICRONICS");
            bundle.putString("printermodel", "mC-Print3");
        } else if(radioEloPos.isChecked()) {
            bundle.putString("printerbrand", "ELO_TOUCH");
        } else if(radioEcLineBluetooth.isChecked()){
            // The Bluetooth brand also needs the address field; PrintService drops the request
            // when printeraddress is empty.
            bundle.putString("printerbrand", "NS TECH");
            bundle.putString("printeraddress", edtAddress.getText().toString());
        }
        if(chkPrintQR.isChecked()){
            // Added only when the checkbox is ticked, so otherwise the receiving side sees no
            // qrdata key.
            bundle.putString("qrdata", "http://192.168.1.61:8096/");
        }
        bundle.putInt("function", 3);
        bundle.putString("data", textToPrint);
        msg.obj = bundle;

        try {
            // Failures such as a RemoteException from a dead service are only logged; the user
            // gets no feedback.
            mService.send(msg);
        } catch (Exception e) {
            Log.e(TAG, "Error sending a message", e);
        }
    }

    /**
     * Uses the same brand selection as the text overload but sends the given function id without
     * any text. With addCallback true, it adds class, package and action keys that name a receiver
     * in this package.
     */
    private void sendMsg(int functionId, boolean addCallback){
        if(!mBound)
            return;

        Message msg = Message.obtain(null, PrintService.NS_SERVICE_CALL);
        Bundle bundle = new Bundle();
        if(radioStarMCPrinter3.isChecked()){
            bundle.putString("printerbrand", "STAR_MICRONICS");
            bundle.putString("printermodel", "mC-Print3");
        } else if(radioEloPos.isChecked()) {
            bundle.putString("printerbrand", "ELO_TOUCH");
        } else if (radioEcLineBluetooth.isChecked()){
            bundle.putString("printerbrand", "NS TECH");
            bundle.putString("printeraddress", edtAddress.getText().toString());
        }
        bundle.putInt("function", functionId);
        if(addCallback) {
            bundle.putString("class_callback", "com.dalrodor.nsprintservice.NSBroadcastReceiver");
            bundle.putString("package_callback", "com.dalrodor.nsprintservice");
            bundle.putString("action_callback", "com.dalrodor.nsprintservice.BarcodeResponse");
        }

        msg.obj = bundle;

        try {
            mService.send(msg);
        } catch (Exception e) {
            Log.e(TAG, "Error sending a message", e);
        }
    }

    private void sendMsgCFD(String msg, int line){
        if(!mBound)
            return;

        Message eMsg = Message.obtain(null, PrintService.NS_SERVICE_CALL);
        Bundle bundle = new Bundle();
        bundle.putString("printerbrand", "ELO_TOUCH");
        bundle.putInt("function", 10);
        if(line == 1){
            bundle.putString("cfd_text_1", msg);
        }
        if(line == 2){
            bundle.putString("cfd_text_2", msg);
        }
        eMsg.obj = bundle;

        try {
            mService.send(eMsg);
        } catch (Exception e) {
            Log.e(TAG, "Error sending a message", e);
        }
    }

    /**
     * Sends fixed text for both display lines in one request. Unlike the other builders it has no
     * Bluetooth branch, so with that radio checked no brand is set and the service ignores the
     * message.
     */
    private void sendMsgCFD2(){
        if(!mBound)
            return;

        Message eMsg = Message.obtain(null, PrintService.NS_SERVICE_CALL);
        Bundle bundle = new Bundle();
        if(radioStarMCPrinter3.isChecked()){
            bundle.putString("printerbrand", "STAR_MICRONICS");
            bundle.putString("printermodel", "mC-Print3");
        } else if(radioEloPos.isChecked()) {
            bundle.putString("printerbrand", "ELO_TOUCH");
        }

        bundle.putInt("function", 10);
        bundle.putString("cfd_text_1", "Prueba enviada");
        bundle.putString("cfd_text_2", "de Ejemplo Corp");
        eMsg.obj = bundle;

        try {
            mService.send(eMsg);
        } catch (Exception e) {
            Log.e(TAG, "Error sending a message", e);
        }
    }


    /**
     * Binder callbacks arrive on the main thread, the same thread the click handlers run on, so
     * mService and mBound are read and written from one thread.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            mService = new Messenger(iBinder);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent();
        // An explicit component means binding does not depend on intent resolution.
        // BIND_AUTO_CREATE starts the service if it is not running, which runs its onCreate before
        // onBind.
        intent.setComponent(new ComponentName("com.dalrodor.nsprintservice", "com.dalrodor.nsprintservice.PrintService"));
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Paired with the unregister in onStop; registerBluetoothReceiver swallows any
        // registration exception.
        registerBluetoothReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(myReceiver != null)
            unregisterReceiver(myReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        myReceiver = new DataReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.dalrodor.DataText");
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the onStart registration, so status toasts stop once the screen is no longer
        // visible.
        unregisterReceiver(mBluetoothBroadCastReceiver);
        // onStart always binds, so the binding is released even before the service has connected.
        unbindService(mConnection);
        // Cleared by hand because onServiceDisconnected is not called on an explicit unbind; this
        // makes the send methods stop at once.
        mBound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initBarCode(View view) {
        // Barcode functions 5, 6 and 7 are the only sends that include the callback keys.
        sendMsg(5, true);
    }

    public void enableBarCode(View view) {
        sendMsg(6, true);
    }

    public void disableBarCode(View view) {
        sendMsg(7, true);
    }

    public void turnOnCFD(View view) {
        // The display on/off (8, 9) and clear (11) requests go through the generic builder, so
        // their brand follows the radios, unlike sendMsgCFD, which always uses one fixed brand.
        sendMsg(8, false);
    }

    public void turnOffCFD(View view) {
        sendMsg(9, false);
    }

    public void sendTextLine1CFD(View view) {
        sendMsgCFD(edtMessage.getText().toString(), 1);
    }

    public void sendTextLine2CFD(View view){
        sendMsgCFD(edtMessage.getText().toString(), 2);
    }

    public void sendTextCFD(View view) {
        sendMsgCFD2();
    }

    public void clearTextCFD(View view) {
        sendMsg(11, false);
    }

    /**
     * Listens for the com.dalrodor.DataText broadcast and copies its datos extra into the message
     * field; a null or empty extra leaves the field unchanged.
     */
    class DataReceiver extends BroadcastReceiver {

        Context mContext;

        public  DataReceiver(Context context){
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("datos");

            if (data != null && !data.isEmpty()) {
                if (mContext != null) {
                    // The cast holds because onResume constructs this receiver with the activity
                    // itself.
                    MainActivity act = (MainActivity)mContext;
                    act.edtMessage.setText(data);
                }
            }
        }
    }

    /**
     * Returns true when write access to external storage is already held, which is always the case
     * below API 23, where it is granted at install. Otherwise it starts a request with code 1 and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant is logged; a denial, or an empty result from a cancelled request, does
        // nothing.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }

    private void registerBluetoothReceiver(){
        try{
            IntentFilter filters = new IntentFilter();
            filters.addAction("com.dalrodor.nsprintservice.bluetooth");
            // Any exception here is caught and dropped, leaving the activity without status
            // toasts.
            registerReceiver(mBluetoothBroadCastReceiver, filters);
        }catch(Exception e){

        }
    }

    /**
     * Maps the MESSAGE_CODE extra to a toast; a code that matches none of the branches shows
     * nothing.
     */
    class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent.getExtras() != null) {
                // A broadcast with extras but no MESSAGE_CODE defaults to the disabled code, so it
                // shows the Bluetooth disabled toast.
                int messageCode = intent.getExtras().getInt("MESSAGE_CODE", ErrorCode.BLUETOOTH_DISABLED.value);
                if (messageCode == ErrorCode.DEVICE_DISCONNECTED.value) {
                    Toast.makeText(MainActivity.this, "Impresora desconectada", Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.DEVICE_CONNECTED.value) {
                    Toast.makeText(MainActivity.this, "Impresora conectada", Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.BLUETOOTH_DISABLED.value) {
                    Toast.makeText(MainActivity.this, "Bluetooth deshabilitado", Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.BLUETOOTH_ENABLED.value) {
                    Toast.makeText(MainActivity.this, "Bluetooth habilitado", Toast.LENGTH_LONG).show();
                }else if (messageCode == ErrorCode.BLUETOOTH_NOT_ENABLED.value) {
                    Toast.makeText(MainActivity.this, "Bluetooth no activado", Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.DEVICE_CONNECTION_ERROR.value) {
                    Toast.makeText(MainActivity.this, getString(R.string.connection_error_resume), Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.DEVICE_NOT_CONNECTED.value) {
                    Toast.makeText(MainActivity.this, getString(R.string.bluetooth_printer_not_connected), Toast.LENGTH_LONG).show();
                } else if (messageCode == ErrorCode.DEVICE_NOT_DISCONNECTED.value) {
                    Toast.makeText(MainActivity.this, getString(R.string.disconnection_error_resume), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
