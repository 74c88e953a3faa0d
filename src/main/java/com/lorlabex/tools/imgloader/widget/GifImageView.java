/*
 * Plays an animated Movie inside an ImageView by drawing its frames itself. setGifResource
 * installs a movie, or an error bitmap, and works out scale and offsets from the scale type. play
 * starts the timing. onDraw picks a frame from the elapsed time, draws it scaled and schedules the
 * next draw while the view is visible. This forms a redraw loop that stops when the view is
 * hidden, paused or detached, or when the requested loop count is used up.
 */
package com.lorlabex.tools.imgloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    /**
     * Stands in for a zero movie duration, so the frame-time modulo never divides by zero.
     */
    private static final int DEFAULT_DURATION = 1000;
    private static final int CYCLE_PLAY = -1;

    // Movie对象
    private Movie mMovie;
    // 对应的gif路径
    private String mSrcPath;

    // 记录开始播放的时间
    private long mMovieStart;
    // 记录电影的时长
    private int movieDuration;
    // 是否暂停
    private volatile boolean mPaused;
    /**
     * Cleared when the loop count is reached. While false, onDraw draws the current frame and
     * schedules no further frames.
     */
    private volatile boolean hasStart;
    // 循环次数
    private int counts = CYCLE_PLAY;

    /**
     * Offsets are in movie coordinates, because the canvas is scaled before the movie is drawn.
     */
    private float mOffsetX;
    private float mOffsetY;

    //当前页面是否可见，如果不可见则不应该再自刷新
    private boolean mVisible = true;

    private float mScaleX = 1f;
    private float mScaleY = 1f;

    private long offsetTime;
    float percent;

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * 设置Gif的资源
     *
     * @param movie     解析后的Movie文件
     * @param srcPath   该movie的来源路径
     * @param error     设置Movie解析失败后显示的错误图片
     * @param viewWidth 控件width 用于运算图片缩放
     * @param viewHeight 控件height 用于运算图片缩放
     */
    public void setGifResource(Movie movie, String srcPath, Bitmap error, int viewWidth, int viewHeight) {

        // A new source path restarts timing and clears the scale. The same path keeps the running
        // animation position.
        if (mSrcPath == null || !mSrcPath.equals(srcPath)) {
            reset();
        }

        // Without a movie the error bitmap is shown through the normal ImageView path, and onDraw
        // returns early.
        if (movie == null) {
            mSrcPath = null;
            mMovie = null;
            movieDuration = 0;
            mScaleX = 1f;
            mScaleY = 1f;
            setImageBitmap(error);

        } else {
            mSrcPath = srcPath;
            mMovie = movie;

            if (movie.duration() == 0) {
                movieDuration = DEFAULT_DURATION;

            } else {
                movieDuration = movie.duration();
            }

            calGifScale(viewWidth, viewHeight);

            // Clearing the ImageView bitmap keeps an earlier error image from being drawn beneath
            // the movie.
            setImageBitmap(null);
        }

        postInvalidate();
    }

    /**
     * Returns the movie only when the given path equals the current one. Returns null when
     * any of them is null.
     */
    public Movie getMovieIfFromSrcPath(String srcPath) {
        return mMovie != null && mSrcPath != null && srcPath != null && mSrcPath.equals(srcPath) ? mMovie : null;
    }

    /**
     * Only reached with a non-null movie. Example for FIT_CENTER with a 200x100 view and a 100x100
     * movie: the scales are 2 and 1, the smaller 1 is kept, and the offsets are (200-100)/2/1 = 50
     * and 0. For CENTER_CROP the larger scale 2 is kept and the vertical offset is (100-200)/2/2 =
     * -25, which crops the top and bottom equally. Any other scale type throws.
     */
    private void calGifScale(int viewWidth, int viewHeight) {

        Movie movie = mMovie;

        if (getScaleType() == ScaleType.FIT_START) {
            mScaleX = 1f;
            mScaleY = 1f;
            mOffsetX = 0f;
            mOffsetY = 0f;

        } else if (getScaleType() == ScaleType.FIT_XY) {
            mScaleX = 1f * viewWidth / movie.width();
            mScaleY = 1f * viewHeight / movie.height();
            mOffsetX = 0f;
            mOffsetY = 0f;

        } else if (getScaleType() == ScaleType.FIT_CENTER) {
            float scaleX = 1f * viewWidth / movie.width();
            float scaleY = 1f * viewHeight / movie.height();
            mScaleX = Math.min(scaleX, scaleY);
            mScaleY = mScaleX;
            float w = movie.width() * mScaleX;
            float h = movie.height() * mScaleY;
            // Dividing by the scale turns the view-space margin into the canvas's scaled space.
            mOffsetX = (viewWidth - w) / 2 / mScaleX;
            mOffsetY = (viewHeight - h) / 2 / mScaleY;

        } else if (getScaleType() == ScaleType.CENTER_CROP) {
            float scaleX = 1f * viewWidth / movie.width();
            float scaleY = 1f * viewHeight / movie.height();
            mScaleX = Math.max(scaleX, scaleY);
            mScaleY = mScaleX;
            float w = movie.width() * mScaleX;
            float h = movie.height() * mScaleY;
            mOffsetX = (viewWidth - w) / 2 / mScaleX;
            mOffsetY = (viewHeight - h) / 2 / mScaleY;

        } else {
            throw new IllegalArgumentException("Unsupported types: " + getScaleType());
        }
    }

    /**
     * 开始播放动画
     *
     * @param counts 播放次数(-1表示循环播放)
     */
    public void play(int counts) {
        // A count of -1 loops forever. Any other count stops playback after that many full cycles.
        this.counts = counts;
        mMovieStart = SystemClock.elapsedRealtime();
        mPaused = false;
        hasStart = true;
        offsetTime = 0;
        invalidate();
    }

    private void reset() {
        mMovieStart = SystemClock.elapsedRealtime();
        mPaused = false;
        hasStart = true;
        movieDuration = 0;
        offsetTime = 0;
        mScaleX = 1f;
        mScaleY = 1f;
        mOffsetX = 0f;
        mOffsetY = 0f;
    }

    /**
     * 获取当前时间偏移量
     */
    private int getCurrentFrameTime() {
        // Example: duration 1000 ms, 2500 ms since start, counts -1 gives loop 2, frame time 500
        // and percent 0.5. With counts 2 the same time gives loop 2 >= 2, so playback stops and
        // frame 0 is drawn.
        if (movieDuration == 0) {
            return 0;
        }

        long curTime = SystemClock.elapsedRealtime() - offsetTime;

        // 确定已经循环到第几次
        int nowCount = (int) ((curTime - mMovieStart) / movieDuration);
        // 播放次数已满则停止
        if (counts != CYCLE_PLAY && nowCount >= counts) {
            hasStart = false;
            return 0;
        } else {
            long movieTime = (curTime - mMovieStart) % movieDuration;
            percent = (float) movieTime / (float) movieDuration;
            return (int) movieTime;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mMovie == null) {
            return;
        }

        Movie movie = mMovie;

        // A paused or finished animation still redraws its current frame on each invalidate, but
        // does not schedule another.
        if (mPaused || !hasStart) {
            drawMovieFrame(canvas, movie);
            return;
        }

        int frameTime = getCurrentFrameTime();

        movie.setTime(frameTime);

        drawMovieFrame(canvas, movie);

        // Scheduling the next frame here keeps the redraw loop going.
        invalidateView();
    }

    private void drawMovieFrame(Canvas canvas, Movie movie) {
        canvas.save();
        canvas.scale(mScaleX, mScaleY);
        movie.draw(canvas, mOffsetX, mOffsetY);
        canvas.restore();
    }

    private void invalidateView() {
        // The visibility callbacks below also call this, so becoming visible again restarts the
        // stopped loop.
        if (mVisible) {
            postInvalidateOnAnimation();
        }
    }

    // 当对当前页面不可见的时候，判断是否结束
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = (screenState == View.SCREEN_STATE_ON);
        invalidateView();
    }

    //当前View不可见的时候，不再执行
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = (visibility == View.VISIBLE);
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = (visibility == View.VISIBLE);
        invalidateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the movie makes later draws return early.
        mMovie = null;
    }

}
