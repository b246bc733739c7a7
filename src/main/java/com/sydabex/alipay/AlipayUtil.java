/*
 * Starts an Alipay payment on a new thread and logs the SDK result map as JSON-style text. pay
 * needs a Context that is really an Activity, because both the PayTask and the UI-thread toast
 * cast it.
 */
package com.sydabex.alipay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipayUtil {

    /**
     * 支付请求
     *
     * @param orderInfo 最终生成的支付串
     */
    public static void pay(final Context context, final String orderInfo) {
        // payV2 waits for the payment to finish, so the whole call runs in this Runnable on a new
        // thread rather than the caller's thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // Any result status other than "9000" is only logged here and gets no other
                // handling.
                Log.d("Alipay",map2Json(result));
                //resultStatus, 9000,支付成功
                if ("9000".equals(result.get("resultStatus"))) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"支付宝支付成功，请在订单中进行查看",Toast.LENGTH_LONG).show();
                        }
                    });

                }

            }
        };

        // 在子线程中发起支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    static String map2Json(Map<String,String> map)
    {
        // An empty map must return early, or setCharAt below would overwrite the opening brace.
        if(map.isEmpty())
            return "{}";
        // The initial capacity is 16 chars per entry, for example 3 entries gives 48.
        StringBuilder sb=new StringBuilder(map.size()<<4);
        sb.append('{');
        for (String key:map.keySet()) {
            Object value=map.get(key);
            // Keys are quoted but values are appended with toString and no quotes, so
            // {resultStatus=9000} becomes {"resultStatus":9000}.
            sb.append('"').append(key).append("\":").append(value.toString()).append(',');
        }
        // This replaces the trailing comma left by the last entry with the closing brace.
        sb.setCharAt(sb.length()-1,'}');
        return sb.toString();
    }

}
