/*
 * Debug logger that writes each entry to logcat and, when enabled, posts it to a remote log
 * endpoint and appends it to a text file in the public Downloads directory. All settings are
 * static: the file and network switches start from SdkConfig, and applyConfig can later replace
 * the level, network switch and endpoint from JSON. getInstance lazily builds the single instance
 * and creates the file once; debug filters by level, formats, and hands off to writeLog.
 */
package com.misavik.vmatch_player.logging;

import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParams;
import com.misavik.vmatch_player.sdkImpl.SdkConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogRecorder {
    /**
     * Lower values log more: debug emits only at 1 or below, so the default of 5 suppresses it
     * until a config sets, for example, logLevel 1.
     */
    private static int logLevel = 5;      // 日志输出级别
    private static LogRecorder instance = null;
    private static JsonParser jsonParser = new JsonParser();
    // 打开网络日志开关
    private static boolean netLogEnabled = SdkConfig.netLogFlag;
    // 日志服务器的地址
    private static String logServerUrl = "http://203.0.113.62:8082/log";
    // 打开文件日志开关
    private static boolean fileLogEnabled = SdkConfig.fileLogFlag;
    private static File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "LogRecorder.txt");

    public static void applyConfig(String configJson) {
        try {
            // Expects an object whose "logConfig" holds logLevel, netLogFlag and logServerUrl; if
            // "logConfig" is absent, nothing changes.
            JsonObject jsonObject = jsonParser.parse(configJson).getAsJsonObject();
            if (jsonObject.has("logConfig")) {
                logLevel = jsonObject.get("logConfig").getAsJsonObject().get("logLevel").getAsInt();
                netLogEnabled = jsonObject.get("logConfig").getAsJsonObject().get("netLogFlag").getAsBoolean();
                logServerUrl = jsonObject.get("logConfig").getAsJsonObject().get("logServerUrl").getAsString();
            }
        } catch (Throwable e) {
            // Any parse error or missing key lands here, setting the level to 0 (debug then logs,
            // since 0 <= 1) and turning off network logging; the endpoint keeps its value.
            logLevel = 0;
            netLogEnabled = false;
        }
    }

    public static LogRecorder getInstance() {
        // The lock ensures only one instance is built and the file creation runs once across
        // threads.
        synchronized (LogRecorder.class) {
            if (instance == null) {
                instance = new LogRecorder();
                instance.createLogFile();
            }
        }
        return instance;
    }

    private LogRecorder() {

    }

    private boolean createLogFile() {
        boolean createFlag = true;
        // Returns true when file logging is off or the file already exists; otherwise it returns
        // the createNewFile result, or false if that throws.
        if (fileLogEnabled && !logFile.exists()) {
            createFlag = false;
            try {
                createFlag = logFile.createNewFile();
            } catch (Throwable e) {
            }
        }

        return createFlag;
    }

    private void writeLog(String tag, String message) {
        try {
            if (netLogEnabled) {
                RequestParams requestParams = new RequestParams("", "");
                requestParams.getRequestParams().addProperty("log", tag + ":" + message);
                OKUtils.getInstance().sendLogDataInThread(logServerUrl, requestParams, new OKUtils.HttpCallback() {
                    @Override
                    public void onResponse(HttpResult httpResult) {
                    }
                });
            }
            // 文件日志关闭或文件不存在，跳过写本地日志文件
            if (!(fileLogEnabled && logFile.exists())) {
                return;
            }

            BufferedWriter bufferedWriter = null;

            try {
                // Opens in append mode and closes after each entry.
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
                bufferedWriter.write(tag + ":" + message + "\n");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            // Swallows every failure so logging never throws into the caller.
            e.printStackTrace();
        }
    }

    public void debug(String tag, String msg, Object... objects) {
        // 日志级别不高于 1 时输出调试日志
        if (logLevel <= 1) {
            // Formats only when arguments are given, so a bare message containing % is logged
            // unchanged.
            if (objects != null && objects.length > 0) {
                msg = String.format(msg, objects);
            }
            Log.d(tag, msg);
            writeLog(tag, msg);
        }
    }
}
