/*
 * Hosts one ad player inside a RelativeLayout whose pixel size comes from a "width,height" string.
 * The constructor stores the urls, content type, per-image duration, repeat count, loop flag and
 * listener. start() then destroys and detaches any earlier player, builds a new one from those
 * stored values by content type, adds it as the child and starts it. stop(), release() and
 * requestAdFocus() all act on that current player held in adPlayer.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import com.misavik.vmatch_player.sdkImpl.adPlayer.AdListener;
import com.misavik.vmatch_player.sdkImpl.adPlayer.AdPlayer;
import com.misavik.vmatch_player.sdkImpl.adPlayer.GifAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.H5Ad;
import com.misavik.vmatch_player.sdkImpl.adPlayer.PicAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.SequenceFrameAd;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import java.util.ArrayList;

public class FollowLayout extends RelativeLayout {
    /**
     * Current player, replaced on each start(); release() leaves it set, so the destroyed view
     * stays attached until the next start().
     */
    protected  AdPlayer                 adPlayer        =       null;
    protected  int                      duration        =       0    ;   //   每张图片时间
    protected RelativeLayout.LayoutParams layoutParams  =       null ;
    protected  AdListener                 listener      =       null ;   //  监听事件
    protected boolean                   loop            =       false;
    protected  ArrayList<String>        urls            =       null ;
    protected String                    adType          =       ""   ;
    protected Handler                   handler         =       null ;
    /**
     * Play count handed unchanged to every player that start() builds.
     */
    protected int repeat;



    /**
     * With this constructor adType stays empty, so start() matches no case and creates no player.
     */
    public  FollowLayout(Context context){//   构造函数
        super(context);
    }


    public FollowLayout(Context context,@NonNull ArrayList<String> urls,@NonNull String adType,@NonNull String size,int duration,
                        int repeat,boolean isloop,@NonNull AdListener listener){
        super(context);
        this.urls       =   urls        ;
        this.adType     =   adType      ;
        this.loop       =   isloop      ;
        this.duration   =   duration    ;
        this.repeat     =   repeat      ;
        this.listener   =   listener    ;

        // size is split on commas and its first two parts are read as width and height, e.g.
        // "640,360" gives a 640 x 360 px layout; a non-numeric part makes parseInt throw out of
        // the constructor, and -1 or -2 mean MATCH_PARENT or WRAP_CONTENT.
        String[] wh = CommonUtils.splitComma(size);
        int width = Integer.parseInt(wh[0]);
        int height = Integer.parseInt(wh[1]);
        layoutParams = new RelativeLayout.LayoutParams(width, height);
        this.setLayoutParams(layoutParams);
    }


    //  开始
    public   boolean    start(){
        boolean ret = true ;
        try{
            LogUtils.logTagged("BX switch (adType)",adType);
            release();      //  再次开始：先停止并移除旧播放器
            removeView(adPlayer);
            switch (adType){
                case    "image/png" :
                case    "image/jpeg":
                    // One url gives a still picture; two or more go to SequenceFrameAd, which gets
                    // every url with the same per-image duration.
                    if (1==urls.size()) adPlayer    =   new PicAd(getContext(),urls,duration,null,repeat,loop,listener);
                    else adPlayer    =   new SequenceFrameAd(getContext(),urls,duration,null,repeat,loop,listener);
                    break   ;
                case    "image/gif"     :   adPlayer    =   new GifAd(getContext(),urls,duration,null,repeat,loop,listener)     ;   break ;
                case    "h5"            :   adPlayer    =   new H5Ad (getContext(),urls,duration,null,repeat,loop,listener)     ;   break ;
            }
            if(adPlayer!=null) {
                addView(adPlayer);
                adPlayer.start();
            }
        }catch (Throwable throwable){
            // Any failure, including one from a player constructor or its start(), is logged and
            // reported as false instead of thrown.
            throwable.printStackTrace();
            ret = false ;
        }
        return  ret ;
    }



    //  停止
    public   boolean    stop(){
        // False when no player has been built; otherwise the player's own result.
        return  (null==adPlayer)?false:adPlayer.stop() ;
    }



    //  停止并销毁播放器
    public   boolean    release(){
        // Always returns true; with no player this does nothing.
        if(null!=adPlayer){
            adPlayer.destroy();
        }
        return  true ;
    }



    //  请求焦点
    public  boolean     requestAdFocus(){
        return  (null==adPlayer)?false:adPlayer.requestFocus() ;
    }



}   //  end class
