/*
 * Eagerly created singleton that reports a fixed library version string and holds no other state.
 */
package com.misavik.vmatch_player.sdkImpl.bean;

public class AppPlayInfoBean {
    private static final AppPlayInfoBean instance = new AppPlayInfoBean();

    public static AppPlayInfoBean getInstance() {
        return instance;
    }

    // 本库的版本
    public String getWatchSdkVersion() {
        return "1.0";
    }
}
