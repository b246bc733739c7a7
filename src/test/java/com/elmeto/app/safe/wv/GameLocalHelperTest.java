package com.elmeto.app.safe.wv;

import static com.elmeto.app.safe.wv.WebViewActivityTest.bridge;
import static com.elmeto.app.safe.wv.WebViewActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elmeto.app.safe.R;
import com.sydabex.util.ZipUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class GameLocalHelperTest {

    /**
     * Each test gets its own server, shut down in stop.
     */
    final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Builds an in-memory zip from name and content pairs. An odd count throws on the missing
     * content.
     */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times 10 ms, about 10 s. Each round drains the main looper so posted UI
        // updates run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String gameUrl(String path) {
        // The game zip is fetched beside this page, e.g. /games/g1/index.html downloads
        // /games/g1.zip.
        return "http://127.0.0.1:" + server.getPort() + path + "/index.html";
    }

    static String serve(WebViewFullActivity page, String url) throws IOException {
        WebView webView = page.findViewById(R.id.webview);
        // This proxy answers only getUrl and getRequestHeaders. Every other method returns null,
        // which throws for a primitive return type.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("getRequestHeaders") ? Collections.emptyMap() : null);
        WebResourceResponse res = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        // Null means the client did not serve the request from cache.
        return res == null ? null : new String(res.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void openGameDownloadsUnzipsAndOpensFromCache() throws Exception {
        // 64 * 1024 seeded random letters make the archive big enough to still be downloading at
        // the second openGame.
        byte[] game = zip("index.html", "<html>game</html>", "js/main.js", "run()", "pad.txt", new Random(1).ints(64 * 1024, 'a', 'z' + 1)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        // Throttled to 4 KiB per 50 ms so the overlay and progress can be seen mid-download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(game)).throttleBody(4 * 1024, 50, TimeUnit.MILLISECONDS));
        WebViewActivity page = start(WebViewActivity.class);
        View overlay = page.findViewById(R.id.overlay);
        String url = gameUrl("/games/g1");
        File cached = new File(page.getCacheDir(), "games/g1");

        bridge(page).openGame(url, true);
        await(() -> overlay.getVisibility() == View.VISIBLE);
        assertTrue(((ProgressBar) page.findViewById(R.id.progressBar)).getProgress() > 0);
        assertEquals("/games/g1.zip", server.takeRequest().getPath());
        // A second request during a download is refused with a toast and starts no new request.
        bridge(page).openGame(url, true); // 下载中: 拒绝
        assertEquals("当前正在加载,请稍候再试", ShadowToast.getTextOfLatestToast());

        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(View.GONE, overlay.getVisibility());
        // ok.pid marks a finished unpack. The downloaded zip is deleted after extraction.
        assertTrue(new File(cached, "ok.pid").exists());
        assertEquals(1, server.getRequestCount());
        assertFalse(new File(page.getCacheDir(), "games/g1.zip").exists());
        assertTrue(new File(cached, "js/main.js").exists());
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewFullActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
        assertTrue(opened.getBooleanExtra("landscape", false));
        assertTrue(opened.getBooleanExtra("showLoading", false));
        assertNull(shadowOf(page).getNextStartedActivity());

        // 已缓存: 正式地址直接在本地域名打开, 由 WebViewFullActivity 从缓存返回
        bridge(page).openGame("https://res.webapp.example/games/g1/index.html", false);
        opened = shadowOf(page).getNextStartedActivity();
        // Once cached, the host is swapped to the local domain and the path is kept.
        assertEquals("http://local.webapp.example/games/g1/index.html", opened.getStringExtra("url"));
        WebViewFullActivity full = Robolectric.buildActivity(WebViewFullActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, full.findViewById(R.id.loading).getVisibility());
        assertEquals("<html>game</html>", serve(full, "http://local.webapp.example/games/g1/index.html"));
        // The query string is ignored when finding the cached file.
        assertEquals("run()", serve(full, "https://local.webapp.example/games/g1/js/main.js?v=2"));
        // A file missing from the cache gives null, so WebView goes to the network.
        assertNull(serve(full, "http://local.webapp.example/games/g1/missing.js"));
        // Still one request: nothing after the first download touched the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void loadCacheCachesWithoutOpeningAndClearCacheEmptiesIt() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("index.html", "<html>g2</html>"))));
        WebViewActivity page = start(WebViewActivity.class);
        String url = gameUrl("/games/g2") + "?v=1";
        // Before any download, the status for a URL is "doing".
        assertEquals("doing", bridge(page).loadCacheStatus(url));
        bridge(page).loadCache(url);
        await(() -> "success".equals(bridge(page).loadCacheStatus(url)));
        await(() -> page.findViewById(R.id.overlay).getVisibility() == View.GONE);
        // loadCache only fills the cache; unlike openGame it starts no page.
        assertNull(shadowOf(page).getNextStartedActivity());

        bridge(page).clearCache();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        // After clearCache, the same URL reports "doing" again and the cache dir is empty.
        assertEquals("doing", bridge(page).loadCacheStatus(url));
        assertEquals(0, page.getCacheDir().list().length);

        // clearCacheAll must also remove an empty games folder.
        new File(page.getCacheDir(), "games").mkdirs();
        bridge(page).clearCacheAll();
        assertEquals(0, page.getCacheDir().list().length);
    }

    @Test
    public void failedDownloadOrUnzipOpensOnlineUrl() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        byte[] game = zip("index.html", "<html>game</html>");
        // Keeping only the first 50 bytes lets the download succeed but the unzip fail.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Arrays.copyOf(game, 50)))); // 包不完整: 文件头之后只有一点数据
        WebViewActivity page = start(WebViewActivity.class);
        // One URL fails to download (404), one fails to unzip. Both fall back to the online URL,
        // hide the overlay and leave no cache status.
        for (String name : new String[]{"/games/none", "/games/broken"}) {
            String url = gameUrl(name);
            bridge(page).openGame(url, true);
            await(() -> shadowOf(page).peekNextStartedActivity() != null);
            assertEquals(url, shadowOf(page).getNextStartedActivity().getStringExtra("url"));
            assertEquals(View.GONE, page.findViewById(R.id.overlay).getVisibility());
            assertEquals("doing", bridge(page).loadCacheStatus(url));
        }
    }

    @Test
    public void gameOutsideTheCacheFolderIsNotDownloaded() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("index.html", "<html>game</html>"))));
        WebViewActivity page = start(WebViewActivity.class);
        // The path climbs out of the cache folder, so no request is made and no page opens.
        bridge(page).openGame(gameUrl("/games/../../up"), true);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void unzipSkipsEntriesOutsideTheTarget() throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "unzip" + System.nanoTime());
        File zipFile = new File(dir + ".zip");
        try (FileOutputStream out = new FileOutputStream(zipFile)) {
            // ../evil.txt would land beside dir. Unzip must skip it but still extract a/ok.txt.
            out.write(zip("a/ok.txt", "ok", "../evil.txt", "no"));
        }
        ZipUtil.unzip(zipFile.getPath(), dir.getPath());
        assertTrue(new File(dir, "a/ok.txt").exists());
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
    }
}
