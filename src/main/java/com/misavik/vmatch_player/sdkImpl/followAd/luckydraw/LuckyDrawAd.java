/*
 * Runs a lucky-draw follow ad as a small state machine driven by handler messages and remote-key
 * presses. run() first shows a wheel with a highlight icon on one of eight fixed spots; pressing
 * OK in state 100 reports the draw, moves to state 130 and starts a 300 ms message loop that steps
 * the icon around. A prize id, taken either from the draw request's decrypted response or from
 * handleResultJson, is checked against the prize images, and after a 5 second delay run() shows
 * that one prize in a new layout. In state 1000, OK opens the ad's jump link and closes the ad.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.luckydraw;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParamsMap;
import com.misavik.vmatch_player.sdkImpl.bean.AppPlayInfoBean;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowLayout;
import com.misavik.vmatch_player.sdkImpl.followAd.AdListener;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowAdBase;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowEventReporter;
import com.misavik.vmatch_player.sdkImpl.log.CryptoUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;
import com.misavik.vmatch_player.sdkImpl.link.AdLinkOpener;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;
import com.misavik.vmatch_player.sdkImpl.config.ApiUrls;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.statistics.AppConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 抽奖类型广告 */

public class LuckyDrawAd extends FollowAdBase {

    //广告画布
    private FollowLayout frameLayout = null;
    //转盘闪烁动画
    private ImageView drawIcon = null;
    /**
     * Top-left offsets in dp of the eight highlight spots, read by the same index in both arrays;
     * in order they trace the border of a 3x3 grid clockwise from the top-left: top row, right
     * middle, bottom row right to left, left middle.
     */
    private final int[] iconXDp = {23, 151, 279, 279, 279, 151, 23, 23};
    private final int[] iconYDp = {149, 149, 149, 246, 345, 345, 345, 246};
    /**
     * Highlight size in dp, scaled by scaleX and scaleY like the offsets.
     */
    private final int iconWidthDp = 119;
    private final int iconHeightDp = 89;
    /**
     * Spot used by the next showNextIcon call, kept within 0 to iconCount - 1.
     */
    private int iconIndex = 0;
    private final int iconCount = 8;

    //抽奖后展示奖品列表
    private ArrayList<String> prizeImages = new ArrayList<>();

    public LuckyDrawAd(Context context, @NonNull ViewGroup parentView, @NonNull ViewGroup adLayout, @NonNull AdListener adListener, @NonNull FollowCallBack callBack) {
        super(context, parentView, adLayout, adListener, callBack);
    }

    @Override
    public void run() {

        try {

            prepare();

            if (null != adData.getAdBean()) {
                // onAdShow fires on both passes, before the state check.
                adListener.onAdShow(adData.getAdBean().position);

                // State 100 is the wheel pass; the result pass is reached when selectPrize has set
                // 1000 and message 1000 calls run() again.
                if (100 == state) {

                    // The wheel uses the ad's own background with a fixed 422x460 size string
                    // passed through parseSize, a repeat count of 100 and looping.
                    frameLayout = new FollowLayout(context,
                            adData.getAdBean().backgroundLocal,
                            adData.getAdBean().background_type,
                            parseSize("422,460"),
                            adData.getAdBean().getTime(),
                            100,
                            true,
                            callBack);

                    // A margin of 20 on every side, scaled separately per axis.
                    adLayout.show(frameLayout, adData.getAdBean().position,
                            (int) (scaleX * 20), (int) (scaleY * 20), (int) (scaleX * 20), (int) (scaleY * 20));

                    // The first call creates the highlight at spot 0 and advances iconIndex to 1.
                    showNextIcon();

                    // Only the wheel pass attaches the container to parentView; the result pass
                    // reuses that attachment.
                    handler.sendEmptyMessage(100);
                } else {
                    // 结果已出，停止转盘闪烁
                    handler.removeMessages(130);

                    // prizeImages holds just the one image chosen by selectPrize, so this layout
                    // shows a single prize using the finallyData type and time and the ad's own
                    // size.
                    frameLayout = new FollowLayout(context,
                            prizeImages,
                            adData.getAdBean().finallyData.background_type,
                            parseSize(adData.getAdBean().size),
                            adData.getAdBean().finallyData.getTime(),
                            1000,
                            true,
                            callBack);

                    adLayout.show(frameLayout, adData.getAdBean().position,
                            (int) (scaleX * 20), (int) (scaleY * 20), (int) (scaleX * 20), (int) (scaleY * 20));
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(int msg) {

        // Each case returns false only if its work threw; an unknown message is ignored and
        // returns true.
        boolean result = true;

        switch (msg) {

            case 20:

                try {
                    frameLayout.release();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
            case 100:

                try {
                    // Attaches the ad container to the host view, filling it in both directions.
                    parentView.addView(adLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
            case 110:

                try {
                    close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;

            //用户点击了开始抽奖
            case 120:

                try {
                    // State changes before reporting, so a second OK press during the spin matches
                    // no case in handleKeyEvent.
                    state = 130;

                    reportLuckyDraw();

                    //开始闪烁
                    handler.sendEmptyMessage(130);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
            case 130:

                // Each 130 message moves the highlight and posts the next one 300 ms later, so the
                // icon circles one spot per 300 ms, a full lap in 2.4 s, until run()'s result pass
                // removes pending 130 messages.
                try {
                    //闪到下一个位置
                    showNextIcon();

                    //300毫秒后再闪
                    handler.sendEmptyMessageDelayed(130, 300);

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
            case 1000:

                try {
                    // Second run() pass, reached through selectPrize's delayed message once state
                    // is 1000.
                    run();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
            case 1020:

                try {

                    // Without a jump link nothing happens and the ad stays open.
                    if (!CommonUtils.isNull(adData.getAdBean().jump_link)) {
                        AdLinkOpener.open(context, adData.getAdBean().jump_link.db_link, adData.getAdBean().jump_link.shop_link);

                        //关闭当前广告
                        close();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    result = false;
                }

                break;
        }

        return result;
    }

    //闪到下一个位置
    private void showNextIcon() {

        try {
            // Params are rebuilt on each call from the scaled size; with scaleX 1.5 the icon is
            // 178 px wide (119 × 1.5 = 178.5, cut down by the int cast).
            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int) (scaleX * iconWidthDp), (int) (scaleY * iconHeightDp));

            if (null == drawIcon) {
                drawIcon = new ImageView(context);
                drawIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                // Created on the first call only, loaded from an app asset, stretched with FIT_XY
                // to the scaled box and added to the current frameLayout.
                InputStream icon = context.getAssets().open("vmatch_drawing_icon_selecting_yellow.png");
                drawIcon.setImageBitmap(BitmapFactory.decodeStream(icon));
                icon.close();

                iconLayoutParams.setMargins((int) (scaleX * iconXDp[iconIndex]), (int) (scaleY * iconYDp[iconIndex]), 0, 0);
                frameLayout.addView(drawIcon, iconLayoutParams);
            } else {
                // Later calls only move the existing view by replacing its layout params.
                iconLayoutParams.setMargins((int) (scaleX * iconXDp[iconIndex]), (int) (scaleY * iconYDp[iconIndex]), 0, 0);
                drawIcon.setLayoutParams(iconLayoutParams);
            }

            iconIndex++;

            // Wraps after the last spot: index 7 shows (23, 246) dp and the next call starts again
            // at (23, 149).
            if (iconCount <= iconIndex) {
                iconIndex = 0;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    //调用BX抽奖接口上报抽奖事件
    private void reportLuckyDraw() {

        try {

            //调用BX接口
            Map<String, String> params = AppConfig.commonParams(context);
            // params carries the ad ids and SDK version; originalData is the envelope that the
            // direct path signs.
            Map<String, String> originalData = new HashMap<>();
            originalData.put("app_id", AppConfig.appId());
            params.put("ad_id", adData.getAdBean().ad_id);
            params.put("adv_id", adData.getAdBean().adv_id);
            params.put("mat_id", adData.getAdBean().mat_id);
            params.put("sdk_version", AppPlayInfoBean.getInstance().getWatchSdkVersion());

            // data is serialized here, before the follow-report branch adds app_id and time_stamp, so the
            // signed request carries those only at the top level.
            originalData.put("data", new Gson().toJson(params));
            originalData.put("time_stamp", AppConfig.timeStamp());
            originalData.put("version", "1.2");

            // In follow-report mode no response is read here; handleResultJson is the other path that accepts
            // a prize id.
            if (AppPlayConfig.followReportEnabled) {
                params.put("app_id", AppConfig.appId());
                params.put("time_stamp", AppConfig.timeStamp());

                Map<String, String> reportContent = new HashMap<>();

                // The reported envelope names the action instead of carrying top-level app_id and
                // time_stamp.
                reportContent.put("action", "LuckyDraw");
                reportContent.put("data", new Gson().toJson(params));
                reportContent.put("version", "1.2");

                FollowEventReporter.report(gson.toJson(reportContent));

            } else {

                // Only the direct path signs originalData and posts it to the lucky-draw URL, with
                // the reply handled in the callback below.
                Map<String, String> signedParams = AppConfig.signParams(context, originalData);

                LogUtils.logTagged("BX抽奖上报参数", signedParams.toString());

                RequestParamsMap requestParamsMap = new RequestParamsMap();
                requestParamsMap.setRequestParams(signedParams);

                OKUtils.getInstance().sendStatisticDataInThread(
                        ApiUrls.LUCKY_DRAW_URL,
                        requestParamsMap,
                        new OKUtils.HttpCallback() {
                            @Override
                            public void onResponse(HttpResult result) {

                                try {

                                    // The body is decrypted with the configured key; the static
                                    // CryptoUtils.decrypted flag, checked right after, tells
                                    // whether that worked.
                                    String resultStr = CryptoUtils.decryptWithConfigKey(result.getData().toString(), context);

                                    LogUtils.logTagged("BX抽奖结果", resultStr);

                                    if (CryptoUtils.decrypted) {

                                        JsonObject bxResult = new JsonParser().parse(resultStr).getAsJsonObject();

                                        // A prize is taken only from a body shaped like
                                        // {"data":{"code":200,"result":{"id":2}}}, which leads to
                                        // selectPrize(2); other codes are ignored, and a missing
                                        // result or id throws into the catch below, which logs it.
                                        if (bxResult.has("data") && bxResult.getAsJsonObject("data").has("code") && 200 == bxResult.getAsJsonObject("data").get("code").getAsInt()) {

                                            int code = bxResult.getAsJsonObject("data").getAsJsonObject("result").get("id").getAsInt();

                                            // selectPrize only posts a delayed message through
                                            // handler, so the layout work happens in
                                            // handleMessage(1000), not in this callback.
                                            selectPrize(code);
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    LogUtils.logTagged("BX抽奖结果", throwable.toString());
                                    throwable.printStackTrace();
                                }
                            }
                        }
                );
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    //展示抽奖结果
    private void selectPrize(int id) {

        // Ids outside the prize list are ignored and the wheel keeps blinking: with 4 prize
        // images, ids 0 to 3 are accepted and 4 or -1 are not.
        if (id >= 0 && id < adData.getAdBean().finallyData.backgroundLocal.size()) {
            prizeImages.clear();
            prizeImages.add(adData.getAdBean().finallyData.backgroundLocal.get(id));

            // state becomes 1000 at once, so during the 5 second wait the wheel still blinks but
            // OK already opens the jump link.
            state = 1000;
            //5秒后展示抽奖结果界面
            handler.sendEmptyMessageDelayed(1000, 5 * 1000);
        }
    }

    @Override
    public boolean handleResultJson(JsonObject result) {
        // eat tells whether the JSON carried an id; it is true even if selectPrize rejected that
        // id as out of range, and a non-numeric id throws and leaves it false.
        boolean eat = false;

        try {

            if (result.has("id")) {

                int id = result.get("id").getAsInt();

                selectPrize(id);

                eat = true;
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return eat;
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        boolean result = true;

        try {

            switch (keyCode) {

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:

                    // OK starts the draw from state 100 and opens the link from 1000; in any other
                    // state, such as 130 while spinning, the press is consumed and does nothing.
                    switch (state) {
                        case 100:
                            handleMessage(120);
                            break;
                        case 1000:
                            handleMessage(1020);
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    // All other keys go to the base class, and its result is returned.
                    result = super.handleKeyEvent(keyCode, event);
                    break;
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            result = false;
        }

        return result;
    }
}
