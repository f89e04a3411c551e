/*
 * Checks what the app sets up when it starts under Robolectric: the error log file written through
 * Timber, the main screen's reaction to status and text broadcasts, and the print service's
 * notification and its handling of calls that lack data. setUp rebuilds Timber's trees by running
 * the application's onCreate again. AppHost binds the service and starts the screen, so calls and
 * clicks travel the same path as on a device.
 */
package com.dalrodor.nsprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodor.nsprintservice.utils.BluetoothHelper;
import com.dalrodor.nsprintservice.utils.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        // Removing every tree before onCreate plants them again keeps trees from earlier tests
        // from logging a second time.
        Timber.uprootAll();
        app = RuntimeEnvironment.getApplication();
        app.onCreate();
    }

    @Test
    public void errorsWithAThrowableLandInTheDatedLogFile() throws Exception {
        // Three calls: an error without a throwable, a debug message with one, and an error with
        // one; only the last is expected in the file.
        Timber.e("Sin excepción");
        Timber.d(new IllegalStateException("depuración"), "Depuración");
        Timber.e(new IllegalStateException("impresora caída"), "Fallo al imprimir");

        File logs = app.getExternalFilesDir("Logs");
        // Polls for up to 20 s, since the entry need not be in the file when Timber.e returns.
        AppHost.waitFor(() -> log(logs).contains("impresora caída"));
        String log = log(logs);
        // A device-information block is written before the first error entry.
        assertTrue(log.indexOf("Info Dispositivo") < log.indexOf("Fallo al imprimir"));
        assertFalse(log.contains("Sin excepción"));
        assertFalse(log.contains("Depuración"));
    }

    /**
     * Reads the folder's one file; with zero or several files it returns an empty string, so the
     * wait runs out and the assertions fail.
     */
    private static String log(File folder) {
        File[] files = folder.listFiles();
        try {
            return files.length == 1 ? new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void mainScreenToastsStatusAndTakesReceivedText() {
        MainActivity main = AppHost.startMainScreen();

        // A DEVICE_CONNECTED status is toasted as Impresora conectada, and a connection error as
        // the connection_error_resume text.
        BluetoothHelper.sendBluetoothBroadcast(app, ErrorCode.DEVICE_CONNECTED);
        AppHost.idle();
        assertEquals("Impresora conectada", ShadowToast.getTextOfLatestToast());
        BluetoothHelper.sendBluetoothBroadcast(app, ErrorCode.DEVICE_CONNECTION_ERROR);
        AppHost.idle();
        assertEquals(app.getString(R.string.connection_error_resume), ShadowToast.getTextOfLatestToast());

        // The datos extra of a DataText broadcast replaces the text of the message field.
        app.sendBroadcast(new Intent("com.dalrodor.DataText").putExtra("datos", "Texto recibido"));
        AppHost.idle();
        assertEquals("Texto recibido", main.edtMessage.getText().toString());
    }

    @Test
    public void servicePostsItsNotificationAndIgnoresIncompleteCalls() throws Exception {
        AppHost.bindPrintService();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Binding is enough for the service to have posted its notification under
        // NS_NOTIFICATION_ID.
        Notification notification = shadowOf(notifications).getNotification(PrintService.NS_NOTIFICATION_ID);
        assertEquals("ns.print.service.channel", notification.getChannelId());
        assertEquals("NS PRINT SERVICE", shadowOf(notification).getContentTitle());

        // Robolectric's Bluetooth starts off, so a complete Bluetooth call answers BLUETOOTH_NOT_ENABLED.
        for (String[] call : new String[][]{{"EPSON", "", "00:11:22:33:44:55"}, {"NS TECH", "", ""},
                {"STAR_MICRONICS", "", ""}, {"STAR_MICRONICS", "SM-S220", ""}}) {
            AppHost.send(call(call));
        }
        // None of the four calls above produced a broadcast or a toast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(ShadowToast.getLatestToast());

        AppHost.send(call(new String[]{"STAR_MICRONICS", "SM-S220", "00:11:22:33:44:55"}));
        assertEquals(ErrorCode.BLUETOOTH_NOT_ENABLED.value, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("MESSAGE_CODE", -1));
    }

    /**
     * Builds a call bundle with brand, model, address and function 1.
     */
    private static Bundle call(String[] brandModelAddress) {
        Bundle bundle = new Bundle();
        bundle.putString("printerbrand", brandModelAddress[0]);
        bundle.putString("printermodel", brandModelAddress[1]);
        bundle.putString("printeraddress", brandModelAddress[2]);
        bundle.putInt("function", 1);
        return bundle;
    }
}
