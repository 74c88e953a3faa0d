/*
 * Works out the on-screen width and height for a video view from the parent's measure specs, the
 * video size, its rotation and a show type read from VideoType. prepareMeasure pulls the current
 * video size from the listener, stores the rotation and then runs doMeasure. doMeasure writes the
 * result into mMeasuredWidth and mMeasuredHeight, which the getters return. The view is held
 * weakly, so getView returns null once it is gone.
 */
package com.obterex.fp.media.player.utils;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * This class is used to set the video player layout params supporting different video size,
 * rotation, and scale type
 */
public final class MeasureHelper {
    private final WeakReference<View> mWeakView;
    private final MeasureFormVideoParamsListener mParamsListener;

    /**
     * Only 90 and 270 change the result, by swapping the specs and inverting the fixed ratios.
     */
    private int mVideoRotationDegree;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Both sample-aspect values are fixed at 1 in the constructor, so pixel scaling never changes
     * the width.
     */
    private final int mVideoSarDen;
    private final int mVideoSarNum;

    private int mMeasuredWidth;
    private int mMeasuredHeight;

    /**
     * Refreshed from VideoType.getShowType() at the start of every doMeasure and used to choose
     * the sizing branch.
     */
    private int mCurrentAspectRatio;

    public MeasureHelper(View view, MeasureFormVideoParamsListener listener) {
        mParamsListener = listener;
        mVideoSarDen = 1;
        mVideoSarNum = 1;
        mCurrentAspectRatio= 0;
        mWeakView = new WeakReference<>(view);
    }

    public View getView() {
        return mWeakView.get();
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setVideoRotation(int degree) {
        mVideoRotationDegree = degree;
    }

    /**
     * Fields are updated only by the final two assignments or the zero-size early return, because
     * the locals declared below shadow them.
     */
    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mCurrentAspectRatio = VideoType.getShowType();
        // With no known video size the result is 1x1 rather than 0, and the specs are ignored.
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            mMeasuredWidth = 1;
            mMeasuredHeight = 1;
            return;
        }

        // swap the specs for a video rotated by 90 or 270 degrees
        if ((mVideoRotationDegree == 90) || (mVideoRotationDegree == 270)) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }

        // With the numerator and denominator both 1, this stays equal to mVideoWidth.
        int mMeasuredWidth = mVideoWidth;
        if ((mVideoSarNum != 0) && (mVideoSarDen != 0)) {
            double pixelWidthHeightRatio = mVideoSarNum / (mVideoSarDen * 1.0);
            mMeasuredWidth = (int) (mVideoWidth * pixelWidthHeightRatio);
        }
        int mMeasuredHeight = mVideoHeight;

        // getDefaultSize gives the video size for an UNSPECIFIED spec and the spec size otherwise;
        // these values are kept only on the branches below that leave them unchanged.
        int widthSpecSize = View.getDefaultSize(mMeasuredWidth, widthMeasureSpec);
        int heightSpecSize = View.getDefaultSize(mMeasuredHeight, heightMeasureSpec);
        // For show type -4 the spec values passed in are used as they stand, with no ratio logic.
        if (mCurrentAspectRatio == -4) {
            widthSpecSize = widthMeasureSpec;
            heightSpecSize = heightMeasureSpec;
        } else if ((mMeasuredWidth > 0) && (mMeasuredHeight > 0)) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecVal = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecVal = View.MeasureSpec.getSize(heightMeasureSpec);

            // Both bounds AT_MOST: the ratio to target is chosen by show type, then fitted against
            // the spec's own ratio.
            if ((widthSpecMode == View.MeasureSpec.AT_MOST) && (heightSpecMode == View.MeasureSpec.AT_MOST)) {
                float specAspectRatio = (float) widthSpecVal / heightSpecVal;
                float displayAspectRatio;
                // Types 1, 2, 6 and -5 target 16:9, 4:3, 2:1 and 1:1, inverted when rotated by 90
                // or 270 to match the swapped specs; any other type uses the stored video ratio
                // without inversion.
                switch (mCurrentAspectRatio) {
                    case 1:
                        displayAspectRatio = 16.0f / 9.0f;
                        if ((mVideoRotationDegree == 90) || (mVideoRotationDegree == 270)) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    case 2:
                        displayAspectRatio = 4.0f / 3.0f;
                        if ((mVideoRotationDegree == 90) || (mVideoRotationDegree == 270)) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    case 6:
                        displayAspectRatio = 2.0f / 1.0f;
                        if ((mVideoRotationDegree == 90) || (mVideoRotationDegree == 270)) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    case -5:
                        displayAspectRatio = 1.0f;
                        if ((mVideoRotationDegree == 90) || (mVideoRotationDegree == 270)) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    default:
                        displayAspectRatio = (float) mMeasuredWidth / (float) mVideoHeight;
                        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
                            displayAspectRatio = displayAspectRatio * mVideoSarNum / mVideoSarDen;
                        }
                        break;
                }
                // Example: spec 1080x1920 gives 0.5625, a 1920x1080 video gives 1.7778, so
                // shouldBeWider is true.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                switch (mCurrentAspectRatio) {
                    case -5:
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // fit inside the available area
                        if (shouldBeWider) {
                            widthSpecSize = widthSpecVal;
                            heightSpecSize = (int) (widthSpecSize / displayAspectRatio);
                        } else {
                            heightSpecSize = heightSpecVal;
                            widthSpecSize = (int) (heightSpecSize * displayAspectRatio);
                        }
                        break;
                    case 4:
                        // fill the available area, cropping the overflow
                        if (shouldBeWider) {
                            heightSpecSize = heightSpecVal;
                            widthSpecSize = (int) (heightSpecSize * displayAspectRatio);
                        } else {
                            widthSpecSize = widthSpecVal;
                            heightSpecSize = (int) (widthSpecSize / displayAspectRatio);
                        }
                        break;
                    default:
                        // keep the video size, but no larger than the available area
                        if (shouldBeWider) {
                            widthSpecSize = Math.min(mMeasuredWidth, widthSpecVal);
                            heightSpecSize = (int) (widthSpecSize / displayAspectRatio);
                        } else {
                            heightSpecSize = Math.min(mMeasuredHeight, heightSpecVal);
                            widthSpecSize = (int) (heightSpecSize * displayAspectRatio);
                        }
                        break;
                }
            } else if ((widthSpecMode == View.MeasureSpec.EXACTLY) && (heightSpecMode == View.MeasureSpec.EXACTLY)) {
                widthSpecSize = widthSpecVal;
                heightSpecSize = heightSpecVal;

                // adjust size based on aspect ratio
                if (mMeasuredWidth * heightSpecSize < widthSpecSize * mMeasuredHeight) {
                    widthSpecSize = heightSpecSize * mMeasuredWidth / mMeasuredHeight;
                } else if (mMeasuredWidth * heightSpecSize > widthSpecSize * mMeasuredHeight) {
                    heightSpecSize = widthSpecSize * mMeasuredHeight / mMeasuredWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                //Measure width, we adjust height to keep the video's origin ratio.
                widthSpecSize = widthSpecVal;
                // Example: width 720 and a 1920x1080 video give height 405, then capped by an
                // AT_MOST height.
                heightSpecSize = widthSpecSize * mMeasuredHeight / mMeasuredWidth;
                if ((heightSpecMode == View.MeasureSpec.AT_MOST) && (heightSpecSize > heightSpecVal)) {
                    heightSpecSize = heightSpecVal;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                //Measure height, we adjust width to keep the video's origin ratio.
                heightSpecSize = heightSpecVal;
                // Integer division truncates; a 1920x1080 video with height 405 gives width 720.
                widthSpecSize = heightSpecSize * mMeasuredWidth / mMeasuredHeight;
                if ((widthSpecMode == View.MeasureSpec.AT_MOST) && (widthSpecSize > widthSpecVal)) {
                    widthSpecSize = widthSpecVal;
                }
            } else {
                // use the video size, limited by any AT_MOST bound
                widthSpecSize = mMeasuredWidth;
                heightSpecSize = mMeasuredHeight;
                if ((heightSpecMode == View.MeasureSpec.AT_MOST) && (heightSpecSize > heightSpecVal)) {
                    heightSpecSize = heightSpecVal;
                    widthSpecSize = heightSpecSize * mMeasuredWidth / mMeasuredHeight;
                }
                if ((widthSpecMode == View.MeasureSpec.AT_MOST) && (widthSpecSize > widthSpecVal)) {
                    widthSpecSize = widthSpecVal;
                    heightSpecSize = widthSpecSize * mMeasuredHeight / mMeasuredWidth;
                }
            }
        } else {
            // no size yet, just adopt the given spec sizes
            D.d("MeasureHelper.doMeasure: no size yet, just adopt the given spec sizes");
        }
        this.mMeasuredWidth = widthSpecSize;
        this.mMeasuredHeight = heightSpecSize;
    }

    /**
     * Keeps the previous video size if the listener reports a non-positive one, and does nothing
     * at all without a listener.
     */
    public void prepareMeasure(int widthMeasureSpec, int heightMeasureSpec, int degree) {
        if (mParamsListener != null) {
            try {
                int videoWidth = mParamsListener.getCurrentVideoWidth();
                int videoHeight = mParamsListener.getCurrentVideoHeight();
                if ((videoWidth > 0) && (videoHeight > 0)) {
                    setVideoSize(videoWidth, videoHeight);
                }
                setVideoRotation(degree);
                doMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (Exception e) {
                D.w("MeasureHelper.prepareMeasure error", e);
            }
        }
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    /**
     * Supplies the current video dimensions to prepareMeasure on each measure pass.
     */
    public interface MeasureFormVideoParamsListener {
        int getCurrentVideoWidth();
        int getCurrentVideoHeight();
    }
}
