/*
 * Posts an event's JSON to followReportUrl through OKUtils. The callback ignores every result,
 * including -1 connection failures.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdkImpl.config.ApiUrls;

/**
 * 跟随广告事件上报；不读应答，结果随后经 handleResultJson 送回
 */
public class FollowEventReporter {

    public static void report(String json) {
        OKUtils.getInstance().postJsonInThread(ApiUrls.followReportUrl, json, new OKUtils.HttpCallback() {
            @Override
            public void onResponse(HttpResult httpResult) {
            }
        });
    }
}
