/*
 * Callback that receives the position string when a follow ad appears on screen.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

public interface AdListener {
    // 跟随广告显示时回调
    void onAdShow(String position);
}
