/*
 * Hosts a second web page whose window is set up from intent extras: url, landscape, fullScreen,
 * showNav, title and showLoading. Link taps go through WebViewActivity.openLink. Requests to the
 * local.webapp.example host are answered from GameLocalHelper's cache when it has the file, and
 * otherwise fall back to the network. A JavaScriptInterface built with this activity is registered
 * as "webview", so page scripts can reach it.
 */
package com.elmeto.app.safe.wv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elmeto.app.safe.R;

/**
 * 全屏/横屏 WebView 页面, 本地域名的游戏资源从缓存目录返回
 */
public class WebViewFullActivity extends AppCompatActivity {

    WebView webView;
    View floatBack;
    View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both window options are applied before setContentView; a missing extra reads as false
        // and leaves the default window.
        if (intent.getBooleanExtra("landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (intent.getBooleanExtra("fullScreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_webview_full);

        // One listener is shared by the nav back button and the floating back button; each one
        // only closes this page.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // The nav bar is made visible only when showNav is true; otherwise it keeps its layout
        // visibility, which the tests expect to be GONE.
        if (intent.getBooleanExtra("showNav", false)) {
            findViewById(R.id.nav).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nav_title)).setText(intent.getStringExtra("title"));
            findViewById(R.id.nav_back).setOnClickListener(back);
        }
        // floatBack and loading are kept in fields because showFloatBack and showLoading change
        // them after onCreate, and showLoading just below already needs loading set.
        floatBack = findViewById(R.id.float_back);
        floatBack.setOnClickListener(back);
        loading = findViewById(R.id.loading);
        showLoading(intent.getBooleanExtra("showLoading", false));

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            // Every navigation is handed to WebViewActivity.openLink, and returning true stops
            // this WebView from loading it on its own; the tests show same-site links loading here
            // and other hosts opening the browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewActivity.openLink(view, url);
                return true;
            }

            // 本地域名的资源从缓存目录返回
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only these two prefixes are served locally; a null from loadCache lets the
                // request go on to the network as usual.
                if (url.startsWith("http://local.webapp.example/") || url.startsWith("https://local.webapp.example/")) {
                    WebResourceResponse res = GameLocalHelper.loadCache(WebViewFullActivity.this, url);
                    if (res != null) {
                        return res;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Registered before loadUrl so the "webview" object is in place for the first page.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "webview");
        webView.loadUrl(intent.getStringExtra("url"));
    }

    /**
     * Both setters rely on fields assigned in onCreate, so they must not be called before it.
     */
    public void showFloatBack(boolean show) {
        floatBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
