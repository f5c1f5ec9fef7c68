/*
 * A TV quiz ad that shows a series of multiple-choice questions, lets the D-pad move a highlight
 * between options, and counts correct answers when Enter confirms one. The inherited state field
 * and handler messages with the same numbers drive it: 100 is answering, 130 moves to the next
 * question and 1000 is the result. Each question re-enters run, which builds a fresh layout and
 * posts message 100 so buildQuestionView fills it. After the last answer the score is reported,
 * and the reply's id picks the result image that message 1000 overlays. Enter on that result opens
 * the ad's jump link.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.question;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import com.misavik.vmatch_player.sdkImpl.statistics.AppConfig;
import com.misavik.vmatch_player.sdkImpl.followAd.AdListener;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowAdBase;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowEventReporter;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowLayout;
import com.misavik.vmatch_player.sdkImpl.followAd.guess.FollowGuessLayout;
import com.misavik.vmatch_player.sdkImpl.log.CommonUtils;
import com.misavik.vmatch_player.sdkImpl.log.CryptoUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sizes are kept in design units, and each use multiplies them by the inherited scaleX or scaleY.
 * Every flow between questions goes through handleMessage, so the fields below carry state from
 * one run to the next.
 */
public class FollowQuestionAd extends FollowAdBase {

    /**
     * Recreated on every run, so each question and the result view get their own layout.
     */
    private FollowLayout questionLayout = null;
    /**
     * The one highlight image for the current layout; it is set back to null when the quiz moves
     * to a new question, so selectOption attaches a new one to the new layout.
     */
    private ImageView selectionImage = null;

    FollowGuessBean.QAItem currentQuestion = null;
    private int questionCount = 0;
    private int questionIndex = 0;
    /**
     * Raised in message 120 when the confirmed option matches the question's answer, and sent as
     * "right" when the quiz ends.
     */
    private int correctCount = 0;
    private int optionCount = 0;
    /**
     * Zero-based, while QAItem.answer is compared as one-based.
     */
    private int selectedIndex = 0;
    private int bottomMargin = 16;

    private int baseWidth = 368;
    /**
     * Each scaled value below is refilled from its base in run; for example, a scaleX of 1.5 turns
     * 368 into 552.
     */
    private int scaledWidth = 368;
    private int baseItemHeight = 74;
    private int scaledItemHeight = 74;
    private int baseOptionWidth = 322;
    private int scaledOptionWidth = 322;
    private int baseOptionHeight = 70;
    private int scaledOptionHeight = 70;
    private int baseTextSize = 28;
    private int scaledTextSize = 28;
    private int lineSpacing = 2;
    private int baseTitleHeight = 121;
    /**
     * Not prescaled; every use multiplies it by scaleY.
     */
    private int titleHeight = 121;
    private int spareValue = 200;
    private int baseAnswerTextSize = 44;
    private int scaledAnswerTextSize = 44;
    private int textColor = 0xFF0F0BB4;
    /**
     * Holds at most one path, because selectAnswerById clears the list before adding;
     * showResultImage reads entry 0.
     */
    private ArrayList<String> pendingImagePaths = new ArrayList<>();

    /**
     * run is entered again for every question and for the result, so this flag keeps
     * startAnimation to the first display only.
     */
    private boolean firstShow = true;

    public FollowQuestionAd(Context context, @NonNull ViewGroup parentView, @NonNull ViewGroup adLayout, @NonNull AdListener listener, @NonNull FollowCallBack callback) {
        super(context, parentView, adLayout, listener, callback);
    }

    @Override
    public void run() {
        try {
            prepare();
            // The casts truncate: a scaleY of 0.75 gives 55 for the 74-unit item height, not 55.5.
            scaledWidth = (int)(scaleX * baseWidth);
            scaledItemHeight = (int)(scaleY * baseItemHeight);

            scaledOptionWidth = (int)(scaleX * baseOptionWidth);
            scaledOptionHeight = (int)(scaleY * baseOptionHeight);
            scaledTextSize = (int)(scaleY * baseTextSize);

            scaledAnswerTextSize = (int)(scaleY * baseAnswerTextSize);

            // Without an ad bean nothing is shown and no message is posted.
            if (adData.getAdBean() != null) {
                // questionIndex is advanced in message 120 only while it stays below
                // questionCount, so this index is in range.
                currentQuestion = adData.getAdBean().QA_list[questionIndex];
                // Matches the selectOption(0) call in buildQuestionView, so each question starts
                // on its first option.
                selectedIndex = 0;
                questionCount = adData.getAdBean().QA_list.length;
                // Must be set before scaleCoordinate is called below, because the layout height
                // grows with the option count.
                optionCount = currentQuestion.options.length;

                // Called on every run, so the listener hears it once per question and again for
                // the result view.
                adListener.onAdShow(adData.getAdBean().position);

                // state 100: answering questions, otherwise the result view is shown
                if (100 == state) {
                    InputStream image = context.getAssets().open("vmatch_answer_bg2.png");
                    // Only counts of 2, 3 and 4 swap the background; any other count keeps the
                    // stream opened just above.
                    switch (optionCount) {
                        case 2:
                            image.close();
                            image = context.getAssets().open("vmatch_answer_bg2.png");
                            break;
                        case 3:
                            image.close();
                            image = context.getAssets().open("vmatch_answer_bg3.png");
                            break;
                        case 4:
                            image.close();
                            image = context.getAssets().open("vmatch_answer_bg4.png");
                            break;
                    }
                    // With four options at scale 1, scaleCoordinate turns "430,285" into
                    // "430,433", because 285 + 2 × 74 = 433.
                    questionLayout = new FollowGuessLayout(context, image, adData.getAdBean().background_type, scaleCoordinate("430,285"), adData.getAdBean().getTime(), 100, true, adData.getAdBean().headData.backgroundLocal, adData.getAdBean().headData.background_type, parseSize(adData.getAdBean().headData.size), callBack);
                    // The margins are 20 design units, scaled: a scaleX of 1.5 gives 30.
                    adLayout.show(questionLayout, adData.getAdBean().position, (int)(20 * scaleX), (int)(20 * scaleY), (int)(20 * scaleX), (int)(20 * scaleY));
                    // Goes through the handler, so the ad layout is attached and the question view
                    // is built after show has placed questionLayout.
                    handler.sendEmptyMessage(100);
                    if (firstShow) {
                        firstShow = false;
                        startAnimation();
                    }
                } else {
                    // The result view uses a fixed size and the finallyData time, and passes 1000
                    // where the question view passes 100.
                    questionLayout = new FollowGuessLayout(context, context.getAssets().open("vmatch_answer_bg3.png"), "image/png", parseSize("430,398"), adData.getAdBean().finallyData.getTime(), 1000, true, adData.getAdBean().headData.backgroundLocal, adData.getAdBean().headData.background_type, parseSize(adData.getAdBean().headData.size), callBack);
                    adLayout.show(questionLayout, adData.getAdBean().position, (int)(20 * scaleX), (int)(20 * scaleY), (int)(20 * scaleX), (int)(20 * scaleY));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(int msg) {
        try {
            switch (msg) {
                case 20:
                    // Message 20 releases the current layout.
                    questionLayout.release();
                    break;
                case 100:
                    // Message 100 comes once per question, so adAdded keeps the ad layout from
                    // being added to the parent more than once.
                    if (! adAdded) {
                        adAdded = true;
                        parentView.addView(adLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    buildQuestionView();
                    break;
                case 110:
                    close();
                    break;
                case 120:
                    // the current selection is checked, then the next question or the result follows
                    if (currentQuestion.answer == (selectedIndex + 1)) {
                        correctCount += 1;
                    }

                    // With three questions, confirming index 2 fails 3 < 3, so the score is
                    // submitted instead of advancing.
                    if ((questionIndex + 1) < questionCount) {
                        ++ questionIndex;
                        // The next run builds a new layout, and a non-null image here would be
                        // moved while it still sits on the old layout.
                        selectionImage = null;
                        // While the state is 130, Enter in handleKeyEvent matches neither case and
                        // does nothing.
                        state = 130;
                        handler.sendEmptyMessage(130);
                    } else {
                        submitAnswer();
                        // Message 1000 is posted only by selectAnswerById, which the statistics
                        // reply or handleResultJson reaches.
                        state = 1000;
                    }
                    break;
                case 130:
                    // Switching back to 100 first makes run take the question branch for the new
                    // index.
                    state = 100;
                    run();
                    break;
                case 1000:
                    // With the state at 1000, run builds the fixed result layout; the chosen image
                    // then goes on top of it.
                    run();
                    showResultImage();
                    break;
                case 1010:
                    close();
                    break;
                case 1020:
                    // Nothing happens without a jump link; with one, the link opens and the ad
                    // closes.
                    if (! CommonUtils.isNull(adData.getAdBean().jump_link)) {
                        AdLinkOpener.open(context, adData.getAdBean().jump_link.db_link, adData.getAdBean().jump_link.shop_link);
                        close();
                    }
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the ad ids and the correct count, either as a follow-report event or as a signed
     * statistics request whose reply picks the result image.
     */
    private void submitAnswer() {
        try {
            Map<String, String> dataParams = AppConfig.commonParams(context);
            {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", AppConfig.appId());
                dataParams.put("ad_id", adData.getAdBean().ad_id);
                dataParams.put("adv_id", adData.getAdBean().adv_id);
                dataParams.put("mat_id", adData.getAdBean().mat_id);
                dataParams.put("right", "" + correctCount);
                // The chosen options are not sent; this field is always empty.
                dataParams.put("answer_option", "");
                dataParams.put("sdk_version", AppPlayInfoBean.getInstance().getWatchSdkVersion());
                // The common parameters are serialized into "data" at this point. The app_id and
                // time_stamp added below in follow-report mode therefore reach only the follow report,
                // not the signed request.
                params.put("data", gson.toJson(dataParams));
                params.put("time_stamp", AppConfig.timeStamp());
                params.put("version", "1.2");

                // Only the signed-request branch reads a reply here; the report branch relies on
                // handleResultJson for the result id.
                if (AppPlayConfig.followReportEnabled) {
                    dataParams.put("app_id", AppConfig.appId());
                    dataParams.put("time_stamp", AppConfig.timeStamp());
                    Map<String, String> reportContent = new HashMap<>();
                    reportContent.put("action", "Question");
                    reportContent.put("data", gson.toJson(dataParams));
                    reportContent.put("version", "1.2");
                    FollowEventReporter.report(gson.toJson(reportContent));
                } else {
                    // The signed map comes from params, whose "data" holds the JSON of dataParams;
                    // the request is sent on a background thread.
                    Map<String, String> requestParams = AppConfig.signParams(context, params);
                    LogUtils.logTagged("BX答题上报参数", requestParams.toString());
                    RequestParamsMap requestParamsMap = new RequestParamsMap();
                    requestParamsMap.setRequestParams(requestParams);
                    OKUtils.getInstance().sendStatisticDataInThread(ApiUrls.statisticUrl, requestParamsMap, new OKUtils.HttpCallback() {
                        public void onResponse(HttpResult result) {
                            try {
                                String encryptedData = result.getData().toString();
                                // The reply's data is decrypted with the configured key, and it is
                                // parsed only if CryptoUtils.decrypted is set afterwards.
                                String decryptedData = CryptoUtils.decryptWithConfigKey(encryptedData, context);
                                LogUtils.logTagged("BX答题结果", decryptedData);
                                if (CryptoUtils.decrypted) {
                                    JsonObject resultJson = new JsonParser().parse(decryptedData).getAsJsonObject();
                                    // Requires data.code to be 200, and then reads data.result.id
                                    // as the index of the result image.
                                    if (resultJson.has("data") && resultJson.getAsJsonObject("data").has("code") && 200 == resultJson.getAsJsonObject("data").get("code").getAsInt()) {
                                        int answerId = resultJson.getAsJsonObject("data").getAsJsonObject("result").get("id").getAsInt();
                                        selectAnswerById(answerId);
                                    }
                                }
                            } catch (Throwable e) {
                                LogUtils.logTagged("BX答题结果", e.toString());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids outside finallyData.backgroundLocal are ignored, so no result appears; with three
     * images, id 3 is dropped. A valid id shows its image after a one-second delay through message
     * 1000.
     */
    private void selectAnswerById(int id) {
        if (id >= 0 && id < adData.getAdBean().finallyData.backgroundLocal.size()) {
            pendingImagePaths.clear();
            pendingImagePaths.add(adData.getAdBean().finallyData.backgroundLocal.get(id));
            handler.sendEmptyMessageDelayed(1000, 1000);
        }
    }

    @Override
    public boolean handleResultJson(JsonObject resultJson) {
        try {
            if (resultJson.has("id")) {
                selectAnswerById(resultJson.get("id").getAsInt());
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds a header row above the stacked options, with the question counter, a separator and the
     * title, all aligned to the layout bottom. It then highlights the first option.
     */
    private void buildQuestionView() {
        try {
            {
                TextView questionCountView = new TextView(context);
                RelativeLayout.LayoutParams questionCountLayoutParams = new RelativeLayout.LayoutParams((int)(scaleX * 76), (int)(scaleY * titleHeight));
                // The header sits above the option stack: with three options, the bottom margin is
                // 16 + 3 × 74 + 2 = 240 design units, multiplied by scaleY.
                questionCountLayoutParams.setMargins((int)(scaleX * 30), 0, 0, (int)(scaleY * (bottomMargin + optionCount * baseItemHeight + lineSpacing)));
                questionCountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                questionCountView.setTextColor(textColor);
                questionCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
                questionCountView.setSingleLine();
                questionCountView.setLayoutParams(questionCountLayoutParams);
                questionCountView.setGravity(Gravity.CENTER);
                SpannableString questionIndexString = new SpannableString(String.format("%d/%d", questionIndex + 1, questionCount));
                // The span covers only the first character, so "2/5" shows a large 2. From
                // question 10 on, only the first digit is enlarged.
                questionIndexString.setSpan(new AbsoluteSizeSpan(scaledAnswerTextSize, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                questionCountView.setText(questionIndexString);
                questionLayout.addView(questionCountView);
                questionCountView.bringToFront();
            }

            {
                ImageView seperateLine = new ImageView(context);
                RelativeLayout.LayoutParams seperateLineParams = new RelativeLayout.LayoutParams((int)(scaleX * 2), (int)(scaleY * 90));
                seperateLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                seperateLineParams.setMargins((int)(scaleX * 106), 0, 0, (int)(scaleY * (bottomMargin + optionCount * baseItemHeight + 15)));
                seperateLine.setBackgroundColor(0xFFDCDCE6);
                seperateLine.setLayoutParams(seperateLineParams);
                questionLayout.addView(seperateLine);
            }

            {
                TextView questionTitleView = new TextView(context);
                // The width comes from questionLayout's own layout params, less 170 scaled units
                // for the counter column and the right side.
                RelativeLayout.LayoutParams questionTitleLayoutParams = new RelativeLayout.LayoutParams((int)(questionLayout.getLayoutParams().width - scaleX * 170), (int)(scaleY * titleHeight));
                questionTitleLayoutParams.setMargins((int)(scaleX * 120), 0, 0, (int)(scaleY * (bottomMargin + optionCount * baseItemHeight + lineSpacing)));
                questionTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                questionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
                questionTitleView.setTextColor(textColor);
                questionTitleView.setMaxLines(3);
                questionTitleView.setLayoutParams(questionTitleLayoutParams);
                questionTitleView.setGravity(Gravity.CENTER);
                questionTitleView.setText(currentQuestion.question);
                questionLayout.addView(questionTitleView);
                questionTitleView.bringToFront();
            }

            // options are stacked from the bottom, the first option ends up on top
            for (int i = optionCount; i > 0; -- i) {
                TextView item = new TextView(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledOptionWidth, scaledOptionHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Option i is placed bottomMargin + 4 + (optionCount − i) × 74 units up; with
                // three options, the last sits at 20 and the first at 168.
                layoutParams.setMargins(0, 0, 0, (int)(scaleY * (bottomMargin + 4 + ((optionCount - i) * baseItemHeight))));
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
                item.setTextColor(textColor);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setSingleLine();
                item.setLayoutParams(layoutParams);
                item.setText(currentQuestion.options[i - 1]);
                questionLayout.addView(item);
            }

            selectOption(0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Width and height both use scaleY. If no result path was stored, get(0) throws, the exception
     * is caught and no image is added.
     */
    private void showResultImage() {
        try {
            ImageView complete = new ImageView(context);
            String[] sizes = CommonUtils.splitComma(parseSize(adData.getAdBean().finallyData.size));
            int width = Integer.parseInt(sizes[0]);
            int height = Integer.parseInt(sizes[1]);
            // Both sides use scaleY, so the image keeps the aspect ratio of finallyData.size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(width * scaleY), (int)(height * scaleY));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            complete.setLayoutParams(layoutParams);
            complete.setImageURI(Uri.fromFile(new File(pendingImagePaths.get(0))));
            questionLayout.addView(complete);
            complete.bringToFront();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Indices outside 0 to optionCount − 1 are ignored. Otherwise the single highlight image is
     * created on first use and only moved afterwards.
     */
    private void selectOption(final int index) {
        try {
            if (index < 0 || index >= optionCount) {
                return;
            }

            selectedIndex = index;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledItemHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (null == selectionImage) {
                selectionImage = new ImageView(context);
                selectionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                InputStream highlight = context.getAssets().open("vmatch_answer_bg_selected.png");
                selectionImage.setImageBitmap(BitmapFactory.decodeStream(highlight));
                highlight.close();
                // The highlight starts 4 units below its option and is 74 units tall against the
                // option's 70, so their tops line up: 16 + 74 = 16 + 4 + 70.
                params.setMargins(0, 0, 0, (int)(scaleY * (bottomMargin + (optionCount - index - 1) * baseItemHeight)));
                questionLayout.addView(selectionImage, params);
            } else {
                params.setMargins(0, 0, 0, (int)(scaleY * (bottomMargin + (optionCount - index - 1) * baseItemHeight)));
                selectionImage.setLayoutParams(params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        try {
            switch (keyCode) {
                // Left and right are consumed so the base class does not act on them.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down moves toward later options, which sit lower on screen; at the last
                    // option it does nothing.
                    if (selectedIndex + 1 < optionCount) {
                        selectOption(selectedIndex + 1);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (selectedIndex - 1 >= 0) {
                        selectOption(selectedIndex - 1);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter confirms an answer while answering and opens the link on the result
                    // view.
                    switch (state) {
                        case 100:
                            handleMessage(120);
                            break;
                        case 1000:
                            handleMessage(1020);
                            break;
                    }
                    break;
                default:
                    return super.handleKeyEvent(keyCode, keyEvent);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    // scales "width,height" and grows the height by one item for every option beyond two
    protected String scaleCoordinate(String position) {
        try {
            String[] positions = CommonUtils.splitComma(position);
            if (positions.length > 1) {
                return "" + (int)(scaleX * Integer.parseInt(positions[0])) + "," + (int)(scaleY * (Integer.parseInt(positions[1]) + (optionCount - 2) * baseItemHeight));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return position;
    }
}
