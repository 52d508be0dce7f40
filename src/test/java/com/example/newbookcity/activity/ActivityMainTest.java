/*
 * Robolectric tests that pin down ActivityMain's behaviour. Before each test, launch points the
 * site.url property at a local address and builds a fresh activity. Each test then drives the
 * activity's AdvancedWebView through its shadow: client callbacks, history, permission results and
 * lifecycle steps. It checks the last URL passed to loadUrl, or other state the shadows record.
 */
package com.example.newbookcity.activity;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;

import com.example.newbookcity.R;

import im.delight.android.webview.AdvancedWebView;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Assertions compare loaded URLs to this string verbatim, trailing slash included.
     */
    private static final String SITE = "http://127.0.0.1:8080/";
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;
    private AdvancedWebView webView;

    @Before
    public void launch() {
        // Set before setup() so the value is already in place while the activity is created and
        // resumed.
        System.setProperty("site.url", SITE);
        // setup() runs create, start, postCreate, resume and visible, so each test begins with a
        // resumed activity.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.wb_view);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTheSiteFullScreen() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // FLAG_FULLSCREEN is one bit of the flags field; a non-zero mask means it is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertEquals(SITE, loaded());
    }

    @Test
    public void httpErrorFallsBackToHttpsOnceInClientEachTimeInListener() {
        // Trace: /a fails over http with no listener and becomes https /a. /b then fails with no
        // listener and nothing reloads, so the client retries only once. With the activity as
        // listener, /b becomes https /b. The https /c failure is not retried.
        var client = shadowOf(webView).getWebViewClient();
        // A null listener leaves only the wrapped client reacting to errors.
        webView.setListener(activity, null);
        client.onReceivedError(webView, -2, "failed", "http://127.0.0.1:8080/a");
        assertEquals("https://127.0.0.1:8080/a", loaded());
        client.onReceivedError(webView, -2, "failed", "http://127.0.0.1:8080/b");
        assertEquals("https://127.0.0.1:8080/a", loaded());
        webView.setListener(activity, activity);
        client.onReceivedError(webView, -2, "failed", "http://127.0.0.1:8080/b");
        assertEquals("https://127.0.0.1:8080/b", loaded());
        client.onReceivedError(webView, -2, "failed", "https://127.0.0.1:8080/c");
        assertEquals("https://127.0.0.1:8080/b", loaded());
    }

    @Test
    public void sslErrorIsCancelled() {
        // A one-element array lets the anonymous handler record the call from inside its body.
        boolean[] cancelled = {false};
        // The SslError is null, so cancelling must not depend on inspecting the error.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void linksLoadInTheView() {
        // A true return means the view handles the link; the URL must still reach loadUrl.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "next"));
        assertEquals(SITE + "next", loaded());
    }

    @Test
    public void networkPermissionsAreRequestedAndTheSiteLoadsOnceGranted() {
        var request = shadowOf(activity).getLastRequestedPermission();
        // 101 is the code the activity uses; the 102 result below must be ignored.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{INTERNET, ACCESS_NETWORK_STATE}, request.requestedPermissions);
        // Both entries are 0, PERMISSION_GRANTED, so the outcome shows the activity judges by the
        // permissions actually held rather than by this array.
        int[] granted = {0, 0};
        // about:blank marks the current load so any reload of SITE shows up.
        webView.loadUrl("about:blank");
        shadowOf(activity.getApplication()).grantPermissions(INTERNET);
        // Only INTERNET is held, so the site must not load yet.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, granted);
        assertEquals("about:blank", loaded());
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_NETWORK_STATE);
        // Both permissions are now held, but the request code does not match, so nothing loads.
        activity.onRequestPermissionsResult(102, request.requestedPermissions, granted);
        assertEquals("about:blank", loaded());
        activity.onRequestPermissionsResult(101, request.requestedPermissions, granted);
        assertEquals(SITE, loaded());
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        // Two entries make the first back press call goBack instead of finishing.
        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory(SITE + "next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebViewAndDestroyEndsTheProcess() {
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        // Cleared so the next assertion proves a configuration change re-applies it.
        webView.getSettings().setUseWideViewPort(false);
        activity.onConfigurationChanged(new Configuration());
        assertTrue(webView.getSettings().getUseWideViewPort());
        controller.pause().stop();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        int[] exitStatus = {-1};
        // Intercepts System.exit during destroy so the test JVM keeps running. The empty
        // checkPermission allows everything else, including removing this manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops the exit; the exception leaves destroy() and is caught below.
                throw new SecurityException("exit");
            }
        });
        try {
            controller.destroy();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without this manager.
            System.setSecurityManager(null);
        }
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // ShadowProcess records the pid passed to Process.killProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, exitStatus[0]);
    }
}
