/*
 * Hosts a web portal in a full-screen WebView with loading indicators, an offline error page and
 * double-press back-to-exit. The WebViewClient records each non-asset URL in lastUrl as a page
 * starts loading. On a load failure it swaps in a bundled error page, and that page's scripts can
 * call back through the JavaScript bridge to reload lastUrl. WebView history is saved into the
 * activity's instance state and restored on recreation; otherwise the activity loads lastUrl.
 */
package com.fenvevex.inyorobot;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {

    WebView Web;
    ProgressBar webLoader;
    View loadingView;
    /**
     * Set by the first back press at the root of history and cleared by a delayed task 2000 ms
     * later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private Toast backToast;
    /**
     * Starts at the login page and is overwritten by each non-asset page that begins loading; a
     * recreated activity starts again from this initial value, because the field is not saved.
     */
    private String lastUrl = "https://portal.example/User/LoginAuth";
    private Bundle webViewBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Edge-to-edge drawing puts content under the status and navigation bars, so the root view
        // is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return insets;
                }
        );
        Web = findViewById(R.id.Web);
        webLoader = findViewById(R.id.webLoader);
        loadingView = findViewById(R.id.lod_view);
        WebSettings webSettings = Web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(false);
        // Exposes WebAppInterface to page scripts as the global AndroidInterface object, so any
        // loaded page can call reloadWebView().
        Web.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");
        webSettings.setAllowContentAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(Web, true);
        CookieManager.getInstance().setAcceptCookie(true);
        Web.getSettings().setJavaScriptEnabled(true);
        Web.getSettings().setDomStorageEnabled(true);
        Web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Remember the last real page so the error page can reload it
                if (!url.startsWith("file:///android_asset/")) {
                    lastUrl = url;
                }
                webLoader.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webLoader.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image, script or stylesheet leaves the loaded page in place.
                if (!request.isForMainFrame()) return;
                Toast.makeText(MainActivity.this, "Error loading page", Toast.LENGTH_LONG).show();
                webLoader.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                Web.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webLoader.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                Web.loadUrl("file:///android_asset/error.html");
            }
        });
        Web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, so any value below 100 shows the indicators. This
                // works alongside onPageStarted and onPageFinished, so whichever callback fires
                // last decides their visibility.
                if (newProgress < 100) {
                    webLoader.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    webLoader.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
        // A saved WebView state takes priority over lastUrl, so history and the current page
        // survive a recreation; a fresh start always opens the login page.
        if (savedInstanceState != null) {
            webViewBundle = savedInstanceState.getBundle("webview_state");
            if (webViewBundle != null) {
                Web.restoreState(webViewBundle);
            } else {
                Web.loadUrl(lastUrl);
            }
        } else {
            Web.loadUrl(lastUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fresh bundle is filled on each save and stored under "webview_state", the key that
        // onCreate and onRestoreInstanceState read.
        webViewBundle = new Bundle();
        Web.saveState(webViewBundle);
        outState.putBundle("webview_state", webViewBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already restored this same bundle, so the WebView state is
        // applied a second time.
        webViewBundle = savedInstanceState.getBundle("webview_state");
        if (webViewBundle != null) {
            Web.restoreState(webViewBundle);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first. Only at its start does the two-press rule apply. For
        // example, a press at 0 s shows the toast and a press at 1.5 s exits. A press at 2.5 s
        // instead finds the flag cleared and shows the toast again.
        if (Web.canGoBack()) {
            Web.goBack();
        } else {
            if (doubleBackToExitPressedOnce) {
                if (backToast != null) backToast.cancel();
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            backToast = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT);
            backToast.show();
            // The no-argument Handler binds to the calling thread's looper, which here is the main
            // thread, so the flag reset runs there.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void reloadWebView() {
            // Bridge methods are invoked on a WebView background thread, while loadUrl must be
            // called on the UI thread, so the reload is posted there.
            runOnUiThread(() -> {
                Web.loadUrl(lastUrl);
            });
        }
    }
}
