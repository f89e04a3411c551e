/*
 * Runs the Bluetooth printer path under Robolectric from the user's side and the calling app's
 * side: the main screen and the print service drive connect, print and disconnect, and the setup
 * screen lists paired printers and returns one. The bytes printed are read back from a pipe behind
 * the one socket Robolectric's adapter hands out. Tests check text order, the QR raster's header
 * and decoded content, copies and cuts, toasts for statuses and Bluetooth events, the setup
 * screen's styling, and its switch that asks to turn Bluetooth on. Each test starts from setUp's
 * granted permission, enabled adapter and empty pipe.
 */
package com.dalrodor.nsprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalrodor.com.dalrodor.apiadapter.PrinterAutoCut;
import com.dalrodor.nsprintservice.adapters.BluetoothDeviceAdapter;
import com.dalrodor.nsprintservice.dialogs.InformationDialog;
import com.dalrodor.nsprintservice.models.BluetoothModel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    /**
     * GS v 0 header of a 384 × 384 raster: 48 bytes a row and height 0x80 + 1 × 256 = 384; finding
     * it marks where the QR starts in the output.
     */
    private static final byte[] QR_RASTER = {0x1D, 0x76, 0x30, 0, 48, 0, (byte) 0x80, 1};
    /**
     * The same three bytes as the partial cut the Bluetooth path sends.
     */
    private static final byte[] CUT = {0x1D, 0x56, 1};

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private PipedInputStream printed;
    private Intent setupIntent;
    /**
     * Kept so a test can drive the setup screen's later lifecycle steps, such as destroy.
     */
    private ActivityController<BluetoothDevicesActivity> setupScreen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The permission and the enabled adapter let connect and print get as far as the socket.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric's Bluetooth hands out one socket, which stands for the printer.
        socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // 1 << 20 = 1 048 576 bytes holds whole jobs, two copies with an 18 440-byte QR raster
        // each among them, so the writer on the test thread does not block waiting for a reader.
        printed = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
    }

    private MainActivity mainScreenFor(String address, String message) {
        MainActivity main = AppHost.startMainScreen();
        // The EC-Line Bluetooth (NS TECH) option is picked first, so the address and message set
        // next feed that printer's path.
        AppHost.click(main, "EC-Line Bluetooth (NS TECH)");
        main.edtAddress.setText(address);
        main.edtMessage.setText(message);
        return main;
    }

    private String printedText() throws IOException {
        // Reads only what has been written so far, which clears the pipe for the next read.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets and command
        // bytes can be found with indexOf.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String decodeQr(String printed, int at) throws Exception {
        // Rebuilds the 384 × 384 image from the raster after the 8-byte header at at: pixel i lies
        // in byte i / 8, bit 7 - i % 8, which works across rows because 384 dots fill exactly 48
        // bytes.
        int[] pixels = new int[384 * 384];
        for (int i = 0; i < pixels.length; i++) {
            boolean black = (printed.charAt(at + 8 + i / 8) & (0x80 >> (i % 8))) != 0;
            pixels[i] = black ? 0xFF000000 : 0xFFFFFFFF;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(384, 384, pixels)))).getText();
    }

    /**
     * Adds a device with that name and major class to the bonded set the adapter will report.
     */
    private void pair(Set<BluetoothDevice> paired, String name, String address, int majorClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        paired.add(device);
    }

    private BluetoothDevicesActivity openSetupScreen(MainActivity main) throws InterruptedException {
        Set<BluetoothDevice> paired = new HashSet<>();
        // Two printers and a phone are paired; the screen is expected to list only the two
        // printers.
        pair(paired, "NS Tech", PRINTER, BluetoothClass.Device.Major.IMAGING);
        pair(paired, "EC-Line", OTHER, BluetoothClass.Device.Major.UNCATEGORIZED);
        pair(paired, "Teléfono", "12:34:56:78:9A:BC", BluetoothClass.Device.Major.PHONE);
        shadowOf(adapter).setBondedDevices(paired);

        AppHost.click(main, "Configurar Bluetooth");
        // The main screen starts the setup screen for a result; its intent is used to build the
        // screen and later to deliver the result back.
        setupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        setupScreen = Robolectric.buildActivity(BluetoothDevicesActivity.class, new Intent(setupIntent)).setup();
        BluetoothDevicesActivity setup = setupScreen.get();
        // Waits until no DIALOG_TAG fragment is shown, which is when the device search has
        // finished.
        AppHost.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null);
        return setup;
    }

    private static BluetoothDeviceAdapter devices(BluetoothDevicesActivity setup) {
        return (BluetoothDeviceAdapter) ((RecyclerView) setup.findViewById(R.id.recycler_devices)).getAdapter();
    }

    private static View card(BluetoothDevicesActivity setup, int position) {
        RecyclerView recycler = setup.findViewById(R.id.recycler_devices);
        recycler.measure(0, 0);
        // A fixed 1080 × 1920 layout creates the view holders, so a card can be found by its
        // position.
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void setupScreenListsPrintersAndReturnsTheOneThatConnects() throws Exception {
        MainActivity main = mainScreenFor(OTHER, "");
        BluetoothDevicesActivity setup = openSetupScreen(main);

        BluetoothDeviceAdapter devices = devices(setup);
        assertEquals(2, devices.getItemCount());
        // OTHER is selected at first because it is the address the main screen already holds.
        assertEquals(OTHER, devices.getSelected().bluetoothDevice.getAddress());
        // The list order is not fixed, so the printer's index is looked up.
        int printer = devices.getDeviceList().get(0).bluetoothDevice.getAddress().equals(PRINTER) ? 0 : 1;
        assertEquals(View.VISIBLE, card(setup, 1 - printer).findViewById(R.id.image_select).getVisibility());

        card(setup, printer).performClick();
        // Picking the printer clears the check mark from the other card.
        assertEquals(View.INVISIBLE, card(setup, 1 - printer).findViewById(R.id.image_select).getVisibility());
        AppHost.click(setup, "Conectar");
        AppHost.waitFor(setup::isFinishing);

        ShadowActivity shadowSetup = shadowOf(setup);
        assertEquals(Activity.RESULT_OK, shadowSetup.getResultCode());
        assertEquals("NS Tech", shadowSetup.getResultIntent().getStringExtra("RESULT_DEVICE_NAME"));
        // The connection Conectar opened for the check is closed again before the screen finishes.
        assertFalse(socket.isConnected());
        // Delivering the result to the main screen puts the chosen printer's address into its
        // address field.
        shadowOf(main).receiveResult(setupIntent, shadowSetup.getResultCode(), shadowSetup.getResultIntent());
        assertEquals(PRINTER, main.edtAddress.getText().toString());
    }

    @Test
    public void setupScreenShowsAnErrorForARefusingPrinterAndCancelsOnBackEvenWhileConnecting() throws Exception {
        // Robolectric's socket refuses to connect once closed.
        socket.close();
        BluetoothDevicesActivity setup = openSetupScreen(mainScreenFor(PRINTER, ""));

        AppHost.click(setup, "Conectar");
        // The failed connect replaces the loading dialog with an InformationDialog carrying the
        // connection error text.
        AppHost.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") instanceof InformationDialog);
        Fragment dialog = setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        assertEquals(app.getString(R.string.connection_error_resume), dialog.getArguments().getString("MESSAGE"));
        assertFalse(setup.isFinishing());

        // Conectar starts a new connect, and going back at once must still cancel with ERROR_CODE
        // 1.
        AppHost.click(setup, "Conectar");
        setup.findViewById(R.id.imgBackToolbar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals(1, shadowOf(setup).getResultIntent().getIntExtra("ERROR_CODE", 0));
        // The screen is gone before its delayed connect comes due.
        setupScreen.pause().stop().destroy();
        // Idling two seconds runs the work still posted for the destroyed screen; the test fails
        // if any of it throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void printsTheMessageWithItsQrAndNoCut() throws Exception {
        MainActivity main = mainScreenFor(PRINTER, "Hola\nMundo");
        // After Imprimir QR, the print below is expected to carry a QR code.
        AppHost.click(main, "Imprimir QR");
        AppHost.click(main, "Conectar");
        assertTrue(socket.isConnected());
        AppHost.click(main, "Imprimir");

        String out = printedText();
        int qr = out.indexOf(text(QR_RASTER));
        // The message comes before the raster and ends in a newline, which the print path adds.
        assertTrue(out.indexOf("Hola\nMundo\n") < qr);
        assertEquals("http://192.168.1.61:8096/", decodeQr(out, qr));
        // No cut bytes appear, since this print runs without autocut.
        assertFalse(out.contains(text(CUT)));
    }

    @Test
    public void printsEachCopyWithFooterAfterTheQrAndCuts() throws Exception {
        Bundle call = new Bundle();
        call.putString("printerbrand", "QIAN");
        call.putString("printeraddress", PRINTER);
        call.putInt("function", 3);
        call.putString("data", "Ticket 7\nGracias\n");
        call.putString("qrdata", "T7");
        call.putString("footer", "Gracias\n");
        // copies 2 and autocut 1 ask for two receipts, each ending in a cut.
        call.putInt("copies", 2);
        call.putInt("autocut", PrinterAutoCut.AUTO_CUT.getType());
        AppHost.bindPrintService();
        AppHost.send(call);

        String out = printedText();
        // The first copy runs up to and including its cut; the whole output must be exactly that
        // copy twice.
        String copy = out.substring(0, out.indexOf(text(CUT)) + CUT.length);
        assertEquals(copy + copy, out);
        int qr = copy.indexOf(text(QR_RASTER));
        // The footer "Gracias\n" is removed from the data, leaving "Ticket 7\n", then comes the
        // QR, then the footer.
        assertTrue(copy.indexOf("Ticket 7\n") < qr && qr < copy.indexOf("Gracias\n"));
        // Equal first and last indexes prove that Gracias occurs once per copy.
        assertEquals(copy.indexOf("Gracias"), copy.lastIndexOf("Gracias"));
        assertEquals("T7", decodeQr(copy, qr));
    }

    @Test
    public void failedCallsAnswerWithAStatusTheMainScreenToasts() throws Exception {
        MainActivity main = mainScreenFor(PRINTER, "");
        AppHost.click(main, "Imprimir");
        // Printing before Conectar answers with the not-connected status, which the main screen
        // toasts.
        assertEquals(app.getString(R.string.bluetooth_printer_not_connected), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(false);
        main.edtMessage.setText("Hola");
        AppHost.click(main, "Imprimir");
        assertEquals("Bluetooth no activado", ShadowToast.getTextOfLatestToast());
        // Neither failed call wrote a byte to the printer.
        assertEquals(0, printed.available());
    }

    @Test
    public void aCallForAnotherPrinterDisconnectsTheFirst() {
        MainActivity main = mainScreenFor(PRINTER, "");
        AppHost.click(main, "Conectar");
        assertTrue(socket.isConnected());

        main.edtAddress.setText(OTHER);
        // Desconectar with another printer's address still closes the socket opened for PRINTER.
        AppHost.click(main, "Desconectar");
        assertFalse(socket.isConnected());
    }

    @Test
    public void bluetoothEventsOfTheCurrentPrinterReachTheController() {
        MainActivity main = mainScreenFor(PRINTER, "");
        AppHost.click(main, "Conectar");

        // An ACL event for another device changes nothing: no toast, and the socket stays open.
        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER));
        AppHost.idle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(socket.isConnected());

        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, PRINTER));
        AppHost.idle();
        assertEquals("Impresora conectada", ShadowToast.getTextOfLatestToast());
        assertTrue(socket.isConnected());

        // A disconnect event for the current printer is toasted and also closes the socket.
        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, PRINTER));
        AppHost.idle();
        assertEquals("Impresora desconectada", ShadowToast.getTextOfLatestToast());
        assertFalse(socket.isConnected());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle();
        assertEquals("Bluetooth deshabilitado", ShadowToast.getTextOfLatestToast());
    }

    private Intent acl(String action, String address) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
    }

    @Test
    public void setupScreenTakesTheCallersStyleAndFailsOnAMalformedColour() {
        // The setup screen can also be opened by its action, with title text, colour, fullscreen
        // and orientation extras from the calling app.
        Intent intent = new Intent("com.dalrodor.nsprintservice.bluetoothsetup")
                .putExtra("APP_TITLE_TEXT", "Impresora de caja")
                .putExtra("APP_TITLE_COLOR", "#3366CC")
                .putExtra("APP_FULLSCREEN", true)
                .putExtra("APP_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BluetoothDevicesActivity setup = Robolectric.buildActivity(BluetoothDevicesActivity.class, intent).setup().get();

        assertEquals("Impresora de caja", ((TextView) setup.findViewById(R.id.text_title_toolbar)).getText().toString());
        assertEquals(0xFF3366CC, ((ColorDrawable) setup.findViewById(R.id.toolbar).getBackground()).getColor());
        // Each channel of the expected status bar colour is about 80 % of the title colour's: 0x33
        // → 0x29, 0x66 → 0x52, 0xCC → 0xA3.
        assertEquals(0xFF2952A3, setup.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, setup.getRequestedOrientation());
        assertTrue((setup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Only create runs, because a colour that does not parse makes the screen finish during
        // create, cancelled with ERROR_CODE 0.
        BluetoothDevicesActivity failed = Robolectric.buildActivity(BluetoothDevicesActivity.class, intent.putExtra("APP_TITLE_COLOR", "azul")).create().get();
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals(0, shadowOf(failed).getResultIntent().getIntExtra("ERROR_CODE", -1));
    }

    @Test
    public void setupSwitchAsksToTurnBluetoothOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        BluetoothDevicesActivity setup = openSetupScreen(mainScreenFor("", ""));
        SwitchCompat bluetooth = setup.findViewById(R.id.switch_bluetooth_adapter);
        assertFalse(bluetooth.isChecked());

        // With the adapter off, tapping the switch asks the system to enable Bluetooth.
        tap(bluetooth);
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Refusing the request leaves the switch off and shows the enable error in the dialog.
        shadowOf(setup).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertFalse(bluetooth.isChecked());
        assertEquals(app.getString(R.string.bluetooth_enable_error),
                setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG").getArguments().getString("MESSAGE"));

        tap(bluetooth);
        request = shadowOf(setup).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        // Accepting once the adapter is on starts the device search.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);
        // The search shows the loading dialog, whose animation loads in the background.
        LottieAnimationView animation = setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG").getView().findViewById(R.id.animation_view);
        AppHost.waitFor(() -> animation.getComposition() != null);
        assertNotNull(animation.getComposition());
        // The search must end with the same two printers listed.
        AppHost.waitFor(() -> devices(setup).getItemCount() == 2);
        assertEquals(2, devices(setup).getItemCount());
    }

    private static void tap(View view) {
        // Marks the view pressed around the click, as a finger press would, then lets queued work
        // run.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        AppHost.idle();
    }
}
