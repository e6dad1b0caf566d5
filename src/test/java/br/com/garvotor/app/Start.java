/*
 * Launches the real launcher activity under Robolectric for every test that needs the app running.
 * launch registers a system WebView package, finds the activity class through the manifest's
 * launcher intent and drives it to the resumed state. The start test prints the registered
 * interface names and the loaded URL.
 */
package br.com.garvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the app under Robolectric, its host here, through the manifest's launcher
 * intent as Android does, then prints the JavaScript interfaces on the bridge's WebView and the URL
 * it loaded. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts the launcher activity with the system WebView that a device has. */
    public static BridgeActivity launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // A current WebView package is registered before launch, so code that asks the platform
        // for it finds one as on a device.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends BridgeActivity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        // setup() runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(main, launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        WebView webView = launch().getBridge().getWebView();
        // Read by reflection to list every registered name, since the shadow looks interfaces up
        // one name at a time.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("JavaScript interfaces: " + interfaces.keySet());
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
