/*
 * Form fields for sendStatisticDataInThread. The setter stores the given map itself, so later
 * changes to that map alter what is sent.
 */
package com.misavik.vmatch_player.sdk.http;

import java.util.HashMap;
import java.util.Map;

/**
 * 以表单字段提交的请求
 */
public class RequestParamsMap {
    private Map<String, String> requestParams = new HashMap<>();

    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }
}
