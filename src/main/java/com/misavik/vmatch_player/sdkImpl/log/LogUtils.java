/*
 * Thin front for LogRecorder. Every message goes out at debug level, under the library's fixed tag
 * unless another tag is given.
 */
package com.misavik.vmatch_player.sdkImpl.log;

import com.misavik.vmatch_player.logging.LogRecorder;

/**
 * 日志入口，全部经由LogRecorder输出
 */
public class LogUtils {
    private static final String TAG = "vmatch_player";

    public static void logTagged(String tag, String msg) {
        // msg 作为参数传入，其中的 % 不会被当作格式符
        LogRecorder.getInstance().debug(tag, "%s", msg);
    }

    public static void logMessage(String msg) {
        logTagged(TAG, msg);
    }
}
