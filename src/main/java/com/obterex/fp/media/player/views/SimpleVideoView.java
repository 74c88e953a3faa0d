/*
 * Plays video inside a BaseVideoView, showing a loading view while preparing or buffering and
 * reporting progress and ready, complete and error events to listeners. setStateAndUi stores the
 * integer state and runs its side effects, such as releasing the player, starting or stopping the
 * progress timer and reporting final progress, then resolveUIState shows or hides the loading
 * view. setTextAndProgress turns position over duration into a percent and hands it to the shared
 * VideoPlayerManager's progress listener, and progressTask repeats this each second while
 * postProgress is set. clickStartIcon moves between playing and paused through the same manager
 * singleton. The changeUi methods use loadingView, so initViews has to run before them.
 */
package com.obterex.fp.media.player.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obterex.fp.media.player.R;
import com.obterex.fp.media.player.interfaces.IVideoViewManager;
import com.obterex.fp.media.player.interfaces.VideoProgressListener;
import com.obterex.fp.media.player.manager.VideoPlayerManager;
import com.obterex.fp.media.player.utils.D;

/**
 * Media view for displaying video content
 * States: 0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused, 6 complete, 7 error
 */
public class SimpleVideoView extends BaseVideoView {

    /**
     * Receiver of onReady, onComplete and onError; it may be null, and every use checks for that.
     */
    private OnCallback mCallback;

    private VideoProgressListener videoProgressListener;

    /**
     * Read by progressTask to decide whether to post itself again; cancelProgressTimer clears it,
     * so a tick already running does not schedule another.
     */
    protected boolean postProgress = false;
    /**
     * Set through setOnResume; onGankAudio resumes a paused video only while this is true.
     */
    private boolean appOnFront = false;
    /**
     * Tick that reports progress with the last buffer percent in state 2 or 5, then posts itself
     * again 1000 ms later for as long as postProgress holds.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // playing or paused
            if (mCurrentState == 2 ||
                    mCurrentState == 5) {
                // Periodic updates pass forceChange false; onPrepared passes true.
                setTextAndProgress(mBufferPoint, false);
            }
            if (postProgress == true) {
                postDelayed(this, 1000);
            }
        }
    };


    private TextView textRatio;
    private LoadingView loadingView;

    public SimpleVideoView(Context context) {
        this(context, null);
    }

    public SimpleVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSimpleCallback(OnCallback c) {
        mCallback = c;
    }

    @Override
    protected void onClickUiToggle(MotionEvent e) {

    }

    @Override
    protected void hideAllWidget() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToNormal() {

    }

    @Override
    protected void changeUiToPreparingShow() {
        loadingView.setVisibility(VISIBLE);
    }

    @Override
    protected void changeUiToPlayingShow() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToPauseShow() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToError() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToClear() {
        loadingView.setVisibility(GONE);

    }

    @Override
    protected void changeUiToCompleteShow() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        loadingView.setVisibility(VISIBLE);
    }

    @Override
    protected void changeUiToPreparingClear() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToPlayingClear() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToPauseClear() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToCompleteClear() {
        loadingView.setVisibility(GONE);
    }

    @Override
    protected void changeUiToPlayingBufferingClear() {
        loadingView.setVisibility(GONE);

    }

    @Override
    protected void releaseVideos() {
        // Goes through the manager singleton, so it affects all videos it holds, not only this
        // view.
        VideoPlayerManager.def().releaseAllVideos();
    }

    @Override
    protected void setStateAndUi(int state) {
        D.d("SimpleVideoView.setStateAndUi.state: " + state);

        // The state is stored before the side effects run, so helpers see it; in state 6,
        // setProgressAndTime's state-2 check fails and its field listener is skipped.
        mCurrentState = state;

        // The prepared flag is cleared on complete or error in every case, but on normal only when
        // this view is the manager's current listener.
        if (state == 0 && isCurrentMediaListener() ||
                state == 6 || state == 7) {
            mHadPrepared = false;
        }

        switch (mCurrentState) {
            case 0: // normal
                // Teardown runs only when this view owns the manager's current media, which leaves
                // another view's player untouched.
                if (isCurrentMediaListener()) {
                    resetProgressAndTime();
                    cancelProgressTimer();
                    getVideoManager().releaseMediaPlayer();
                    // The buffer point and saved change time go back to zero so later progress
                    // ticks do not reuse old values.
                    mBufferPoint = 0;
                    mSaveChangeViewTIme = 0;
                    if (mAudioManager != null) {
                        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
                    }
                }
                break;
            case 1: // preparing
                resetProgressAndTime();
                break;
            case 2: // playing
                if (isCurrentMediaListener()) {
                    startProgressTimer();
                }
                break;
            case 3: // buffering
                D.d("SimpleVideoView.setStateAndUi: CURRENT_STATE_PLAYING_BUFFERING_START");
                break;
            case 7: // error
                if (isCurrentMediaListener()) {
                    getVideoManager().releaseMediaPlayer();
                }
                break;
            case 6: // complete
                cancelProgressTimer();
                // Reports a full bar with position equal to duration: a duration of 60000 gives
                // onProgress(100, 100, 60000, 60000).
                setProgressAndTime(100, 100, getDuration(), getDuration(), false);
                if(getVideoManager().getVideoProgressListener() != null) {
                    getVideoManager().getVideoProgressListener().onProgress(100, 100, getDuration(), getDuration());
                }
                if (mCallback != null) {
                    mCallback.onComplete();
                }
                break;
        }
        // resolveUIState has no case for 4 or other values, so such states leave the loading view
        // as it was.
        resolveUIState(state);
    }

    /**
     * Maps each state to its changeUi hook; state 0 reaches changeUiToNormal, which does nothing
     * here.
     */
    protected void resolveUIState(int state) {
        switch (state) {
            case 0:
                changeUiToNormal();
                break;
            case 1:
                changeUiToPreparingShow();
                break;
            case 2:
                changeUiToPlayingShow();
                break;
            case 5:
                changeUiToPauseShow();
                break;
            case 7:
                changeUiToError();
                break;
            case 6:
                changeUiToCompleteShow();
                break;
            case 3:
                changeUiToPlayingBufferingShow();
                break;
        }
    }

    /**
     * 获取播放器管理类
     *
     * @return 播放器管理接口
     */
    @Override
    public IVideoViewManager getVideoManager() {
        // The manager is given the application context on each access, rather than this view's own
        // context.
        VideoPlayerManager.def().initContext(this.getContext().getApplicationContext());
        return VideoPlayerManager.def();
    }

    @Override
    public int getLayoutId() {
        return R.layout.sdk_media_player__simple_video_view;
    }

    @Override
    public void startPlay() {
        prepareVideo();
    }

    @Override
    public ViewGroup getTextureContainer() {
        return rootView.findViewById(R.id.surface_container);
    }

    @Override
    public void initViews() {
        loadingView = (LoadingView) findViewById(R.id.video_loading_view);
        textRatio = (TextView)findViewById(R.id.text_ratio);

        // The resolution label is visible only when D reports debug mode.
        if(D.isDebug()){
            textRatio.setVisibility(View.VISIBLE);
        }else {
            textRatio.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setErrorInfo(int type, String extra) {
        D.e("[SimpleVideoView.setErrorInfo] error info: " + extra);
        if (mCallback != null) {
            mCallback.onError(type, extra);
        }
    }

    @Override
    public void onPlayerReady() {
        if (mCallback != null) {
            mCallback.onReady();
        }
    }

    @Override
    public void onPrepared() {
        // Progress is pushed with forceChange true before the base class handles preparation.
        setTextAndProgress(mBufferPoint, true);
        super.onPrepared();

        // The timer starts only if the state after super.onPrepared is 1 or 6; any other state,
        // such as 5, returns without starting it.
        if (mCurrentState != 1 && mCurrentState != 6) {
            return;
        }
        startProgressTimer();
    }

    @Override
    public void onBufferingUpdate(final int percent) {
            // Posted so the state check and the write to mBufferPoint run on the view's UI thread.
            post(() -> {
                if (mCurrentState != 0
                        && mCurrentState != 1) {
                    // Updates in states 0 and 1 are ignored, and a percent of 0 is skipped, so
                    // mBufferPoint keeps the last non-zero value.
                    if (percent != 0) {
                        setTextAndProgress(percent, false);
                        mBufferPoint = percent;
                    }
                }
            });
    }

    @Override
    public void onVideoSizeChanged() {
        super.onVideoSizeChanged();
        int mVideoWidth = getVideoManager().getCurrentVideoWidth();
        int mVideoHeight = getVideoManager().getCurrentVideoHeight();
        D.d("SimpleVideoView.onVideoSizeChanged: " + mVideoWidth + "x" + mVideoHeight);
        // Shows the size as width x height, for example "1920x1080".
        textRatio.setText(mVideoWidth + "x" + mVideoHeight);
    }

    @Override
    public void onBackFullscreen() {
    }

    @Override
    protected void onGankAudio() {
        super.onGankAudio();
        if(appOnFront){
            if(mCurrentState == 5){
                clickStartIcon();
            }
        }
    }

    public void setOnResume(boolean onFront){
        this.appOnFront = onFront;
    }

    public void clickStartIcon() {
        // Does nothing when no URL is set or lossAudio is set.
        if (TextUtils.isEmpty(mUrl) || lossAudio) {
            return;
        }

        // States 0, 7 and 6 restart through startButtonLogic, state 2 pauses and state 5 resumes;
        // any other state does nothing.
        if (mCurrentState == 0 || mCurrentState == 7) {
            startButtonLogic();
        } else if (mCurrentState == 2) {

            // An exception from pausing is logged and swallowed, so the state still moves to 5.
            try {
                onVideoPause();
            } catch (Exception e) {
                D.w("SimpleVideoView.clickStartIcon.onVideoPause error");
            }
            setStateAndUi(5);
        } else if (mCurrentState == 5) {
            // If the video has not played yet and no start-after-prepare is pending, one is
            // requested before the manager starts.
            if (!mHadPlay && !mStartAfterPrepared) {
                startAfterPrepared();
            }
            try {
                getVideoManager().start();
            } catch (Exception e) {
                D.w("SimpleVideoView.clickStartIcon.getVideoManager.start error");
            }
            setStateAndUi(2);
        } else if (mCurrentState == 6) {
            startButtonLogic();
        }
    }

    protected void setTextAndProgress(int secProgress, boolean forceChange) {
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        // Integer percent, with a duration of 0 replaced by 1 to avoid dividing by zero: position
        // 15000 with duration 60000 gives 25.
        int progress = position * 100 / (duration == 0 ? 1 : duration);
        setProgressAndTime(progress, secProgress, position, duration, forceChange);
        if(getVideoManager().getVideoProgressListener() != null) {
            getVideoManager().getVideoProgressListener().onProgress(progress, secProgress, position, duration);
        }
    }

    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime, boolean forceChange) {
        // The field listener is told only while the state is 2.
        if (videoProgressListener != null && mCurrentState == 2) {
            videoProgressListener.onProgress(progress, secProgress, currentTime, totalTime);
        }

    }

    protected void startProgressTimer() {
        // Cancelling first keeps at most one pending progressTask, so repeated calls do not stack
        // ticks; the first tick comes after 300 ms.
        cancelProgressTimer();
        postProgress = true;
        postDelayed(progressTask, 300);
    }

    protected void cancelProgressTimer() {
        postProgress = false;
        removeCallbacks(progressTask);
    }

    protected void resetProgressAndTime() {
        if(getVideoManager().getVideoProgressListener() != null) {
            // Reports zero progress and position while keeping the current duration.
            getVideoManager().getVideoProgressListener().onProgress(0, 0, 0, getDuration());
        }
    }

    /**
     * Playback events passed to the owner through setSimpleCallback.
     */
    public interface OnCallback {

        void onReady();

        void onComplete();

        void onError(int type, String extra);
    }
}
