/*
 * Shows a guessing overlay ad on a key-driven player. When state is 100, run() builds a question
 * layout whose background and position depend on the option count, then posts message 100 to
 * attach it and draw the title and option rows. Up and down keys move one highlight image between
 * rows; enter submits the chosen option through message 120, which sets state 1000 and, one second
 * later, rebuilds the view as a result page with a banner. Enter on that page opens the ad's jump
 * link and closes the overlay.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.guess;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParamsMap;
import com.misavik.vmatch_player.sdkImpl.link.AdLinkOpener;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;
import com.misavik.vmatch_player.sdkImpl.bean.AppPlayInfoBean;
import com.misavik.vmatch_player.sdkImpl.bean.FollowGuessBean;
import com.misavik.vmatch_player.sdkImpl.config.ApiUrls;
import com.misavik.vmatch_player.sdkImpl.followAd.AdListener;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowAdBase;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowEventReporter;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowLayout;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.CryptoUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;
import com.misavik.vmatch_player.sdkImpl.statistics.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FollowGuessAd extends FollowAdBase {
    private FollowLayout layout = null;
    /**
     * Single highlight image shared by all rows, created on the first highlightOption call and
     * only moved after that.
     */
    private ImageView selectedHighlight = null;
    FollowGuessBean.QAItem currentQuestion = null;
    
    /**
     * Set in run() from the first question's options; the key handlers and row margins use it as
     * the number of rows.
     */
    private int optionCount = 0;
    /**
     * Index into currentQuestion.options of the highlighted row, and the answer submitAnswer
     * sends; 0 means the top row.
     */
    private int selectedIndex = 0;
    
    /**
     * Gap in design pixels between the layout's bottom edge and the lowest option row.
     */
    private int optionBottomMargin = 16;
    
    /**
     * The base values are design pixels; run() multiplies them by scaleX or scaleY into the
     * matching non-base fields each time it builds a layout.
     */
    private int baseOptionWidth = 368;
    private int optionWidth = baseOptionWidth;
    
    private int baseOptionHeight = 74;
    private int optionHeight = baseOptionHeight;
    
    private int baseBannerWidth = 368;
    private int bannerWidth = baseBannerWidth;
    
    private int baseBannerHeight = 68;
    private int bannerHeight = baseBannerHeight;
    
    private int baseOptionTextSize = 28;
    
    /**
     * Title height and the gap between the title and the top option row, both scaled by scaleY
     * when drawn.
     */
    private int baseTitleMargin = 16;
    private int baseTitleHeight = 72;
    private int titleHeight = baseTitleHeight;

    private int titleTextSize = 26;
    
    public FollowGuessAd(Context context, @NonNull ViewGroup parent, @NonNull ViewGroup container, @NonNull AdListener adListener, @NonNull FollowCallBack followCallBack) {
        super(context, parent, container, adListener, followCallBack);
    }
    
    /**
     * Dispatches handler and key-driven messages; any throw is caught and reported as false, while
     * every other code, known or not, returns true.
     */
    @Override
    public boolean handleMessage(int message) {
        try {
            switch (message) {
                case 100: // 显示悬浮广告
                {
                    parentView.addView(adLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    showOptions();

                    break;
                }
                case 110: // 关闭悬浮广告
                {
                    close();

                    break;
                }
                case 120: // 提交竞猜结果
                {
                    // State is set before the delay so that enter during the second routes to 1020
                    // and run() later builds the result page, not the question page.
                    state = 1000;
                    submitAnswer();

                    // Delays the switch to the result page by one second after the answer is sent.
                    handler.sendEmptyMessageDelayed(1000, 1000L);

                    break;
                }
                case 1000:
                {
                    // 刷新界面，显示最终结果
                    run();
                    // run() has just replaced layout with the result layout, so the title and
                    // banner are drawn onto that new layout.
                    showFinalResult();
                    break;
                }
                case 1010: // 关闭悬浮广告
                {
                    close();

                    break;
                }
                case 1020: // 打开点击跳转，关闭悬浮广告
                {
                    // Without a jump link, nothing happens and the overlay stays on screen.
                    if (!CommonUtils.isNull(adData.getAdBean().jump_link)) {
                        AdLinkOpener.open(context, adData.getAdBean().jump_link.db_link, adData.getAdBean().jump_link.shop_link);
                        // 打开广告落地页后，关闭悬浮广告
                        close();
                    }

                    break;
                }

                case 20: // 隐藏广告
                    // Only releases the layout; the state and the highlight field are left as they
                    // are.
                    layout.release();
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    // Enter submits while options are shown (100) and follows the link on the
                    // result page (1000); in any other state it is swallowed and still returns
                    // true.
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
                }
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // At the top row the key is consumed with no move; down does the same at the
                    // bottom row.
                    if ((selectedIndex - 1) >= 0) {
                        highlightOption(selectedIndex - 1);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (optionCount > (selectedIndex + 1)) {
                        highlightOption(selectedIndex + 1);
                    }
                    break;
                }
                // Left and right are consumed here so the base class never sees them.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                default:
                    // Only unhandled keys fall through to the base class, and its result is
                    // returned.
                    return super.handleKeyEvent(keyCode, event);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            
            return false;
        }
        
        return true;
    }
    
    @Override
    public void run() {
        try {
            // prepare() comes from the base class and runs before the scale factors are read
            // below.
            prepare();
            
            // Example: scaleX 1.5 turns the 368 base width into 552 pixels; the cast truncates
            // fractions.
            optionWidth = (int)(scaleX * baseOptionWidth);
            optionHeight = (int)(scaleY * baseOptionHeight);
            bannerWidth = (int)(scaleX * baseBannerWidth);
            bannerHeight = (int)(scaleY * baseBannerHeight);
            
            if (null != adData.getAdBean()) {
                // Only the first question is used; the option count drives the background, the
                // rows and the vertical position.
                currentQuestion = adData.getAdBean().QA_list[0];
                optionCount = currentQuestion.options.length;
                
                adListener.onAdShow(adData.getAdBean().position);

                if (100 == state) {// 选项页
                    // The two-option image is the default; counts outside 2 to 4 keep it.
                    InputStream in = context.getAssets().open("vmatch_guess_bg2.png");
                    switch (optionCount) {
                        case 2:
                        {
                            // Each case closes the stream it replaces before opening the one sized
                            // for that many rows.
                            in.close();
                            in = context.getAssets().open("vmatch_guess_bg2.png");
                            break;
                        }
                        case 3:
                        {
                            in.close();
                            in = context.getAssets().open("vmatch_guess_bg3.png");
                            break;
                        }
                        case 4:
                        {
                            in.close();
                            in = context.getAssets().open("vmatch_guess_bg4.png");
                            break;
                        }
                        default:
                            break;
                    }

                    // Position "430,250" is moved down by one row height for each option beyond
                    // two, through scalePosition, which needs optionCount already set.
                    layout = new FollowGuessLayout(context, in, adData.getAdBean().background_type, scalePosition("430,250"), adData.getAdBean().getTime(), 100, true, adData.getAdBean().headData.backgroundLocal, adData.getAdBean().headData.background_type, parseSize(adData.getAdBean().headData.size), callBack);
                    // 20 design-pixel margins on every side, scaled per axis.
                    adLayout.show(layout, adData.getAdBean().position, (int)(scaleX * 20), (int)(scaleY * 20), (int)(scaleX * 20), (int)(scaleY * 20));

                    startAnimation();

                    // 显示广告
                    handler.sendEmptyMessage(100);
                } else { // 结果页
                    // The result page always uses the four-row background and a fixed "430,398"
                    // size, whatever the option count.
                    layout = new FollowGuessLayout(context, context.getAssets().open("vmatch_guess_bg4.png"), "image/png", parseSize("430,398"), adData.getAdBean().finallyData.getTime(), 1000, true, adData.getAdBean().headData.backgroundLocal, adData.getAdBean().headData.background_type, parseSize(adData.getAdBean().headData.size), callBack);
                    adLayout.show(layout, adData.getAdBean().position, (int)(scaleX * 20), (int)(scaleY * 20), (int)(scaleX * 20), (int)(scaleY * 20));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void submitAnswer() {
        try {
            // The common parameters hold the answer payload; requestParams is the outer envelope
            // that is signed.
            Map<String, String> map = AppConfig.commonParams(context);
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("app_id", AppConfig.appId());

            map.put("ad_id", adData.getAdBean().ad_id);
            map.put("adv_id", adData.getAdBean().adv_id);
            map.put("mat_id", adData.getAdBean().mat_id);
            
            // The option text is sent, not its index.
            map.put("answer", currentQuestion.options[selectedIndex]);
            map.put("answer_option", "");
            map.put("sdk_version", AppPlayInfoBean.getInstance().getWatchSdkVersion());

            // The payload is serialized here, before app_id and time_stamp are added below, so
            // only the event-report path carries those two keys.
            requestParams.put("data", new Gson().toJson(map));
            requestParams.put("time_stamp", AppConfig.timeStamp());
            requestParams.put("version", "1.2");
            
            // The flag picks one of two paths: a PlayGuess event through FollowEventReporter, or a
            // signed POST to the statistics URL.
            if (AppPlayConfig.followReportEnabled) {
                map.put("app_id", AppConfig.appId());
                map.put("time_stamp", AppConfig.timeStamp());

                Map<String, Object> requestObjMap = new HashMap<>();
                requestObjMap.put("action", "PlayGuess");
                requestObjMap.put("data", new Gson().toJson(map));
                requestObjMap.put("version", "1.2");

                FollowEventReporter.report(gson.toJson(requestObjMap));
            } else {
                Map<String, String> signedParams = AppConfig.signParams(context, requestParams);
                LogUtils.logTagged("BX竞猜上报参数", signedParams.toString());
                RequestParamsMap params = new RequestParamsMap();
                params.setRequestParams(signedParams);

                OKUtils.getInstance().sendStatisticDataInThread(ApiUrls.statisticUrl, params, new OKUtils.HttpCallback() {
                    @Override
                    public void onResponse(HttpResult result) {
                        try {
                            // The response is decrypted and logged; parsing it only surfaces
                            // malformed JSON, which the catch logs.
                            String json = CryptoUtils.decryptWithConfigKey(result.getData().toString(), context);
                            LogUtils.logTagged("BX竞猜结果", json);

                            if (CryptoUtils.decrypted) {
                                new JsonParser().parse(json).getAsJsonObject();
                            }
                        } catch (Throwable t) {
                            LogUtils.logTagged("BX竞猜结果", t.toString());
                            t.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private void showOptions() {
        try {
            TextView textView = new TextView(context);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(layout.getLayoutParams().width, (int)(scaleY * titleHeight));
            // The title sits above every row. Example: with 3 options the bottom margin is 16 + 3
            // × 74 + 16 = 254 design pixels, times scaleY.
            textViewParams.setMargins(0, 0, 0, (int)(scaleY * (optionBottomMargin + optionCount * baseOptionHeight + baseTitleMargin)));
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(scaleY * titleTextSize));
            textView.setTextColor(0xFFFFFFFF);
            textView.setSingleLine();
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setText(adData.getAdBean().title);
            layout.addView(textView);
            textView.bringToFront();

            // Rows are stacked up from the bottom: i = optionCount gets margin 16 and shows the
            // last option, and i = 1 ends on top with options[0]. With 3 options its margin is 16
            // + 2 × 74 = 164.
            for (int i = optionCount; i > 0; i--) {
                TextView optionView = new TextView(context);
                RelativeLayout.LayoutParams optionParams = new RelativeLayout.LayoutParams(optionWidth, optionHeight);
                optionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                optionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                optionParams.setMargins(0, 0, 0, (int)(scaleY * (optionBottomMargin + (optionCount - i) * baseOptionHeight)));
                optionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(scaleY * baseOptionTextSize));
                optionView.setTextColor(0xFF111271);
                optionView.setSingleLine();
                optionView.setLayoutParams(optionParams);
                optionView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                optionView.setText(currentQuestion.options[i - 1]);
                layout.addView(optionView);
            }

            // Starts the highlight on the top row, which holds options[0].
            highlightOption(0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private void showFinalResult() {
        try {
            // 答案标题
            TextView textView = new TextView(context);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(layout.getLayoutParams().width, (int)(scaleY * titleHeight));
            // Four rows are always reserved under the title, to match the four-row background used
            // for the result page.
            textViewParams.setMargins(0, 0, 0, (int)(scaleY * (optionBottomMargin + baseOptionHeight * 4 + baseTitleMargin)));
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(scaleY * titleTextSize));
            textView.setTextColor(0xFFFFFFFF);
            textView.setSingleLine();
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setText(adData.getAdBean().finallyData.title);
            layout.addView(textView);
            textView.bringToFront();
            
            // 答案banner图
            ImageView bannerView = new ImageView(context);
            // finallyData.size is split as "width,height", so anything with fewer than two numeric
            // parts throws and is caught.
            String[] bannerSplit = CommonUtils.splitComma(parseSize(adData.getAdBean().finallyData.size));
            int bannerW = Integer.parseInt(bannerSplit[0]);
            int bannerH = Integer.parseInt(bannerSplit[1]);
            // Both sides are scaled by scaleY, which keeps the banner's aspect ratio.
            RelativeLayout.LayoutParams bannerViewParams = new RelativeLayout.LayoutParams((int)(bannerW * scaleY), (int)(bannerH * scaleY));
            bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerView.setLayoutParams(bannerViewParams);
            // The banner is the first local file path in the result data.
            bannerView.setImageURI(Uri.fromFile(new File(adData.getAdBean().finallyData.backgroundLocal.get(0))));
            layout.addView(bannerView);
            bannerView.bringToFront();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private void highlightOption(int index) {
        try {
            // Out-of-range indexes are ignored, leaving the current selection in place.
            if (index >= 0 && index < optionCount) {
                selectedIndex = index;

                RelativeLayout.LayoutParams selectedParams = new RelativeLayout.LayoutParams(optionWidth, optionHeight);
                selectedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                selectedParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                if (null == selectedHighlight) {
                    selectedHighlight = new ImageView(context);
                    selectedHighlight.setScaleType(ImageView.ScaleType.FIT_XY);
                    InputStream highlight = context.getAssets().open("vmatch_guess_bg_selected.png");
                    selectedHighlight.setImageBitmap(BitmapFactory.decodeStream(highlight));
                    highlight.close();
                    // Matches the row for options[index] in showOptions: with 3 options, index 0
                    // gets 2 × 74 + 16 = 164, the same margin as the top row.
                    selectedParams.setMargins(0, 0, 0, (int)(scaleY * ((optionCount - index -1) * baseOptionHeight + optionBottomMargin)));

                    layout.addView(selectedHighlight, selectedParams);
                } else {
                    // Later calls just move the existing image with new layout params, so only one
                    // highlight ever exists.
                    selectedParams.setMargins(0, 0, 0, (int)(scaleY * ((optionCount - index -1) * baseOptionHeight + optionBottomMargin)));
                    selectedHighlight.setLayoutParams(selectedParams);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected String scalePosition(String position) {
        try {
            String[] split = CommonUtils.splitComma(position);
            
            if (split.length > 1) {
                // Adds one option height per option beyond two to y. Example: "430,250" with 3
                // options and a scale of 1 gives "430,324"; with 2 options it is only scaled.
                return (int) (scaleX * Integer.parseInt(split[0])) + "," + (int) (scaleY * (Integer.parseInt(split[1]) + baseOptionHeight * (optionCount - 2)));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // The input comes back unchanged when it has fewer than two parts or a part fails to
        // parse.
        return position;
    }

}
