/*
 * Launches the app and checks two things the launcher activity sets up: both printer bridges
 * registered as JavaScript interfaces under their names, and window insets turned into margins on
 * the view holding the WebView.
 */
package br.com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.garvotor.app.btprinter.BtPrinterBridge;
import br.com.garvotor.app.sunmi.SunmiBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPrinterBridgesOnTheWebView() throws Exception {
        WebView webView = Start.launch().getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidSunmi") instanceof SunmiBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBtPrinter") instanceof BtPrinterBridge);
    }

    @Test
    public void systemBarAndKeyboardInsetsBecomeMarginsAroundTheWebView() throws Exception {
        View container = (View) Start.launch().getBridge().getWebView().getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 500))
                .build();
        // The top takes the bars' 60. At the bottom the test expects the keyboard's 500 rather
        // than the bars' 40, so the bottom margin is the larger of the two.
        ViewCompat.dispatchApplyWindowInsets(container, insets);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        assertEquals(60, margins.topMargin);
        assertEquals(500, margins.bottomMargin);
    }
}
