/*
 * Shared state and helpers for follow ads drawn in a TV screen layout over the host's parent view.
 * A subclass gets its data through setAdData and shows itself in run. It sizes its design-pixel
 * layout with prepare and parseSize, and reacts to messages that handler turns into handleMessage
 * calls on the main thread. close clears pending messages before removing the layout, so no queued
 * step runs on a detached ad.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdkImpl.bean.FollowGuessBean;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.DeviceInfo;

/**
 * 跟随广告的基类：宿主给出父布局、TvScreenLayout 与回调，run() 显示广告，
 * 消息经 handler 回到 handleMessage，按键经 handleKeyEvent。
 */
public abstract class FollowAdBase implements Runnable {
    protected Context context;
    protected ViewGroup parentView;         //  宿主的父布局
    protected TvScreenLayout adLayout;      //  广告所在的屏幕布局
    protected AdListener adListener;
    protected FollowCallBack callBack;
    protected FollowGuessBean adData;
    protected int state = 100;              //  100 显示中，1000 结果页
    protected boolean adAdded = false;
    protected float scaleX = 1;             //  相对 1280x720 设计尺寸的缩放
    protected float scaleY = 1;
    protected Gson gson = new Gson();
    /**
     * Only msg.what is passed on, so messages carry no payload, and the boolean result is ignored.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            FollowAdBase.this.handleMessage(msg.what);
        }
    };

    public FollowAdBase(Context context, ViewGroup parentView, ViewGroup adLayout, AdListener adListener, FollowCallBack callBack) {
        this.context = context;
        this.parentView = parentView;
        // Construction fails with ClassCastException unless adLayout is a TvScreenLayout.
        this.adLayout = (TvScreenLayout) adLayout;
        this.adListener = adListener;
        this.callBack = callBack;
    }

    public void setAdData(FollowGuessBean adData) {
        this.adData = adData;
    }

    public abstract boolean handleMessage(int msg);

    // 按屏幕大小计算缩放
    protected void prepare() {
        // context must be an Activity. Real metrics cover the whole display, so 1920x1080 gives a
        // scale of 1.5 on both axes.
        DeviceInfo.ScreenSize screenSize = new DeviceInfo.ScreenSize((Activity) context);
        scaleX = screenSize.width / 1280f;
        scaleY = screenSize.height / 720f;
    }

    // "w,h" 设计尺寸换算为像素
    protected String parseSize(String size) {
        String[] wh = CommonUtils.splitComma(size);
        // Example: "430,160" at scale 1.5 becomes "645,240". Before prepare both scales are 1. A
        // value without a comma, or with non-digits, throws.
        return (int) (scaleX * Integer.parseInt(wh[0])) + "," + (int) (scaleY * Integer.parseInt(wh[1]));
    }

    // 淡入
    protected void startAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        adLayout.startAnimation(animation);
    }

    // 关闭：丢弃未处理的消息，停止广告并从父布局移除
    protected void close() {
        handler.removeCallbacksAndMessages(null);
        adLayout.hide();
        parentView.removeView(adLayout);
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Other keys return false, so the host can handle them.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            close();
            return true;
        }
        return false;
    }

    // 宿主推送的结果，子类处理
    public boolean handleResultJson(JsonObject result) {
        return false;
    }
}
