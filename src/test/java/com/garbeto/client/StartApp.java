/*
 * Runs the app by hand: it fills the main screen with the serverIP and serverPort system
 * properties, clicks connect, then builds DashActivity from the intent that click started.
 */
package com.garbeto.client;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: mvn -q test -Dtest=StartApp -DserverIP=127.0.0.1 -DserverPort=8888 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.serverip)).setText(System.getProperty("serverIP"));
        ((EditText) main.findViewById(R.id.serverport)).setText(System.getProperty("serverPort"));
        main.findViewById(R.id.connect).performClick();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Prints the URL the dash loaded first, showing where the given server settings lead.
        System.out.println(shadowOf(dash.mWebView).getLastLoadedUrl());
    }
}
