/*
 * Robolectric tests of the two WebView screens. start builds an activity with string extras given
 * as key/value pairs, and the other helpers read its WebView, its "webview" bridge and its last
 * loaded URL through Robolectric's WebView shadow. The tests cover which page each action and
 * token loads, back-key history, where links go, the bridge calls, and the options that openUrl
 * passes to WebViewFullActivity.
 */
package com.elmeto.app.safe.wv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmeto.app.safe.R;
import com.sydabex.config.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Extras alternate key and value, so start(X, "action", "register") puts action=register; an
     * odd count throws at extras[i + 1].
     */
    static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView webView(Activity page) {
        return page.findViewById(R.id.webview);
    }

    static JavaScriptInterface bridge(Activity page) {
        // Returns the object registered under the name "webview", the same one that page scripts
        // see.
        return (JavaScriptInterface) shadowOf(webView(page)).getJavascriptInterface("webview");
    }

    static String url(Activity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    @Test
    public void pagesByActionAndTokenKeptAcrossStarts() {
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        app.setToken("t1");
        // The default action loads the index with the token appended; register adds no token,
        // wechat_fill does, and game loads its url extra unchanged.
        assertEquals("https://app.webapp.example/h5/index?token=t1", url(start(WebViewActivity.class)));
        assertEquals("https://app.webapp.example/h5/user/register", url(start(WebViewActivity.class, "action", "register")));
        assertEquals("https://app.webapp.example/h5/user/registerByWeChat?token=t1", url(start(WebViewActivity.class, "action", "wechat_fill")));
        assertEquals("https://res.webapp.example/g/index.html", url(start(WebViewActivity.class, "action", "game", "url", "https://res.webapp.example/g/index.html")));

        app.setToken(null); // 下次启动: 从 SharedPreferences 取回
        assertEquals("https://app.webapp.example/h5/index?token=t1", url(start(WebViewActivity.class)));
        // The start above also put the stored token back into AppData.
        assertEquals("t1", app.getToken());
    }

    @Test
    public void backKeyGoesBackInHistory() {
        WebView webView = webView(start(WebViewActivity.class));
        // After two pushes, news is the current entry with index one step back.
        shadowOf(webView).pushEntryToHistory("https://app.webapp.example/h5/index");
        shadowOf(webView).pushEntryToHistory("https://app.webapp.example/h5/news");
        // 模拟器中 WebView 不把按键交给监听器: 如 View.dispatchKeyEvent 一样直接调用
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // true means the listener consumed the key by stepping back one entry.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://app.webapp.example/h5/index", webView.getUrl());
        // 没有历史了: 交给页面关闭
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void linksStayOnSiteAndOtherSitesGoToTheBrowser() {
        // Both screens must route links the same way, since both hand navigation to
        // WebViewActivity.openLink.
        for (Activity page : new Activity[]{start(WebViewActivity.class), start(WebViewFullActivity.class, "url", "https://app.webapp.example/h5/game")}) {
            WebView webView = webView(page);
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.webapp.example/h5/news"));
            assertEquals("https://app.webapp.example/h5/news", url(page));
            // An off-site link also returns true, but the last loaded URL stays on news and an
            // ACTION_VIEW intent is started instead.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/x"));
            assertEquals("https://app.webapp.example/h5/news", url(page));
            Intent browser = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://other.example/x", browser.getDataString());
        }
    }

    @Test
    public void bridgeGivesTokenVersionAndGoesBack() {
        ((AppData) RuntimeEnvironment.getApplication()).setToken("t2");
        WebViewActivity page = start(WebViewActivity.class);
        assertEquals("t2", bridge(page).getAppToken());
        assertEquals("1.0.0", bridge(page).getAppVer());
        // toLogin and gotoPage each finish the current page.
        bridge(page).toLogin();
        assertTrue(page.isFinishing());

        WebViewActivity other = start(WebViewActivity.class);
        bridge(other).gotoPage("home");
        assertTrue(other.isFinishing());
    }

    @Test
    public void openUrlOpensFullPageWithItsOptions() {
        WebViewActivity page = start(WebViewActivity.class);
        // Relaxed JSON with single quotes; showLoading is absent, so the loading view must stay
        // gone.
        bridge(page).openUrl("{url:'https://app.webapp.example/h5/game',landscape:true,fullScreen:true,showNav:true,title:'测试'}");
        Intent next = shadowOf(page).getNextStartedActivity();
        WebViewFullActivity full = Robolectric.buildActivity(WebViewFullActivity.class, next).setup().get();
        assertEquals("https://app.webapp.example/h5/game", url(full));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, full.getRequestedOrientation());
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, full.findViewById(R.id.nav).getVisibility());
        assertEquals("测试", ((TextView) full.findViewById(R.id.nav_title)).getText().toString());
        assertEquals(View.GONE, full.findViewById(R.id.loading).getVisibility());

        // Both a non-JSON string and JSON carrying only url and landscape must be rejected with a
        // toast and start nothing.
        for (String bad : new String[]{"not json", "{url:'https://app.webapp.example/h5/game',landscape:true}"}) {
            // Reset so the toast checked below comes from this call and not the previous pass.
            ShadowToast.reset();
            bridge(page).openUrl(bad);
            assertEquals("参数有误", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void bridgeShowsAndHidesFloatBackAndLoading() {
        WebViewFullActivity full = start(WebViewFullActivity.class, "url", "https://app.webapp.example/h5/game");
        View floatBack = full.findViewById(R.id.float_back);
        View loading = full.findViewById(R.id.loading);
        assertEquals(View.GONE, full.findViewById(R.id.nav).getVisibility());
        // showLoading(true) through the bridge also shows the float back button, as the next
        // assertion pins down.
        bridge(full).showLoading(true);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, floatBack.getVisibility());
        bridge(full).showLoading(false);
        assertEquals(View.GONE, loading.getVisibility());
        bridge(full).showFloatBack(true);
        assertEquals(View.VISIBLE, floatBack.getVisibility());
        floatBack.performClick();
        assertTrue(full.isFinishing());

        // The showLoading intent extra is checked on a fresh page, since the page above was
        // started without it.
        Intent withLoading = new Intent(full, WebViewFullActivity.class).putExtra("showLoading", true);
        WebViewFullActivity loadingPage = Robolectric.buildActivity(WebViewFullActivity.class, withLoading).setup().get();
        assertEquals(View.VISIBLE, loadingPage.findViewById(R.id.loading).getVisibility());
    }
}
