/*
 * Host callback that receives a code and a message for each outcome.
 */
package com.misavik.vmatch_player.sdk.callback;

/**
 * 暂停广告回调，由宿主实现
 */
public interface PauseCallBack {
    void onSuccess(int code, String msg);

    void onFailure(int code, String msg);
}
