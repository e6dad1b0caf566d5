/*
 * Logs the broadcast's action, or null when the intent is null, then passes the application
 * context to BtPrinterService.startIfEnabled.
 */
package br.com.garvotor.app.btprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BtPrinterBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Log.i("BtPrinterBootReceiver", "onReceive " + (intent != null ? intent.getAction() : null));
        BtPrinterService.startIfEnabled(context.getApplicationContext());
    }
}
