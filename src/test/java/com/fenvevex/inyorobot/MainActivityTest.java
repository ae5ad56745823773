/*
 * Drives MainActivity under Robolectric and checks its WebView behaviour: settings and the
 * JavaScript bridge at launch, the loading overlay, error handling, retry from the error page,
 * back presses and state restore. Before each test, launch builds a new activity and fills the
 * shared controller, activity and web fields. The tests call the activity's WebViewClient and
 * WebChromeClient callbacks directly rather than loading real pages. They read results from the
 * shadow's last loaded URL, from toasts and from the overlay's visibility.
 */
package com.fenvevex.inyorobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START_PAGE = "https://portal.example/User/LoginAuth";
    private static final String PAGE = "https://portal.example/User/Home";
    /**
     * Asset URL the activity loads after a main-frame error; its loading is detected only through
     * the shadow's last loaded URL.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The shadow records loadUrl calls, the installed clients and the JavaScript interfaces
        // without rendering anything.
        web = shadowOf(activity.Web);
    }

    @Test
    public void launchSetsUpTheWebViewAndRequestsTheStartPage() {
        WebSettings settings = activity.Web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(web.getJavascriptInterface("AndroidInterface") instanceof MainActivity.WebAppInterface);
        assertEquals(START_PAGE, web.getLastLoadedUrl());

        View root = activity.findViewById(R.id.main);
        // System-bar insets of 1, 2, 3 and 4 must turn into left, top, right and bottom padding of
        // exactly those values on the root view.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(1, root.getPaddingLeft());
        assertEquals(2, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(4, root.getPaddingBottom());
    }

    @Test
    public void overlayShowsWhileAPageLoads() {
        web.getWebViewClient().onPageStarted(activity.Web, PAGE, null);
        assertOverlay(View.VISIBLE);
        web.getWebViewClient().onPageFinished(activity.Web, PAGE);
        assertOverlay(View.GONE);
        // Progress callbacks drive the overlay on their own: 40 shows it again after
        // onPageFinished hid it, and 100 hides it.
        web.getWebChromeClient().onProgressChanged(activity.Web, 40);
        assertOverlay(View.VISIBLE);
        web.getWebChromeClient().onProgressChanged(activity.Web, 100);
        assertOverlay(View.GONE);
    }

    @Test
    public void loadErrorShowsTheErrorPageOnlyForTheMainFrame() {
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(activity.Web, PAGE, null);
        boolean[] mainFrame = {false};
        // The proxy answers getUrl with PAGE and every other method with the mainFrame flag, so
        // isForMainFrame can be switched between the two error calls.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(PAGE) : mainFrame[0]);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return ""; }
        };
        // With the flag false the error is for a subresource: the overlay stays visible from
        // onPageStarted and nothing is loaded, so the last URL is still START_PAGE.
        client.onReceivedError(activity.Web, request, error);
        assertOverlay(View.VISIBLE);
        assertEquals(START_PAGE, web.getLastLoadedUrl());
        // The same request now counts as main-frame, so a toast appears, the overlay hides and the
        // error page loads.
        mainFrame[0] = true;
        client.onReceivedError(activity.Web, request, error);
        assertEquals("Error loading page", ShadowToast.getTextOfLatestToast());
        assertOverlay(View.GONE);
        assertEquals(ERROR_PAGE, web.getLastLoadedUrl());

        activity.Web.loadUrl(PAGE);
        client.onPageStarted(activity.Web, PAGE, null);
        // The four-argument onReceivedError overload must also hide the overlay and load the error
        // page.
        client.onReceivedError(activity.Web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", PAGE);
        assertOverlay(View.GONE);
        assertEquals(ERROR_PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void retryFromTheErrorPageReloadsTheLastRealPage() throws Exception {
        // The retry control in error.html must call the bridge's reloadWebView, which this test
        // then calls the same way.
        try (InputStream in = activity.getAssets().open("error.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .contains("AndroidInterface.reloadWebView()"));
        }
        web.getWebViewClient().onPageStarted(activity.Web, PAGE, null);
        web.getWebViewClient().onReceivedError(activity.Web, WebViewClient.ERROR_CONNECT, "", PAGE);
        // Starting the error page itself must not replace the remembered page, or retry would
        // reload ERROR_PAGE.
        web.getWebViewClient().onPageStarted(activity.Web, ERROR_PAGE, null);

        MainActivity.WebAppInterface bridge =
                (MainActivity.WebAppInterface) web.getJavascriptInterface("AndroidInterface");
        // Called off the main thread, as a script call would be; the reload is posted to the main
        // looper, so the URL changes only after the looper idles.
        Thread script = new Thread(bridge::reloadWebView);
        script.start();
        script.join();
        assertEquals(ERROR_PAGE, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryThenNeedsTwoPressesToExit() {
        // While history allows it, back steps back once and the activity keeps running.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A press 2000 ms after the first counts as a new first press, not an exit; a press 1999
        // ms after that one finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresTheSavedWebViewState() {
        // One history entry gives the WebView state to save, so after recreate the new WebView
        // reloads PAGE instead of the start page.
        web.pushEntryToHistory(PAGE);
        controller.recreate();
        WebView restored = controller.get().Web;
        assertNotSame(activity.Web, restored);
        assertEquals(PAGE, shadowOf(restored).getLastLoadedUrl());

        // An empty saved-state bundle must still lead to the start page.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(START_PAGE, shadowOf(fresh.Web).getLastLoadedUrl());
    }

    /**
     * The overlay is the pair webLoader and loadingView, and both must always show the same
     * visibility.
     */
    private void assertOverlay(int visibility) {
        assertEquals(visibility, activity.webLoader.getVisibility());
        assertEquals(visibility, activity.loadingView.getVisibility());
    }
}
