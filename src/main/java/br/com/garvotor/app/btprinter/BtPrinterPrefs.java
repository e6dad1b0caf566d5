/*
 * Stores printer and polling settings plus runtime status in one private SharedPreferences file,
 * and exposes both as JSON for the bridge. apply writes settings from a JSON object and toJson
 * reads them back with defaults. The mark and error methods update status, and statusJson reads
 * it. Writes use apply, so they reach disk asynchronously but later reads in the same process see
 * them at once.
 */
package br.com.garvotor.app.btprinter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class BtPrinterPrefs {
    private BtPrinterPrefs() {}

    /**
     * Name of the preferences file; changing it loses all saved settings and counters.
     */
    private static final String FILE = "garvotor_btprinter";

    /**
     * Storage keys; the JSON field names used by apply and toJson differ, for example
     * printerAddress maps to printer_address.
     */
    public static final String PRINTER_ADDRESS = "printer_address";
    public static final String PRINTER_NAME = "printer_name";
    public static final String POLL_URL = "poll_url";
    public static final String CODIGO = "codigo";
    public static final String DIRECT_ENABLED = "direct_enabled";
    public static final String SERVICE_ENABLED = "service_enabled";
    public static final String INTERVAL_SEC = "interval_sec";

    /**
     * Read bounds: stored values outside them are kept as saved but clamped on every read.
     */
    public static final int DEFAULT_INTERVAL_SEC = 10;
    public static final int MIN_INTERVAL_SEC = 5;
    public static final int MAX_INTERVAL_SEC = 60;

    /**
     * Status keys are private and written only through the mark and error methods.
     */
    private static final String LAST_POLL_AT = "last_poll_at";
    private static final String LAST_POLL_OK = "last_poll_ok";
    private static final String LAST_PRINT_AT = "last_print_at";
    private static final String PRINTED_COUNT = "printed_count";
    private static final String LAST_QUEUE_COUNT = "last_queue_count";
    private static final String LAST_ERROR = "last_error";
    private static final String LAST_ERROR_AT = "last_error_at";

    public static SharedPreferences sp(Context ctx) {
        // Goes through the application context, so any Context, including an activity, yields the
        // same file.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String printerAddress(Context ctx) {
        return sp(ctx).getString(PRINTER_ADDRESS, "");
    }

    public static String printerName(Context ctx) {
        return sp(ctx).getString(PRINTER_NAME, "");
    }

    public static String pollUrl(Context ctx) {
        return sp(ctx).getString(POLL_URL, "");
    }

    public static boolean directEnabled(Context ctx) {
        // Defaults to true when never saved.
        return sp(ctx).getBoolean(DIRECT_ENABLED, true);
    }

    public static boolean serviceEnabled(Context ctx) {
        SharedPreferences prefs = sp(ctx);
        // Until the flag is explicitly saved, the service counts as enabled exactly when a printer
        // address is stored.
        if (!prefs.contains(SERVICE_ENABLED)) {
            return !prefs.getString(PRINTER_ADDRESS, "").isEmpty();
        }
        return prefs.getBoolean(SERVICE_ENABLED, false);
    }

    public static int intervalSec(Context ctx) {
        int value = sp(ctx).getInt(INTERVAL_SEC, DEFAULT_INTERVAL_SEC);
        // Clamp example: 3 reads as 5, 120 reads as 60, and 10 stays 10.
        return Math.max(MIN_INTERVAL_SEC, Math.min(MAX_INTERVAL_SEC, value));
    }

    public static void setServiceEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(SERVICE_ENABLED, enabled).apply();
    }

    public static void apply(Context ctx, JSONObject o) {
        SharedPreferences.Editor e = sp(ctx).edit();
        if (o.has("printerAddress")) e.putString(PRINTER_ADDRESS, o.optString("printerAddress", ""));
        if (o.has("printerName")) e.putString(PRINTER_NAME, o.optString("printerName", ""));
        if (o.has("pollUrl")) e.putString(POLL_URL, o.optString("pollUrl", ""));
        if (o.has("codigo")) e.putString(CODIGO, o.optString("codigo", ""));
        if (o.has("directEnabled")) e.putBoolean(DIRECT_ENABLED, o.optBoolean("directEnabled", true));
        // Stored unclamped; a non-numeric value becomes the default 10, and the range is applied
        // only by intervalSec on read.
        if (o.has("intervalSec")) e.putInt(INTERVAL_SEC, o.optInt("intervalSec", DEFAULT_INTERVAL_SEC));
        e.apply();
    }

    public static JSONObject toJson(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences prefs = sp(ctx);
            o.put("printerAddress", prefs.getString(PRINTER_ADDRESS, ""));
            o.put("printerName", prefs.getString(PRINTER_NAME, ""));
            o.put("pollUrl", prefs.getString(POLL_URL, ""));
            o.put("codigo", prefs.getString(CODIGO, ""));
            // Fields with defaults or clamping go through the getters, so this JSON matches what
            // those getters return.
            o.put("directEnabled", directEnabled(ctx));
            o.put("serviceEnabled", serviceEnabled(ctx));
            o.put("intervalSec", intervalSec(ctx));
        } catch (Exception ignored) {}
        return o;
    }

    public static void markPoll(Context ctx, boolean ok) {
        sp(ctx).edit()
                .putLong(LAST_POLL_AT, System.currentTimeMillis())
                .putBoolean(LAST_POLL_OK, ok)
                .apply();
    }

    public static void markQueue(Context ctx, int queueCount) {
        sp(ctx).edit().putInt(LAST_QUEUE_COUNT, queueCount).apply();
    }

    public static void markPrinted(Context ctx, int count) {
        SharedPreferences prefs = sp(ctx);
        // Adds count to the running total, which starts at 0; markPrinted with 3 on a total of 7
        // stores 10.
        prefs.edit()
                .putLong(LAST_PRINT_AT, System.currentTimeMillis())
                .putInt(PRINTED_COUNT, prefs.getInt(PRINTED_COUNT, 0) + count)
                .apply();
    }

    public static void setError(Context ctx, String error) {
        sp(ctx).edit()
                .putString(LAST_ERROR, error == null ? "" : error)
                .putLong(LAST_ERROR_AT, System.currentTimeMillis())
                .apply();
    }

    public static void clearError(Context ctx) {
        // Only the message is cleared; last_error_at keeps the time of the previous error.
        sp(ctx).edit().putString(LAST_ERROR, "").apply();
    }

    public static String lastError(Context ctx) {
        return sp(ctx).getString(LAST_ERROR, "");
    }

    public static JSONObject statusJson(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences prefs = sp(ctx);
            o.put("serviceEnabled", serviceEnabled(ctx));
            // serviceRunning comes from the service's in-process state, not from preferences.
            o.put("serviceRunning", BtPrinterService.isRunning());
            // Timestamps are epoch milliseconds, and 0 means the event has not happened yet.
            o.put("lastPollAt", prefs.getLong(LAST_POLL_AT, 0));
            o.put("lastPollOk", prefs.getBoolean(LAST_POLL_OK, false));
            o.put("lastPrintAt", prefs.getLong(LAST_PRINT_AT, 0));
            o.put("printedCount", prefs.getInt(PRINTED_COUNT, 0));
            o.put("lastQueueCount", prefs.getInt(LAST_QUEUE_COUNT, 0));
            o.put("lastError", prefs.getString(LAST_ERROR, ""));
            o.put("lastErrorAt", prefs.getLong(LAST_ERROR_AT, 0));
        } catch (Exception ignored) {}
        return o;
    }
}
