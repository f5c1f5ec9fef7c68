/*
 * Reads an Activity's full display size in pixels, which FollowAdBase uses to scale design sizes.
 */
package com.misavik.vmatch_player.sdkImpl.log;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceInfo {

    /**
     * 屏幕的像素宽高
     */
    public static class ScreenSize {
        public int width;
        public int height;

        public ScreenSize(Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, so a 1920x1080 display reports exactly
            // 1920x1080.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
    }
}
