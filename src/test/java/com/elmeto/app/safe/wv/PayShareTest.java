/*
 * Tests the WeChat and Alipay bridge methods end to end with the real WeChat SDK under
 * Robolectric. Each SDK request ends up as an activity intent aimed at com.tencent.mm, and the
 * tests rebuild the request from that intent's extras. Image sharing is fed from a local
 * MockWebServer. Malformed JSON must produce a toast and start nothing.
 */
package com.elmeto.app.safe.wv;

import static com.elmeto.app.safe.wv.GameLocalHelperTest.await;
import static com.elmeto.app.safe.wv.WebViewActivityTest.bridge;
import static com.elmeto.app.safe.wv.WebViewActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PayShareTest {

    // 微信 SDK 启动的 com.tencent.mm 页面, 请求在 extras 中
    static Intent toWeChat() {
        // Consumes the next started intent, so each call matches exactly one send.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void weChatShareTextUrlAndPayReachWeChat() {
        JavaScriptInterface bridge = bridge(start(WebViewActivity.class));
        bridge.WeChatShareText("hello", "session");
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat().getExtras());
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);

        // Scene names map to SDK scene numbers by position (session 0, timeline 1, favorite 2),
        // which is why the loop index is compared with req.scene.
        String[] scenes = {"session", "timeline", "favorite"};
        for (int scene = 0; scene < scenes.length; scene++) {
            bridge.WeChatShareUrl("https://app.webapp.example/h5/x", "T", "D", scenes[scene]);
            req = new SendMessageToWX.Req(toWeChat().getExtras());
            assertEquals(scene, req.scene);
            assertEquals("https://app.webapp.example/h5/x", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("T", req.message.title);
            assertEquals("D", req.message.description);
        }

        // 支付时 SDK 从已安装微信的 meta-data 取支付入口: 在包管理器中登记微信 (只有包信息, 无代码)
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // Relaxed JSON with unquoted keys and single quotes; the six data fields must come back in
        // order, with Sign=WXPay added by WeChatUtil.pay.
        bridge.WeChatPay("{data:{appId:'wx1',partnerId:'p1',prepayId:'pp1',nonceStr:'n1',ts:'123',sign:'s1'}}");
        PayReq pay = new PayReq();
        pay.fromBundle(toWeChat().getExtras());
        // The fields are joined into one string so a mismatch shows every field at once.
        assertEquals("wx1 p1 pp1 n1 123 s1 Sign=WXPay", String.join(" ", pay.appId, pay.partnerId, pay.prepayId,
                pay.nonceStr, pay.timeStamp, pay.sign, pay.packageValue));
    }

    @Test
    public void weChatShareImageSendsTheFetchedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG written with desktop ImageIO serves as the image body; only its decoding
        // matters, not its pixels.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        bridge(start(WebViewActivity.class)).WeChatShareImage(
                "{url:'http://127.0.0.1:" + server.getPort() + "/a.png',scene:'favorite'}");
        // The download finishes on another thread, so the test polls for the share intent; peek
        // leaves the intent in place for toWeChat to take.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        // A non-empty imageData shows the fetched bitmap was packed into the request.
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        // Confirms that the URL from the JSON is the one that was fetched.
        assertEquals("/a.png", server.takeRequest().getPath());
        server.shutdown();
    }

    @Test
    public void badJsonGivesToastAndSendsNothing() {
        JavaScriptInterface bridge = bridge(start(WebViewActivity.class));
        // Without a scene the image request is rejected, and WeChatPay here has only one of its
        // six fields; each failure gives its own toast text.
        bridge.WeChatShareImage("{url:'https://res.webapp.example/a.png'}");
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast());
        bridge.WeChatPay("{data:{appId:'wx1'}}");
        assertEquals("微信支付参数有误", ShadowToast.getTextOfLatestToast());
        bridge.AlipayPay("not json");
        assertEquals("支付宝参数有误", ShadowToast.getTextOfLatestToast());
        // None of the three bad calls may have started anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void alipayAnswersUnpaidHere() throws Exception {
        // The payment result is logged under the Alipay tag off the test thread, so the test waits
        // for that log; here it carries resultStatus 5000 and no toast is shown.
        bridge(start(WebViewActivity.class)).AlipayPay("{data:'app_id=1&biz_content=x&sign=s'}");
        await(() -> !ShadowLog.getLogsForTag("Alipay").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Alipay").get(0).msg.contains("\"resultStatus\":5000"));
        assertNull(ShadowToast.getLatestToast());
    }
}
