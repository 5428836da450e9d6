package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.overlays.ITrackableOverlay;
import com.apple.fashion.analytics.overlays.OverlayStartTracker;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.ImageSequenceOverlay;
import com.apple.fashion.foliomodel.Overlay;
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
import com.apple.fashion.utils.UiUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one frame of an image sequence. The sequence plays at the overlay's frame rate when it
 * auto-starts or is tapped (a tap while playing pauses it), as many times as the loop count says
 * (negative: until stopped), ending on the last frame or going back to the first. A horizontal
 * swipe scrubs through the frames, wrapping around at either end when the view is circular.
 *
 * Frames are decoded off the UI thread into two bitmaps: the one drawn and a spare that the next
 * decode reuses. They exist only while the overlay is near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener,
        HasOnDoubleTapListener {

    @Inject
    com.apple.fashion.image.BitmapFactory _bitmapFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final List<Asset> _frames;
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final GestureListener _gestureListener = new GestureListener();

    /**
     * The frame to show. UI thread only.
     */
    private int _frameIndex = 0;

    /**
     * Guards the decode state below, shared by the UI thread and the decoding thread.
     */
    private final Object _lock = new Object();
    private boolean _framesEnabled = false;
    private boolean _decoding = false;
    private int _requestedIndex = -1;
    private int _shownIndex = -1;
    private BitmapFactory.Options _shownOptions = null;
    private BitmapFactory.Options _spareOptions = null;

    private final Rect _canvasRect = new Rect();

    /**
     * Playback state. UI thread only.
     */
    private boolean _playing = false;
    private int _loopsPlayed = 0;

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);

        // The injected fields are used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        setContentDescription(overlay.contentDescriptionForAutomation);

        List<Asset> assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        _frames = assets != null ? new ArrayList<Asset>(assets) : new ArrayList<Asset>();
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // The drawn frame and the spare one, sized by the first frame.
        if (!_frames.isEmpty() && _frames.get(0).size != null) {
            int count = Math.min(_frames.size(), 2);
            _memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(_frames.get(0).size.width, _frames.get(0).size.height) * count;
        } else {
            _memoryEstimate = 0;
        }

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor,
                activityLifecycleService, _signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                enableFrames(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                enableFrames(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);
                enableFrames(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableFrames(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableFrames(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Leaving the page stops the sequence and rewinds it for the next visit.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                        // Also ends a start made by scrubbing.
                        _tracker.trackStop();
                        showFrame(0);
                    }
                });
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // May run on the executor's thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                });
            }
        };

        if (_frames.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    // -------------------------------------------------------------------------
    // Playback (UI thread)
    // -------------------------------------------------------------------------

    private final Runnable _playStep = new Runnable() {
        @Override
        public void run() {
            if (!_playing) {
                return;
            }

            int next = _frameIndex + 1;
            if (next >= _frames.size()) {
                _loopsPlayed++;
                if (_overlay.loopCount >= 0 && _loopsPlayed >= Math.max(1, _overlay.loopCount)) {
                    stop();
                    if (!_overlay.autoPlayStopAtLast) {
                        showFrame(0);
                    }
                    return;
                }
                next = 0;
            }

            showFrame(next);
            schedulePlayStep();
        }
    };

    private void play(boolean autoStarted) {
        if (_playing || _frames.size() < 2
                || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }

        _tracker.trackStart(autoStarted);

        _playing = true;
        _loopsPlayed = 0;
        // A sequence that stopped on its last frame plays again from the first.
        if (_frameIndex == _frames.size() - 1) {
            showFrame(0);
        }
        schedulePlayStep();
    }

    private void stop() {
        if (_playing) {
            _playing = false;
            _threadUtils.removeUiThreadRunnable(_playStep);
            _tracker.trackStop();
        }
    }

    private void schedulePlayStep() {
        float fps = _overlay.framesPerSecond > 0 ? _overlay.framesPerSecond : 1.0f;
        _threadUtils.postOnUiThread(_playStep, Math.round(1000 / fps), true);
    }

    private void showFrame(int index) {
        if (_frames.isEmpty()) {
            return;
        }

        _frameIndex = index;
        requestFrame(index);
    }

    // -------------------------------------------------------------------------
    // Decoding
    // -------------------------------------------------------------------------

    private void enableFrames(boolean enabled) {
        synchronized (_lock) {
            if (enabled == _framesEnabled) {
                return;
            }
            _framesEnabled = enabled;

            if (!enabled) {
                // A decode in flight sees the flag off and recycles its own result.
                if (_shownOptions != null && _shownOptions.inBitmap != null) {
                    _shownOptions.inBitmap.recycle();
                }
                if (_spareOptions != null && _spareOptions.inBitmap != null) {
                    _spareOptions.inBitmap.recycle();
                }
                _shownOptions = null;
                _spareOptions = null;
                _shownIndex = -1;
            }
        }

        if (enabled) {
            requestFrame(_frameIndex);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stop();
                    invalidate();
                }
            });
            if (!_frames.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }
    }

    /**
     * Asks for the frame to be decoded and shown. Only the latest request counts, and at most one
     * decode runs at a time.
     */
    private void requestFrame(int index) {
        synchronized (_lock) {
            _requestedIndex = index;
            if (_framesEnabled && !_decoding && index != _shownIndex) {
                _decoding = true;
                _executor.execute(_decodeRunnable);
            }
        }
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                int index;
                BitmapFactory.Options options;

                synchronized (_lock) {
                    index = _requestedIndex;
                    if (!_framesEnabled || index == _shownIndex || index < 0 || index >= _frames.size()) {
                        _decoding = false;
                        return;
                    }

                    // The spare is this decode's alone until its result is stored.
                    options = _spareOptions;
                    _spareOptions = null;
                }

                options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                        _lifecycleDelegate.getLifecycleState(), _frames.get(index), options);

                synchronized (_lock) {
                    if (!_framesEnabled) {
                        if (options.inBitmap != null) {
                            options.inBitmap.recycle();
                        }
                        _decoding = false;
                        return;
                    }

                    if (options.inBitmap == null) {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s failed to decode frame %d", _overlay.id, index);
                        _spareOptions = options;
                        _decoding = false;
                        return;
                    }

                    // The frame drawn so far becomes the spare for the next decode.
                    _spareOptions = _shownOptions;
                    _shownOptions = options;
                    _shownIndex = index;
                }

                UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (_lock) {
            Bitmap bitmap = _shownOptions != null ? _shownOptions.inBitmap : null;
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            // Fits the frame inside the view, centred.
            float ratio = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            int width = Math.round(bitmap.getWidth() * ratio);
            int height = Math.round(bitmap.getHeight() * ratio);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            _canvasRect.set(left, top, left + width, top + height);

            canvas.drawBitmap(bitmap, null, _canvasRect, null);
        }
    }

    // -------------------------------------------------------------------------
    // Gestures (UI thread)
    // -------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * A tap plays or pauses. A horizontal drag moves one frame per 1/n of the view's width (n
     * frames), so a drag across the whole view goes through the sequence once; finger moving left
     * goes forwards. Without a circular view the drag stops at either end and is left to the views
     * around this one from there.
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {

        private int _scrubDistance = 0;
        private boolean _scrubbing = false;

        private boolean isInView() {
            return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            _scrubDistance = 0;
            _scrubbing = false;

            return isInView() && (_overlay.tapEnabled || _overlay.swipeEnabled);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!_overlay.tapEnabled || !isInView()) {
                return false;
            }

            if (_playing) {
                stop();
            } else {
                play(false);
            }
            return true;
        }

        private boolean canScrub(int delta) {
            if (!_overlay.swipeEnabled || delta == 0 || _frames.size() < 2 || !isInView()) {
                return false;
            }

            return _scrubbing || _overlay.circularViewEnabled
                    || (delta > 0 ? _frameIndex < _frames.size() - 1 : _frameIndex > 0);
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            if (!canScrub(delta.x)) {
                return null;
            }

            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.consumed.set(delta.x, 0);
            descriptor.delta.set(0, delta.y);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D proposedDelta, OnGestureListener.Vector2D velocity,
                                                   OnGestureListener.ScrollDescriptor descriptor) {
            if (!_scrubbing) {
                _scrubbing = true;
                // Scrubbing takes over from playback.
                stop();
                _tracker.trackStart(false);
            }

            int count = _frames.size();
            int pixelsPerFrame = Math.max(1, getWidth() / count);
            _scrubDistance += proposedDelta.x;

            int frames = _scrubDistance / pixelsPerFrame;
            if (frames != 0) {
                _scrubDistance -= frames * pixelsPerFrame;

                int index = _frameIndex + frames;
                if (_overlay.circularViewEnabled) {
                    index = ((index % count) + count) % count;
                } else {
                    index = Math.max(0, Math.min(index, count - 1));
                }
                if (index != _frameIndex) {
                    showFrame(index);
                }
            }

            return descriptor.consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling ending a scrub must not move the page.
            return _scrubbing;
        }
    }

    // -------------------------------------------------------------------------
    // IContent / IOverlayView / ITrackableOverlay
    // -------------------------------------------------------------------------

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Frames are held only while near or in view.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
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
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
