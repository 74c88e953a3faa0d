/*
 * Drives a single video through the shared manager as a small state machine. setUp stores the URL
 * and returns to state 0. prepareVideo claims the manager's listener slot, asks for transient
 * audio focus, prepares the URL and adds a fresh SurfaceView, whose surface goes to the player
 * once it is created; onPrepared then starts or pauses the video. Player events move mCurrentState
 * through setStateAndUi, which subclasses implement along with the layout and the UI of each
 * state. Only the view that is the manager's current listener releases the player, so views that
 * share one manager do not stop each other.
 */
package com.obterex.fp.media.player.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obterex.fp.media.player.interfaces.IVideoViewManager;
import com.obterex.fp.media.player.interfaces.MediaPlayerListener;
import com.obterex.fp.media.player.utils.D;
import com.obterex.fp.media.player.utils.MeasureHelper;

/**
 * A video view over the shared video manager: prepares its URL, starts it once prepared, follows
 * the player's events through states 0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused,
 * 6 complete and 7 error, and shows the picture in a SurfaceView of its texture container.
 * Subclasses give the layout and the UI of each state.
 */
public abstract class BaseVideoView extends FrameLayout implements MediaPlayerListener {

    protected int mCurrentState = 0;
    protected boolean mHadPrepared;
    /** A play command was given since the last prepare. */
    protected boolean mHadPlay;
    /** Start playing as soon as the video is prepared. */
    protected boolean mStartAfterPrepared = true;
    /** Audio focus is lost: taps do not start playing. */
    protected boolean lossAudio;
    protected int mBufferPoint;
    protected long mSaveChangeViewTIme;
    protected String mUrl;
    protected View rootView;
    protected AudioManager mAudioManager;

    /**
     * Regaining focus only clears lossAudio and does not resume playback. A loss or a transient
     * loss pauses the video only while it is playing (2) and moves it to paused (5). Any other
     * change, such as ducking, falls to the default case and is ignored.
     */
    protected final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                onGankAudio();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                lossAudio = true;
                if (mCurrentState == 2) {
                    onVideoPause();
                    setStateAndUi(5);
                }
                break;
            default:
                break;
        }
    };

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The subclass layout is inflated into this view before initViews runs, so initViews and
        // getTextureContainer can find their children.
        rootView = inflate(context, getLayoutId(), this);
        initViews();
    }

    /** The video this view plays. */
    public void setUp(String url) {
        mUrl = url;
        // A new URL clears mHadPlay. mHadPrepared is reset only by prepareVideo.
        mHadPlay = false;
        setStateAndUi(0);
    }

    /** Hands the player to this view and prepares its URL; playing starts once it is prepared. */
    protected void prepareVideo() {
        IVideoViewManager manager = getVideoManager();
        // Claiming the listener slot first means this prepare's events reach this view, and any
        // other view stops being the current listener.
        manager.setListener(this);
        // Transient focus is requested on the music stream; the listener above handles losing it.
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The buffer point and the prepared flag are reset for the new source; onPrepared sets
        // mHadPrepared again.
        mBufferPoint = 0;
        mHadPrepared = false;
        manager.prepare(mUrl, null, false, 1f, false, null);
        // The render view is added after prepare is requested. Its surface reaches the player
        // through surfaceCreated whenever the system creates it.
        addRenderView();
        // onPrepared waits for state 1; in any other state the prepared event is ignored.
        setStateAndUi(1);
    }

    protected void startButtonLogic() {
        startPlay();
    }

    /**
     * Reached from onPrepared with mHadPrepared already true, so in that path it only starts the
     * player and moves to playing (2).
     */
    protected void startAfterPrepared() {
        if (!mHadPrepared) {
            prepareVideo();
        }
        getVideoManager().start();
        setStateAndUi(2);
        mHadPlay = true;
    }

    protected void onVideoPause() {
        // Only pauses the player; callers set the paused state themselves.
        getVideoManager().pause();
    }

    /** Audio focus is back. */
    protected void onGankAudio() {
        lossAudio = false;
    }

    /** Lets go of the player if this view holds it. */
    public void release() {
        // A view that is not the manager's listener leaves the player alone, because another view
        // may be using it.
        if (isCurrentMediaListener()) {
            setStateAndUi(0);
            releaseVideos();
        }
    }

    protected boolean isCurrentMediaListener() {
        return getVideoManager().listener() == this;
    }

    public int getDuration() {
        return (int) getVideoManager().getDuration();
    }

    public int getCurrentPositionWhenPlaying() {
        // The player is asked for the position only in playing (2), buffering (3) or paused (5).
        // In every other state, including complete, the method returns 0.
        if (mCurrentState == 2 || mCurrentState == 3 || mCurrentState == 5) {
            return (int) getVideoManager().getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void onPrepared() {
        // A prepared event that arrives outside state 1, for example after release has returned
        // the view to 0, is dropped.
        if (mCurrentState != 1) {
            return;
        }
        mHadPrepared = true;
        // When mStartAfterPrepared is false, the video is paused at once and shown as paused (5),
        // ready for a later start.
        if (mStartAfterPrepared) {
            startAfterPrepared();
        } else {
            onVideoPause();
            setStateAndUi(5);
        }
    }

    @Override
    public void onAutoComplete() {
        setStateAndUi(6);
        // Playback is over, so the saved time is cleared and audio focus is given back.
        mSaveChangeViewTIme = 0;
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }

    @Override
    public void onSeekComplete() {
        D.d("BaseVideoView.onSeekComplete");
    }

    @Override
    public void onError(int what, String extra) {
        // The state moves to error (7) before setErrorInfo runs, so the subclass is already in the
        // error UI when it fills in the details.
        setStateAndUi(7);
        setErrorInfo(what, extra);
    }

    @Override
    public void onInfo(int what, int extra) {
        // Buffering start moves playing (2) to buffering (3), and buffering end moves it back. In
        // other states, such as paused, these events change nothing.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mCurrentState == 2) {
            setStateAndUi(3);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mCurrentState == 3) {
            setStateAndUi(2);
        }
    }

    @Override
    public void onVideoSizeChanged() {
        // The render view measures itself from the manager's video size, so requesting a new
        // layout pass is enough to refit it.
        View renderView = getTextureContainer().getChildAt(0);
        if (renderView != null) {
            renderView.requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onClickUiToggle(event);
        }
        // Returning true claims the whole gesture, so ACTION_UP reaches this view and
        // onClickUiToggle gets every tap.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window releases the player if this view holds it, so a view that has been
        // removed does not keep playing.
        release();
    }

    /** A new SurfaceView in the texture container; its surface goes to the player once it exists. */
    private void addRenderView() {
        ViewGroup container = getTextureContainer();
        // Old render views are removed so the container holds just one, which onVideoSizeChanged
        // finds as child 0.
        container.removeAllViews();
        RenderView renderView = new RenderView(getContext());
        renderView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                getVideoManager().setDisplay(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player's display is cleared before the surface is released, in that order.
                getVideoManager().setDisplay(null);
                getVideoManager().releaseSurface(holder.getSurface());
            }
        });
        // With WRAP_CONTENT and CENTER, RenderView.onMeasure decides the size and the picture sits
        // centered in the container.
        container.addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** A SurfaceView sized to the video within its parent. */
    private class RenderView extends SurfaceView implements MeasureHelper.MeasureFormVideoParamsListener {

        private final MeasureHelper measureHelper = new MeasureHelper(this, this);

        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // MeasureHelper takes the parent's specs and the view's rotation, and reads the video
            // size through this view's two getters below.
            measureHelper.prepareMeasure(widthMeasureSpec, heightMeasureSpec, (int) getRotation());
            setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
        }

        @Override
        public int getCurrentVideoWidth() {
            return getVideoManager().getCurrentVideoWidth();
        }

        @Override
        public int getCurrentVideoHeight() {
            return getVideoManager().getCurrentVideoHeight();
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract ViewGroup getTextureContainer();

    public abstract IVideoViewManager getVideoManager();

    /** Starts the video from the beginning. */
    public abstract void startPlay();

    protected abstract void setStateAndUi(int state);

    protected abstract void setErrorInfo(int type, String extra);

    protected abstract void releaseVideos();

    protected abstract void onClickUiToggle(MotionEvent e);

    protected abstract void hideAllWidget();

    protected abstract void changeUiToNormal();

    protected abstract void changeUiToPreparingShow();

    protected abstract void changeUiToPlayingShow();

    protected abstract void changeUiToPauseShow();

    protected abstract void changeUiToError();

    protected abstract void changeUiToClear();

    protected abstract void changeUiToCompleteShow();

    protected abstract void changeUiToPlayingBufferingShow();

    protected abstract void changeUiToPreparingClear();

    protected abstract void changeUiToPlayingClear();

    protected abstract void changeUiToPauseClear();

    protected abstract void changeUiToCompleteClear();

    protected abstract void changeUiToPlayingBufferingClear();
}
