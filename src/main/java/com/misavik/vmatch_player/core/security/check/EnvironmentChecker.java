/*
 * Static, stateless probes of the running process: isAppModified tries to load hook-framework
 * classes by name, and isEmulator matches Build fields. Either may be called at any time.
 */
package com.misavik.vmatch_player.core.security.check;

import android.os.Build;

/**
 * 运行环境检测
 */
public class EnvironmentChecker {
    // 常见Hook框架的类，能加载到即视为应用被修改
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2"
    };

    public static boolean isAppModified() {
        for (String className : HOOK_CLASSES) {
            try {
                // Any Throwable counts as not found, so a class that is present but fails to load
                // or link does not mark the app. The first name that loads returns true.
                Class.forName(className);
                return true;
            } catch (Throwable t) {
            }
        }
        return false;
    }

    // 模拟器镜像的Build字段
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }
}
