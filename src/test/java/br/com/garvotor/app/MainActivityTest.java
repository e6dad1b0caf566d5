package br.com.garvotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import br.com.garvotor.app.sunmi.SunmiBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheSunmiBridgeOnTheWebView() throws Exception {
        WebView webView = Start.launch().getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidSunmi") instanceof SunmiBridge);
    }
}
