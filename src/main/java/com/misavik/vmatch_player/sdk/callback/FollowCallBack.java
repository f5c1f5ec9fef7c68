package com.misavik.vmatch_player.sdk.callback;

import com.misavik.vmatch_player.sdkImpl.adPlayer.AdListener;

/**
 * 宿主的跟随广告回调，交给广告画布
 */
public interface FollowCallBack extends AdListener {
}
