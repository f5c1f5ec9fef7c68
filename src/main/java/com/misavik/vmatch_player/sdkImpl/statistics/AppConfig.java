/*
 * Builds parameter maps for signed requests. buildRequestParams wraps the data as JSON with the
 * app id, a time and a version, then signParams adds an MD5 sign over all fields plus appKey. Each
 * call returns a new HashMap.
 */
package com.misavik.vmatch_player.sdkImpl.statistics;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.misavik.vmatch_player.sdk.security.MD5;
import com.misavik.vmatch_player.sdkImpl.SdkConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 上报与请求的公共参数和签名
 */
public class AppConfig {

    // 每次上报都带的设备与应用字段，返回新的可修改的map
    public static Map<String, String> commonParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("package_name", context.getPackageName());
        params.put("device_brand", Build.BRAND);
        params.put("device_model", Build.MODEL);
        params.put("os_version", Build.VERSION.RELEASE);
        return params;
    }

    public static String appId() {
        return SdkConfig.appId;
    }

    // 秒
    public static String timeStamp() {
        // Whole seconds, so 12345 ms gives "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 返回带 sign 的副本：sign 为按键排序的 k=v 以 & 相连、再接 &key=appKey 的MD5
     */
    public static Map<String, String> signParams(Context context, Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // TreeMap sorts keys in String order, so {b=2, a=1} with key K signs "a=1&b=2&key=K". A
        // null key makes TreeMap throw, and a null value is written as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        builder.append("key=").append(SdkConfig.appKey);
        // A sign already present in params is part of the signed string and is then overwritten.
        Map<String, String> signed = new HashMap<>(params);
        signed.put("sign", MD5.md5(builder.toString()));
        return signed;
    }

    // 与跟随广告手工拼装的字段相同：app_id、data、time_stamp、version，再签名
    public static Map<String, String> buildRequestParams(Context context, Map<String, String> data) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId());
        // Gson writes the HashMap in its iteration order, and the sign covers exactly that string.
        params.put("data", new Gson().toJson(data));
        params.put("time_stamp", timeStamp());
        params.put("version", "1.2");
        return signParams(context, params);
    }
}
