/*
 * String and JSON helpers shared by the ad code.
 */
package com.misavik.vmatch_player.sdkImpl.log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CommonUtils {

    // 按逗号拆分，如 "w,h"
    public static String[] splitComma(String s) {
        // String.split drops trailing empty parts, so "430," gives one element.
        return s.split(",");
    }

    public static boolean isNull(Object o) {
        return null == o;
    }

    /**
     * 服务器未加密的应答 {"status":..,"msg":..}
     */
    public static class MsgResult {
        private int status;
        private String msg;

        public MsgResult(String json) {
            // Input that is not a JSON object throws here.
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            // A missing status makes get return null, and getAsInt then throws. msg is empty when
            // absent.
            status = jsonObject.get("status").getAsInt();
            msg = jsonObject.has("msg") ? jsonObject.get("msg").getAsString() : "";
        }

        public int getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }
    }
}
