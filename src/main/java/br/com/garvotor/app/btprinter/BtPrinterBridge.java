/*
 * Exposes methods to JavaScript in a WebView covering device and permission info, paired-device
 * listing, configuration through BtPrinterPrefs, control of BtPrinterService, and raw printing
 * through the BtPrinterManager singleton. Calls that show dialogs or settings screens are posted
 * to the activity's UI thread. Print jobs run one at a time on a private executor and report back
 * by evaluating a global JavaScript callback on the WebView. Saving configuration stops a running
 * service and then calls startIfEnabled again, and the constructor also calls startIfEnabled once.
 */
package br.com.garvotor.app.btprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte JS para a WebView do app Android.
 * Imprime via Bluetooth Classic (SPP) e controla o serviço de polling da fila.
 */
public class BtPrinterBridge {
    private static final String TAG = "BtPrinterBridge";
    private static final int VERSION = 1;
    /**
     * Request code for the permission dialog; the result is delivered to the activity, not to this
     * class.
     */
    private static final int REQ_PERMISSIONS = 41071;

    private final Activity activity;
    /**
     * Application context used for prefs, permission checks and system services; only dialogs and
     * settings screens use the Activity.
     */
    private final Context ctx;
    private final WebView webView;
    /**
     * A single thread, so print calls run in the order received and never block the JavaScript
     * interface thread.
     */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    public BtPrinterBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.ctx = activity.getApplicationContext();
        this.webView = webView;
        // Creating the bridge is enough to start polling when the preferences say the service is
        // enabled.
        BtPrinterService.startIfEnabled(ctx);
    }

    @JavascriptInterface
    public int getVersion() { return VERSION; }

    @JavascriptInterface
    public boolean isAvailable() { return true; }

    @JavascriptInterface
    public String getInfo() {
        JSONObject o = new JSONObject();
        try {
            BluetoothAdapter adapter = BtPrinterManager.get(ctx).adapter();
            boolean supported = adapter != null;
            boolean enabled = false;
            // isEnabled is guarded on its own, so a failure there leaves bluetoothEnabled false
            // and the other fields still filled; any later JSON failure can return a partial
            // object.
            try { if (adapter != null) enabled = adapter.isEnabled(); } catch (Throwable ignored) {}
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("bluetoothSupported", supported);
            o.put("bluetoothEnabled", enabled);
            o.put("bluetoothPermission", hasBluetoothPermission());
            o.put("notificationPermission", hasNotificationPermission());
            o.put("batteryOptimizationIgnored", isIgnoringBatteryOptimizations());
        } catch (Exception ignored) {}
        return o.toString();
    }

    @JavascriptInterface
    public void requestPermissions() {
        List<String> needed = new ArrayList<>();
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12; below that
        // hasBluetoothPermission already reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // POST_NOTIFICATIONS exists only from API 33, so earlier versions never ask for it.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The call gives no result either way; JavaScript has to read getInfo again to see what
        // was granted.
        if (needed.isEmpty()) return;
        // The permission dialog is requested on the UI thread, while JavaScript interface calls
        // arrive on a background thread.
        activity.runOnUiThread(() ->
                ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), REQ_PERMISSIONS));
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public String listPairedPrinters() {
        JSONArray printers = new JSONArray();
        JSONArray others = new JSONArray();
        BluetoothAdapter adapter = BtPrinterManager.get(ctx).adapter();
        // Without an adapter or permission the result is an empty array rather than an error.
        if (adapter == null || !hasBluetoothPermission()) return printers.toString();
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            for (BluetoothDevice d : bonded) {
                JSONObject item = new JSONObject();
                BluetoothClass cls = d.getBluetoothClass();
                // A device counts as a printer only when its major class is IMAGING; devices with
                // no class go into the others list.
                boolean isPrinter = cls != null
                        && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
                String name = d.getName();
                // Unnamed devices use their MAC address as the name, so every entry has a label.
                if (name == null || name.isEmpty()) name = d.getAddress();
                item.put("name", name);
                item.put("address", d.getAddress());
                item.put("isPrinter", isPrinter);
                if (isPrinter) printers.put(item); else others.put(item);
            }
        } catch (SecurityException e) {
            // On an exception the loop stops, but the devices collected so far are still returned.
            Log.w(TAG, "Sem permissão para listar pareados", e);
        } catch (Exception e) {
            Log.e(TAG, "listPairedPrinters", e);
        }
        // Impressoras primeiro; os demais aparelhos pareados em seguida.
        for (int i = 0; i < others.length(); i++) printers.put(others.opt(i));
        return printers.toString();
    }

    @JavascriptInterface
    public String getConfig() {
        return BtPrinterPrefs.toJson(ctx).toString();
    }

    @JavascriptInterface
    public boolean saveConfig(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Only a present pollUrl is checked; a rejected URL fails the whole save and nothing
            // is written.
            if (o.has("pollUrl") && !isAllowedPollUrl(o.optString("pollUrl", ""))) {
                Log.w(TAG, "pollUrl recusada");
                return false;
            }
            // Only keys present in the JSON are written, so a partial object leaves the other
            // settings as they were.
            BtPrinterPrefs.apply(ctx, o);
            if (BtPrinterService.isRunning()) {
                BtPrinterService.stop(ctx);   // recria o serviço com a nova configuração
            }
            // After the stop above, startIfEnabled decides from the saved flags whether the
            // service comes back.
            BtPrinterService.startIfEnabled(ctx);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveConfig", e);
            return false;
        }
    }

    @JavascriptInterface
    public String getStatus() {
        return BtPrinterPrefs.statusJson(ctx).toString();
    }

    @JavascriptInterface
    public void startService() {
        // The flag is written before starting so startIfEnabled sees it, and the old error is
        // cleared so status stops showing it.
        BtPrinterPrefs.setServiceEnabled(ctx, true);
        BtPrinterPrefs.clearError(ctx);
        BtPrinterService.startIfEnabled(ctx);
    }

    @JavascriptInterface
    public void pollNow() {
        BtPrinterService.pollNow(ctx);
    }

    @JavascriptInterface
    public void stopService() {
        // The flag is cleared first so later startIfEnabled calls, from boot, a new bridge or
        // saveConfig, do not bring the service back.
        BtPrinterPrefs.setServiceEnabled(ctx, false);
        BtPrinterService.stop(ctx);
    }

    @JavascriptInterface
    public void print(String base64, String callbackName) {
        printExecutor.execute(() -> {
            boolean ok = false;
            String err = "";
            try {
                // A null payload decodes to zero bytes; invalid Base64 throws
                // IllegalArgumentException, which is caught and reported through the callback.
                byte[] data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
                // The address is read from prefs when the job runs, not when print was called.
                BtPrinterManager.get(ctx).print(BtPrinterPrefs.printerAddress(ctx), data);
                ok = true;
            } catch (Exception e) {
                // getMessage can be null; callback turns that into an empty string.
                err = e.getMessage();
                Log.e(TAG, "print", e);
            }
            // Runs on success and on failure, always with the callbackName the caller passed.
            callback(callbackName, ok, err);
        });
    }

    @JavascriptInterface
    public boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or any thrown error reports false.
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public void requestIgnoreBatteryOptimizations() {
        activity.runOnUiThread(() -> {
            try {
                // The per-package request dialog is tried first; if starting it throws, the
                // general battery optimization list is opened instead.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + ctx.getPackageName()));
                activity.startActivity(i);
            } catch (Exception e) {
                try { activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void openBluetoothSettings() {
        activity.runOnUiThread(() -> {
            try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
            catch (Exception ignored) {}
        });
    }

    private boolean hasBluetoothPermission() {
        // Before Android 12, connecting needs only install-time permissions, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        try {
            return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Aceita URL vazia ou HTTPS cujo caminho termine no endpoint de polling. */
    private static boolean isAllowedPollUrl(String url) {
        // An empty string is accepted, which lets the caller clear the poll URL.
        if (url.isEmpty()) return true;
        try {
            URL u = new URL(url);
            // An https URL with path /api/impressao-termica passes. The same path over http, or
            // with a trailing slash, fails. A query string does not matter because getPath
            // excludes it.
            return "https".equals(u.getProtocol())
                    && u.getPath().endsWith("/impressao-termica");
        } catch (Exception e) {
            return false;
        }
    }

    private void callback(String name, boolean ok, String err) {
        // The guard makes this a no-op when the page has no global handler; name and error are
        // JSON-quoted so they embed as JavaScript string literals.
        String js = "window.__garvotorAndroidPrinterCb && window.__garvotorAndroidPrinterCb("
                + JSONObject.quote(name == null ? "" : name) + ","
                + ok + ","
                + JSONObject.quote(err == null ? "" : err) + ")";
        // evaluateJavascript runs on the UI thread via post, because this is called from the print
        // executor.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
