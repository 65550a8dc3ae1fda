/*
 * Robolectric tests that use the native sign-in overlay as a user would. Each test launches
 * through AndroidHost and takes the PortalWebView shadow, whose fields show what form was posted
 * and where. The overlay is found among the content view's children, and its widgets are found by
 * tag, exact text or content description. playLoad stands in for the WebView finishing a page: it
 * records the URL and then reports onPageFinished, which is what drives the overlay's reaction to
 * a sign-in result.
 */
package com.brarivex.transportcontrol;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native sign-in screen as MainActivity shows it at start, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class NativeSignInTest {
    private MainActivity activity;
    private WebView webView;
    private AndroidHost.PortalWebView host;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
        webView = activity.getBridge().getWebView();
        // This cast works only when PortalWebView is the shadow in use for WebView.
        host = Shadow.extract(webView);
    }

    @Test
    public void agentSignInPostsAndReadsTheResultPage() {
        ((EditText) screen().findViewWithTag("native-login-email")).setText("  agent@portal.example ");
        ((EditText) screen().findViewWithTag("native-login-password")).setText(" p&ss word");
        View submit = view("Sign in");
        submit.performClick();
        assertEquals("https://portal.example/agent/login?app=1", host.postedUrl);
        // Worked example: "@" becomes %40, each space in the password becomes %20 rather than "+",
        // and "&" becomes %26, so it cannot split the form into extra fields.
        assertEquals("username=agent%40portal.example&password=%20p%26ss%20word", host.postedData);
        // The button stays disabled while the post is in flight.
        assertFalse(submit.isEnabled());

        // A load that finishes back on the login URL counts as a failed sign-in: the message
        // appears and the button is enabled again.
        playLoad("https://portal.example/agent/login?app=1");
        assertNotNull(view("Sign in failed. Check your details and try again."));
        assertTrue(submit.isEnabled());

        submit.performClick();
        // A load that finishes on any other portal page, here the dashboard, removes the overlay.
        playLoad("https://portal.example/agent/dashboard");
        assertNull(screen());
    }

    @Test
    public void adminTabSwitchesTheFormAndSignsInAsAdmin() {
        EditText password = screen().findViewWithTag("native-login-password");
        password.setText("typed");
        view("Admin").performClick();
        assertEquals("Admin Login", ((TextView) screen().findViewWithTag("native-login-title")).getText().toString());
        assertNull(view("Register Now"));
        assertNull(view("Verify Email"));
        // Switching tabs clears the typed password and hides the agent-only links.
        assertEquals("", password.getText().toString());

        ((EditText) screen().findViewWithTag("native-login-email")).setText("admin");
        password.setText("secret");
        view("Sign in").performClick();
        // A bare name with no "@" is still posted, and it goes to the admin login URL.
        assertEquals("https://portal.example/admin/login?app=1", host.postedUrl);
    }

    @Test
    public void anEmptyPasswordPostsNothing() {
        ((EditText) screen().findViewWithTag("native-login-email")).setText("agent@portal.example");
        view("Sign in").performClick();
        assertNotNull(view("Enter your email and password."));
        // An empty password stops the post entirely, so postedUrl stays null.
        assertNull(host.postedUrl);
    }

    @Test
    public void aConnectionErrorWhileSigningInLetsTheUserRetry() {
        ((EditText) screen().findViewWithTag("native-login-email")).setText("agent@portal.example");
        ((EditText) screen().findViewWithTag("native-login-password")).setText("secret");
        view("Sign in").performClick();
        // A main-frame error on the login URL while the post is in flight shows the connection
        // message and enables Sign in again.
        shadowOf(webView).getWebViewClient().onReceivedError(
            webView, MainActivityTest.request("https://portal.example/agent/login?app=1", true), null);
        assertNotNull(view("Connection lost. Check your network and try again."));
        assertTrue(view("Sign in").isEnabled());
    }

    @Test
    public void linksOpenTheirPortalPages() throws Exception {
        String[][] links = {
            {"Agent", "Register Now", "https://portal.example/agent/signup?app=1"},
            {"Agent", "Verify Email", "https://portal.example/agent/verify-email/resend?app=1"},
            {"Agent", "Forgot password?", "https://portal.example/agent/forgot-password?app=1"},
            {"Admin", "Forgot password?", "https://portal.example/admin/forgot-password?app=1"},
        };
        for (String[] link : links) {
            // Every link closes the overlay, so each case relaunches, which replaces activity,
            // webView and host, and then picks the tab before the link.
            launch();
            view(link[0]).performClick();
            view(link[1]).performClick();
            assertEquals(link[1], link[2], shadowOf(webView).getLastLoadedUrl());
            assertNull(link[1], screen());
        }
    }

    @Test
    public void theEyeShowsAndHidesThePassword() {
        EditText password = screen().findViewWithTag("native-login-password");
        View eye = described("Show password");
        eye.performClick();
        // Masking keeps only the variation bits, so the input class bits do not affect the
        // comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals("Hide password", eye.getContentDescription());
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    private void playLoad(String url) {
        webView.loadUrl(url);
        // The shadow only records loadUrl and does not call the client, so the finished-page
        // callback is made here by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** The sign-in screen among the activity's views, or null once it is closed. */
    private NativePortalLoginView screen() {
        // Only the direct children of the content view are searched.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NativePortalLoginView) {
                return (NativePortalLoginView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The screen's shown view whose text is exactly this, or null when none is shown. */
    private View view(String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains this text, ignoring case, so the
        // exact comparison below picks the one wanted.
        screen().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    private View described(String description) {
        ArrayList<View> views = new ArrayList<>();
        screen().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one view may carry this description; otherwise the test fails here.
        assertEquals(1, views.size());
        return views.get(0);
    }
}
