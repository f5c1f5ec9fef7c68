/*
 * Global mutable flag; AdHost resets it to false after every test.
 */
package com.misavik.vmatch_player.sdkImpl.config;

public class AppPlayConfig {
    // 打开时跟随广告事件交给 FollowEventReporter，不走签名请求
    public static boolean followReportEnabled = false;
}
