/*
 * Hosts the app's main WebView. It picks a start page from the intent's action extra, keeps the
 * login token in step between the AppData application and shared preferences, and exposes
 * JavaScriptInterface to pages under the name webview. Requests to the local host are answered
 * from the cache directory through GameLocalHelper.loadCache, with normal loading when the file is
 * absent. Clicked links stay in the WebView only for hosts ending in .webapp.example. The overlay,
 * with its progress bar and status text, shows game download progress, and its visibility is the
 * busy flag that isLoading reads.
 */
package com.elmeto.app.safe.wv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elmeto.app.safe.R;
import com.sydabex.config.AppData;
import com.sydabex.util.SharedPreferenceUtil;

public class WebViewActivity extends AppCompatActivity {

    final String TAG = "WebViewActivity";
    WebView webView;
    /**
     * Set only when action is game; every other action builds its URL in initWebView.
     */
    String url;
    String action;

    ProgressBar progressBar;
    TextView tvStatus;
    /**
     * Visible while a game download or unpack is under way; updateDownLoadStatus shows and hides
     * it, and isLoading reads it.
     */
    public View overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        overlayView = findViewById(R.id.overlay);
        progressBar = findViewById(R.id.progressBar);
        tvStatus = findViewById(R.id.status);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing action, or one that initWebView does not match, loads the default index
            // page.
            action = intent.getStringExtra("action");
            if ("game".equals(action)) {
                url = intent.getStringExtra("url");
            }
        }
// 处理 # token 部分
        AppData app = (AppData) getApplicationContext();
        // An empty in-memory token is restored from preferences, and a present one is saved there.
        // This runs before initWebView because the default and wechat_fill pages put the token in
        // their URL.
        if (app.getToken() == null || "".equals(app.getToken())) {
            Log.e(TAG, "reload from spu");
            app.setToken(SharedPreferenceUtil.get(this, "token"));
        } else {
            SharedPreferenceUtil.save(this,"token", app.getToken());
        }

        initWebView();
    }

    private void initWebView() {
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {

            // Because this returns true, the WebView never navigates on its own; openLink decides
            // whether to load the URL here or hand it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 重写此方法表明点击网页里面的本站链接还是在当前的webView里跳转，外站链接跳到浏览器那边
                openLink(view, url);

                return true;
            }

            // 本地域名的资源从缓存目录返回
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Only the local host is intercepted. loadCache returns null for a file that is
                // not in the cache, and the request then goes to super, which lets the WebView
                // load it normally.
                if (url.startsWith("http://local.webapp.example/") || url.startsWith("https://local.webapp.example/")) {
                    Log.i("shouldInterceptRequest res",url);
                    WebResourceResponse res = GameLocalHelper.loadCache(WebViewActivity.this, url);
                    if (res != null) {
                        return res;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 对alert的回调 JavaScript用alert来让app弹原生窗口
                return super.onJsAlert(view, url, message, result);
            }
        });

        // 返回键: 网页后退
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key down steps back in page history when there is history. Otherwise
                // returning false lets the activity handle the key as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        //退出动作
                        case KeyEvent.KEYCODE_BACK:
                            //如果webView可以返回
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }

                    }
                }
                return false;
            }
        });

// 浏览器的设置
        WebSettings webSettings = webView.getSettings();

        // 显示设置
        webSettings.setJavaScriptEnabled(true); // 允许JS
        webSettings.setUseWideViewPort(true); // true：图片大小自适应 视窗
        webSettings.setLoadWithOverviewMode(true); // true：窗口变大，图片变小

        // 增加放大 缩小手势
        webSettings.setSupportZoom(true);// 允许放大
        webSettings.setBuiltInZoomControls(true); //设置有加号缩放按钮, 底部按钮，在部分手机上无显示
        webSettings.setDisplayZoomControls(false); // 去掉加号缩放按钮

        // Cached copies are used whenever present, even if expired, and the network is used only
        // on a miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);    // 优先使用缓存

        webSettings.setAllowFileAccess(true); // file协议 允许访问其他路径

        // 自动弹出下拉框
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 允许弹出框

        // 图片文字设置
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // 设置 api 大于16时, 需要 file协议支持
        webSettings.setAllowFileAccessFromFileURLs(true); // 允许跨域
        webSettings.setAllowUniversalAccessFromFileURLs(true); // 允许跨域

        //绑定Java提供的方法
        JavaScriptInterface jb = new JavaScriptInterface(this);
        //js调用安卓的函数 需要 使用 @JavascriptInterface 进行注解
        webView.addJavascriptInterface(jb, "webview");


        // 特定页情况处理
        if ("register".equals(action)) {
            webView.loadUrl("https://app.webapp.example/h5/user/register");
        } else if ("agreement".equals(action)) {
            webView.loadUrl("https://app.webapp.example/h5/agreement");
        } else if ("privacy".equals(action)) {
            webView.loadUrl("https://app.webapp.example/h5/privacy");
        } else if ("wechat_fill".equals(action)) { // 微信信息完善
            AppData app = (AppData) getApplicationContext();
            // 加 token
            webView.loadUrl("https://app.webapp.example/h5/user/registerByWeChat?token="+app.getToken());
        }  else if ("game".equals(action)) { // 游戏
            // For game, url comes from the intent extra read in onCreate.
            webView.loadUrl(url);
        } else { // 默认首页
           AppData app = (AppData) getApplicationContext();
           String useUrl = "https://app.webapp.example/h5/index";

           // 在地址栏带token -- 默认页
           useUrl = useUrl + "?token="+app.getToken();
           webView.loadUrl(useUrl);
        }

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.requestFocusFromTouch(); // 解决触摸事件不起作用
    }

    // 本站(*.webapp.example)地址在 WebView 里打开; 外站地址交给浏览器, 拿不到 webview 桥接
    static void openLink(WebView view, String url) {
        // Only hosts ending in .webapp.example stay in this view, so app.webapp.example loads
        // here. A bare webapp.example, another site, or a URI with no host such as mailto: is sent
        // out with ACTION_VIEW.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null && host.endsWith(".webapp.example")) {
            view.loadUrl(url);
            return;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // 没有能打开的应用: 不跳转
        }
    }

    /**
     * Posted to the UI thread so any thread may call it. Each call first shows the overlay, and
     * any text containing 完成 hides it again. So 45 % or 解压中 keep it up, while 解压完成 or the failure
     * text 完成 end the busy state.
     */
    public void updateDownLoadStatus(int progress, String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                tvStatus.setText(s);
                if (s.indexOf("完成") > -1) {
                    overlayView.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isLoading() {
        // Reports busy while the overlay is visible and tells the user to try again later;
        // GameLocalHelper.download returns early when this is true.
        if (overlayView.getVisibility() != View.VISIBLE) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebViewActivity.this, "当前正在加载,请稍候再试", 2000).show();
            }
        });
        return true;
    }
}
