/*
 * Shows the files in urls in order, decoding one file per tick into a single ImageView that always
 * holds just the current bitmap.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 序列帧：依次显示各张图片
 */
public class SequenceFrameAd extends AdPlayer {
    private ImageView imageView;

    public SequenceFrameAd(Context context, ArrayList<String> urls, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        super(context, urls, duration, handler, repeat, loop, listener);
        imageView = addImageView();
    }

    @Override
    protected void showFrame(int index) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(urls.get(index)));
    }

    @Override
    protected int frameCount() {
        // An empty list gives 0, so start's showFrame(0) throws and start returns false.
        return urls.size();
    }
}
