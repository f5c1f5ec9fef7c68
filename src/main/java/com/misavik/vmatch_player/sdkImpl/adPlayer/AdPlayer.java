/*
 * Base view for timed ad content. Subclasses add their views in the constructor and may override
 * showFrame and frameCount, while a self-reposting Runnable advances the frame index and round
 * count on the handler. stop only removes the pending tick, so a later start shows the same frame
 * again and keeps the round count.
 */
package com.misavik.vmatch_player.sdkImpl.adPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 广告播放器：每张图片显示 duration 毫秒，不循环时播完 repeat 轮回调 onAdFinish()
 */
public abstract class AdPlayer extends RelativeLayout {
    protected ArrayList<String> urls;
    private int duration;
    private Handler handler;
    private int repeat;
    private boolean loop;
    private AdListener listener;
    private int index = 0;      // 当前图片
    private int rounds = 0;      // 已播放轮数

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    public AdPlayer(Context context, ArrayList<String> urls, int duration, Handler handler, int repeat, boolean loop, AdListener listener) {
        super(context);
        this.urls = urls;
        this.duration = duration;
        // A null handler falls back to the main looper, so frames always change on the UI thread.
        this.handler = (null == handler) ? new Handler(Looper.getMainLooper()) : handler;
        this.repeat = repeat;
        this.loop = loop;
        this.listener = listener;
    }

    // 加入铺满播放器的控件
    protected <T extends View> T fill(T view) {
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return view;
    }

    protected ImageView addImageView() {
        ImageView imageView = fill(new ImageView(getContext()));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    // 显示第 index 张；只有一张内容的播放器在构造时已显示
    protected void showFrame(int index) {
    }

    protected int frameCount() {
        return 1;
    }

    public boolean start() {
        try {
            showFrame(index);
            schedule();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean stop() {
        handler.removeCallbacks(nextFrame);
        return true;
    }

    public boolean destroy() {
        stop();
        removeAllViews();
        return true;
    }

    // duration 不大于0时一直显示当前图片
    private void schedule() {
        if (0 < duration) {
            handler.postDelayed(nextFrame, duration);
        }
    }

    private void next() {
        try {
            // Example with 3 frames, repeat 2 and no loop: after frame 2 the index wraps to 0 and
            // rounds becomes 1, below 2, so frame 0 shows again. At the next wrap rounds is 2, the
            // listener is called and nothing more is scheduled. With loop set, rounds is never
            // counted because the !loop check short-circuits.
            if (frameCount() <= ++index) {
                index = 0;
                if (!loop && repeat <= ++rounds) {
                    if (null != listener) {
                        listener.onAdFinish();
                    }
                    return;
                }
            }
            showFrame(index);
            schedule();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
