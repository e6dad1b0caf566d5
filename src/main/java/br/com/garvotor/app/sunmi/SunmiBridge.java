/*
 * Exposes a Sunmi printer AIDL service to WebView JavaScript. The constructor starts binding by
 * package and action, and the ServiceConnection stores the resulting IWoyouService proxy in
 * printer. Each @JavascriptInterface method then forwards one call to that proxy. Until the
 * connection callback fires, or after a disconnect, printer is null and the print methods quietly
 * do nothing, so callers can check isAvailable first. Every remote call passes a null callback and
 * catches any Throwable, logging it rather than letting it reach JavaScript.
 */
package br.com.garvotor.app.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiBridge {
    private static final String TAG = "SunmiBridge";
    private final Context ctx;
    /**
     * Written only by the conn callbacks and read by the JavaScript-facing methods; null means not
     * connected.
     */
    private IWoyouService printer;
    private boolean bound = false;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            printer = IWoyouService.Stub.asInterface(binder);
            bound = true;
            Log.i(TAG, "Sunmi printer service connected");
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            printer = null; bound = false;
        }
    };

    public SunmiBridge(Context context) {
        this.ctx = context.getApplicationContext();
        bindService();
    }

    private void bindService() {
        try {
            Intent i = new Intent();
            i.setPackage("woyou.aidlservice.jiuiv5");
            i.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            // A false result means no matching service could be bound; it is only logged, so
            // isAvailable stays false.
            boolean ok = ctx.bindService(i, conn, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService=" + ok);
        } catch (Throwable t) {
            Log.e(TAG, "bindService failed", t);
        }
    }

    @JavascriptInterface public boolean isAvailable() { return bound && printer != null; }

    @JavascriptInterface public void printerInit() {
        // Copying printer into a local first means a disconnect between the null check and the
        // call cannot cause a NullPointerException; later methods use the same pattern.
        try { IWoyouService p = printer; if (p != null) p.printerInit(null); } catch (Throwable t) { Log.e(TAG, "init", t); }
    }

    @JavascriptInterface public void setAlignment(int a) {
        try { IWoyouService p = printer; if (p != null) p.setAlignment(a, null); } catch (Throwable t) { Log.e(TAG, "align", t); }
    }

    @JavascriptInterface public void setFontSize(float size) {
        try { IWoyouService p = printer; if (p != null) p.setFontSize(size, null); } catch (Throwable t) { Log.e(TAG, "fontSize", t); }
    }

    @JavascriptInterface public void setFontBold(boolean bold) {
        try {
            IWoyouService p = printer;
            if (p == null) return;
            // The third byte is 1 when bold is true and 0 otherwise, sent as raw bytes rather than
            // through a typed service method.
            byte[] cmd = new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0)};
            p.sendRAWData(cmd, null);
        } catch (Throwable t) { Log.e(TAG, "bold", t); }
    }

    @JavascriptInterface public void printText(String text) {
        try { IWoyouService p = printer; if (p != null) p.printText(text, null); } catch (Throwable t) { Log.e(TAG, "printText", t); }
    }

    @JavascriptInterface public void lineWrap(int n) {
        try { IWoyouService p = printer; if (p != null) p.lineWrap(n, null); } catch (Throwable t) { Log.e(TAG, "lineWrap", t); }
    }

    @JavascriptInterface public void cutPaper() {
        try {
            IWoyouService p = printer;
            if (p == null) return;
            byte[] cut = new byte[]{0x1D, 0x56, 0x42, 0x00};
            p.sendRAWData(cut, null);
        } catch (Throwable t) { Log.e(TAG, "", t); }
    }

    @JavascriptInterface public void printQRCode(String data, int size, int level) {
        try { IWoyouService p = printer; if (p != null) p.printQRCode(data, size, level, null); } catch (Throwable t) { Log.e(TAG,"",t); }
    }
}
