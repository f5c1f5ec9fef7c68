/*
 * One still picture, decoded once at construction from the first file path or from a stream.
 * frameCount stays 1, so every tick ends a round.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 单张图片
 */
public class PicAd extends AdPlayer {
    public PicAd(Context context, ArrayList<String> urls, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        super(context, urls, duration, handler, repeat, loop, listener);
        addImageView().setImageBitmap(BitmapFactory.decodeFile(urls.get(0)));
    }

    public PicAd(Context context, InputStream stream, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        // An empty list is passed because the picture comes from the stream. showFrame is not
        // overridden, so urls is never read.
        super(context, new ArrayList<String>(), duration, handler, repeat, loop, listener);
        addImageView().setImageBitmap(BitmapFactory.decodeStream(stream));
    }
}
