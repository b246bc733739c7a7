/*
 * Wraps the WeChat Open SDK. regToWx creates the shared IWXAPI at app start, and the share and pay
 * helpers build SDK requests that go out through that one instance. regToWx must run before any
 * other method, because api stays null until then. Text shares go to the chat session scene, while
 * image and link shares take their scene from the caller.
 */
package com.sydabex.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.sydabex.config.AppConfig;
import com.sydabex.util.HttpUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatUtil {
    private static IWXAPI api;

    // 应用启动时注册到微信
    public static void regToWx(Context context) {
        api = WXAPIFactory.createWXAPI(context, AppConfig.WX_APP_ID, false);
        api.registerApp(AppConfig.WX_APP_ID);
    }

    // 分享文本
    public static void shareText(String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = text;
        send("text", msg, SendMessageToWX.Req.WXSceneSession);
    }

    // 分享图片: 先下载图片
    public static void shareImg(final Context context, String imgUrl, final int scene) {
        HttpUtil.getImage(imgUrl, new HttpUtil.Listener() {
            @Override
            public void successObj(Object o) {
                send("img", new WXMediaMessage(new WXImageObject((Bitmap) o)), scene);
            }

            @Override
            public void error(String error) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 分享链接
    public static void shareUrl(Context context, String url, String title, String desc, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        send("webpage", msg, scene);
    }

    // 微信支付
    public static void pay(String appId, String partnerId, String prepayId, String nonceStr, String ts, String sign) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = ts;
        // Fixed package value that the SDK pay request uses; the other six fields are passed
        // through unchanged.
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        api.sendReq(req);
    }

    private static void send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type plus epoch milliseconds, for example "img" followed by
        // the current time, so two sends of one type in the same millisecond share an id.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
