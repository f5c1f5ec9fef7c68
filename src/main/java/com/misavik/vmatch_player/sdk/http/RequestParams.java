/*
 * JSON request body seeded with action and version. getRequestParams returns the live object, so
 * callers add their own fields to it.
 */
package com.misavik.vmatch_player.sdk.http;

import com.google.gson.JsonObject;

/**
 * 以JSON提交的请求体
 */
public class RequestParams {
    private JsonObject requestParams = new JsonObject();

    public RequestParams(String action, String version) {
        requestParams.addProperty("action", action);
        requestParams.addProperty("version", version);
    }

    public JsonObject getRequestParams() {
        return requestParams;
    }
}
