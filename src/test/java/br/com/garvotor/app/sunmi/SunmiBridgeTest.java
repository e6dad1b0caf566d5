/*
 * Checks that SunmiBridge passes print calls to the device's printer service once one is bound,
 * and that without one it reports unavailable and ignores calls. Robolectric is told to bind the
 * service intent to PrinterServiceStandIn, which records each call it gets, and the test compares
 * that record with the expected sequence.
 */
package br.com.garvotor.app.sunmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import br.com.garvotor.app.Start;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SunmiBridgeTest {
    private static SunmiBridge launch() throws Exception {
        SunmiBridge bridge = (SunmiBridge) shadowOf(Start.launch().getBridge().getWebView())
                .getJavascriptInterface("AndroidSunmi");
        // Idling the main looper delivers the connection for the bind the bridge made, so
        // isAvailable sees it.
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    private static void print(SunmiBridge sunmi) {
        sunmi.printerInit();
        sunmi.setAlignment(1);
        sunmi.setFontSize(28f);
        sunmi.setFontBold(true);
        sunmi.printText("Pedido 12\n");
        sunmi.lineWrap(3);
        sunmi.printQRCode("https://garvotor.example/p/12", 8, 2);
        sunmi.cutPaper();
    }

    @Test
    public void callsReachTheDevicePrinterServiceInOrder() throws Exception {
        PrinterServiceStandIn printer = new PrinterServiceStandIn();
        Intent device = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                device, new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), printer);
        SunmiBridge sunmi = launch();
        assertTrue(sunmi.isAvailable());
        print(sunmi);
        // setFontBold and cutPaper are expected to reach the service as these raw byte sequences
        // through sendRAWData, in call order.
        assertEquals(Arrays.asList("init", "align 1", "size 28.0", "raw 1b 45 01", "text Pedido 12\n", "wrap 3",
                "qr https://garvotor.example/p/12 8 2", "raw 1d 56 42 00"), printer.receipt);
    }

    @Test
    public void withoutThePrinterServiceNothingIsAvailableAndCallsDoNothing() throws Exception {
        SunmiBridge sunmi = launch();
        assertFalse(sunmi.isAvailable());
        // Without a bound service every call must return without throwing; reaching the end is the
        // check.
        print(sunmi);
    }
}
