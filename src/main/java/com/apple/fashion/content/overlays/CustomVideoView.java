package com.apple.fashion.content.overlays;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.overlays.CustomVideoView.OnPlayStateChangeListener.Playing;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The video surface of video overlays and of the fullscreen player: a SurfaceView driving one
 * MediaPlayer, which tells its listeners when it is ready, how far it has played, when it starts
 * or stops playing, when it has finished and when it fails. Times are in milliseconds.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public enum State {
        /** No prepared player: none made yet, still preparing, or released. */
        UNPREPARED,
        /** Prepared and not playing. */
        READY,
        PLAYING
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES,
            NO
        }

        void onPlayStateChange(Playing playing);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    /** How often progress is reported while playing. */
    private static final int PROGRESS_INTERVAL = 250;

    @Inject SignalFactory _signalFactory;
    @Inject MediaUtils _mediaUtils;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
    private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<OnPlayStateChangeListener>();
    private final List<OnFinishedListener> _finishedListeners = new ArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new ArrayList<OnErrorListener>();

    private MediaPlayer _mediaPlayer = null;
    private SurfaceHolder _surfaceHolder = null;
    private Uri _dataUri = null;
    private State _state = State.UNPREPARED;
    /** Set by play() and cleared by pause(), finishing, an error or a release. */
    private boolean _playRequested = false;
    /** The position while not playing: where a new player starts and what getProgress() reports. */
    private int _position = 0;
    private int _duration = 0;
    private Dimension _size = null;
    private int _videoWidth = 0;
    private int _videoHeight = 0;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING) {
                dispatchProgress(getProgress());
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        getHolder().addCallback(this);
    }

    //region Listeners

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    /**
     * Dispatched with this view just before each new MediaPlayer is made.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    //endregion

    //region Playback

    /**
     * A new source starts over at 0; a player of the old one is released.
     */
    public void setDataUri(Uri uri) {
        close();
        _dataUri = uri;
        _position = 0;
        _duration = 0;
    }

    /**
     * Makes a player and prepares it in the background; listeners hear onReady when done. Does
     * nothing while a player exists.
     */
    public void prepare() {
        if (_mediaPlayer != null || _dataUri == null) {
            return;
        }

        _creatingMediaPlayerSignal.dispatch(this);

        MediaPlayer mp = _mediaUtils.getMediaPlayer();
        _mediaPlayer = mp;
        try {
            mp.setOnPreparedListener(_preparedListener);
            mp.setOnCompletionListener(_completionListener);
            mp.setOnErrorListener(_errorListener);
            mp.setOnVideoSizeChangedListener(_videoSizeChangedListener);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(getContext(), _dataUri);
            // Null until the surface exists; surfaceCreated sets it then.
            mp.setDisplay(_surfaceHolder);
            mp.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Could not open the video %s", _dataUri);
            fail(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Plays at once when ready, or prepares and plays once ready.
     */
    public void play() {
        _playRequested = true;
        if (_state == State.READY) {
            start();
        } else if (_state == State.UNPREPARED) {
            prepare();
        }
    }

    public void pause() {
        _playRequested = false;
        if (_state == State.PLAYING) {
            _mediaPlayer.pause();
            onPlayerStopped();
            dispatchPlayState(Playing.NO);
        }
    }

    /**
     * Moves to the given position, now if prepared, otherwise once the next player is prepared.
     * With notifyProgress the progress listeners are told the new position.
     */
    public void seekTo(int msec, boolean notifyProgress) {
        _position = msec;
        if (isPrepared()) {
            _mediaPlayer.seekTo(msec);
        }
        if (notifyProgress) {
            dispatchProgress(msec);
        }
    }

    /**
     * Stops playing and releases the player. The position is kept, so prepare() or play() goes on
     * from there.
     */
    public void unprepare() {
        pause();
        releasePlayer();
    }

    /**
     * Ends playback and frees the player; the view can be prepared again later.
     */
    public void close() {
        unprepare();
    }

    public State getState() {
        return _state;
    }

    public boolean isPrepared() {
        return _state != State.UNPREPARED;
    }

    /**
     * True from play() until pause, the end, an error or a release, including while the player
     * is still being prepared.
     */
    public boolean isPlaying() {
        return _playRequested;
    }

    public int getProgress() {
        if (_state == State.PLAYING) {
            _position = _mediaPlayer.getCurrentPosition();
        }
        return _position;
    }

    /**
     * The duration of the video, known once it has been ready; 0 before.
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * Fixes the size of the view. Without it the view fits the video into the space it is given,
     * keeping the video's aspect ratio.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    //endregion

    //region Private

    private void start() {
        _mediaPlayer.start();
        _state = State.PLAYING;
        removeCallbacks(_progressRunnable);
        post(_progressRunnable);
        dispatchPlayState(Playing.YES);
    }

    /**
     * The player has stopped: keeps its position and stops the progress reports.
     */
    private void onPlayerStopped() {
        _position = _mediaPlayer.getCurrentPosition();
        _state = State.READY;
        removeCallbacks(_progressRunnable);
    }

    private void releasePlayer() {
        removeCallbacks(_progressRunnable);
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _state = State.UNPREPARED;
    }

    /**
     * The player is dropped (the position stays at the last known one) and the error listeners
     * hear of it before the play state listeners, so they still see the state before the error.
     */
    private void fail(MediaPlayer mp, int what, int extra) {
        boolean wasPlaying = _state == State.PLAYING;
        _playRequested = false;
        releasePlayer();

        for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners)) {
            listener.onError(mp, what, extra);
        }
        if (wasPlaying) {
            dispatchPlayState(Playing.NO);
        }
    }

    private void dispatchProgress(int progress) {
        for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners)) {
            listener.onProgress(progress);
        }
    }

    private void dispatchPlayState(Playing playing) {
        for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateListeners)) {
            listener.onPlayStateChange(playing);
        }
    }

    private final MediaPlayer.OnPreparedListener _preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks of a player released meanwhile are ignored.
            if (mp != _mediaPlayer) {
                return;
            }

            DpsLog.d(DpsLogCategory.VIDEO, "Video prepared: %s", _dataUri);
            _state = State.READY;
            _duration = mp.getDuration();
            if (_position > 0) {
                mp.seekTo(_position);
            }

            for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners)) {
                listener.onReady();
            }

            // A play asked for while preparing starts now, unless a listener already started,
            // paused or released the player.
            if (_playRequested && _state == State.READY) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != _mediaPlayer) {
                return;
            }

            _playRequested = false;
            onPlayerStopped();
            dispatchProgress(_position);
            dispatchPlayState(Playing.NO);

            for (OnFinishedListener listener : new ArrayList<OnFinishedListener>(_finishedListeners)) {
                listener.onFinishedPlaying();
            }
        }
    };

    private final MediaPlayer.OnErrorListener _errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == _mediaPlayer) {
                fail(mp, what, extra);
            }
            // Handled here, so the player does not report a completion as well.
            return true;
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener _videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            _videoWidth = width;
            _videoHeight = height;
            requestLayout();
        }
    };

    //endregion

    //region View

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_size != null) {
            setMeasuredDimension(_size.width, _size.height);
        } else if (_videoWidth > 0 && _videoHeight > 0) {
            int width = getDefaultSize(_videoWidth, widthMeasureSpec);
            int height = getDefaultSize(_videoHeight, heightMeasureSpec);
            // Shrink the side that is too long for the video's aspect ratio.
            if (_videoWidth * height > width * _videoHeight) {
                height = width * _videoHeight / _videoWidth;
            } else {
                width = height * _videoWidth / _videoHeight;
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        // With nothing to show on, playback stops; the player is kept for the next surface.
        if (_mediaPlayer != null) {
            pause();
            _mediaPlayer.setDisplay(null);
        }
    }

    //endregion
}
