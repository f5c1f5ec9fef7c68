/*
 * Loads the first entry of urls in a WebView, so urls must not be empty. frameCount stays 1, so
 * every duration tick ends a round.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * 网页广告，在 WebView 中加载第一个地址
 */
public class H5Ad extends AdPlayer {

    public H5Ad(Context context, ArrayList<String> urls, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        super(context, urls, duration, handler, repeat, loop, listener);
        fill(new WebView(context)).loadUrl(urls.get(0));
    }
}
