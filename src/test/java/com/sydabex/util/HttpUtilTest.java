/*
 * Tests HttpUtil against a local MockWebServer. Asynchronous get, post and getImage must deliver
 * through the listener on the main thread, and a dead server must report the same error text for
 * all three. The sync calls must return the body directly. Results are collected in a list and
 * taken one at a time.
 */
package com.sydabex.util;

import static com.elmeto.app.safe.wv.GameLocalHelperTest.await;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /**
     * One server per test instance; stop shuts it down after each test.
     */
    final MockWebServer server = new MockWebServer();
    final List<Object> results = new ArrayList<>();

    // 记录结果, 并确认在主线程上交付
    final HttpUtil.Listener listener = new HttpUtil.Listener() {
        public void success(String s) {
            record("success:" + s);
        }

        public void successObj(Object o) {
            record(o);
        }

        public void error(String error) {
            record("error:" + error);
        }

        void record(Object o) {
            // A callback off the main thread is recorded as a marker string, so the equality
            // checks fail instead of passing silently.
            results.add(Looper.getMainLooper().isCurrentThread() ? o : "off main thread");
        }
    };

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * Waits with the shared await helper until a result arrives, then takes the oldest, so results
     * are read in delivery order.
     */
    Object next() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void getAndPostDeliverTheBodyOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        HttpUtil.get(url("/g"), listener);
        assertEquals("success:got", next());
        HttpUtil.post(url("/p"), "k=v", listener);
        assertEquals("success:posted", next());
        // The first recorded request is the GET; it is skipped to reach the POST.
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("k=v", post.getBody().readUtf8());
        // Only the media type is compared, because a charset parameter may follow the semicolon.
        assertEquals("application/x-www-form-urlencoded", post.getHeader("Content-Type").split(";")[0]);
    }

    @Test
    public void getImageDeliversTheDecodedBitmap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6x4 image, so width and height differ and a swapped decode would fail.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        HttpUtil.getImage(url("/a.png"), listener);
        Bitmap bitmap = (Bitmap) next();
        assertEquals(6, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
    }

    @Test
    public void unreachableServerGivesRequestFailed() throws Exception {
        // Starting and then shutting down leaves a port with nothing listening, so each call below
        // fails to connect.
        server.start();
        String get = url("/g");
        server.shutdown();
        HttpUtil.get(get, listener);
        assertEquals("error:请求失败", next());
        HttpUtil.post(get, "k=v", listener);
        assertEquals("error:请求失败", next());
        HttpUtil.getImage(get, listener);
        assertEquals("error:请求失败", next());
    }

    @Test
    public void syncCallsReturnTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("sync get"));
        server.enqueue(new MockResponse().setBody("sync post"));
        // Sync calls are instance methods that return the body on the calling thread, with no
        // listener.
        assertEquals("sync get", new HttpUtil().getSync(url("/g")));
        assertEquals("sync post", new HttpUtil().postSync(url("/p"), "k=v"));
        server.takeRequest();
        assertEquals("k=v", server.takeRequest().getBody().readUtf8());
    }
}
