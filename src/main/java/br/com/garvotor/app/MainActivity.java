/*
 * Extends the Capacitor bridge activity so that, once base setup has built the WebView, page
 * JavaScript can reach two native objects, AndroidSunmi and AndroidBtPrinter, and
 * SafeAreaInsets.apply runs on that same WebView.
 */
package br.com.garvotor.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import br.com.garvotor.app.btprinter.BtPrinterBridge;
import br.com.garvotor.app.sunmi.SunmiBridge;
import br.com.garvotor.app.systembars.SafeAreaInsets;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // this.bridge and its WebView are read only after the base onCreate has run.
    super.onCreate(savedInstanceState);

    // Separate try blocks keep a Sunmi failure from blocking the Bluetooth setup.
    try {
      SunmiBridge sunmiBridge = new SunmiBridge(getApplicationContext());
      this.bridge.getWebView().addJavascriptInterface(sunmiBridge, "AndroidSunmi");
    } catch (Throwable t) {
      Log.e("MainActivity", "Falha ao registrar SunmiBridge", t);
    }

    // If BtPrinterBridge construction throws, SafeAreaInsets.apply is skipped too, though the log
    // mentions only BtPrinterBridge.
    try {
      WebView webView = this.bridge.getWebView();
      webView.addJavascriptInterface(new BtPrinterBridge(this, webView), "AndroidBtPrinter");
      SafeAreaInsets.apply(webView);
    } catch (Throwable t) {
      Log.e("MainActivity", "Falha ao registrar BtPrinterBridge", t);
    }
  }
}
