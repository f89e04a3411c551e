/*
 * Drives the main screen through AppHost with the Elo PayPoint choice made, then checks the
 * in-memory Elo barcode reader and customer display that the app controls. Each test clicks
 * buttons by their labels and reads state back from the DeviceManager instance, which getInstance
 * keeps one of per application context. Codes enter through scan(), which hands bytes to the
 * reader and then calls AppHost.idle() before any assertion reads edtMessage.
 */
package com.dalrodor.nsprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elo.device.DeviceManager;
import com.elo.device.enums.EloPlatform;
import com.elo.device.peripherals.BarCodeReader;
import com.elo.device.peripherals.CFD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EloPeripheralsTest {
    private MainActivity main;
    private DeviceManager payPoint;

    @Before
    public void setUp() throws Exception {
        main = AppHost.startMainScreen();
        AppHost.click(main, "Elo PayPoint");
        payPoint = DeviceManager.getInstance(EloPlatform.PAYPOINT_2, RuntimeEnvironment.getApplication());
    }

    private void scan(String code) {
        // The code goes in as US-ASCII bytes, and the reader passes them on only while it is
        // enabled and has a callback set.
        payPoint.getBarCodeReader().scan(code.getBytes(StandardCharsets.US_ASCII));
        AppHost.idle();
    }

    @Test
    public void scannedCodesReachTheMainScreenWhileTheReaderIsOn() {
        // Turned on before any reply target is set, the reader drops its codes.
        AppHost.click(main, "Activar lector");
        scan("7501031311200");
        assertEquals("", main.edtMessage.getText().toString());

        AppHost.click(main, "Iniciar lector");
        AppHost.click(main, "Activar lector");
        BarCodeReader reader = payPoint.getBarCodeReader();
        assertTrue(reader.isEnabled());

        scan("7501031311309");
        assertEquals("7501031311309", main.edtMessage.getText().toString());
        // A code starting with TRGM0 leaves the previous code on screen, even while the reader is
        // on.
        scan("TRGM0 7501031311316");
        assertEquals("7501031311309", main.edtMessage.getText().toString());

        AppHost.click(main, "Desactivar lector");
        assertFalse(reader.isEnabled());
        // With the reader off, the scan is dropped and the last shown code remains.
        scan("7501031311323");
        assertEquals("7501031311309", main.edtMessage.getText().toString());
    }

    @Test
    public void customerDisplayShowsLinesCutTo16Characters() {
        CFD display = payPoint.getCfd();
        AppHost.click(main, "Encender visor");
        assertTrue(display.isBacklightOn());

        main.edtMessage.setText("Total a pagar 12.50");
        AppHost.click(main, "Texto línea 1");
        // Cut to 16 characters: the 19-character text keeps "Total a pagar 12" and loses ".50".
        assertEquals("Total a pagar 12", display.getLine(1));
        main.edtMessage.setText("Gracias por su compra");
        AppHost.click(main, "Texto línea 2");
        assertEquals("Gracias por su c", display.getLine(2));
        assertEquals("Total a pagar 12", display.getLine(1));

        AppHost.click(main, "Texto de ejemplo");
        assertEquals("Prueba enviada", display.getLine(1));
        assertEquals("de Ejemplo Corp", display.getLine(2));

        AppHost.click(main, "Limpiar visor");
        // Joining both lines checks that both are empty in one assertion.
        assertEquals("", display.getLine(1) + display.getLine(2));
        AppHost.click(main, "Texto de ejemplo");
        AppHost.click(main, "Apagar visor");
        // Turning the display off after the sample text also blanks both lines, and the backlight
        // goes off.
        assertEquals("", display.getLine(1) + display.getLine(2));
        assertFalse(display.isBacklightOn());
    }
}
