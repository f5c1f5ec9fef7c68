/*
 * Immutable code-and-payload pair that OKUtils hands to its callbacks on the main thread.
 */
package com.misavik.vmatch_player.sdk.http;

public class HttpResult {
    private int code;
    private Object data;

    public HttpResult(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
