package com.misavik.vmatch_player.sdkImpl.followAd.guess;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import com.misavik.vmatch_player.sdkImpl.adPlayer.AdListener;
import com.misavik.vmatch_player.sdkImpl.adPlayer.AdPlayer;
import com.misavik.vmatch_player.sdkImpl.adPlayer.GifAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.H5Ad;
import com.misavik.vmatch_player.sdkImpl.adPlayer.PicAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.SequenceFrameAd;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowLayout;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;

/** 竞猜类跟看广告画布 */

public class FollowGuessLayout extends FollowLayout {

    //没有图片列表时使用的图片流
    private InputStream imageStream = null;

    //竞猜标题广告显示区域
    private AdPlayer bottomAd = null;
    //当前竞猜题目
    private ArrayList<String> imageUrls;
    private String adTitleResType;
    private RelativeLayout.LayoutParams topLayoutParams = null;
    private RelativeLayout.LayoutParams bottomLayoutParams = null;

    /**
     * resSize and resSize2 must be "width,height" integer strings; parseInt throws here uncaught
     * otherwise. Sizes are used as given, without scaling.
     */
    public FollowGuessLayout(Context context, @NonNull ArrayList<String> images, @NonNull String resType, @NonNull String resSize, int showTimeLimit, int endAt, boolean loop, @NonNull ArrayList<String> images2, @NonNull String resType2, @NonNull String resSize2, @NonNull AdListener callback) {
        super(context, images, resType, resSize, showTimeLimit, endAt, loop, callback);

        imageUrls = images2;
        adTitleResType = resType2;

        //跟看结果贴底放置
        String[] sizes = CommonUtils.splitComma(resSize);
        int width1 = Integer.parseInt(sizes[0]);
        int height1 = Integer.parseInt(sizes[1]);
        topLayoutParams = new RelativeLayout.LayoutParams(width1, height1);
        // topLayoutParams holds the follow result and is pinned to the bottom; bottomLayoutParams
        // holds the question and is pinned to the top.
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        //竞猜题目贴顶放置
        String[] sizes2 = CommonUtils.splitComma(resSize2);
        int width2 = Integer.parseInt(sizes2[0]);
        int height2 = Integer.parseInt(sizes2[1]);
        bottomLayoutParams = new RelativeLayout.LayoutParams(width2, height2);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The canvas takes the first width and the summed heights. Example: "422,300" and
        // "422,160" give 422x460.
        layoutParams = new RelativeLayout.LayoutParams(width1, height1 + height2);
        setLayoutParams(layoutParams);
    }

    public FollowGuessLayout(Context context, InputStream stream, @NonNull String resType, @NonNull String resSize, int showTimeLimit, int endAt, boolean loop, @NonNull ArrayList<String> images2, @NonNull String resType2, @NonNull String resSize2, @NonNull AdListener callback) {
        // The empty list sends setupTopAd down the stream branch. imageStream is set after this(),
        // so start() must run only after construction.
        this(context, new ArrayList<String>(), resType, resSize, showTimeLimit, endAt, loop, images2, resType2, resSize2, callback);

        imageStream = stream;
    }

    @Override
    public boolean start() {

        try {
            //再次开始：先停止并移除旧播放器
            release();
            removeView(adPlayer);
            removeView(bottomAd);

            //渲染跟看结果
            setupTopAd();

            //渲染竞猜题目
            setupBottomAd();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Returns true even if rendering failed.
        return true;
    }

    //渲染跟看结果
    private void setupTopAd() {

        try {

            // An empty list without a stream falls through to SequenceFrameAd with no frames.
            if (0 == urls.size() && null != imageStream) {
                adPlayer = new PicAd(getContext(), imageStream, duration, null, repeat, loop, listener);
                imageStream.close();
            } else if (1 == urls.size()) {
                adPlayer = new PicAd(getContext(), urls, duration, null, repeat, loop, listener);
            } else {
                adPlayer = new SequenceFrameAd(getContext(), urls, duration, null, repeat, loop, listener);
            }

            if (null != adPlayer) {
                addView(adPlayer, topLayoutParams);
                adPlayer.start();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    //渲染竞猜题目
    private void setupBottomAd() {

        try {
            LogUtils.logTagged("BX switch (mAdTitleResType)", adTitleResType);

            // An unlisted type leaves bottomAd null and shows no question; a null type throws and
            // is logged.
            switch (adTitleResType) {

                case "image/jpeg":
                case "image/png":

                    if (1 == imageUrls.size()) {
                        bottomAd = new PicAd(getContext(), imageUrls, duration, null, repeat, loop, listener);
                    } else {
                        bottomAd = new SequenceFrameAd(getContext(), imageUrls, duration, null, repeat, loop, listener);
                    }

                    break;
                case "image/gif":

                    bottomAd = new GifAd(getContext(), imageUrls, duration, null, repeat, false, listener);
                    break;
                case "h5":

                    bottomAd = new H5Ad(getContext(), imageUrls, duration, null, repeat, false, listener);
                    break;
            }

            if (null != bottomAd) {
                addView(bottomAd, bottomLayoutParams);
                bottomAd.start();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    @Override
    public boolean release() {

        // bottomAd is created only in this class, so it is destroyed here before super.release().
        if (null != bottomAd) {
            bottomAd.destroy();
        }

        return super.release();
    }
}
