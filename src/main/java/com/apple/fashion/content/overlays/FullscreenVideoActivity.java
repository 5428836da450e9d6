/*
 * Plays the video overlay that the folio view model marks as fullscreen, and keeps that view
 * model's play state and seek time in step with the player across the activity lifecycle. onCreate
 * wires up the video view, its controls and the view model's isPlaying signal. onResume prepares
 * the video, and onReady seeks to the stored time and may start playback. onPause writes the
 * position and play state back without dispatching them and unprepares the player, and onDestroy
 * sets them again with dispatch when the activity finishes. Each start, pause, resume and stop is
 * reported to the overlay's tracker.
 */
package com.apple.fashion.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.analytics.overlays.VideoOverlayTracker;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.folioview.model.ContentViewModel;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.model.VideoOverlayViewModel;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity that shows video in fullscreen mode.
 */
public class FullscreenVideoActivity extends DpsActivity
        implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    DeviceUtils _deviceUtils;

    private final boolean _immersiveModeEnabled;
    private VideoOverlayViewModel _videoViewModel;
    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayTracker _tracker;

    /**
     * True until the first onReady. It lets a video that is not played in context start on its own
     * once, while any later ready after a resume only plays if the view model says it is playing.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set by each onResume and cleared when onReady starts playback, so the play button sends a
     * start event only if nothing has been started and tracked since the resume.
     */
    private boolean _needsAnalyticsStartEvent = false;

    public FullscreenVideoActivity() {
        // Injection has to happen here, not in onCreate, because the final immersive-mode flag is
        // read from the injected DeviceUtils on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // Without the fullscreen overlay the activity has nothing to play, so it fails at once.
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }
        _tracker = _videoViewModel.getTracker();
        // Removed again in onDestroy; while registered, the handler can close the activity when
        // playback is stopped somewhere else.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay videoOverlay = _videoViewModel.model;

        setContentView(R.layout.fullscreen_video_player);

        _videoView = (CustomVideoView) findViewById(R.id.fullscreen_video_view);

        _videoView.setDataUri(videoOverlay.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        // The controls can only be shown when the overlay allows pausing; otherwise tapping the
        // video does nothing.
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        _videoControls = (FullscreenCustomVideoControls) findViewById(R.id.fullscreen_video_controls);
        _videoControls.setCustomVideoView(_videoView);
        //Start with the controls hidden.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A seek time equal to the one recorded by onFinishedPlaying shows the video last ran to
        // its end, so the view model is reset before this playback.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        adjustVideoControlsPositionInImmersiveMode();

        // The seek time comes from the view model, which onPause updates, so playback picks up
        // where it last stopped.
        int seekTo = _videoViewModel.getSeekTime();

        _videoView.seekTo(seekTo, true);
        _videoControls.setSeekBarProgress(seekTo);

        // Start playback when the view model says it is playing, or on the first ready
        // of a video that does not play in context.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Cleared because this start is tracked right here, so the play button handler will
            // not send a second start event.
            _needsAnalyticsStartEvent = false;
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustVideoControlsPositionInImmersiveMode();
    }

    /**
     * The lint suppression covers Display.getRealSize, which needs API level 17; the body only
     * runs when immersive mode is on.
     */
    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        if (_immersiveModeEnabled) {
            Point displayPoint = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(displayPoint);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());

            int offsetFromBottom = _deviceUtils.getSoftNavigationBarHeight();
            // Places the controls just above the soft navigation bar, measured from the full
            // display height. For example, a display height of 1920, controls height 120 and bar
            // height 96 give topMargin 1920 - 120 - 96 = 1704.
            params.topMargin = displayPoint.y - _videoControls.getHeight() - offsetFromBottom;
            _videoControls.setLayoutParams(params);
        }
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        // The finish time is stored so that onCreate can recognise a finished video next time and
        // reset it.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_videoView.isPrepared()) {
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
            // On a configuration change or when finishing, the real play state is kept so playback
            // can continue or be dispatched later. When the activity only goes to the background,
            // the video is marked not playing so it does not start again by itself. These values
            // are written with DispatchChange.NO, and onDestroy sets them again with YES when
            // finishing.
            if (isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }

        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // The player is released on every pause and prepared again in onResume.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing first keeps the handler from acting on an activity that is being
        // destroyed.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

        if (isFinishing()) {
            // The values written quietly in onPause are set again with DispatchChange.YES, so the
            // final play state and position are dispatched through the view model.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }

        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the activity without a transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Recreating runs onCreate again, which reads the fullscreen overlay from the view model anew.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // The new intent is not processed; the activity is recreated instead.
        recreate();
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO,
                "An error occured while rendering fullscreen video (what=%d, extra=%d).",
                what, extra);
        // An error ends playback the same way as reaching the end: the stop is tracked, the
        // position is stored as the finish time, the view model is reset and the activity closes.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched normally first and its result is returned unchanged; the hide
        // timer is adjusted only afterwards.
        boolean result = super.dispatchTouchEvent(ev);
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // While a finger is down on visible controls the auto-hide timer is off, so the
                // controls stay up during a tap or seek.
                _videoControls.setHideTimerEnabled(false);
            }
            // Re-enable the hide timer on up
            else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        return result;
    }

    /**
     * In this activity the fullscreen button means leaving fullscreen, so it just closes the
     * activity.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void eventArgs) {
            finish();
        }
    };
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object eventArgs) {
            // Events sent by this activity's own video view are ignored. Any other change to not
            // playing closes the player and the activity.
            if (eventArgs != _videoView) {
                if (!_videoViewModel.isPlaying()) {
                    _videoView.close();
                    finish();
                }
            }
        }
    };
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler =
            new Signal.Handler<IPlayable.PlayState>() {
                @Override
                public void onDispatch(IPlayable.PlayState newPlayState) {

                    if (newPlayState == IPlayable.PlayState.PLAYING) {
                        // Only the first play after a resume that onReady did not start sends
                        // trackStart and trackVideoStart; every play then also tracks a resume.
                        if (_needsAnalyticsStartEvent) {
                            _needsAnalyticsStartEvent = false;
                            _tracker.trackStart(false);
                            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                        }

                        _tracker.trackVideoResume(_videoView.getProgress());
                        _videoView.play();
                    } else if (newPlayState == IPlayable.PlayState.PAUSED) {
                        _tracker.trackVideoPause(_videoView.getProgress());
                        _videoView.pause();
                    } else {
                        // The controls are only expected to report PLAYING or PAUSED.
                        throw new IllegalArgumentException("Unexpected play state: " + newPlayState);
                    }
                }
            };

    @Override
    protected void onStop() {
        super.onStop();
        // A stop is tracked here only when the activity goes to the background. Configuration
        // changes keep playing, and stops on finishing are left to onDestroy and
        // onFinishedPlaying.
        if ((!isChangingConfigurations()) && (!isFinishing())) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    private void toggleControlVisibility() {
        _tracker.trackStart(false);

        if (_videoControls.getVisibility() == View.VISIBLE) {
            // The timer is turned off before the controls are hidden and on after they are shown,
            // so an auto-hide never fires on controls that are already hidden.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }
}
