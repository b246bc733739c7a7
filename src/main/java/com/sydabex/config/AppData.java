/*
 * Application object: registers with WeChat at process start and keeps the session token in
 * memory.
 */
package com.sydabex.config;

import android.app.Application;

import com.sydabex.wechat.WeChatUtil;

public class AppData extends Application {
    private String token;

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册到微信
        WeChatUtil.regToWx(this);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
