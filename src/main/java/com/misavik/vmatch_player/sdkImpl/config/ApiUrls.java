/*
 * Endpoints built from one host when the class loads. Reassigning a field affects only requests
 * made after the change.
 */
package com.misavik.vmatch_player.sdkImpl.config;

/**
 * 服务器地址，非 final，宿主可以改指其他服务器
 */
public class ApiUrls {
    private static final String HOST = "http://203.0.113.62:8082";

    public static String statisticUrl = HOST + "/statistic";
    public static String LUCKY_DRAW_URL = HOST + "/luckyDraw";
    public static String PAUSE_AD_URL = HOST + "/pause";
    public static String followReportUrl = HOST + "/follow";
}
