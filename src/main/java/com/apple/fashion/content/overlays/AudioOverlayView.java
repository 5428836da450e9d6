package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.IPlayableContent;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.content.overlays.binding.IOverlayActionTarget;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.AudioOverlay;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.folioview.gesture.HasOnDoubleTapListener;
import com.apple.fashion.folioview.gesture.HasOnGestureListener;
import com.apple.fashion.folioview.gesture.OnGestureListener;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.MediaUtils;
import com.apple.fashion.utils.UiUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * A view for an audio overlay that supports tap triggered playback, automatic
 * playback and drawing of the play/pause frames matching the audio progress.
 */
public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView,
        IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Three option slots share decoded frames: current is drawn, next waits to be swapped in, and
     * swap is the previous current, kept so a later decode can reuse its bitmap.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;

    /**
     * Guards the three option slots, both asset fields and the pending progress update, because
     * decoding runs on the executor while onDraw runs on the UI thread.
     */
    private final Object _swapLock = new Object();

    private final Rect _canvasRect = new Rect();
    /**
     * Holds only the latest progress that arrived while a frame was in flight; onDraw replays it
     * after the swap.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    private final Article _article;
    private final AudioOverlay _overlay;

    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final ThreadUtils _threadUtils;
    private final com.apple.fashion.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    private final int _memoryEstimate;

    // The audio playable backing this overlay, possibly shared with the playback manager
    private AudioPlayable _audioPlayable = null;

    /**
     * Gates attaching the progress listener, keeping freshly decoded frames and drawing. It is on
     * only between the in-view or near and the far or outside lifecycle callbacks.
     */
    private boolean _progressUpdatesEnabled = false;

    // The lifecycle delegate
    private final OverlayLifecycleDelegate _lifecycle;

    private final GestureListener _gestureListener;

    /**
     * Creates a new audio overlay view, given parameters regarding how the view is to behave.
     *
     * @param context the context associated with this view
     * @param article the article containing the overlay
     * @param overlay the audio overlay
     * @param orientation the orientation that the view has, this influences which bitmaps are drawn
     */
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    public AudioOverlayView(Context context, final Article article, final AudioOverlay overlay,
            final Orientation orientation, OverlayBindingActionService bindingActionService,
            final BackgroundExecutor executor, final ActivityLifecycleService activityLifecycleService,
            final ThreadUtils threadUtils, MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager,
            final com.apple.fashion.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils,
            final SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Assign the assets and the size
        Dimension size = null;

        // Only portrait and landscape carry asset lists; any other orientation fails construction.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        if (_pauseAssets != null && !_pauseAssets.isEmpty()) {
            size = _pauseAssets.get(0).size;
        }

        // Initialize the memory estimate req for the overlay view
        int memoryEstimate = 0;
        // No pause assets means no frame size and a zero estimate. Otherwise at most two frames
        // are counted, sized by the first pause asset, so one pause asset counts one frame.
        if (size == null) {
            memoryEstimate = 0;
        } else {
            // Get the number of bitmaps we need in memory
            int numBitmaps = Math.min(_pauseAssets.size(), 2);

            // Multiple by the size of each bitmap (self-memory is implied as part of the bitmaps themselves)
            memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * numBitmaps;
        }
        _memoryEstimate = memoryEstimate;

        // Figure out which audio playable to use
        if (_overlay.continuePlayingInBackground) {
            // Reusing the background playable when article and overlay ids match lets audio that
            // kept playing continue through this new view.
            AudioPlayable pendingAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();

            if (pendingAudioPlayable != null &&
                pendingAudioPlayable.getArticle().getId().equals(_article.getId()) &&
                pendingAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {

                // Share the playable with the background manager
                _audioPlayable = pendingAudioPlayable;
            }
        } else {
            // The same reuse applies to the current focus content, but only when it is an
            // AudioPlayable for this article and overlay.
            IPlayableContent focus = mediaPlaybackManager.getFocusContent();
            if (focus instanceof AudioPlayable &&
                ((AudioPlayable)focus).getArticle().getId().equals(_article.getId()) &&
                ((AudioPlayable)focus).getAudioOverlay().id.equals(_overlay.id)) {

                // Share the playable with the focus manager
                _audioPlayable = (AudioPlayable)focus;
            }
        }

        // If a pending audio playable was not found, create a new one
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);

            // The frame count is the number of pause assets, or 0 when that list is null.
            _audioPlayable = new AudioPlayable(
                    _article,
                    _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    tracker,
                    threadUtils,
                    mediaUtils,
                    mediaPlaybackManager);
        }

        // Set up the lifecycle delegate
        _lifecycle = new OverlayLifecycleDelegate(
                this,
                bindingActionService,
                _overlay.autoStart,
                _overlay.autoStartDelay,
                executor,
                activityLifecycleService,
                signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Frames are decoded only while in view or near, the same states getMemoryEstimate
                // charges for.
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Stop playing audio
                if (!_overlay.continuePlayingInBackground) {
                    // Background-capable audio keeps playing after unfocus; everything else is
                    // reset and released.
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Auto start only fires when no progress has been made, so resumed or shared
                // playback is not restarted. Off the main thread the start is posted to the UI
                // thread.
                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While audio plays the view refuses new visibility blockers, returning false.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                } else {
                    return super.addVisibilityBlocker(blocker);
                }
            }
        };

        // Set up the gesture listener
        _gestureListener = new GestureListener();
    }

    /**
     * Repeated calls with the same value do nothing, so every lifecycle callback may call this
     * freely.
     */
    private void enableProgressUpdates(boolean enabled) {
        if (enabled) {
            if (!_progressUpdatesEnabled) {
                // Allow the audio to start working once lifecycle scrolls into place
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);

                // The listener is attached only when some frame assets exist; without them
                // progress would decode nothing.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                // Disabling also recycles every buffered bitmap under the lock. A decode still in
                // flight sees the flag off and recycles its own result.
                _audioPlayable.setProgressListener(null);

                // Release any bitmap elements to keep the heap tidy
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;

                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    // Layer type changes are not supported by this view
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Listens for playback progress and schedules decoding of the matching frame
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {

        @Override
        public void onProgress(boolean isPlaying, int progress, int maxProgress) {
            synchronized (_swapLock) {
                // While a decode is pending or a decoded frame waits to be drawn, only the latest
                // values are stored. This keeps at most one decode in flight.
                if (_nextAsset != null || _nextOptions != null) {
                    // Create the pending update if needed
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }

                    // Update the pending progress values and return
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = progress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                } else {
                    // Reset pending progress update
                    _pendingProgressUpdate = null;

                    // Figure out which list to decode from
                    List<Asset> assetlist = isPlaying && progress != 0 ? _pauseAssets : _playAssets;

                    // The list is pause assets while playing with nonzero progress, and play
                    // assets otherwise, including at progress 0.
                    if (assetlist != null && !assetlist.isEmpty()) {
                        // Determine the current asset
                        float percent = maxProgress <= 0 ? 0 : progress / (float) maxProgress;
                        // Progress 30 of 100 with 10 frames gives index 3. Progress 100 gives 10,
                        // clamped to 9. maxProgress 0 gives index 0, and negative values clamp to
                        // 0.
                        int currentIndex = (int)(percent * assetlist.size());
                        currentIndex = Math.min(currentIndex, assetlist.size() - 1);
                        currentIndex = Math.max(0, currentIndex);
                        Asset nextAsset = assetlist.get(currentIndex);

                        // An asset already drawn or already scheduled is not decoded again.
                        if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset) {
                            _nextAsset = nextAsset;

                            // Go get the bitmap async in the background and make ready to swap
                            _executor.execute(_decodeRunnable);

                            DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                    isPlaying, progress, maxProgress, _nextAsset.uri);
                        }
                    }
                }
            }
        }
    };

    /**
     * One instance is reused and overwritten, so only the most recent progress survives.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    /**
     * A runnable that decodes the next bitmap.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            // run is synchronized on the runnable, so overlapping executor submissions decode one
            // at a time.
            Asset asset;
            BitmapFactory.Options swapOpts;

            // Get the asset to decode
            synchronized (_swapLock) {
                asset = _nextAsset;
                if (asset == null) {
                    // All done in this round.
                    return;
                }

                // Obtain the swap options while not decoding so we don't have a
                // clash with the decode call
                swapOpts = _swapOptions;
                // Taking the swap options and clearing the slot gives this decode sole use of that
                // bitmap until its result is stored.
                _swapOptions = null;
            }

            // Decode the bitmap here, off of the main thread
            BitmapFactory.Options options = _bitmapFactory.decodeAssetWithoutBitmapPool(
                    _article, _overlay, _lifecycle.getLifecycleState(), asset, swapOpts);

            // Now safely store the options and decoded asset so we can swap in
            // the next frame
            synchronized (_swapLock) {

                // If updates were disabled during decoding, the buffers were already cleared, so
                // the new bitmap is recycled instead of kept.
                if (_progressUpdatesEnabled) {
                    _nextOptions = options;
                    // The swap itself happens in onDraw on the UI thread.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                }
            }
        }
    };

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Memory is claimed only in the states where progress updates are enabled.
        switch (state) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type triggeringEvent) {
        // Pass this straight through to the linked audio playable, so it does all of the hard work
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. The delegate is told done right after the action,
                // whatever it did.
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0L, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmapToDraw = null;

        // Figure out the bitmap to draw
        synchronized (_swapLock) {
            // Swap: the decoded frame becomes current and the old current becomes the swap slot
            // for the next decode to reuse.
            if (_nextOptions != null) {
                // Move the current asset to the unused reference point
                bitmapToDraw = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;

                // Point to the new decoding options / bitmap
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                // Clear the pending asset to decode
                _nextOptions = null;
                _nextAsset = null;

                // If there was a pending progress update, push it through
                if (_pendingProgressUpdate != null) {
                    // Both next fields were just cleared, so the replayed update takes the decode
                    // branch and may schedule the next frame. The lock is reentrant, so calling
                    // while holding it is allowed.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }

            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                // With no new frame, the current one is redrawn.
                bitmapToDraw = _currentOptions.inBitmap;
            }

            // Craft the canvas rect if we should be drawing
            if (bitmapToDraw != null && _progressUpdatesEnabled) {
                // Compute the specified dimensions
                float rescaleRatio = Math.min(
                        (float) getMeasuredWidth() / bitmapToDraw.getWidth(),
                        (float) getMeasuredHeight() / bitmapToDraw.getHeight());
                // Aspect fit: a 50x50 bitmap in a 200x100 view scales by min(4, 2) = 2 to 100x100.
                int scaledWidth = Math.round(bitmapToDraw.getWidth() * rescaleRatio);
                int scaledHeight = Math.round(bitmapToDraw.getHeight() * rescaleRatio);
                // Centering that example gives left (200 - 100) / 2 = 50 and top 0.
                int left = Math.round((getMeasuredWidth() - scaledWidth) / 2);
                int top = Math.round((getMeasuredHeight() - scaledHeight) / 2);
                _canvasRect.set(left, top, left + scaledWidth, top + scaledHeight);

                // Render the bitmap
                canvas.drawBitmap(bitmapToDraw, null, _canvasRect, null);
            }
        }
    }

    /**
     * Handles taps to play or pause the audio
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true only when in view claims the gesture so the tap callback follows;
            // otherwise touches pass on.
            return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                // A tap counts as a manual start on the lifecycle before playback is toggled.
                _lifecycle.manuallyStart();

                IPlayable delegate = _audioPlayable.getPlayDelegate();
                switch (delegate.getPlayState()) {
                    case PAUSED:
                    case RESET:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                        delegate.play();
                        break;

                    case PLAYING:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                        delegate.pause();
                        break;

                    // Only paused, reset and playing are expected here; any other state throws.
                    default:
                        throw new IllegalStateException("Unhandled play state: " + delegate.getPlayState());
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
