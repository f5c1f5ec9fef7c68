/*
 * Holds at most one follow ad at a time and places it on screen. show() stops and detaches the
 * previous FollowLayout, then adds the new one either with its own params or, when position has
 * two or more characters, with params that applyPosition builds from a named spot or an "x,y" pair
 * plus the given margins, and then starts it. hide() only stops playback and leaves the view
 * attached, and key presses go to the current ad.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

public class TvScreenLayout extends RelativeLayout {
    private Context                         context         =       null;
    private FollowLayout                    followLayout    =       null;       //  跟随广告
    private String                          position        =       ""  ;
    /**
     * Rebuilt by applyPosition on each positioned show(), copying the ad's own width and height.
     */
    RelativeLayout.LayoutParams             layoutParams    =       null;
    public TvScreenLayout(Context context) {
        super(context);
        this.context        =   context        ;
    }


    //  显示跟随广告
    public  boolean show(@NonNull FollowLayout adView, String position, int left, int top, int right, int bottom){
        boolean ret = true ;
        try{
            if(null!=followLayout){
                followLayout.stop();
                removeView(followLayout);
            }
            followLayout    =   adView      ;
            this.position    =   position    ;
            if(null!=followLayout){
                // A position of 0 or 1 characters skips placement: the ad keeps its own params.
                if(1<this.position.length()){
                    applyPosition(left,top,right,bottom);
                    addView(followLayout,layoutParams);
                }else{
                    addView(followLayout);
                }
                // start() runs after addView, so the new player is created inside an ad that is
                // already placed.
                followLayout.start();
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
            ret = false ;
        }
        return  ret ;
    }



    //  停止跟随广告显示
    public  boolean hide(){
        // The stopped ad stays a child of this layout; only the next show() removes it.
        boolean ret =  true ;
        try{
            if(null!=followLayout){
                followLayout.stop();
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
            ret  = false ;
        }
        return  ret ;
    }



    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent kev){
        // FollowLayout does not override onKeyDown, so the key gets the standard handling of its
        // view classes; with no ad the key is left unhandled.
        return  (null!=followLayout)?followLayout.onKeyDown(keyCode,kev):false ;
    }

     //  解析广告位置
    private void applyPosition(int left,int top,int right,int bottom){
        try{
            // Needs the ad to carry layout params, as the sized FollowLayout constructor sets;
            // otherwise this throws before layoutParams is replaced.
            layoutParams = new RelativeLayout.LayoutParams(followLayout.getLayoutParams().width,followLayout.getLayoutParams().height);
            // The four margins apply with every named position; the "x,y" form then replaces the
            // left and top ones.
            layoutParams.setMargins(left,top,right,bottom);
            switch (position){
                case "left":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break ;
                case "right":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break ;
                case "middle":
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break ;
                case "bottom":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break ;
                case "top":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break ;
                case "left-top":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break ;
                case "left-bottom":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break ;
                case "right-top":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break ;
                case "right-bottom":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    LogUtils.logTagged("BX伴随广告位置=========：", position);
                    break ;
                default:
                    // Any other text is read as "x,y" pixels, e.g. "100,50" sets leftMargin 100
                    // and topMargin 50 with no alignment rule, so the ad sits 100 px from the left
                    // and 50 px from the top.
                    String[] xy =CommonUtils.splitComma(position);
                    layoutParams.leftMargin = Integer.parseInt(xy[0]) ;
                    layoutParams.topMargin = Integer.parseInt(xy[1]) ;
                    break ;
            }
        }catch (Throwable throwable){
            // Errors are only logged: a bad "x,y" still leaves layoutParams with the given
            // margins, and show() adds the ad with them.
            throwable.printStackTrace();
        }
    }




}
