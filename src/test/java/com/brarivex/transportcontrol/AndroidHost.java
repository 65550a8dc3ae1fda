/*
 * The Android host, shared by the tests and the start command: Robolectric stands in for the
 * device, and these shadows for the parts of it that Robolectric lacks.
 * - ServiceWorkers stands in for the WebView provider's ServiceWorkerController: it does nothing.
 * - PortalWebView stands in for a WebView that has finished loading (progress 100) and records
 *   postUrl, which Robolectric's WebView does not.
 * - Printing stands in for the system print service: it records the print call, or throws the
 *   failure that a test sets.
 */
package com.brarivex.transportcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

final class AndroidHost {
    private AndroidHost() {
    }

    /** Starts the app as Android does: through its manifest's launcher intent. */
    static MainActivity launch() throws ClassNotFoundException {
        // A WebView package is set on the shadow before launch, so code that asks WebView for its
        // current package gets one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest. With no launcher activity declared, the
        // intent is null and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume. The cast fails if the
        // launcher is not MainActivity.
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller that keeps nothing. Its settings are null, and
            // the client it is given is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(WebView.class)
    public static class PortalWebView extends ShadowWebView {
        /**
         * Each post overwrites both fields, and they stay null until the first post, which
         * NativeSignInTest uses to show nothing was sent.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected int getProgress() {
            // Any code that checks loading progress always sees a completed page.
            return 100;
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // The body is stored as UTF-8 text, so tests can compare the form-encoded string
            // directly.
            postedData = new String(data, StandardCharsets.UTF_8);
        }
    }

    @Implements(PrintManager.class)
    public static class Printing {
        /**
         * These fields are static, so they are shared by every PrintManager and persist between
         * tests; tests reset them.
         */
        static String jobName;
        static PrintAttributes attributes;
        static RuntimeException failure;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
            // A set failure is thrown before anything is recorded, so jobName keeps its earlier
            // value.
            if (failure != null) {
                throw failure;
            }
            jobName = name;
            attributes = printAttributes;
            // No print job object exists, so callers receive null.
            return null;
        }
    }
}
