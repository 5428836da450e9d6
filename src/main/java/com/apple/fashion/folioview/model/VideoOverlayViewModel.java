/*
 * Keeps the shared playback state for one video overlay: seek time, a playing flag and a seek time
 * recorded when playback finished. It also sends signals so other views can follow changes. Seek
 * time and the playing flag are read and written under the inherited read/write lock. Each setter
 * can skip its signal through DispatchChange, and it passes the instigator along so receivers can
 * tell who made the change. A tracker is created for each view model.
 */
package com.apple.fashion.folioview.model;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.overlays.VideoOverlayTracker;
import com.apple.fashion.content.overlays.CustomVideoView;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.model.Article;
import com.apple.fashion.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Starts at -1 until a finished seek time is set.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * These initializers run after the ContentViewModel constructor returns, which is where
     * _signalFactory is injected.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker mTracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);

        MainApplication.getApplication().getApplicationGraph().inject(this);
        mTracker = new VideoOverlayTracker(overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime, CustomVideoView instigator, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // The signal goes out after the write lock is released, so listeners run without it held
        // and reads from other threads are not blocked meanwhile.
        if (dispatch == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(instigator);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean playing, Object instigator, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }

        if (dispatch == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(instigator);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Returns playback to stopped at 0 without sending any signal, and leaves the finished seek
     * time unchanged.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return mTracker;
    }
}
