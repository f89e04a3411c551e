package com.dalrodor.nsprintservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host here, Robolectric: the app, the main screen with its bound print
 * service, and the Bluetooth setup screen opened with the main screen's own button. Each screen
 * is written as a PNG to target/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.startMainScreen();
        snapshot(main, "main-screen");

        AppHost.click(main, "Configurar Bluetooth");
        Intent setupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        BluetoothDevicesActivity setup = Robolectric.buildActivity(BluetoothDevicesActivity.class, setupIntent).setup().get();
        AppHost.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null);
        snapshot(setup, "bluetooth-setup-screen");
    }

    private static void snapshot(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + name + ".png");
    }
}
