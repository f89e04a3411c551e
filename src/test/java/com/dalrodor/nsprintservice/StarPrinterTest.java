/*
 * Exercises the app's Star printing and customer display paths against FakeStarUsbPrinter, an
 * in-memory USB printer whose transfers ShadowStarUsbDeviceConnection routes to it. A test
 * attaches a fake by model, opens the main screen, picks a printer choice and presses Conectar. It
 * then compares the bytes the fake received with bytes built independently through StarIoExt or
 * PrintContentStar. The adapter is reached by reflection on AppHost.printService, and after each
 * test it is disconnected and every fake is detached.
 */
package com.dalrodor.nsprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.dalrodor.com.dalrodor.apiadapter.star.PrintContentStar;
import com.dalrodor.com.dalrodor.apiadapter.star.StarApiController;
import com.dalrodor.com.dalrodor.apiadapter.star.StarPrinterAdapter;
import com.dalrodor.standin.FakeStarUsbPrinter;
import com.dalrodor.standin.ShadowStarUsbDeviceConnection;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.IDisplayCommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStarUsbDeviceConnection.class)
public class StarPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeStarUsbPrinter printer;
    private MainActivity main;

    @After
    public void tearDown() throws InterruptedException {
        // Null when the service holds no Star controller, and then there is nothing to disconnect.
        StarPrinterAdapter adapter = adapter();
        if (adapter != null) {
            AppHost.click(main, "Desconectar");
            AppHost.waitFor(() -> !adapter.isPrinterConnected());
        }
        // Clearing the registry also resets the fake device names, which are numbered from its
        // size.
        FakeStarUsbPrinter.detachAll();
    }

    private StarApiController controller() {
        Object owner = AppHost.printService;
        // The Star controller sits in the Elo controller when the service holds one, and otherwise
        // directly on the service.
        Object elo = ReflectionHelpers.getField(owner, "eloApiController");
        return ReflectionHelpers.getField(elo == null ? owner : elo, "starApiController");
    }

    private StarPrinterAdapter adapter() {
        StarApiController controller = controller();
        return controller == null ? null : controller.starPrinterAdapter;
    }

    private void connect(String model, String radio) throws InterruptedException {
        // The fake is attached before the screen starts, so the USB manager already lists the
        // device when Conectar is pressed.
        printer = FakeStarUsbPrinter.attach(app, model);
        main = AppHost.startMainScreen();
        AppHost.click(main, radio);
        AppHost.click(main, "Conectar");
        AppHost.waitFor(() -> adapter().isPrinterConnected());
        assertTrue(adapter().isPrinterConnected());
    }

    /**
     * What the printer receives while the app does the work.
     */
    private String received(Runnable work) throws InterruptedException {
        // Only bytes after this count are returned, and the wait ends once at least one more byte
        // has arrived; for example, 100 bytes before and 140 after give a 40-character string.
        int before = printer.received().length;
        work.run();
        AppHost.waitFor(() -> printer.received().length > before);
        byte[] all = printer.received();
        return new String(all, before, all.length - before, StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one character, so command bytes can be matched with
        // contains.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String display(Consumer<IDisplayCommandBuilder> commands) {
        IDisplayCommandBuilder builder = StarIoExt.createDisplayCommandBuilder(StarIoExt.DisplayModel.SCD222);
        commands.accept(builder);
        // The pass-through bytes for an SCD222 display are what the app is expected to send
        // through the printer.
        return text(builder.getPassThroughCommands());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starPrinterPrintsTheReceiptWithItsQrAndTheTestPage() throws Exception {
        connect("mC-Print3", "Star mC-Print3");
        main.edtMessage.setText("Venta 1\nTotal 12.34");
        AppHost.click(main, "Imprimir QR");

        // The expected receipt comes from PrintContentStar with the same text and model, so the
        // test checks the bytes sent, not the layout.
        String receipt = text(PrintContentStar.createTextReceiptData("Venta 1\nTotal 12.34", "mC-Print3", "http://192.168.1.61:8096/", ""));
        assertTrue(received(() -> AppHost.click(main, "Imprimir")).contains(receipt));

        main.edtMessage.setText("");
        String testPage = received(() -> AppHost.click(main, "Imprimir"));
        assertTrue(testPage.contains("1234567890"));

        // The adapter is kept before disconnecting, because afterwards the controller's field is
        // null.
        StarPrinterAdapter adapter = adapter();
        AppHost.click(main, "Desconectar");
        AppHost.waitFor(() -> !adapter.isPrinterConnected());
        assertFalse(adapter.isPrinterConnected());
        assertNull(controller().starPrinterAdapter);
    }

    @Test
    public void starCustomerDisplayShowsTextCutTo20Characters() throws Exception {
        connect("mC-Print3", "Star mC-Print3");

        assertTrue(received(() -> AppHost.click(main, "Encender visor")).contains(display(b -> b.appendTurnOn(true))));
        String example = received(() -> AppHost.click(main, "Texto de ejemplo"));
        assertTrue(example.contains("Prueba enviada") && example.contains("de Ejemplo Corp"));

        Bundle call = new Bundle();
        call.putString("printerbrand", "STAR_MICRONICS");
        call.putString("printermodel", "mC-Print3");
        call.putInt("function", 10);
        call.putString("cfd_text_1", "Total a pagar: 123.45 EUR");
        String cut = received(() -> AppHost.send(call));
        // Cut at 20 characters: "Total a pagar: 123.45 EUR" keeps "Total a pagar: 123.4", and the
        // check that the 21st character is gone proves the cut.
        assertTrue(cut.contains("Total a pagar: 123.4") && !cut.contains("Total a pagar: 123.45"));

        assertTrue(received(() -> AppHost.click(main, "Limpiar visor")).contains(display(IDisplayCommandBuilder::appendClearScreen)));
        assertTrue(received(() -> AppHost.click(main, "Apagar visor")).contains(display(b -> b.appendTurnOn(false))));
    }

    @Test
    public void withNoPrinterAttachedTheCallEndsInPrinterNotFound() {
        main = AppHost.startMainScreen();
        AppHost.click(main, "Star mC-Print3");
        AppHost.click(main, "Conectar");
        // Nothing is attached, so connecting ends in this toast, while the adapter still exists
        // but stays unconnected.
        assertEquals("Printer not found", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter().isPrinterConnected());
    }

    @Test
    public void eloPrinterPrintsAndOpensTheCashDrawer() throws Exception {
        connect("Star TSP143IIIU", "Elo PayPoint");
        main.edtMessage.setText("Venta 2");

        // The Elo choice prints through the same Star receipt builder, here with empty third and
        // fourth arguments.
        String receipt = text(PrintContentStar.createTextReceiptData("Venta 2", "Star TSP143IIIU", "", ""));
        assertTrue(received(() -> AppHost.click(main, "Imprimir")).contains(receipt));

        // Expected drawer bytes: StarGraphic emulation with the peripheral on channel 1.
        ICommandBuilder drawer = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic);
        drawer.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
        assertTrue(received(() -> AppHost.click(main, "Abrir cajón")).contains(text(drawer.getCommands())));
    }
}
