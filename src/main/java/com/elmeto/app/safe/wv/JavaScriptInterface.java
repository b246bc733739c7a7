/*
 * Bridge object that WebViewActivity registers under the JavaScript name webview. Page scripts
 * call it to read the app token and version, go back, toggle overlay controls, download or query
 * cached games through GameLocalHelper, clear caches, and start WeChat share, WeChat pay or Alipay
 * calls. The WebView invokes bridge methods off the UI thread, so the methods that change views or
 * go back post their work with runOnUiThread. Methods that parse JSON with org.json show a toast
 * and skip the action when a key is missing or has the wrong type.
 */
package com.elmeto.app.safe.wv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.sydabex.alipay.AlipayUtil;
import com.sydabex.config.AppData;
import com.sydabex.util.FileUtil;
import com.sydabex.wechat.WeChatUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    /**
     * Hosting activity. Depending on the call, its application is cast to AppData, or it is cast
     * to WebViewFullActivity or WebViewActivity; it is also passed to GameLocalHelper, which
     * requires a WebViewActivity.
     */
    private Activity context;

    public JavaScriptInterface(Activity context) {
        this.context = context;
    }

    // 取 token
    @android.webkit.JavascriptInterface
    public String getAppToken(){
        // Reads the token held by the AppData application, which WebViewActivity syncs with shared
        // preferences when it starts.
        Log.d("JSI", "getAppToken");
        AppData app = (AppData) context.getApplicationContext();
        Log.d("JSI", "getAppToken-->"+app.getToken());
        return app.getToken();
    }

    // 取版本号
    @android.webkit.JavascriptInterface
    public String getAppVer(){
        // Returns the versionName from the package manager, or 1.0 when the lookup throws.
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // 获取PackageInfo对象
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // 获取版本号
            return packageInfo.versionName;
        } catch (Exception e) {
        }
        return "1.0";
    }

    /**
     * toLogin and gotoPage both only call onBackPressed on the UI thread. This does not go through
     * the WebView's back-key listener, so it does not step back in page history; what happens
     * depends on the activity's back handling.
     */
    @android.webkit.JavascriptInterface
    public void toLogin(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.onBackPressed();
            }
        });
    }
    @android.webkit.JavascriptInterface
    public void gotoPage(final String page){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.onBackPressed(); // 返回上一页
            }
        });
    }

    /**
     * Has an effect only when the host is a WebViewFullActivity; otherwise the call is ignored.
     */
    @android.webkit.JavascriptInterface
    public void showFloatBack(boolean show) {
        if (context instanceof WebViewFullActivity) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewFullActivity a = (WebViewFullActivity)context;
                    a.showFloatBack(show);
                }
            });
        }
    }

    /**
     * Drives both the loading view and the floating back control with the same flag, and is
     * likewise ignored outside WebViewFullActivity.
     */
    @android.webkit.JavascriptInterface
    public void showLoading(boolean show) {
        if (context instanceof WebViewFullActivity) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewFullActivity a = (WebViewFullActivity)context;
                    a.showLoading(show);
                    a.showFloatBack(show);
                }
            });
        }
    }
/**
WebView html 页面 调用
var json = {
    url:'...',
    landscape:false,
    fullScreen:true,
    showNav:true,
    title:'测试'
}
webview.openUrl(JSON.stringify(json))
*/
    @android.webkit.JavascriptInterface
    public void openUrl(String jsonString) {
        Log.i("JSB.openUrl", jsonString);
        try {
            // getString and getBoolean throw if any of the five keys is missing or has the wrong
            // type, so all five must be present; org.json also accepts the strings true and false
            // as booleans.
            JSONObject json = new JSONObject(jsonString);
            Intent intent = new Intent(context, WebViewFullActivity.class);
            intent.putExtra("url", json.getString("url"));
            intent.putExtra("landscape", json.getBoolean("landscape"));
            intent.putExtra("fullScreen", json.getBoolean("fullScreen"));
            intent.putExtra("showNav", json.getBoolean("showNav"));
            intent.putExtra("title", json.getString("title"));
            context.startActivity(intent);
        }catch (JSONException ex){
            Toast.makeText(context, "参数有误" , 3000).show();
        }
    }

    @android.webkit.JavascriptInterface
    public void openGame(String jsonString, boolean landscape ) {

        // The argument is not parsed: it is the game's index.html URL, passed straight to download
        // with isOpen true.
        Log.i("JSB.openGame", jsonString);
        // 缓存 并打开
        GameLocalHelper.download(jsonString, context, landscape, true);

    }
    /**
     * Same download without opening on success, but a failed download still opens the remote URL
     * in WebViewFullActivity.
     */
    @android.webkit.JavascriptInterface
    public void loadCache(String jsonString) {
        Log.i("JSB.openGame", jsonString);
        // 仅缓存, 不打开
		GameLocalHelper.download(jsonString, context, false, false);
    }

    /**
     * Returns success once the marker file exists and doing otherwise, including for games never
     * downloaded.
     */
    @android.webkit.JavascriptInterface
    public String loadCacheStatus(String jsonString) {
        Log.i("JSB.openGame", jsonString);
        // 查询缓存状态
        return GameLocalHelper.loadCacheStatus(jsonString, context);
    }

    /**
     * Acts only when the host is a WebViewActivity. It drops the WebView's HTTP cache, then runs
     * FileUtil.cleanPath on the cache directory, which is where GameLocalHelper keeps the unpacked
     * games and their ok.pid markers.
     */
    @android.webkit.JavascriptInterface
    public void clearCache() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof WebViewActivity) {
                    WebViewActivity a = (WebViewActivity)context;
                    a.webView.clearCache(true);
                    // 清理缓存目录
                    FileUtil.cleanPath(context.getCacheDir().getAbsolutePath());
                    Toast.makeText(context, "清理成功" , 3000).show();
                }
            }
        });
    }

    /**
     * Performs exactly the same steps as clearCache.
     */
    @android.webkit.JavascriptInterface
    public void clearCacheAll() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof WebViewActivity) {
                    WebViewActivity a = (WebViewActivity)context;
                    a.webView.clearCache(true);
                    // 清理缓存目录
                    FileUtil.cleanPath(context.getCacheDir().getAbsolutePath());
                    Toast.makeText(context, "清理成功" , 3000).show();
                }
            }
        });
    }


    // 微信依赖
    // WebView 调用 分享文本
    @android.webkit.JavascriptInterface
    public void WeChatShareText(String text, String scene) {
        WeChatUtil.shareText(text);
    }

    // WebView 调用 分享图片
    @android.webkit.JavascriptInterface
    public void WeChatShareImage(String jsonString) {
        Log.i("WeChatShareImage", jsonString);
        String imgUrl = "";
        String scene = "";
        try {
            // Needs both the url and scene keys; a scene other than favorite or session shares to
            // the timeline.
            JSONObject json = new JSONObject(jsonString);
            imgUrl = json.getString("url");
            scene = json.getString("scene");
        }catch (JSONException ex){
            Toast.makeText(context, "参数有误" , 3000).show();
            return;
        }
        int scn = getWeChatScene(scene);
        WeChatUtil.shareImg(context, imgUrl, scn);
    }

    /**
     * Maps the page's scene name to the WeChat SDK constant. For example, favorite gives
     * WXSceneFavorite and session gives WXSceneSession; null or any other text, such as timeline,
     * keeps WXSceneTimeline.
     */
    private int getWeChatScene(String scene) {
        int scn = SendMessageToWX.Req.WXSceneTimeline; // 分享到 朋友圈
        if ("favorite".equals(scene)) {
            scn = SendMessageToWX.Req.WXSceneFavorite; // 收藏
        } else if ("session".equals(scene)){
            scn = SendMessageToWX.Req.WXSceneSession; // 分享到好友
        }
        return scn;
    }
    // WebView 调用 分享链接
    @android.webkit.JavascriptInterface
    public void WeChatShareUrl(String urlShare, String title, String desc, String scene) {
        // Scene names follow getWeChatScene; the other arguments go to WeChatUtil unchanged.
        int scn = getWeChatScene(scene);
        WeChatUtil.shareUrl(context, urlShare, title, desc, scn);
    }


    // WebView 调用 支付

    // WebView 支付数据 格式 {"data":{"appId":"","partnerId":"","prepayId":"","nonceStr":"","ts":"","sign":""}}
    @android.webkit.JavascriptInterface
    public void WeChatPay(String jsonString) {
        Log.i("WeChatPay", jsonString);

        String appId= "";
        String prepayId= "";
        String partnerId= "";
        String nonceStr= "";
        String ts= "";
        String sign= "";
        try {
            JSONObject jc = new JSONObject(jsonString);
            // All six fields must be present as strings under data. If any is missing, the toast
            // shows and WeChatUtil.pay is never called. Fields are read by name, so their order in
            // the JSON does not matter.
            JSONObject data = jc.getJSONObject("data");
            appId = data.getString("appId");
            prepayId = data.getString("prepayId");
            partnerId = data.getString("partnerId");
            nonceStr = data.getString("nonceStr");
            ts = data.getString("ts");
            sign = data.getString("sign");
        }catch (JSONException ex){
            Toast.makeText(context, "微信支付参数有误" , 3000).show();
            return;
        }
        WeChatUtil.pay(appId, partnerId, prepayId, nonceStr, ts, sign);
    }


    // 支付宝支付 {"data":"..."}
    @android.webkit.JavascriptInterface
    public void AlipayPay(String jsonString) {
        Log.i("AlipayPay", jsonString);
        String data = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            // The data string goes to AlipayUtil.pay unchanged; a missing data key stops the call
            // with a toast.
            data = json.getString("data");
            Log.i("AlipayPay", data);

        }catch (JSONException ex){
            Toast.makeText(context, "支付宝参数有误" , 3000).show();
            return;
        }
        AlipayUtil.pay(context, data);
    }


}
