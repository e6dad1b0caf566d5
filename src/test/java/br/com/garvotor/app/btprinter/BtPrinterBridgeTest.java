/*
 * Checks the AndroidBtPrinter JavaScript interface of a freshly launched app against Robolectric's
 * Bluetooth, permission and activity shadows. Asynchronous calls such as print answer by
 * evaluating JavaScript on the WebView, which awaitCallback watches. The bytes sent to the printer
 * are read from the shadow socket. pair and received are static so BtPrinterServiceTest reuses
 * them, and closePrinter closes BtPrinterManager's connection after each test.
 */
package br.com.garvotor.app.btprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import br.com.garvotor.app.Start;

import com.getcapacitor.BridgeActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterBridgeTest {
    static final String PRINTER = "00:11:22:33:44:55";

    private BridgeActivity activity;
    private WebView webView;
    private BtPrinterBridge bridge;

    @Before
    public void launch() throws Exception {
        activity = Start.launch();
        webView = activity.getBridge().getWebView();
        bridge = (BtPrinterBridge) shadowOf(webView).getJavascriptInterface("AndroidBtPrinter");
    }

    @After
    public void closePrinter() {
        BtPrinterManager.get(activity).close();
    }

    /** Grants BLUETOOTH_CONNECT and pairs a device of that major class on the enabled adapter. */
    static BluetoothDevice pair(String address, String name, int majorClass) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass is built by reflection from the raw class bits; the listing test expects
        // an IMAGING device to count as a printer and a PHONE not.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(
                BluetoothClass.class, ClassParameter.from(int.class, majorClass)));
        // The bonded set is copied and extended, so devices paired earlier in the same test stay
        // bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Reads what the printer's socket (Robolectric's one socket for every device) receives. */
    static byte[] received(BluetoothDevice printer, int length) throws IOException {
        byte[] data = new byte[length];
        // Robolectric hands out one socket for every device, so its sink holds whatever the bridge
        // wrote. readFully blocks until exactly length bytes arrive, which is why the print tests
        // carry a timeout.
        new DataInputStream(shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink())
                .readFully(data);
        return data;
    }

    private String awaitCallback(String name) throws InterruptedException {
        // Up to 200 tries 25 ms apart, about 5 seconds. Each try idles the main looper so posted
        // callbacks run, then looks for the name, quoted as a JSON string, in the last evaluated
        // script.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(JSONObject.quote(name))) return js;
            Thread.sleep(25);
        }
        throw new AssertionError("no callback " + name);
    }

    @Test
    public void infoReportsSdkBluetoothAndPermissions() throws Exception {
        assertEquals(1, bridge.getVersion());
        assertTrue(bridge.isAvailable());
        JSONObject info = new JSONObject(bridge.getInfo());
        // Expects the runner's API level to be 35; the permission stays false until pair grants
        // BLUETOOTH_CONNECT.
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getBoolean("bluetoothSupported"));
        assertFalse(info.getBoolean("bluetoothPermission"));
        pair(PRINTER, "Termica", BluetoothClass.Device.Major.IMAGING);
        info = new JSONObject(bridge.getInfo());
        assertTrue(info.getBoolean("bluetoothEnabled"));
        assertTrue(info.getBoolean("bluetoothPermission"));
    }

    @Test
    public void requestPermissionsAsksForTheMissingOnes() {
        bridge.requestPermissions();
        // Nothing is granted in this test, so both permissions are expected in one request, in
        // this order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void listPairedPrintersPutsPrintersFirstAndNamesThemByAddress() throws Exception {
        assertEquals("[]", bridge.listPairedPrinters());
        pair("AA:BB:CC:DD:EE:01", "Celular", BluetoothClass.Device.Major.PHONE);
        // An empty name stands for a device without one. The bridge is expected to show its
        // address instead and to list it first as a printer, ahead of the phone paired earlier.
        pair(PRINTER, "", BluetoothClass.Device.Major.IMAGING);
        JSONArray list = new JSONArray(bridge.listPairedPrinters());
        assertEquals(2, list.length());
        assertEquals(PRINTER, list.getJSONObject(0).getString("name"));
        assertTrue(list.getJSONObject(0).getBoolean("isPrinter"));
        assertEquals("Celular", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void saveConfigTakesOnlyHttpsQueueUrlsAndWritesOnlySentKeys() throws Exception {
        assertTrue(bridge.saveConfig("{\"pollUrl\":\"https://garvotor.example/api/impressao-termica\",\"codigo\":\"42\"}"));
        // A rejected save returns false and leaves the stored URL as it was. Plain http and an
        // https URL without the queue path are both refused.
        assertFalse(bridge.saveConfig("{\"pollUrl\":\"http://garvotor.example/api/impressao-termica\"}"));
        assertFalse(bridge.saveConfig("{\"pollUrl\":\"https://garvotor.example/api/outra\"}"));
        JSONObject config = new JSONObject(bridge.getConfig());
        assertEquals("https://garvotor.example/api/impressao-termica", config.getString("pollUrl"));
        // An empty pollUrl is accepted and clears the URL, while codigo survives because this save
        // does not send it.
        assertTrue(bridge.saveConfig("{\"pollUrl\":\"\"}"));
        config = new JSONObject(bridge.getConfig());
        assertEquals("", config.getString("pollUrl"));
        assertEquals("42", config.getString("codigo"));
    }

    @Test(timeout = 60000)
    public void printWritesTheWholePayloadToTheSavedPrinterAndCallsBack() throws Exception {
        bridge.print(Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP), "semImpressora");
        // No printer address is saved yet, so the callback is expected to report failure with this
        // message.
        assertTrue(awaitCallback("semImpressora").endsWith(",false,\"Nenhuma impressora Bluetooth selecionada\")"));

        BluetoothDevice printer = pair(PRINTER, "Termica", BluetoothClass.Device.Major.IMAGING);
        bridge.saveConfig("{\"printerAddress\":\"" + PRINTER + "\"}");
        byte[] payload = new byte[2500];
        new Random(7).nextBytes(payload);
        // 2500 bytes from a fixed seed, encoded with DEFAULT, which wraps lines; this checks that
        // wrapped Base64 is decoded and every byte reaches the printer.
        bridge.print(Base64.encodeToString(payload, Base64.DEFAULT), "cupom");
        assertArrayEquals(payload, received(printer, payload.length));
        assertTrue(awaitCallback("cupom").endsWith("(\"cupom\",true,\"\")"));
    }

    @Test(timeout = 60000)
    public void printThatFailsAgainAfterReconnectingClosesTheNewConnection() throws Exception {
        BluetoothDevice printer = pair(PRINTER, "Termica", BluetoothClass.Device.Major.IMAGING);
        bridge.saveConfig("{\"printerAddress\":\"" + PRINTER + "\"}");
        bridge.print(Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP), "primeiro");
        assertTrue(awaitCallback("primeiro").endsWith("(\"primeiro\",true,\"\")"));
        // The printer drops: the cached socket and the one the reconnect opens both fail to write.
        shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink().close();
        BluetoothSocket reopened = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(reopened).setOutputStream(new PipedOutputStream());
        // Swapping the static socket makes the connection opened on retry use reopened, whose
        // unconnected pipe also fails to write.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", reopened);
        bridge.print(Base64.encodeToString(new byte[] {2}, Base64.NO_WRAP), "segundo");
        assertTrue(awaitCallback("segundo").contains("(\"segundo\",false,"));
        // The bridge is expected to close the socket it opened for the retry.
        assertFalse(reopened.isConnected());
    }

    @Test
    public void batteryAndBluetoothSettingsOpenTheSystemScreens() {
        assertFalse(bridge.isIgnoringBatteryOptimizations());
        bridge.requestIgnoreBatteryOptimizations();
        // Robolectric records started activities instead of opening them, and they are read back
        // in order; the battery screen targets this app's package URI.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:br.com.garvotor.app", battery.getDataString());
        bridge.openBluetoothSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
