/*
 * Shows one video overlay inside a folio article, either playing inline through a CustomVideoView
 * and its CustomVideoControls or, when the overlay doesn't play in context, handing off to
 * FullscreenVideoActivity. Play, pause, release and reset requests go through the play delegate,
 * whose overrides hop to the UI thread and call this class's private methods of the same names.
 * The lifecycle delegate drives subscribing, unloading and auto start as the overlay moves near,
 * into and out of view. Playing state and seek time are kept in the VideoOverlayViewModel, whose
 * signals this view follows while prepared, skipping changes whose source is its own video view.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.analytics.overlays.VideoOverlayTracker;
import com.apple.fashion.content.IPlayableContent;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.delegates.ContentPlayDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.content.overlays.binding.IOverlayActionTarget;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.PauseOverlayAction;
import com.apple.fashion.foliomodel.StartOverlayAction;
import com.apple.fashion.foliomodel.StopOverlayAction;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.folioview.model.ContentViewModel;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.model.VideoOverlayViewModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * VideoOverlayView is the view representation of a VideoOverlay data object. This is built on top of the CustomVideoView, which is implemented using
 * the MediaPlayer API.
 * 
 */
public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView,
        IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener
{
    /* Injectables */
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewModel _folioViewModel;

    /* Members */
    private final Article _article;
    /**
     * Filled by the application graph during the constructor; the lifecycle delegate is handed
     * _executor, so injection has to finish before that delegate is built.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    /**
     * Set only by initView for videos that play in context; otherwise it stays null.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private final VideoOverlayViewModel _videoViewModel;
    private View _videoContainer = null;
    /**
     * Lets unload remove the view-model handlers only after prepare has added them.
     */
    private boolean _listeningToViewModel = false;
    /**
     * Delegate of the last start action from executeAction; it is reported done when playback
     * finishes, or cancelled by play, reset, onError or a newer start action.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    private final Orientation _orientation;
    /**
     * Set by play and cleared by reset; it decides whether onReady restores the stored seek time,
     * whether a tap toggles playback, and whether reset tracks a stop.
     */
    private boolean _hasPlayedSinceLastReset = false;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final VideoOverlayTracker _tracker;
    
    /*
     * Workaround for Jelly Bean devices: while the video is playing and the system UI visibility changes to fullscreen,
     * the video view is invalidated after a short delay to prevent it from freezing.
     */
    /** The amount of time (in milliseconds) to wait after the system UI visibility change before invalidating the video view. */
    private static final int SCREEN_ROTATE_INVALIDATION_DELAY = 400;

    /* Set while launching fullscreen so that release() doesn't track a stop. */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation, OverlayBindingActionService bindingActionService,
            ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(context);
        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;

        // Must come before the delegates below, whose overrides use _threadUtils and whose
        // construction reads _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = _videoViewModel.getTracker();

        // The signal handlers and gesture listener are field initializers, which run right after
        // the superclass constructor, so they already exist when initView registers them.
        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null)
        {
            this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override lets the base class update its own play state first and, when it reports a
        // change, schedules the private method of this view on the UI thread; the boolean returned
        // is that outcome.
        _playDelegate = new ContentPlayDelegate(this)
        {
            @Override
            public boolean play()
            {
                // If ready, play.
                if (super.play() || !_videoViewModel.model.playInContext) {
                    // For videos that don't play in context the private play is scheduled even
                    // when the base class reports no change, so a repeated request still reaches
                    // the fullscreen launch.
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoOverlayView.this.play();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public boolean pause()
            {
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoOverlayView.this.pause();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public void release() {
                super.release();

                // Unlike play, pause and reset, release schedules the private release whatever the
                // base class did.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset()
            {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoOverlayView.this.reset();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public boolean changeVolume(float newVolume) {
                return super.changeVolume(newVolume);
            }
        };

        // The overlay model's autoStart and autoStartDelay go to the base class together with the
        // injected executor.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingActionService, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, activityLifecycleService,
                signalFactory)
        {

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);

                // Both onNear and onInView call prepare; the _listeningToViewModel flag keeps the
                // handlers from being added twice.
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView()
            {
                super.onInView();

                VideoOverlayView.this._tracker.trackView();

                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart()
            {
                // Auto starts are tracked with true here; the private play, if it passes its
                // in-view check, tracks another start with false.
                VideoOverlayView.this._tracker.trackStart(true);

                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();

                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                // The reset is scheduled on the UI thread through the play delegate, while unload
                // closes the video view right away on the calling thread.
                VideoOverlayView.this._playDelegate.reset();

                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object newBlocker)
            {
                // Don't block visibility while the video is playing.
                return VideoOverlayView.this._playDelegate.getPlayState() != IPlayable.PlayState.PLAYING && super.addVisibilityBlocker(newBlocker);
            }
        };

        // With this constructed, we need to determine if we should be playing this at this point.
        if (_videoViewModel.isPlaying()) {
            // The private play that this schedules still returns early unless the lifecycle
            // delegate is IN_VIEW when it runs.
            _playDelegate.play();
        }
    }

    /**
     * Initializes the view, and it's child views with any necessary data, and listeners.
     */
    private void initView()
    {
        Rect rect = null;
        // Any orientation other than PORTRAIT uses the landscape bounds.
        if (_orientation == Orientation.PORTRAIT)
        {
            rect = _videoViewModel.model.portraitBounds;
        }
        else
        {
            rect = _videoViewModel.model.landscapeBounds;
        }

        if (rect == null)
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            // Returning here skips inflation, so _videoControls, _videoContainer and _videoView
            // stay null.
            return;
        }

        // The view takes the size of the bounds, e.g. a Rect from (100, 50) to (740, 410) gives
        // 640 by 360.
        this.setLayoutParams(new FrameLayout.LayoutParams(rect.width(), rect.height()));
        // Inflated with this view as parent, so the ids looked up below are found among this
        // view's children.
        inflate(getContext(), R.layout.video_overlay, VideoOverlayView.this);
        _videoControls = (CustomVideoControls) this.findViewById(R.id.video_controls);

        /* Only videos that play in context use the inline video view and controls. */
        if (_videoViewModel.model.playInContext)
        {
            _videoView = (CustomVideoView) this.findViewById(R.id.custom_video_view);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(rect.width(), rect.height()));
            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = this.findViewById(R.id.video_container);
        // Both start hidden: playVideo shows the container, taps toggle the controls, and reset
        // hides both again.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(View.INVISIBLE);
    }

    private void prepare()
    {
        // Only in-context videos follow the view model's seek and playing signals.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel)
        {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    /**
     * After unload, prepare must run again before view-model changes are followed; it is called
     * from onExitFar, onUnfocus and onError as well as from outside.
     */
    public void unload()
    {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();

            if (_listeningToViewModel)
            {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState mostRecentTransition)
    {
        return 0;
    }

    private void play() {
        // Requests made while the overlay isn't IN_VIEW are dropped here without tracking,
        // whatever state the base play delegate has already recorded.
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }
        
        this._tracker.trackStart(false);

        // A retained start-action delegate is cancelled and dropped, so onFinishedPlaying won't
        // report it done.
        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = true;

        _lifecycleDelegate.manuallyStart();

        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    private void launchFullScreenActivity() {
        boolean isPlaying;

        // Read before anything is paused, as the fallback for a player that isn't prepared yet.
        boolean isPlayingBeforeFullscreen  = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext)
        {
            if (_videoView.isPrepared())
            {
                // If this is prepared, then trust the actual state of the player.
                isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            else
            {
                // If this isn't prepared, then trust that it would eventually be playing if it became prepared.
                isPlaying = isPlayingBeforeFullscreen;
            }

            // Pause after getting play state.
            _videoView.pause();
        } else {
            // For content not in context, we will always auto start in fullscreen, therefore we can consider that we are playing
            // even if we are not.
            isPlaying = true;
        }

        // The flag is true only between here and the line after startActivity, so it covers a
        // release that runs during these calls; one that runs later sees it false.
        _launchingFullScreen = true;

        /* Pause because we are going into fullscreen. */
        _mediaManager.setFocusContent(null);

        /* Store the current state without dispatching it. */
        _videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
        // The seek position comes from the controls' seek bar, not from the video view.
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

        // The view model holding the stored state is registered on the folio model before the
        // activity is started.
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        Intent i = new Intent(getContext(), FullscreenVideoActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing FullscreenVideoActivity in the task to
        // the front instead of starting another instance.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(i);

        _launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);

        // tracker can't be started if video isn't prepared.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
        {
            // An unprepared player is tracked later by onReady, once it reports READY while
            // playing.
            this._tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        
        _videoView.play();
    }

    private void pause()
    {
        if (_videoViewModel.model.playInContext)
        {
            _videoView.pause();
        }

        /* Update the view model so that listeners see the paused state. */
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }
    
    private void release() {
        if (_videoViewModel.model.playInContext) {
            // Fire stop tracking if the player isn't unprepared.
            // or playing in fullscreen.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                VideoOverlayView.this._tracker.trackVideoStop(_videoView.getProgress());  
            }
            _videoView.unprepare();
        }
    }

    private void reset()
    {
        // Cancel since we're resetting.
        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Captured before clearing, so a second reset with no play in between tracks no stop.
        boolean hadPlayed = _hasPlayedSinceLastReset;
        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext)
        {
            // Stop is only tracked for playback that started and wasn't already tracked as finished.
            if (hadPlayed && _videoView.getState() != CustomVideoView.State.UNPREPARED && _videoView.getProgress() != _videoViewModel.getFinishedSeekTime())
            {
                VideoOverlayView.this._tracker.trackVideoStop(_videoView.getProgress());
            }

            // Rewinding and hiding both views returns the overlay to its unplayed look until the
            // next play.
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }

        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying()
    {
        if (_videoViewModel.model.playInContext) {
            // The stop is tracked here at the end, which is why reset compares progress with the
            // finished seek time.
            this._tracker.trackVideoStop(_videoView.getProgress());
        }

        // Reset, the toggle handler and the seek handler compare against this stored value to
        // recognise the end of the video.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        // config video to hide when finished
        if (_videoViewModel.model.hideWhenFinishedPlaying)
        {
            // reset hides the container and controls; pause leaves the last frame showing.
            _playDelegate.reset();
        }
        else
        {
            _playDelegate.pause();
        }

        if (_currentExecutionDelegate != null)
        {
            // A retained start action is reported done only here, when playback reaches the end.
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData()
    {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public void onReady()
    {
        /* if the video is playing, we need to trigger an event when it's ready again. */
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
        {
            this._tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        /* If the video hasn't played yet, seek to the position stored in the view model. */
        if (!_hasPlayedSinceLastReset && (_videoViewModel.getSeekTime() != _videoView.getProgress()))
        {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }


    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType)
    {
        if (action instanceof StartOverlayAction)
        {
            /* If the video is playing inline and is playing, do nothing. */
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying())
            {
                /* If we already have one, cancel it, this replaces it. */
                if (_currentExecutionDelegate != null)
                {
                    _currentExecutionDelegate.cancel();
                }
                /* Retain the delegate for later. */
                _currentExecutionDelegate = delegate;

                /* Start the video inside a runnable so it triggers on the main thread. */
                VideoOverlayView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VideoOverlayView.this._playDelegate.play();
                    }
                });
            }
        }
        else if (action instanceof PauseOverlayAction)
        {
            VideoOverlayView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    VideoOverlayView.this._playDelegate.pause();
                }
            });

            /* This doesn't matter, immediately finish. */
            delegate.done();
        }
        else if (action instanceof StopOverlayAction)
        {
            // A stop action maps to a full reset: rewind, hide and view-model reset.
            VideoOverlayView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    VideoOverlayView.this._playDelegate.reset();
                }
            });

            /* This doesn't matter, immediately finish. */
            delegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }
    
    @Override
    public OverlayTracker getTracker()
    {
        return this._tracker;
    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // what and extra are the MediaPlayer error codes, logged with the overlay id.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        if (_currentExecutionDelegate != null)
        {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // The view unloads and rewinds only when the play delegate reports that it actually
        // paused.
        if (_playDelegate.pause())
        {
            this.unload();

            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate()
    {
        return this._lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate()
    {
        return this._playDelegate;
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
    {
        if (_videoViewModel.model.playInContext)
        {
            // Play state changes from the video view are mirrored into the play delegate and
            // tracked as a pause or a resume at the current progress.
            if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO)
            {
                _playDelegate.pause();
                this._tracker.trackVideoPause(_videoView.getProgress());
            }
            else
            {
                _playDelegate.play();
                this._tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility)
    {
        // JELLY_BEAN is API level 16 only; other levels skip the workaround.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
        {
            // See the comment on SCREEN_ROTATE_INVALIDATION_DELAY.
            if (_videoView != null && _videoView.isPlaying() && (visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0)
            {
                this.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");

                        _videoView.invalidate();
                    }
                }, SCREEN_ROTATE_INVALIDATION_DELAY);
            }
        }
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
    {
        @Override
        public void onDispatch(IPlayable.PlayState playing)
        {
            if (playing == IPlayable.PlayState.PLAYING)
            {
                // Starting, but we're on the last frame, seek back to the start.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
                {
                    _videoView.seekTo(0, true);
                }

                _playDelegate.play();
            }
            else if (playing == IPlayable.PlayState.PAUSED)
            {
                _playDelegate.pause();
            }
            else
            {
                // Any state other than PLAYING or PAUSED from the controls is rejected with an
                // exception.
                throw new IllegalArgumentException("Unexpected play state: " + playing);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void value)
        {
            // Goes straight to the launch, bypassing play's in-view check, its start tracking and
            // its delegate cancellation.
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
    {
        @Override
        public void onDispatch(CustomVideoView who)
        {
            // if this wasn't the instigator of the event, we need to update.
            if (who != _videoView)
            {
                // If the seek time is at the end and this video hides when finished, reset instead of seeking.
                if ((_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) && _videoViewModel.model.hideWhenFinishedPlaying)
                {
                    _playDelegate.reset();
                }
                else
                {
                    int seekTime = _videoViewModel.getSeekTime();
                    _videoView.seekTo(seekTime, true);
                    _videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object who)
        {
            // Updates whose source is this view's own video view are skipped, so the dispatch in
            // pause doesn't loop back here.
            if (who != _videoView)
            {
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
                {
                    _playDelegate.play();
                }
                else
                {
                    _playDelegate.pause();
                }
            }
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
    {
        @Override
        public void onDispatch(CustomVideoView value)
        {
            // Creating a player claims media focus for this view; launchFullScreenActivity clears
            // focus with null.
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    /**
     * This class provides a simple handler listener for when the user touch's within the video view.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            // Holding a finger on visible controls keeps them from hiding, and lifting it in onUp
            // restarts the hide timer.
            if (_videoControls.getVisibility() == View.VISIBLE)
            {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            if (_videoControls.getVisibility() == View.VISIBLE)
            {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            // A video that can't be paused is only valid if it auto starts in context; such a video ignores taps.
            // Otherwise, log that the content properties are invalid.
            if (!_videoViewModel.model.allowPause)
            {
                // An overlay that can't be paused ignores taps only when it plays in context and
                // auto starts; any other combination logs a warning and handles the tap as usual.
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
                {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // Taps toggle the controls or playback only for inline videos that have played since
            // the last reset; any other tap starts playback, which for a video not in context
            // leads to the fullscreen launch.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset)
            {
                if (!_videoViewModel.model.allowPause)
                {
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
                    {
                        return false;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                if (_videoViewModel.model.showControlsByDefault)
                {
                    // Showing or hiding the controls is also tracked as a start with false.
                    VideoOverlayView.this._tracker.trackStart(false);

                    /* Something is playing, so we want to do something with the controls. */
                    _videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

                    /* Restart the hide timer while the controls are shown. */
                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                    // We handled the touch.
                    return true;
                }
                else {
                    // Without default controls, a tap pauses or plays depending on the player's
                    // actual state, not the view model's.
                    if (_videoView.getState() == CustomVideoView.State.PLAYING)
                    {
                        _playDelegate.pause();
                    }
                    else
                    {
                        _playDelegate.play();
                    }
                }
            }
            else
            {
                _playDelegate.play();
            }

            // We handled the touch.
            return true;
        }
    };
}
