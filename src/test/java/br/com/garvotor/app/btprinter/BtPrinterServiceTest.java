/*
 * Runs BtPrinterService end to end against a local HTTPS PrintQueueServer and Robolectric's
 * Bluetooth shadows, driving it through the JavaScript bridge as the web page would. Robolectric
 * only records started or stopped services, so runStartedService builds the recorded service and
 * delivers one start command, and awaitStatus waits on the background polls. @After stops the
 * server, destroys any service left and closes the printer connection.
 */
package br.com.garvotor.app.btprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import br.com.garvotor.app.Start;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import server.PrintQueueServer;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PrintQueueServer server;
    private String queueUrl;
    private BtPrinterBridge bridge;
    private ServiceController<BtPrinterService> service;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, read back through port(); the key store must
        // already exist at target/queue.p12.
        server = new PrintQueueServer(0, "target/queue.p12", "changeit");
        queueUrl = "https://localhost:" + server.port() + "/impressao-termica";
        bridge = (BtPrinterBridge) shadowOf(Start.launch().getBridge().getWebView())
                .getJavascriptInterface("AndroidBtPrinter");
    }

    @After
    public void stop() {
        server.stop();
        if (service != null) service.destroy();
        BtPrinterManager.get(app).close();
    }

    /** Under Robolectric a started service is only recorded: this runs it, as Android would. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // create runs onCreate's scheduling, and the start command adds the immediate poll the
        // test waits on.
        service = Robolectric.buildService(BtPrinterService.class, started).create().startCommand(0, 1);
    }

    private JSONObject awaitStatus(BooleanSupplier done) throws Exception {
        // Checks every 25 ms for up to 400 tries, about 10 seconds, then reads the status even if
        // the condition never held, so a failing assertion shows the state reached.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        return new JSONObject(bridge.getStatus());
    }

    private void save(String pollUrl) {
        assertTrue(bridge.saveConfig("{\"pollUrl\":\"" + pollUrl + "\",\"codigo\":\"42\",\"printerAddress\":\""
                + BtPrinterBridgeTest.PRINTER + "\"}"));
    }

    @Test(timeout = 60000)
    public void printsQueuedJobsInOrderConfirmsAndCountsThem() throws Exception {
        BluetoothDevice printer = BtPrinterBridgeTest.pair(BtPrinterBridgeTest.PRINTER, "Termica",
                BluetoothClass.Device.Major.IMAGING);
        server.add("42", "primeiro\n".getBytes(StandardCharsets.UTF_8));
        server.add("42", "segundo\n".getBytes(StandardCharsets.UTF_8));
        // The service sends codigo 42, so only the first two jobs may print, and the other store's
        // queue must keep its one job.
        server.add("7", "outra loja\n".getBytes(StandardCharsets.UTF_8));
        save(queueUrl);
        bridge.startService();
        runStartedService();
        assertEquals("primeiro\nsegundo\n",
                new String(BtPrinterBridgeTest.received(printer, 17), StandardCharsets.UTF_8));
        // Confirmations follow each print, so the wait is for the server's queue to empty.
        JSONObject status = awaitStatus(() -> server.size("42") == 0);
        assertEquals(0, server.size("42"));
        assertEquals(1, server.size("7"));
        assertTrue(status.getBoolean("serviceRunning"));
        assertTrue(status.getBoolean("lastPollOk"));
        assertEquals(2, status.getInt("lastQueueCount"));
        assertEquals(2, status.getInt("printedCount"));

        server.add("42", "terceiro\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(app).clearStartedServices();
        bridge.pollNow();
        assertNotNull(shadowOf(app).getNextStartedService());
        // pollNow is expected to record a start intent; delivering it to the running service runs
        // the poll that prints the third job.
        service.startCommand(0, 2);
        assertEquals("terceiro\n", new String(BtPrinterBridgeTest.received(printer, 9), StandardCharsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void recordsAnErrorAnswerAndAnUnreachableServer() throws Exception {
        // No server context matches this path, so the GET answers 404 while the URL still passes
        // the bridge's check.
        save(queueUrl.replace("/impressao-termica", "/outra/impressao-termica"));
        bridge.startService();
        runStartedService();
        JSONObject status = awaitStatus(() -> !BtPrinterPrefs.lastError(app).isEmpty());
        assertFalse(status.getBoolean("lastPollOk"));
        assertTrue(status.getString("lastError").contains("HTTP 404"));

        // Saving restarts the running service, which then finds the server gone.
        server.stop();
        save(queueUrl);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Destroying the controller stands for the recorded stop, and the new instance then polls
        // a stopped server, whose connection is refused.
        runStartedService();
        // Waits for the 404 error to be replaced by the next one.
        status = awaitStatus(() -> !BtPrinterPrefs.lastError(app).contains("404"));
        assertFalse(status.getBoolean("lastPollOk"));
        assertTrue(status.getString("lastError").contains("refused"));
    }

    @Test
    public void stopServiceStopsItAndBootNoLongerStartsIt() throws Exception {
        save("");
        shadowOf(app).clearStartedServices();
        new BtPrinterBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService();
        assertTrue(new JSONObject(bridge.getStatus()).getBoolean("serviceRunning"));

        bridge.stopService();
        assertEquals(BtPrinterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertFalse(new JSONObject(bridge.getStatus()).getBoolean("serviceRunning"));
        shadowOf(app).clearStartedServices();
        new BtPrinterBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // stopService is expected to turn the enabled setting off too, since boot now starts
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
