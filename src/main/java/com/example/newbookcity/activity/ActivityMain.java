/*
 * Shows a full-screen AdvancedWebView that loads a configurable start URL and keeps link
 * navigation inside the view. onCreate inflates the layout, registers the activity as the view's
 * listener, applies settings and installs a custom client before the first load. Two error paths
 * retry a failed http: URL as https:: the inner client does so once, guarded by a flag it shares
 * with link handling, and the listener callback does so on each reported error. onStart requests
 * two permissions if any is denied, and a full grant reloads the start URL. Resume, pause and
 * destroy are forwarded to the view, and destroy ends the process.
 */
package com.example.newbookcity.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.newbookcity.R;

import im.delight.android.webview.AdvancedWebView;

/**
 * Implements AdvancedWebView.Listener so the view reports page events here; only onPageError acts,
 * the other listener methods are empty.
 */
public class ActivityMain extends ComponentActivity implements AdvancedWebView.Listener {
    /**
     * Start URL, read from the site.url system property, with the literal used when the property
     * is unset.
     */
    private final String mLoadUrl = System.getProperty("site.url", "https://203.0.113.10");
    AdvancedWebView wb_view;
    private final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Static and filled in onStart, so onRequestPermissionsResult relies on onStart having run
     * first.
     */
    private static String[] REQUIRED_PERMISSIONS;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The title feature must be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mains);
        wb_view = findViewById(R.id.wb_view);
        // The listener and settings are applied before loadUrlWithFallback so the first load
        // already uses them.
        wb_view.setListener(this, this);
        configureWebView();
        loadUrlWithFallback();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings webSettings = wb_view.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // 安全页面不加载 HTTP 混合内容 (MIXED_CONTENT_NEVER_ALLOW)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 自定义WebViewClient来处理SSL错误
        wb_view.setWebViewClient(new CustomWebViewClient());
    }

    private class CustomWebViewClient extends WebViewClient {
        /**
         * One flag per client instance, shared by error and link handling; once either sets it,
         * later http: failures are not retried by this client.
         */
        private boolean hasRetriedHttps = false;  // 标记变量，确保只重试一次

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // 如果是 HTTP 加载失败，且尚未重试过 HTTPS，尝试切换到 HTTPS
            if (failingUrl.startsWith("http:") && !hasRetriedHttps) {
                hasRetriedHttps = true;  // 标记已重试过 HTTPS
                String httpsUrl = failingUrl.replace("http:", "https:");
                view.loadUrl(httpsUrl);  // 加载 HTTPS URL
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 已是 HTTPS 链接时，不再需要切换到 HTTPS
            if (url.startsWith("https:") && !hasRetriedHttps) {
                // An https: link sets the same flag, so an http: failure after it gets no https:
                // retry from this client.
                hasRetriedHttps = true;  // 标记已重试过 HTTPS
            }

            // 强制加载 URL
            view.loadUrl(url);
            return true; // 表示我们处理了 URL 加载
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL 错误交由系统默认处理（取消加载）
            super.onReceivedSslError(view, handler, error);
        }
    }



    //加载HTTPS url
    private void loadUrlWithFallback() {
        wb_view.loadUrl(mLoadUrl);
    }


    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // No flag here, so each reported http: failure is retried; a failing https: URL is left
        // alone.
        if (failingUrl.startsWith("http:") && !failingUrl.startsWith("https:")) {
            String httpsUrl = failingUrl.replace("http:", "https:");
            wb_view.loadUrl(httpsUrl);  // 加载 HTTPS URL
        }
    }

    /* permission code start */
    private String firstDeniedPermission(String[] permissions) {
        // Returns the first permission not granted, or the empty string once all are granted,
        // which callers test with TextUtils.isEmpty.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission;
            }
        }
        return "";
    }

    protected void onStart() {
        super.onStart();
        REQUIRED_PERMISSIONS = new String[]{"android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"};
        String denyPermission = firstDeniedPermission(REQUIRED_PERMISSIONS);
        if (!TextUtils.isEmpty(denyPermission)) {
            // The whole array is requested, not just the denied one; the answer arrives in
            // onRequestPermissionsResult with code 101.
            ActivityCompat.requestPermissions(this,
                    REQUIRED_PERMISSIONS,
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Rechecks the current grant state instead of reading grantResults; the start URL is
            // reloaded only when nothing is denied.
            String denyPermission = firstDeniedPermission(REQUIRED_PERMISSIONS);
            if (TextUtils.isEmpty(denyPermission)) {
                loadUrlWithFallback();
            }
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Reapplies the wide viewport after a configuration change handled by this activity.
        this.wb_view.getSettings().setUseWideViewPort(true);
    }

    @SuppressLint({"NewApi"})
    protected void onDestroy() {
        this.wb_view.onDestroy();
        super.onDestroy();
        // The view is torn down first, then the process is killed, so the app does not keep
        // running after this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    protected void onResume() {
        super.onResume();
        this.wb_view.onResume();
    }

    protected void onPause() {
        // The view pauses before super.onPause, the reverse of onResume's order.
        this.wb_view.onPause();
        super.onPause();
    }

    @SuppressLint({"NewApi"})
    public void onBackPressed() {
        // Back walks the view's history first and leaves the activity only when no earlier page
        // exists.
        if (this.wb_view.canGoBack()) {
            this.wb_view.goBack();
        } else {
            super.onBackPressed();
        }

    }

    public void onPageStarted(String url, Bitmap favicon) {
    }

    public void onPageFinished(String url) {
    }

    public void onExternalPageRequest(String url) {
    }

    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

}
