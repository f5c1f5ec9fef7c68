/*
 * Single-method callback that AdPlayer fires once its non-looping playback ends.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

public interface AdListener {
    // 不循环的播放器播完 repeat 轮后回调
    void onAdFinish();
}
