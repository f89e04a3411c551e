package com.dalrodor.nsprintservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the tests and the start: it creates PrintService
 * and hands its binder to each bindService for its component, and grants the Bluetooth
 * permission that a device gives apps that target API 30.
 */
final class AppHost {
    static PrintService printService;

    static PrintService bindPrintService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printService = Robolectric.buildService(PrintService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrintService.class), printService.onBind(new Intent()));
        return printService;
    }

    static MainActivity startMainScreen() {
        bindPrintService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Sends a call to the bound print service, as another app does, and lets it work.
     */
    static void send(Bundle call) {
        try {
            new Messenger(printService.onBind(new Intent())).send(Message.obtain(null, PrintService.NS_SERVICE_CALL, call));
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Clicks the button with that label, as a person would, and lets the app work.
     */
    static void click(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass until the condition holds, for delayed work and for answers that come from
     * other threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
