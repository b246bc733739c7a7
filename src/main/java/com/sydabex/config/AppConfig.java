/*
 * Holds the WeChat Open Platform AppID as a public constant.
 */
package com.sydabex.config;

public class AppConfig {
    // 微信开放平台 AppID
    public static final String WX_APP_ID = "";
}
