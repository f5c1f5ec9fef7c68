package com.misavik.vmatch_player.sdkImpl;

/**
 * 库的设置，由宿主在使用库之前赋值
 */
public class SdkConfig {
    // 网络日志开关
    public static boolean netLogFlag = false;
    // 文件日志开关
    public static boolean fileLogFlag = false;
    // 广告服务器分配给宿主的应用ID
    public static String appId = "";
    // 服务器应答的AES密钥(16个字符)
    public static String appKey = "";
}
