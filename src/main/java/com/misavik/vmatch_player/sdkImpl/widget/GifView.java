/*
 * Plays a GIF decoded into an android Movie, scaled to fit the measured space and centred.
 * onMeasure picks one scale factor and onLayout derives the centring offsets. onDraw then advances
 * the frame time from the uptime clock, draws, and asks for the next frame while visible, which
 * forms a redraw loop. Because looping is never set to true, playback stops on the last frame by
 * freezing. Loading a new resource resets the start time and unfreezes.
 */
package com.misavik.vmatch_player.sdkImpl.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 动画类
 */
public class GifView extends View {
    private Movie movie;
    /**
     * Uptime in ms of the first animated frame; 0 means not started, and the next updateFrameTime
     * sets it.
     */
    private long startTime;
    private float offsetX;
    private float offsetY;
    /**
     * Position in ms passed to Movie.setTime; it is kept after freezing, so later draws repeat the
     * same frame.
     */
    private int currentTime;
    /**
     * Set by onMeasure and used by drawFrame; it stays 0 until a movie has been measured.
     */
    private float scale;
    private int measuredWidth;
    private int measuredHeight;
    private int gifResourceId = -1;
    private boolean looping = false;
    private volatile boolean frozen = false;
    /**
     * Controls whether scheduleRedraw asks for another frame; layout and the visibility callbacks
     * each overwrite it.
     */
    private boolean visible = true;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayerType(context, attrs, defStyleAttr);
    }

    public GifView(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    private void initLayerType(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setGifResource(int resId) {
        gifResourceId = resId;
        // The stream is closed after decoding; gifResourceId is recorded even if decoding yields
        // nothing usable.
        try (InputStream stream = getResources().openRawResource(gifResourceId)) {
            movie = Movie.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 新的动画从头播放
        startTime = 0;
        frozen = false;
        // A layout pass is requested because the new movie's size changes the measured size and
        // scale.
        requestLayout();
        invalidate();
    }

    /**
     * This overload leaves gifResourceId at its previous value.
     */
    public void setGifResource(String path) {
        movie = Movie.decodeFile(path);
        startTime = 0;
        frozen = false;
        requestLayout();
        invalidate();
    }

    public int getGifResource() {
        return gifResourceId;
    }

    /**
     * The invalidate gives one more draw on the frozen path, which draws without scheduling
     * another and so ends the loop.
     */
    public void freeze() {
        if (!frozen) {
            frozen = true;
            invalidate();
        }
    }

    /**
     * Reports the movie's own duration in ms, which can be 0, unlike the 1000 ms fallback in
     * updateFrameTime.
     */
    public int getTime() {
        return movie.duration();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (movie != null) {
                int movieWidth = movie.width();
                int movieHeight = movie.height();
                float scaleW = 1;
                int specModeW = MeasureSpec.getMode(widthMeasureSpec);
                if (specModeW != MeasureSpec.UNSPECIFIED) {
                    int maximumW = MeasureSpec.getSize(widthMeasureSpec);
                    if (maximumW != 0) {
                        scaleW = (float) movieWidth / (float) maximumW;
                    }
                }
                float scaleH = 1;
                int specModeH = MeasureSpec.getMode(heightMeasureSpec);
                if (specModeH != MeasureSpec.UNSPECIFIED) {
                    int maximumH = MeasureSpec.getSize(heightMeasureSpec);
                    if (maximumH != 0) {
                        scaleH = (float) movieHeight / (float) maximumH;
                    }
                }
                // The larger ratio limits, so both sides fit: a 200x100 movie in a 400x400 spec
                // gives ratios 0.5 and 0.25, scale 2, measured 400x200; an UNSPECIFIED or zero
                // size leaves that side's ratio at 1.
                scale = 1f / Math.max(scaleW, scaleH);
                measuredWidth = (int) (movieWidth * scale);
                measuredHeight = (int) (movieHeight * scale);
                setMeasuredDimension(measuredWidth, measuredHeight);
            } else {
                setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres the scaled movie in the laid-out size; 400x200 inside 400x400 gives offsetY 100.
        offsetX = (getWidth() - measuredWidth) / 2f;
        offsetY = (getHeight() - measuredHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (movie != null) {
                // A frozen view redraws its held frame without asking for another.
                if (!frozen) {
                    updateFrameTime();
                    drawFrame(canvas);
                    scheduleRedraw();
                } else {
                    drawFrame(canvas);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // While hidden no redraw is requested, so the loop pauses; the visibility callbacks call
        // this again to resume it.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateFrameTime() {
        long now = SystemClock.uptimeMillis();
        // startTime is not reset while hidden, so elapsed time keeps counting through pauses.
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // A reported duration of 0 is treated as 1000 ms so the modulo below never divides by
        // zero.
        if (duration == 0) {
            duration = 1000;
        }
        currentTime = (int) ((now - startTime) % duration);
        // With duration 1500 and 3200 ms elapsed, looping would show 200, but here 3200 ≥ 1500
        // pins the frame at 1500 and freezes.
        if (!looping && duration <= (now - startTime)) {
            // 不循环时停在最后一帧
            currentTime = duration;
            freeze();
        }
    }

    @SuppressLint("WrongConstant")
    private void drawFrame(Canvas canvas) {
        movie.setTime(currentTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        // Offsets are divided by scale because the canvas is already scaled: offsetY 100 at scale
        // 2 becomes 50 movie units; restore then undoes the scale.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen-off counts as hidden, and turning the screen on restarts the redraw loop.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }
}
