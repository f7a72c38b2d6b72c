/*
 * Robolectric tests that build the real activities and check them through their shadows. The dash
 * helper starts DashActivity with the same five extras MainActivity sends, always on port 8888, so
 * expected URLs end in :8888. Other helpers read the WebView's last loaded URL, call the
 * registered WebViewClient's onPageFinished directly to simulate a loaded page, and test the
 * keep-screen-on window flag.
 */
package com.garbeto.client;

import static android.content.pm.ActivityInfo.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    private DashActivity dash(String ip, String orientation, boolean saveLast, boolean alwaysKeepOn) {
        // setup() drives the activity through create, start and resume, so the first page load has
        // already happened when it returns.
        return Robolectric.buildActivity(DashActivity.class, new Intent().putExtra("serverIP", ip).putExtra("serverPort", "8888")
                .putExtra("orientation", orientation).putExtra("saveLast", saveLast).putExtra("alwaysKeepOn", alwaysKeepOn)).setup().get();
    }

    private static String lastUrl(DashActivity d) {
        return shadowOf(d.mWebView).getLastLoadedUrl();
    }

    private static void finishPage(DashActivity d, String url) {
        // Calls the client's callback by hand; no page actually loads, so only the callback's
        // effects, such as the keep-screen-on flag, can be observed.
        shadowOf(d.mWebView).getWebViewClient().onPageFinished(d.mWebView, url);
    }

    private static boolean keepsScreenOn(DashActivity d) {
        return (d.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void connectStartsDashWithScreenValues() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.serverip)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.serverport)).setText("8888");
        ((Spinner) main.findViewById(R.id.orientation)).setSelection(2);
        // Clicking toggles savelast on; alwaysKeepOn is asserted true without a click, so that box
        // starts checked.
        main.findViewById(R.id.savelast).performClick();
        main.findViewById(R.id.connect).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("serverIP"));
        assertEquals("8888", started.getStringExtra("serverPort"));
        assertEquals("Landscape Reversed", started.getStringExtra("orientation"));
        assertTrue(started.getBooleanExtra("saveLast", false));
        assertTrue(started.getBooleanExtra("alwaysKeepOn", false));
    }

    @Test
    public void opensHomePageFullScreen() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, true);
        // The first load is the server root with an appVersion query, built from the IP extra and
        // the port.
        assertEquals("http://127.0.0.1:8888/?appVersion=1.2", lastUrl(d));
        assertTrue(d.mWebView.getSettings().getJavaScriptEnabled());
        assertEquals("GarbeTo.Mobile", d.mWebView.getSettings().getUserAgentString());
        assertNotEquals(0, d.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
    }

    @Test
    public void orientationFollowsTheThreeChoicesOnly() {
        assertEquals(SCREEN_ORIENTATION_SENSOR, dash("127.0.0.1", "Automatic", false, true).getRequestedOrientation());
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, dash("127.0.0.1", "Landscape", false, true).getRequestedOrientation());
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, dash("127.0.0.1", "Landscape Reversed", false, true).getRequestedOrientation());
        // Any label other than the three named ones, here "Portrait", leaves the orientation
        // unspecified.
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, dash("127.0.0.1", "Portrait", false, true).getRequestedOrientation());
    }

    @Test
    public void dashPageIsRememberedForTheSameServer() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, false);
        // A /Dash/ page finishing turns the screen-on flag on even though alwaysKeepOn is false.
        finishPage(d, "http://127.0.0.1:8888/Dash/1");
        assertTrue(keepsScreenOn(d));
        // Navigating within the WebView returns false, letting it load, and stores the target URL
        // under lastURL in the preferences file.
        assertFalse(shadowOf(d.mWebView).getWebViewClient().shouldOverrideUrlLoading(d.mWebView, "http://127.0.0.1:8888/remotecontrolleddash"));
        assertEquals("http://127.0.0.1:8888/remotecontrolleddash",
                d.getSharedPreferences("GarbeToNavPreferences", 0).getString("lastURL", null));
        // With saveLast true and the same IP, the stored URL is opened instead of the home page,
        // while the next line shows a different IP getting its own home page.
        assertEquals("http://127.0.0.1:8888/remotecontrolleddash", lastUrl(dash("127.0.0.1", "Automatic", true, true)));
        assertEquals("http://127.0.0.2:8888/?appVersion=1.2", lastUrl(dash("127.0.0.2", "Automatic", true, true)));
    }

    @Test
    public void otherPagesKeepScreenOnOnlyWhenAsked() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, false);
        finishPage(d, "http://127.0.0.1:8888/Dash/1");
        // Finishing a non-dash page afterwards clears the flag again when alwaysKeepOn is false.
        finishPage(d, "http://127.0.0.1:8888/");
        assertFalse(keepsScreenOn(d));
    }

    @Test
    public void backLeavesDashThenReturnsHome() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, true);
        d.mWebView.loadUrl("http://127.0.0.1:8888/Dash/1");
        d.onBackPressed();
        // The first back from a dash page loads the server root with an empty AppVersion query
        // instead of closing.
        assertEquals("http://127.0.0.1:8888/?AppVersion=", lastUrl(d));
        d.onBackPressed();
        // The second back restarts MainActivity in a fresh task with a noback extra and finishes
        // the dash.
        Intent home = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(home.getBooleanExtra("noback", false));
        assertTrue(d.isFinishing());
    }

    @Test
    public void pageScriptInterface() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, true);
        DashActivity.JavaScriptInterface script = (DashActivity.JavaScriptInterface) shadowOf(d.mWebView).getJavascriptInterface("GarbeToMobile");
        assertEquals("MobileApp", script.getControlSet());
        script.showToast("hello");
        // showToast's work is posted to the main looper, so it only shows after idling; what is
        // checked is a reload of the server root.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8888/", lastUrl(d));
    }

    @Test
    public void focusHidesSystemBars() {
        DashActivity d = dash("127.0.0.1", "Automatic", false, true);
        d.onWindowFocusChanged(true);
        // Gaining focus sets the sticky immersive flags that hide both status and navigation bars.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                d.getWindow().getDecorView().getSystemUiVisibility());
    }
}
