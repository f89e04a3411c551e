/*
 * Bound service that receives print and device requests from clients over a Messenger and routes
 * each one to a printer controller. IncomingHandler unwraps NS_SERVICE_CALL messages and passes
 * them to evaluateDevice. evaluateDevice maps the printerbrand string to a type number and hands
 * the whole bundle to one of three controllers, each created lazily and then kept. Only one
 * Bluetooth controller exists at a time, keyed by MAC address, and initEcLineController replaces
 * it when a request names another address. While a client is bound, a receiver turns adapter and
 * link events into connect (1) or disconnect (2) calls on that controller, plus status broadcasts.
 */
package com.dalrodor.nsprintservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dalrodor.com.dalrodor.apiadapter.ecline.EcLineController;
import com.dalrodor.com.dalrodor.apiadapter.elo.EloApiController;
import com.dalrodor.com.dalrodor.apiadapter.star.StarApiController;
import com.dalrodor.nsprintservice.utils.BluetoothHelper;
import com.dalrodor.nsprintservice.utils.ErrorCode;

import java.lang.ref.WeakReference;

public class PrintService extends Service {
    /**
     * The only message what value the handler acts on; clients must set it and put a Bundle in
     * obj.
     */
    public static final int NS_SERVICE_CALL = 999;
    public static final int NS_NOTIFICATION_ID = 995;
    private static final String NOTIFICATION_CHANNEL = "ns.print.service.channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "NS_PRINT_SERVICE_CHANNEL";
    private static final String NOTIFICATION_CHANNEL_DESC = "Channel for NS Print Service Notifications";
    private static final String NOTIFICATION_TITLE = "NS PRINT SERVICE" ;
    private static final String NOTIFICATION_MESSAGE = "NS Print Services is running";


    /**
     * Created with the service, so every bind hands out this same binder and all requests pass
     * through one handler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private NotificationManager mNotificationManager;
    private EloApiController eloApiController;
    private StarApiController starApiController;
    private EcLineController ecLineController;
    /**
     * Registered in onBind with four filters and removed in onUnbind. Its callbacks read
     * ecLineController, so they act on whichever controller is current.
     */
    private BluetoothBroadcastReceiver mBluetoothBroadCastReceiver;
    private IntentFilter filter1;
    private IntentFilter filter2;
    private IntentFilter filter3;
    private IntentFilter filter4;

    @Override
    public void onCreate() {
        filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Same string value as BluetoothAdapter.ACTION_STATE_CHANGED, which is the constant the
        // receiver compares against.
        filter4 = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        mBluetoothBroadCastReceiver = new BluetoothBroadcastReceiver();

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted once per service creation, before any client is bound.
        sendNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(mBluetoothBroadCastReceiver != null) {
            // Each call adds one more filter for the same receiver object, so the single
            // unregisterReceiver in onUnbind removes all four.
            registerReceiver(mBluetoothBroadCastReceiver, filter1);
            registerReceiver(mBluetoothBroadCastReceiver, filter2);
            registerReceiver(mBluetoothBroadCastReceiver, filter3);
            registerReceiver(mBluetoothBroadCastReceiver, filter4);
        }
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(mBluetoothBroadCastReceiver != null) {
            unregisterReceiver(mBluetoothBroadCastReceiver);
        }
        return super.onUnbind(intent);
    }


    /**
     * Static, with a weak reference, so queued messages do not keep the service alive; if the
     * service is gone, the message is dropped. Built with no explicit Looper, it runs on the
     * thread that created the service, the main thread.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<PrintService> mReference;
        IncomingHandler(PrintService reference) {
            mReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService reference = mReference.get();
            switch (msg.what) {
                case PrintService.NS_SERVICE_CALL:

                    // Messages without an obj are ignored; obj must be a Bundle for the cast to
                    // succeed.
                    if (msg.obj != null && reference != null) {
                        reference.evaluateDevice((Bundle) msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }

        }

    }

    /**
     * Missing keys default to empty strings, so a bundle with no printerbrand falls through both
     * switches and nothing happens. For example, brand NS TECH maps to type 4, but with
     * printeraddress empty the request returns at the address check.
     */
    private void evaluateDevice(Bundle bundle) {
        int tipoImpresora = -1;

        String brand = bundle.getString("printerbrand", "");
        String printermodel = bundle.getString("printermodel", "");
        String address = bundle.getString("printeraddress", "");

        switch(brand){
            case "ELO_TOUCH":
                tipoImpresora = 0;
                break;
            case "STAR_MICRONICS":
                tipoImpresora = 1;
                break;
            case "EC-LINE":
                tipoImpresora = 2;
                break;
            case "QIAN":
                tipoImpresora = 3;
                break;
            case "NS TECH":
                tipoImpresora = 4;
                break;
        }

        switch (tipoImpresora){
            case 0:
                // Created on first use and reused for every later request of this type.
                if(eloApiController == null)
                    eloApiController = new EloApiController(getApplicationContext());

                eloApiController.callFunction(bundle);
                break;
            case 1:
                // This type needs a model; without one the request is dropped.
                if(printermodel.isEmpty())
                    return;

                // This Star model is driven over Bluetooth like the EC-Line printers
                if(printermodel.equalsIgnoreCase("SM-S220")) {
                    if (address.isEmpty())
                        return;
                    initEcLineController(address);
                    ecLineController.callFunction(bundle);
                }else {
                    // Created lazily with the model of the first request that reaches this branch.
                    if (starApiController == null) {
                        starApiController = new StarApiController(getApplicationContext(), printermodel);
                    }
                    starApiController.callFunction(bundle);
                }
                break;
            case 2:
            case 3:
            case 4:
                // Types 2, 3 and 4 share one Bluetooth path, and each needs an address.
                if(address.isEmpty())
                    return;
                initEcLineController(address);
                ecLineController.callFunction(bundle);
                break;
        }
    }

    /**
     * Keeps at most one Bluetooth controller. If the current one has a different MAC (compared
     * ignoring case), it is first sent function 2 to disconnect and then dropped, and a new one is
     * built. A controller for address A followed by a request for address B is replaced, while the
     * same address in a different letter case is reused.
     */
    private void initEcLineController(String address){
        if(ecLineController != null && !ecLineController.getMacAddress().equalsIgnoreCase(address)){
            Bundle bundle = new Bundle();
            bundle.putInt("function", 2);
            ecLineController.callFunction(bundle);
            ecLineController = null;
        }
        if(ecLineController == null)
            ecLineController = new EcLineController(getApplicationContext(), address);
    }

    private void sendNotification() {
        try {
            // On API 26+ the channel is created first, because the builder names that channel id
            // and a notification on an unknown channel is not shown there. Any exception ends up
            // as a short toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL_NAME, importance);
                notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
                if (mNotificationManager != null)
                    mNotificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(NOTIFICATION_MESSAGE)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_ic_printer_pos_white_48dp)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Uses the fixed NS_NOTIFICATION_ID, so posting again replaces the earlier
            // notification.
            if (mNotificationManager != null)
                mNotificationManager.notify(NS_NOTIFICATION_ID, notificationBuilder.build());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts from an empty bundle. Each branch either sets a function id and posts a status
     * broadcast, or nulls the bundle so that no call is made.
     */
    class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Bundle bundle = new Bundle();

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)){
                // Only the settled states OFF and ON act; the turning-on, turning-off and ERROR
                // states fall to default and are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter events matter only once a Bluetooth controller exists.
                        if(ecLineController != null) {
                            bundle.putInt("function", 2);
                            BluetoothHelper.sendBluetoothBroadcast(context, ErrorCode.BLUETOOTH_DISABLED);
                        }
                        else {
                            bundle = null;
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if(ecLineController != null) {
                            bundle.putInt("function", 1);
                            BluetoothHelper.sendBluetoothBroadcast(context, ErrorCode.BLUETOOTH_ENABLED);
                        }else{
                            bundle = null;
                        }
                        break;
                    default:
                        bundle = null;
                        break;
                }
            }else if(btDevice != null){
                // Link events are acted on only for the device whose address matches the current
                // controller, ignoring case. DISCONNECT_REQUESTED lands in the inner else and is
                // ignored.
                if (ecLineController != null && ecLineController.getMacAddress().equalsIgnoreCase(btDevice.getAddress())){
                    if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                        bundle.putInt("function", 2);
                        BluetoothHelper.sendBluetoothBroadcast(context, ErrorCode.DEVICE_DISCONNECTED);
                    }
                    else if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
                        bundle.putInt("function", 1);
                        BluetoothHelper.sendBluetoothBroadcast(context, ErrorCode.DEVICE_CONNECTED);
                    }
                    else {
                        bundle = null;
                    }
                }else{
                    bundle = null;
                }
            }
            else{
                bundle = null;
            }

            if(bundle != null) {
                // Reached only from branches that found ecLineController non-null, so the call
                // always has a controller.
                ecLineController.callFunction(bundle);
            }
        }
    }

}
