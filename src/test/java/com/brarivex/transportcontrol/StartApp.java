/*
 * Runs as a Robolectric test so that the start command gets a launched MainActivity, then prints
 * its title, the URL the WebView loaded, and the sign-in title's text. It asserts nothing and
 * fails only if the launch or a lookup throws.
 */
package com.brarivex.transportcontrol;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start command (see README): launches the app and prints what it shows. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AndroidHost.launch();
        WebView webView = activity.getBridge().getWebView();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getTitle());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        // findViewWithTag searches the whole window, so this throws if the sign-in screen is not
        // shown.
        System.out.println("Over it: " + ((TextView) screen.findViewWithTag("native-login-title")).getText());
    }
}
