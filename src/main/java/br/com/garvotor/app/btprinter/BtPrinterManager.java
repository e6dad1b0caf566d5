/*
 * Holds one process-wide Bluetooth RFCOMM connection to a printer and writes raw bytes to it.
 * print connects on demand, reusing the socket when it is already open to the same address. It
 * writes in chunks, retries once after a write failure on a reused connection, and then schedules
 * the socket to close when idle. Connection state lives in instance fields guarded by the instance
 * lock, so print, close and the scheduled idle close never interleave.
 */
package br.com.garvotor.app.btprinter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gerencia a conexão Bluetooth Classic (SPP) com a impressora térmica e a escrita dos
 * bytes RAW. A conexão fica em cache e é fechada após ~45s sem uso.
 *
 * - Protocolo: SPP 00001101-0000-1000-8000-00805F9B34FB (RFCOMM).
 * - Singleton com métodos sincronizados, para que as gravações não se misturem.
 */
@SuppressLint("MissingPermission")
public final class BtPrinterManager {

    private static final String TAG = "BtPrinterManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Each chunk is flushed and followed by a 10 ms pause; a 2500-byte job goes out as 1024, 1024
     * and 452 bytes with two pauses.
     */
    private static final int CHUNK_SIZE = 1024;
    /**
     * Each successful print restarts this countdown.
     */
    private static final long IDLE_CLOSE_SEC = 45;

    /**
     * Created lazily in get and holds only the application context, so the static reference does
     * not keep an activity.
     */
    private static BtPrinterManager instance;

    private final Context ctx;
    /**
     * Runs the idle close through the synchronized close, so it waits for any print in progress.
     */
    private final ScheduledExecutorService idleExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Connection state: socket, out and connectedAddress are set together in ensureConnected and
     * cleared together in closeInternal.
     */
    private BluetoothSocket socket;
    private OutputStream out;
    private String connectedAddress;
    private ScheduledFuture<?> idleTask;

    private BtPrinterManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public static synchronized BtPrinterManager get(Context ctx) {
        if (instance == null) instance = new BtPrinterManager(ctx);
        return instance;
    }

    public BluetoothAdapter adapter() {
        try {
            // Returns null when the service is missing or the lookup throws; callers treat that as
            // no Bluetooth.
            BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            return mgr != null ? mgr.getAdapter() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Imprime os bytes RAW no MAC informado, conectando se necessário. */
    public synchronized void print(String address, byte[] bytes) throws IOException {
        if (address == null || address.isEmpty()) {
            throw new IOException("Nenhuma impressora Bluetooth selecionada");
        }
        // Recorded before connecting: only a write failure on a reused connection is retried, and
        // a fresh connection that fails is closed and the error thrown.
        boolean hadConnection = isConnectedTo(address);
        ensureConnected(address);
        try {
            write(bytes);
        } catch (IOException e) {
            // Conexão pode ter caído (impressora desligou): reconecta uma vez.
            closeInternal();
            if (!hadConnection) throw e;
            Log.w(TAG, "Falha na escrita, reconectando: " + e.getMessage());
            ensureConnected(address);
            // A second failure closes the new connection too and propagates to the caller.
            try {
                write(bytes);
            } catch (IOException retryError) {
                closeInternal();
                throw retryError;
            }
        }
        // Reached only after a successful write; on failure closeInternal has already cancelled
        // any idle timer.
        scheduleIdleClose();
    }

    public synchronized void close() {
        closeInternal();
    }

    private boolean isConnectedTo(String address) {
        // A match needs the same address, an output stream and a connected socket; anything else
        // forces a full reconnect.
        return socket != null && out != null
                && address.equals(connectedAddress)
                && socket.isConnected();
    }

    private void ensureConnected(String address) throws IOException {
        if (isConnectedTo(address)) return;
        // Any previous socket, possibly to another printer, is dropped first so only one
        // connection is held.
        closeInternal();
        BluetoothAdapter adapter = adapter();
        if (adapter == null) throw new IOException("Este aparelho não tem Bluetooth");
        if (!adapter.isEnabled()) throw new IOException("Bluetooth desligado");
        BluetoothDevice device;
        try {
            // Malformed MAC strings raise IllegalArgumentException, which is turned into an
            // IOException so callers handle one exception type.
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new IOException("Endereço de impressora inválido");
        }
        // An active discovery slows connecting, so it is cancelled; failures here are ignored.
        try { adapter.cancelDiscovery(); } catch (Throwable ignored) {}

        try {
            socket = connectWithFallbacks(device);
            // If getOutputStream throws, socket stays set with out null, so the next
            // ensureConnected fails isConnectedTo and closes it.
            out = socket.getOutputStream();
            connectedAddress = address;
            Log.i(TAG, "Conectado a " + address);
        } catch (SecurityException e) {
            throw new IOException("Permissão de Bluetooth não concedida");
        }
    }

    /** SPP com retentativas: seguro → inseguro → reflexão no canal 1. */
    private BluetoothSocket connectWithFallbacks(BluetoothDevice device) throws IOException {
        BluetoothSocket s = null;
        // 1) RFCOMM seguro com o UUID padrão.
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            return s;
        } catch (IOException e) {
            // The secure attempt's error is discarded; only later errors become the cause.
            closeQuietly(s);
        }
        // 2) RFCOMM inseguro com o mesmo UUID.
        IOException lastError;
        try {
            s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            lastError = e;
        }
        // 3) Reflexão: canal RFCOMM 1.
        try {
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            // Calls the hidden createRfcommSocket(int) on channel 1, which skips the UUID service
            // lookup.
            s = (BluetoothSocket) m.invoke(device, 1);
            if (s != null) {
                s.connect();
                return s;
            }
        } catch (Exception e) {
            closeQuietly(s);
            // Errors that are not IOException, such as reflection failures, keep the insecure
            // attempt's error as the cause.
            if (e instanceof IOException) lastError = (IOException) e;
        }
        throw new IOException("Não foi possível conectar na impressora (está ligada e pareada?)", lastError);
    }

    private void write(byte[] bytes) throws IOException {
        // out is null only when ensureConnected did not complete.
        if (out == null) throw new IOException("Impressora não conectada");
        // An empty array writes nothing and counts as success.
        for (int offset = 0; offset < bytes.length; offset += CHUNK_SIZE) {
            int len = Math.min(CHUNK_SIZE, bytes.length - offset);
            out.write(bytes, offset, len);
            out.flush();
            if (offset + len < bytes.length) {
                // An interrupt ends the pause early but writing continues; the flag is restored
                // for the caller.
                try { Thread.sleep(10); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void scheduleIdleClose() {
        // Cancelling with false lets a close that is already running finish.
        if (idleTask != null) idleTask.cancel(false);
        idleTask = idleExecutor.schedule(this::close, IDLE_CLOSE_SEC, TimeUnit.SECONDS);
    }

    private void closeInternal() {
        if (idleTask != null) {
            idleTask.cancel(false);
            idleTask = null;
        }
        // Pending bytes are flushed before closing; errors are ignored because the socket is
        // discarded anyway.
        try { if (out != null) out.flush(); } catch (Throwable ignored) {}
        closeQuietly(socket);
        socket = null;
        out = null;
        connectedAddress = null;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try { s.close(); } catch (Throwable ignored) {}
    }
}
