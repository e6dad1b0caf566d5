package br.com.garvotor.app;

import android.os.Bundle;
import android.util.Log;

import br.com.garvotor.app.sunmi.SunmiBridge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      SunmiBridge bridge = new SunmiBridge(getApplicationContext());
      this.bridge.getWebView().addJavascriptInterface(bridge, "AndroidSunmi");
    } catch (Throwable t) {
      Log.e("MainActivity", "Falha ao registrar SunmiBridge", t);
    }
  }
}
