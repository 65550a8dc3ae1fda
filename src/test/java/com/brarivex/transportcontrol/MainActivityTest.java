/*
 * Robolectric tests that drive MainActivity through its WebView. Each test launches the app
 * through AndroidHost and keeps the WebView, its shadow and the client the activity installed.
 * Tests call the client's callbacks directly, as the WebView would, and call MaafPdfBridge methods
 * by reflection through call(). They then check what the shadow last loaded or evaluated, what
 * AndroidHost.Printing recorded, and what reached MediaStore. Printing keeps static fields that
 * outlive each test, so the print test resets them itself.
 */
package com.brarivex.transportcontrol;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The agent login URL, with app=1, that app-only pages redirect to and that the offline page
     * uses as its base URL.
     */
    private static final String LOGIN = "https://portal.example/agent/login?app=1";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;
    private WebViewClient client;

    /**
     * Runs before every test, so each test gets a fresh activity, and the four fields below all
     * belong to that activity's WebView.
     */
    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
        webView = activity.getBridge().getWebView();
        shadow = shadowOf(webView);
        client = shadow.getWebViewClient();
    }

    @Test
    public void startLoadsThePortalWithThePdfBridge() {
        assertEquals("https://portal.example", shadow.getLastLoadedUrl());
        // The client must be a class nested in MainActivity, which shows the app installed its own
        // client rather than the default one.
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        assertNotNull(shadow.getJavascriptInterface("MaafPdfBridge"));
    }

    @Test
    public void eachPageLoadRunsThePortalOnlyScript() {
        client.onPageFinished(webView, "https://portal.example/agent/dashboard");
        // The marker proves that the script injected after every finished page is the portal style
        // script.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("maaf-app-portal-style"));
    }

    @Test
    public void appOnlyPagesGoToTheLogin() {
        for (String url : new String[] {"https://portal.example/security", "https://www.portal.example/security"}) {
            // Loading the dashboard first resets the last loaded URL, so the next assertion can
            // only pass if the redirect loaded LOGIN.
            webView.loadUrl("https://portal.example/agent/dashboard");
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
            assertEquals(url, LOGIN, shadow.getLastLoadedUrl());
        }
        webView.loadUrl("https://portal.example/agent/dashboard");
        // None of these four is redirected: a different path, a different host, plain http, and a
        // subframe request. Their return values are not checked; only the unchanged last URL is.
        client.shouldOverrideUrlLoading(webView, request("https://portal.example/agent/cards", true));
        client.shouldOverrideUrlLoading(webView, request("https://other.example/security", true));
        client.shouldOverrideUrlLoading(webView, request("http://portal.example/security", true));
        client.shouldOverrideUrlLoading(webView, request("https://portal.example/security", false));
        assertEquals("https://portal.example/agent/dashboard", shadow.getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorsShowTheOfflinePage() {
        // The error object is passed as null, so the outcome depends only on the request. A failed
        // subresource load must not replace the page.
        client.onReceivedError(webView, request("https://portal.example/logo.png", false), null);
        assertNull(shadow.getLastLoadDataWithBaseURL());

        // Offline at first launch: the fallback must sit on a page the app does not send on again.
        client.onReceivedError(webView, request("https://portal.example", true), null);
        assertEquals(LOGIN, shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(client.shouldOverrideUrlLoading(webView, request(LOGIN, true)));
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Connection lost"));

        // Once LOGIN has finished loading, a later main-frame error on another page still puts the
        // offline page on LOGIN, not on the URL that failed.
        client.onPageFinished(webView, LOGIN);
        client.onReceivedError(webView, request("https://portal.example/agent/cards", true), null);
        assertEquals(LOGIN, shadow.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void printCurrentPageOpensThePrintDialog() throws Exception {
        // Printing's fields are static and shared across tests, so they are cleared before the
        // dialog is expected.
        AndroidHost.Printing.jobName = null;
        AndroidHost.Printing.failure = null;
        call("printCurrentPage");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("maaf-pdf-print-style"));
        // Answering the injected script with "true" starts the print path. The timing checks below
        // show the print call is posted 250 ms after this: at 249 ms nothing has printed, and at
        // 250 ms the job exists.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(249));
        assertNull(AndroidHost.Printing.jobName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Transit trip cards", AndroidHost.Printing.jobName);
        PrintAttributes attributes = AndroidHost.Printing.attributes;
        // The job asks for A4 at 300 by 300 dpi, with no minimum margins and in colour.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.getMediaSize());
        assertEquals(300, attributes.getResolution().getHorizontalDpi());
        assertEquals(300, attributes.getResolution().getVerticalDpi());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, attributes.getMinMargins());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());

        AndroidHost.Printing.failure = new IllegalStateException("no print service");
        call("printCurrentPage");
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The failure is cleared before the assertion, so a failed assertion cannot leave later
        // tests printing into the exception.
        AndroidHost.Printing.failure = null;
        // The toast is the fixed prefix followed by the exception's message.
        assertEquals("Could not open PDF printing: no print service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savePdfWritesToDownloadsTransit() throws Exception {
        byte[] pdf = "%PDF-1.4 trip cards".getBytes("UTF-8");
        // savePdf returns the saved item's URI as a string. The name "trip cards/2" becomes
        // "trip-cards-2.pdf": the space and the slash each turn into a hyphen, and ".pdf" is
        // added.
        Uri uri = Uri.parse((String) call("savePdf", "trip cards/2", Base64.encodeToString(pdf, Base64.DEFAULT)));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(pdf, input.readAllBytes());
        }
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("trip-cards-2.pdf", row.getString(row.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)));
            assertEquals("Download/Transit", row.getString(row.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)));
            // IS_PENDING of 0 shows the write was finished and the item published.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)));
        }
    }

    @Test
    public void savePdfRejectsInvalidBase64AndLeavesNoFile() throws Exception {
        // Bad base64 is reported as a returned string starting with "ERROR:" rather than as a
        // thrown exception.
        assertTrue(((String) call("savePdf", "cards", "not base64!")).startsWith("ERROR:"));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No row at all in Downloads shows that no pending entry was left behind.
            assertEquals(0, rows.getCount());
        }
    }

    /** Calls MaafPdfBridge as page JavaScript does, by name. */
    private Object call(String method, String... arguments) throws Exception {
        // getMethod finds only public methods whose parameters are exactly arguments.length
        // Strings. An exception thrown inside the bridge arrives wrapped in
        // InvocationTargetException.
        Object bridge = shadow.getJavascriptInterface("MaafPdfBridge");
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        return bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) arguments);
    }

    /**
     * A stub request in which only the URL and the main-frame flag vary: it is always a GET with a
     * gesture, never a redirect, and carries no headers. NativeSignInTest uses it too.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
