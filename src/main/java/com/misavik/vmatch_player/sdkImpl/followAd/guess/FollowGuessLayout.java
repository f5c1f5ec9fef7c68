/*
 * Lays out a guessing-style follow ad as two stacked players: the follow result pinned to the
 * bottom and the question pinned to the top of one container whose height is the sum of both. The
 * constructors only parse sizes and store the sources; nothing is shown until start(), which first
 * releases and removes any earlier players and then builds the result player followed by the
 * question player. The result player is chosen by how many image urls there are, falling back to
 * an input stream when the list is empty, and the question player by its resource type. release()
 * tears down the question player before the inherited teardown.
 */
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
    private AdPlayer titleAd = null;
    //当前竞猜题目
    private ArrayList<String> imageUrls;
    /**
     * Resource type of the question images; it selects the question player class in setupTitleAd.
     */
    private String adTitleResType;
    /**
     * Size from resSize, aligned to the parent bottom; reused each time start() adds the result
     * player.
     */
    private RelativeLayout.LayoutParams mainLayoutParams = null;
    /**
     * Size from titleResSize, aligned to the parent top; reused each time start() adds the
     * question player.
     */
    private RelativeLayout.LayoutParams titleLayoutParams = null;

    /**
     * resSize and titleResSize must be "width,height" integer strings; parseInt throws here uncaught
     * otherwise. Sizes are used as given, without scaling.
     */
    public FollowGuessLayout(Context context, @NonNull ArrayList<String> images, @NonNull String resType, @NonNull String resSize, int duration, int repeat, boolean loop, @NonNull ArrayList<String> titleImages, @NonNull String titleResType, @NonNull String titleResSize, @NonNull AdListener callback) {
        super(context, images, resType, resSize, duration, repeat, loop, callback);

        imageUrls = titleImages;
        adTitleResType = titleResType;

        //跟看结果贴底放置
        String[] sizes = CommonUtils.splitComma(resSize);
        int width = Integer.parseInt(sizes[0]);
        int height = Integer.parseInt(sizes[1]);
        mainLayoutParams = new RelativeLayout.LayoutParams(width, height);
        mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        //竞猜题目贴顶放置
        String[] titleSizes = CommonUtils.splitComma(titleResSize);
        int titleWidth = Integer.parseInt(titleSizes[0]);
        int titleHeight = Integer.parseInt(titleSizes[1]);
        titleLayoutParams = new RelativeLayout.LayoutParams(titleWidth, titleHeight);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The container is as wide as the result area and tall enough for both: resSize "400,300"
        // and titleResSize "400,100" give a 400x400 container, with the question in the top 100
        // and the result in the bottom 300. The question width plays no part in the container
        // width.
        layoutParams = new RelativeLayout.LayoutParams(width, height + titleHeight);
        setLayoutParams(layoutParams);
    }

    public FollowGuessLayout(Context context, InputStream stream, @NonNull String resType, @NonNull String resSize, int duration, int repeat, boolean loop, @NonNull ArrayList<String> titleImages, @NonNull String titleResType, @NonNull String titleResSize, @NonNull AdListener callback) {
        // The empty list sends setupMainAd down the stream branch. imageStream is set after this(),
        // so start() must run only after construction.
        this(context, new ArrayList<String>(), resType, resSize, duration, repeat, loop, titleImages, titleResType, titleResSize, callback);

        imageStream = stream;
    }

    @Override
    public boolean start() {

        try {
            //再次开始：先停止并移除旧播放器
            release();
            removeView(adPlayer);
            removeView(titleAd);

            //渲染跟看结果
            setupMainAd();

            //渲染竞猜题目
            setupTitleAd();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // true is returned even if setup failed, since failures here and in both setup methods are
        // only printed.
        return true;
    }

    //渲染跟看结果
    private void setupMainAd() {

        try {

            // Choice by list size: 0 urls with a stream gives a single picture from the stream,
            // exactly 1 url a single picture, and anything else, including 0 urls with no stream,
            // a frame sequence.
            if (0 == urls.size() && null != imageStream) {
                adPlayer = new PicAd(getContext(), imageStream, duration, null, repeat, loop, listener);
                imageStream.close();
            } else if (1 == urls.size()) {
                adPlayer = new PicAd(getContext(), urls, duration, null, repeat, loop, listener);
            } else {
                adPlayer = new SequenceFrameAd(getContext(), urls, duration, null, repeat, loop, listener);
            }

            // adPlayer is inherited; it is added with the bottom-aligned params and started only
            // after it is attached.
            if (null != adPlayer) {
                addView(adPlayer, mainLayoutParams);
                adPlayer.start();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    //渲染竞猜题目
    private void setupTitleAd() {

        try {
            LogUtils.logTagged("BX switch (mAdTitleResType)", adTitleResType);

            // An unlisted type leaves titleAd null and shows no question; a null type throws and
            // is logged.
            switch (adTitleResType) {

                case "image/jpeg":
                case "image/png":

                    // One question image is shown as a still picture; two or more, or none, become
                    // a frame sequence.
                    if (1 == imageUrls.size()) {
                        titleAd = new PicAd(getContext(), imageUrls, duration, null, repeat, loop, listener);
                    } else {
                        titleAd = new SequenceFrameAd(getContext(), imageUrls, duration, null, repeat, loop, listener);
                    }

                    break;
                case "image/gif":

                    // GIF and H5 questions pass false for loop, while image questions follow the
                    // layout's loop flag.
                    titleAd = new GifAd(getContext(), imageUrls, duration, null, repeat, false, listener);
                    break;
                case "h5":

                    titleAd = new H5Ad(getContext(), imageUrls, duration, null, repeat, false, listener);
                    break;
            }

            // Added with the top-aligned params, so it sits above the result player added just
            // before.
            if (null != titleAd) {
                addView(titleAd, titleLayoutParams);
                titleAd.start();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    @Override
    public boolean release() {

        // titleAd is created only in this class, so it is destroyed here before super.release().
        if (null != titleAd) {
            titleAd.destroy();
        }

        return super.release();
    }
}
