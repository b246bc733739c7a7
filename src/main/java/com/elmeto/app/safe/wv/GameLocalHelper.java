/*
 * Downloads a game packaged as a zip next to its index.html URL, unpacks it into the app cache
 * directory, and opens it in WebViewFullActivity under a local host so the WebView's request
 * interceptor can serve the files from disk. getPath turns a page or zip URL into the relative
 * folder that every method here works with. An ok.pid marker file in that folder records a
 * finished unpack, and both loadCacheStatus and download check it. Progress and the busy state go
 * through the calling WebViewActivity's overlay, whose visibility makes isLoading refuse a new
 * download until a status text containing 完成 hides it.
 */
package com.elmeto.app.safe.wv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.sydabex.util.FileDownloadUtil;
import com.sydabex.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 游戏本地zip包加载
 */
public class GameLocalHelper {

    /**
     * Host that open swaps in for the remote resource host; WebViewActivity intercepts requests to
     * it and loadCache maps them onto the cache directory.
     */
    public static final String HostLocal="http://local.webapp.example/";

    public static String loadCacheStatus(String url, Activity context) {
        String vPath = getPath(url);
        String fPath = context.getCacheDir().getAbsolutePath() + vPath;
        String s = fPath + "/ok.pid"; // 写个文件 标识就好
        File o = new File(s);
        if (o.exists()) {
            Log.d("GameLocalHelper.loadCacheStatus", "return success");
            return "success";
        }
        Log.d("GameLocalHelper.loadCacheStatus", "return doing");
        return "doing";
    }

    // 缓存并在页面打开
    public static void download(String url, Activity context, boolean landscape, final boolean isOpen) {
        // The cast requires the caller to be a WebViewActivity or a subclass; the overlay check
        // keeps a new download from starting while the overlay is shown.
        final WebViewActivity webViewActivity = (WebViewActivity)context;
        if (webViewActivity.isLoading()) {
            Log.d("download", "is loading");
            return;
        }
        // replaceAll takes a regex, so the dot matches any character; .../g/a/index.html becomes
        // .../g/a.zip, which is saved to cacheDir/g/a.zip and unpacked into cacheDir/g/a.
        String zUrl = url.replaceAll("/index.html", ".zip");
        String vPath = getPath(url);
        String fPath = context.getCacheDir().getAbsolutePath() + vPath + ".zip";
        String rPath = context.getCacheDir().getAbsolutePath() + vPath;
        try {
            // 只缓存到缓存目录之内
            if (!(new File(rPath).getCanonicalPath() + File.separator).startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) {
                return;
            }
        } catch (IOException e) {
            // If a path cannot be resolved, nothing is downloaded and no status is shown.
            return;
        }
        String s = rPath + "/ok.pid"; // 写个文件 标识就好
        File o = new File(s);
        // A finished unpack is reused without downloading again; with isOpen false nothing more
        // happens.
        if (o.exists()) {
            // 如果已经存在
            if (isOpen) {
                open(context, url, landscape);
            }
            return;
        }
        FileDownloadUtil.downloadFile(zUrl, fPath, new FileDownloadUtil.DownloadCallback(){

            public void onProgressUpdate(int progress) {
                webViewActivity.updateDownLoadStatus(progress, progress+" %");
            }

            public void onDownloadComplete(String path) {
                Log.i("download", "ok-->"+path);
                try {
                    // This label has no 完成 in it, so the overlay stays up while unpacking.
                    webViewActivity.updateDownLoadStatus(100, "解压中");
                    ZipUtil.unzip(fPath, rPath);
                    Log.i("download", "解压完成");
                    webViewActivity.updateDownLoadStatus(100, "解压完成");
                    // 解压完成后写标识文件
                    File o = new File(s);
                    // The marker is written only after unzip returns, so an unpack that throws
                    // leaves no marker and later checks still report doing; a failure to create
                    // the marker is only logged.
                    try { o.createNewFile(); } catch (Exception e) { Log.e("", e.getMessage());}
                    // The zip is removed once unpacked; the delete result is only logged.
                    boolean b = new File(fPath).delete();
                    Log.d("GameLocalHelper", "delete zip result="+b);
                    if (isOpen) {
                        open(context, url, landscape);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Unpack errors take the same path as download failures.
                    onFailure(e.getMessage());
                }

            }

            public void onFailure(String errorMessage) {
                Log.i("download", String.valueOf(errorMessage));
                // Text containing 完成 hides the overlay, which ends the busy state.
                webViewActivity.updateDownLoadStatus(0, "完成");
                // Whatever isOpen was, a failure opens the original remote URL in
                // WebViewFullActivity, without the landscape extra.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, WebViewFullActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                });
            }
        });
    }

    public static void open(Activity context, String url, boolean landscape) {
        String urlShow = url.replaceAll("https://res.webapp.example/", HostLocal);
        // Posted to the UI thread so callers on any thread can use it.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WebViewFullActivity.class);
                intent.putExtra("landscape", landscape);
                intent.putExtra("url", urlShow);
                intent.putExtra("showLoading", true);
                context.startActivity(intent);
            }
        });
    }

    public static String getPath(String url) {
        if (url == null) {
            return "";
        }
        String s = url.replaceFirst("http://", "").replaceFirst("https://", "");
        int i = s.indexOf("?");
        if (i > 0){
            s = s.substring(0, i);
        }
        // s 就是纯 路径
        i = s.indexOf("/");
        if (i > -1) {
            s = s.substring(i);
        }
        if (s.endsWith("/index.html")) {
            return s.replace("/index.html", "");
        } else if(s.endsWith(".zip")){
            return s.replace(".zip", "");
        }
        return "";
    }

    /**
     * Maps a local-host URL to a file under the cache directory and streams it. It returns null
     * when the file is missing or cannot be opened, so the WebView falls back to its normal
     * loading.
     */
    public static WebResourceResponse loadCache(Context context, String url) {
        try {

            String s = url.replace("http://local.webapp.example", "").replace("https://local.webapp.example","");
            int i = s.indexOf("?");
            // 去掉查询参数
            if (i > 0) {
                s = s.substring(0, i);
            }
            s = s.replace("http://local.webapp.example/", "/");

            s = context.getCacheDir() + s;
            File file = new File(s);
            if (!file.exists()) {
                throw new IOException("File does not exist: " + s);
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            // No MIME type is given, only the UTF-8 encoding; the open stream is handed to the
            // WebView.
            return new WebResourceResponse(null, StandardCharsets.UTF_8.name(), fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
