/*
 * Robolectric tests of the first launch flow. The app is started through the manifest's launcher
 * intent, the consent dialog is inspected and clicked, and the URL loaded by the next
 * WebViewActivity is read back. The tests check that consent is stored and asked for only once,
 * and that both links in the consent text open their pages.
 */
package com.elmeto.app.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmeto.app.safe.wv.WebViewActivity;
import com.sydabex.util.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // 如同桌面启动器: 按清单中的 LAUNCHER 启动
    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elmeto.app.safe");
        // Fails if the manifest's launcher names any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Builds the WebViewActivity that was started from the given activity and returns the URL its
     * WebView loaded; getNextStartedActivity consumes the intent, so each call sees the next
     * start.
     */
    static String openedUrl(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static Spanned agreeText(Dialog dialog) {
        return (Spanned) ((TextView) dialog.findViewById(R.id.tv_content)).getText();
    }

    @Test
    public void startAsksConsentOnceThenOpensHome() {
        MainActivity main = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spanned text = agreeText(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.agree), text.toString());
        // The consent text must hold exactly two clickable spans, which the next test checks one
        // by one.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

        dialog.findViewById(R.id.btn_agree).performClick();
        assertEquals("true", SharedPreferenceUtil.get(main, "agree"));
        // The token query is empty because this test never set a token.
        assertEquals("https://app.webapp.example/h5/index?token=", openedUrl(main));

        // Reset so a dialog left over from the first launch cannot pass the null check; the stored
        // agree flag is what skips the dialog now.
        ShadowDialog.reset();
        MainActivity later = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://app.webapp.example/h5/index?token=", openedUrl(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void consentLinksOpenAgreementAndPrivacy() {
        MainActivity main = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tv = dialog.findViewById(R.id.tv_content);
        Spanned text = agreeText(dialog);
        // Pairs in span order: entry 2*i is the span's text and entry 2*i+1 is the page it must
        // open.
        String[] expected = {"《用户协议》", "https://app.webapp.example/h5/agreement", "《隐私政策》", "https://app.webapp.example/h5/privacy"};
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[2 * i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(tv);
            assertEquals(expected[2 * i + 1], openedUrl(main));
        }
    }
}
