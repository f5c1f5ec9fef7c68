/*
 * Plays the first entry of urls in a GifView added at construction, so urls must hold at least one
 * entry. With the base frameCount of 1, every tick ends a round.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

import android.content.Context;
import android.os.Handler;

import com.misavik.vmatch_player.sdkImpl.widget.GifView;

import java.util.ArrayList;

/**
 * GIF 动画，在 GifView 中播放第一个文件
 */
public class GifAd extends AdPlayer {

    public GifAd(Context context, ArrayList<String> urls, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        super(context, urls, duration, handler, repeat, loop, listener);
        fill(new GifView(context)).setGifResource(urls.get(0));
    }
}
