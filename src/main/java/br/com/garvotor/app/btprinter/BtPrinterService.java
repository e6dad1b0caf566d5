/*
 * Runs as a foreground service that fetches queued print jobs over HTTP on one background thread
 * and sends each job's bytes to the saved Bluetooth printer through BtPrinterManager. onCreate
 * shows the ongoing notification, raises the shared running flag and schedules poll at the
 * interval from BtPrinterPrefs. Every onStartCommand adds one immediate poll on that same thread,
 * so polls never overlap. Each poll writes its outcome, queue size, printed count and last error
 * back into BtPrinterPrefs.
 */
package br.com.garvotor.app.btprinter;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import br.com.garvotor.app.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço em primeiro plano que consulta a fila de impressão e imprime cada trabalho na
 * impressora Bluetooth salva.
 *
 * - GET pollUrl?codigo=… responde {"jobs":[{"id":"…","data":"<Base64>"}]}.
 * - Cada trabalho impresso é confirmado com POST em pollUrl (codigo e id), para não ser impresso
 *   de novo. Um trabalho que falha fica na fila.
 */
public class BtPrinterService extends Service {
    private static final String CHANNEL_ID = "btprinter";
    private static final int NOTIFICATION_ID = 41072;
    private static final int TIMEOUT_MS = 15000;

    /**
     * Static so callers without the instance can ask; volatile so a read on any thread sees the
     * latest write from onCreate or onDestroy.
     */
    private static volatile boolean running;

    private ScheduledExecutorService poller;

    public static boolean isRunning() { return running; }

    public static void startIfEnabled(Context ctx) {
        // With the setting off no intent is sent, so pollNow also does nothing then, even for a
        // running service.
        if (!BtPrinterPrefs.serviceEnabled(ctx)) return;
        ContextCompat.startForegroundService(ctx, new Intent(ctx, BtPrinterService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, BtPrinterService.class));
    }

    /** Every start command polls at once, so this wakes a running service or starts it. */
    public static void pollNow(Context ctx) {
        startIfEnabled(ctx);
    }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("Impressora Bluetooth").build());
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon_config_sample)
                .setContentTitle("Impressão automática ativa")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, n);
        int interval = BtPrinterPrefs.intervalSec(this);
        poller = Executors.newSingleThreadScheduledExecutor();
        // The delay runs from the end of one poll to the start of the next, so a slow server never
        // stacks runs; scheduleWithFixedDelay rejects an interval of zero or less.
        poller.scheduleWithFixedDelay(this::poll, interval, interval, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Android runs onCreate before the first start command, so poller exists here.
        // START_STICKY has the system recreate the service after killing it; the intent is unused,
        // so a null one then is harmless.
        poller.execute(this::poll);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        poller.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void poll() {
        String url = BtPrinterPrefs.pollUrl(this);
        if (url.isEmpty()) return;
        String codigo = Uri.encode(BtPrinterPrefs.sp(this).getString(BtPrinterPrefs.CODIGO, ""));
        boolean polled = false;
        try {
            JSONArray jobs = new JSONObject(request("GET", url + "?codigo=" + codigo, null)).getJSONArray("jobs");
            // From here the poll counts as successful even if a print below fails.
            polled = true;
            BtPrinterPrefs.markPoll(this, true);
            BtPrinterPrefs.markQueue(this, jobs.length());
            // Jobs go in the server's order, and each is confirmed only after its print call
            // returns. The first exception ends the loop, so every later job also waits for the
            // next poll.
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                byte[] data = Base64.decode(job.getString("data"), Base64.DEFAULT);
                BtPrinterManager.get(this).print(BtPrinterPrefs.printerAddress(this), data);
                BtPrinterPrefs.markPrinted(this, 1);
                request("POST", url, "codigo=" + codigo + "&id=" + Uri.encode(job.getString("id")));
            }
        } catch (Exception e) {
            // The job that failed stays queued and is tried again at the next poll.
            if (!polled) BtPrinterPrefs.markPoll(this, false);
            BtPrinterPrefs.setError(this, e.getMessage());
        }
    }

    private static String request(String method, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Any status outside 200–299 fails, since 404 / 100 is 4. The message keeps the code
            // and URL, and poll stores it as the last error.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " em " + url);
            // The \\A delimiter makes the whole body one token; an empty body has none and gives
            // an empty string.
            Scanner body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } finally {
            c.disconnect();
        }
    }
}
