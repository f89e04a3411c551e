/*
 * Lets the user pick a paired Bluetooth printer, connect to it, and hand its address and name back
 * to the calling activity. onCreate applies the theme and orientation extras, binds the views and
 * asks for permissions, then loads paired devices if the adapter is on. The switch, a state-change
 * receiver and pull-to-refresh all reload the list through getPairedData. Each Bluetooth call is
 * posted with a delay on the shared handler and runs on an io thread, and its Disposable is kept
 * in mCompositeDisposable so that onStop and onDestroy can stop it. Results are set only by
 * onFinish (RESULT_OK) or onFinishWithError (RESULT_CANCELED).
 */
package com.dalrodor.nsprintservice;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.collect.FluentIterable;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dalrodor.nsprintservice.adapters.BluetoothDeviceAdapter;
import com.dalrodor.nsprintservice.interfaces.IAdapterClickListener;
import com.dalrodor.nsprintservice.models.BluetoothModel;
import com.dalrodor.nsprintservice.utils.BluetoothHelper;
import com.dalrodor.nsprintservice.utils.DialogManager;
import com.dalrodor.nsprintservice.utils.ErrorCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class BluetoothDevicesActivity extends AppCompatActivity {
    private SwitchCompat switchBluetooth;
    private BluetoothDeviceAdapter mAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyLayout;
    private AppCompatButton buttonConnect;
    /**
     * Read through getActivity, which falls back to this when the reference is unset or has been
     * cleared.
     */
    private WeakReference<Activity> mWeakActivity;

    private CompositeDisposable mCompositeDisposable;

    /**
     * Passed to enableBluetooth and matched in onActivityResult, so the result of the enable
     * prompt can be told apart from other results.
     */
    private final int REQUEST_ENABLE_BT = 9200;

    /**
     * Sent with each paired-device query. loadCustomUI seeds it from the caller's extra, and
     * selectDeviceListener replaces it whenever the user picks or unpicks a device.
     */
    private String selectedAddress = null;

    /**
     * Created in onCreate and used for each registration in onResume; it matches only broadcasts
     * about the adapter's on/off state.
     */
    private IntentFilter filter;

    /**
     * Posts the delayed queries and connects; whatever is still pending is dropped in onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * Shared error path for the Rx chains. It dismisses the loading dialog before showing the
     * throwable's message, so the error dialog is not covered by the spinner.
     */
    Consumer<Throwable> onRxError = throwable -> {
        try {
            DialogManager.removeDialogFragment(getSupportFragmentManager());
            showErrorMessage(getString(R.string.bluetooth_error), throwable.getMessage());
        } catch (Exception ex) {
            Timber.e(ex);
        }
    };

    /**
     * Receives the connect result code and, 500 ms later, disconnects the printer. The option
     * alone decides the outcome: 0 shows a connection error, 1 returns the selected device through
     * onFinish, and any other value only dismisses the loading dialog.
     */
    Consumer<Integer> onSubscribeConnect = option -> handler.postDelayed(() -> {
        mCompositeDisposable.add(this.rxBluetooth.disconnectPrinter()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(onRxError)
                .subscribe((integer, e) -> {
                    // The two-argument callback gets either the value or the error, so the dialog
                    // is dismissed and the option is handled even when the disconnect fails; in
                    // that case onRxError has already run through doOnError.
                    try {
                        DialogManager.removeDialogFragment(getSupportFragmentManager());
                        switch (option) {
                            case 0:
                                showErrorMessage(getString(R.string.bluetooth_error), getString(R.string.connection_error_resume));
                                break;
                            case 1:
                                onFinish();
                                break;
                        }
                    } catch (Exception ex) {
                        Timber.e(ex);
                    }
                }));
    }, 500);

    /**
     * Renders the result of a paired-device query. A non-empty list fills the adapter and enables
     * Connect only if the adapter then reports a selected device; an empty list shows the empty
     * view. In both cases the refresh spinner stops and the loading dialog closes.
     */
    Consumer<List<BluetoothModel>> onSubscribePrinterList = new Consumer<List<BluetoothModel>>() {
        @Override
        public void accept(List<BluetoothModel> bluetoothModels) {
            try {
                if (bluetoothModels.size() > 0) {
                    mAdapter.addDevices(bluetoothModels);
                    showDeviceList(true);
                    BluetoothModel selected = mAdapter.getSelected();
                    buttonConnect.setEnabled(selected != null);
                } else {
                    showDeviceList(false);
                }

                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                DialogManager.removeDialogFragment(getSupportFragmentManager());
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
    };

    BluetoothHelper rxBluetooth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            mWeakActivity = new WeakReference<>(this);
            mCompositeDisposable = new CompositeDisposable();

            // setTheme must run before setContentView inflates the layout, so initCustomUI comes
            // first.
            initCustomUI();
            setContentView(R.layout.activity_bluetooth_devices);

            initUI();

            // loadCustomUI needs the inflated views. It also sets selectedAddress, which the first
            // getPairedData call below relies on.
            loadCustomUI();

            // Dexter runs the request asynchronously, so startup continues without waiting for the
            // user's answer.
            if (!arePermissionsGranted()) {
                requestPermissions();
            }

            // Created before the switch check because the query that getPairedData posts uses it.
            rxBluetooth = new BluetoothHelper(getActivity());

            // Setting the switch here does not toggle the adapter, since bluetoothStateListener
            // ignores changes that do not come from a press.
            switchBluetooth.setChecked(rxBluetooth.isEnabled());
            if (switchBluetooth.isChecked()) {
                getPairedData();
            }
        } catch (Exception ex) {
            Timber.e(ex);
            // Any startup failure ends the activity with ErrorCode.UNDEFINED and the exception's
            // message. One example is a title colour that cannot be parsed.
            onFinishWithError(ErrorCode.UNDEFINED, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            try {
                // If the user accepted the enable prompt, the device list is loaded. If they
                // refused, the switch is turned back off and an error dialog is shown.
                if (resultCode == RESULT_OK) {
                    getPairedData();
                } else {
                    switchBluetooth.setChecked(false);
                    showErrorMessage(getString(R.string.bluetooth_error), getString(R.string.bluetooth_enable_error));
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back, whether from the system or the toolbar button, cancels with ErrorCode.CANCEL and
        // no message.
        onFinishWithError(ErrorCode.CANCEL, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the receiver is active only
        // while the screen is resumed and is never registered twice.
        try {
            //Register device adapter state change receiver
            registerReceiver(mReceiver, filter);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            //Deregister receivers
            unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(mCompositeDisposable!=null) {
                // clear stops the running queries and connects but leaves the container usable, so
                // chains added after a restart still work.
                mCompositeDisposable.clear();
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            filter = null;
            // Drops posted queries and connects before the container is disposed and set to null
            // below, so no posted lambda can reach a null mCompositeDisposable.
            handler.removeCallbacksAndMessages(null);

            if(mCompositeDisposable!=null) {
                mCompositeDisposable.dispose();
                mCompositeDisposable = null;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // If the extra is missing this yields ERROR, which matches neither branch and
                    // is ignored, just like the turning-on and turning-off states.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // The adapter is off: the switch is unchecked and the list emptied and hidden.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        switchBluetooth.setChecked(false);
                        mAdapter.getDeviceList().clear();
                        mAdapter.notifyDataSetChanged();
                        showDeviceList(false);
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        switchBluetooth.setChecked(true);
                        getPairedData();
                    }
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener bluetoothStateListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed separates user taps from the programmatic setChecked calls in onCreate,
            // the receiver and onActivityResult. Without this check, those calls would turn the
            // adapter on or off again.
            if (buttonView.isPressed()) {
                if (isChecked) {
                    rxBluetooth.enableBluetooth(REQUEST_ENABLE_BT);
                } else {
                    rxBluetooth.disableBluetooth();
                }
            }
        }
    };

    /**
     * Works only while the switch is on. It shows the loading dialog, empties the list and, after
     * 500 ms, runs the query, sending results to onSubscribePrinterList and errors to onRxError.
     * With the switch off it only stops the refresh spinner.
     */
    private void getPairedData() {
        if (switchBluetooth.isChecked()) {
            DialogManager.showDialogLoading(getSupportFragmentManager(), getString(R.string.bluetooth_searching_devices), R.raw.bluetooth_search);

            mAdapter.getDeviceList().clear();

            handler.postDelayed(() -> {
                mCompositeDisposable.add(rxBluetooth.getPairedData(selectedAddress)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onSubscribePrinterList, onRxError)
                );
            }, 500);
        }else {
            if(refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private boolean arePermissionsGranted() {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // All four permissions must be granted. If even one is missing, onCreate starts the
            // request.
            return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestPermissions() {
        Dexter.withContext(getActivity())
                .withPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A denial only shows a toast; the screen stays open.
                        if (!report.areAllPermissionsGranted()) {
                            Toast.makeText(getActivity(), R.string.bluetooth_permission_denied, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Picks the rationale text by the kinds of permission involved. If both
                        // storage and a Bluetooth or location permission are involved, the
                        // combined text is used; storage alone uses the file text; anything else
                        // uses the Bluetooth text.
                        String permissionMessage;

                        boolean showFilePermission = FluentIterable.from(permissions).anyMatch(permission ->
                                permission != null && permission.getName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                        boolean showBluetoothPermission = FluentIterable.from(permissions).anyMatch(permission ->
                                permission != null
                                        && (permission.getName().equalsIgnoreCase(Manifest.permission.BLUETOOTH)
                                        || permission.getName().equalsIgnoreCase(Manifest.permission.BLUETOOTH_ADMIN)
                                        || permission.getName().equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)));

                        if (showFilePermission && showBluetoothPermission) {
                            permissionMessage = getString(R.string.bluetooth_with_file_permission_resume);
                        } else if (showFilePermission && !showBluetoothPermission) {
                            permissionMessage = getString(R.string.file_permission_resume);
                        } else {
                            permissionMessage = getString(R.string.bluetooth_permission_resume);
                        }

                        Toast.makeText(getActivity(), permissionMessage, Toast.LENGTH_LONG).show();
                        // After the toast, this lets Dexter go on and show the system permission
                        // dialog.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(error -> {
                    Timber.e(error.toString());
                })
                .check();
    }

    private void initCustomUI() {
        // The fullscreen theme is applied only when the extra is present and true.
        if (getIntent().hasExtra(BundleKeys.BUNDLE_FULLSCREEN) && getIntent().getBooleanExtra(BundleKeys.BUNDLE_FULLSCREEN, false)) {
            setTheme(R.style.FullscreenTheme);
        }

        if (getIntent().hasExtra(BundleKeys.BUNDLE_ORIENTATION)) {
            // getIntExtra uses the default only when the extra exists but does not hold an int.
            setRequestedOrientation(getIntent().getIntExtra(BundleKeys.BUNDLE_ORIENTATION, Configuration.ORIENTATION_PORTRAIT));
        }
    }

    private void loadCustomUI() {
        TextView textTitleToolbar = findViewById(R.id.text_title_toolbar);

        if (getIntent().hasExtra(BundleKeys.BUNDLE_ACTIVITY_TITLE)) {
            textTitleToolbar.setText(getIntent().getStringExtra(BundleKeys.BUNDLE_ACTIVITY_TITLE));
        } else {
            textTitleToolbar.setText(getString(R.string.bluetooth_setup_title));
        }

        if (getIntent().hasExtra(BundleKeys.BUNDLE_ACTIVITY_TITLE_COLOR)) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            String color = getIntent().getStringExtra(BundleKeys.BUNDLE_ACTIVITY_TITLE_COLOR);

            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on
            // anything else. That exception ends startup through onFinishWithError.
            if (color != null && !color.isEmpty()) {
                int colorCode = Color.parseColor(color);

                toolbar.setBackgroundColor(colorCode);
                // On API 22 and above, the status bar gets a darker shade of the toolbar colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    getWindow().setStatusBarColor(manipulateColor(colorCode));
                }
            }
        }

        if (getIntent().hasExtra(BundleKeys.BUNDLE_SELECTED_PRINTER_ADDRESS)) {
            selectedAddress = getIntent().getStringExtra(BundleKeys.BUNDLE_SELECTED_PRINTER_ADDRESS);
        }
    }

    /**
     * Darkens a colour by scaling each RGB channel by 0.8 and rounding, keeping alpha. For
     * example, 0xFF3366 gives red 204, green 41 and blue 82, which is 0xCC2952.
     */
    private int manipulateColor(int color) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * 0.8f);
        int g = Math.round(Color.green(color) * 0.8f);
        int b = Math.round(Color.blue(color) * 0.8f);

        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    private void initUI() {
        switchBluetooth = findViewById(R.id.switch_bluetooth_adapter);
        RecyclerView recyclerBluetoothDevices = findViewById(R.id.recycler_devices);
        buttonConnect = findViewById(R.id.button_connect_printer);
        refreshLayout = findViewById(R.id.swipe_refresh_devices);
        emptyLayout = findViewById(R.id.empty_layout);
        AppCompatImageButton imgBackToolbar = findViewById(R.id.imgBackToolbar);

        imgBackToolbar.setOnClickListener(view -> onBackPressed());

        switchBluetooth.setOnCheckedChangeListener(bluetoothStateListener);
        refreshLayout.setOnRefreshListener(() -> {
            getPairedData();
        });
        // selectDeviceListener is declared further down but is already set here, because field
        // initializers run before onCreate.
        mAdapter = new BluetoothDeviceAdapter(selectDeviceListener);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           TextView textPrinterInfo = findViewById(R.id.text_printer_info);
           textPrinterInfo.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        recyclerBluetoothDevices.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerBluetoothDevices.setAdapter(mAdapter);

        // Captures the selection at click time, shows the connecting dialog and, after 1000 ms,
        // connects by the device's address. The result code goes to onSubscribeConnect. With no
        // selection, the click does nothing.
        buttonConnect.setOnClickListener(view -> {
            BluetoothModel selected = mAdapter.getSelected();

            if (selected != null) {
                DialogManager.showDialogLoading(getSupportFragmentManager(), getString(R.string.bluetooth_connecting_device), R.raw.bluetooth_search);

                handler.postDelayed(() -> {
                    mCompositeDisposable.add(rxBluetooth.connectPrinter(selected.bluetoothDevice.getAddress()).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(onSubscribeConnect, onRxError));
                }, 1000);
            }
        });
    }

    /**
     * Exactly one of the empty view and the device list is visible at a time.
     */
    private void showDeviceList(boolean showList) {
        emptyLayout.setVisibility(showList ? View.GONE : View.VISIBLE);
        refreshLayout.setVisibility(showList ? View.VISIBLE : View.GONE);
    }

    private Activity getActivity() {
        if (mWeakActivity != null && mWeakActivity.get() != null) {
            return mWeakActivity.get();
        }

        return this;
    }

    private void showErrorMessage(String title, String message) {
        DialogManager.showDialogInformation(getSupportFragmentManager(), title, message);
    }

    /**
     * Returns RESULT_CANCELED with the error code's value and, when an exception is given, its
     * message.
     */
    private void onFinishWithError(ErrorCode errorCode, Exception ex) {
        Bundle data = new Bundle();
        data.putInt(BundleKeys.BUNDLE_ERROR_CODE, errorCode.value);
        if (ex != null) {
            data.putString(BundleKeys.BUNDLE_ERROR_MESSAGE, ex.getMessage());
        }

        setResult(Activity.RESULT_CANCELED, new Intent().putExtras(data));

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Returns RESULT_OK with the address and name of the adapter's selected device. It is reached
     * from onSubscribeConnect when the option is 1.
     */
    private void onFinish() {
        BluetoothModel selected = mAdapter.getSelected();
        Bundle data = new Bundle();
        data.putString(BundleKeys.BUNDLE_RESULT_ADDRESS, selected.bluetoothDevice.getAddress());
        data.putString(BundleKeys.BUNDLE_RESULT_NAME, selected.bluetoothDevice.getName());

        setResult(Activity.RESULT_OK, new Intent().putExtras(data));

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Passes the tapped device to the adapter and then reads the selection back. If the adapter
     * reports none, selectedAddress is cleared and Connect is disabled, so the next query and the
     * button match the adapter.
     */
    private final IAdapterClickListener<BluetoothModel> selectDeviceListener = model -> {
        try {
            mAdapter.selectDevice(model);
            BluetoothModel selected = mAdapter.getSelected();
            selectedAddress = selected == null ? null : model.bluetoothDevice.getAddress();
            buttonConnect.setEnabled(selected != null);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    };
}
