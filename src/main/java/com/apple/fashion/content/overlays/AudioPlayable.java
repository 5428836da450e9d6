/*
 * Wraps one audio overlay in an Android MediaPlayer that is created on the first play request,
 * prepared asynchronously and started only once audio focus is granted. Play, pause, reset and
 * release go through a ContentPlayDelegate subclass whose overrides must run on the main thread
 * and keep the player, the saved position, the duration and the focus flag in step. MediaPlayer
 * callbacks, focus changes and overlay actions all route back through that same delegate. While
 * audio plays, a runnable that reposts itself on the UI thread reports position to one optional
 * progress listener, and title and subtext getters supply notification text.
 */
package com.apple.fashion.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.IPlayableContent;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.delegates.ContentPlayDelegate;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.content.overlays.binding.IOverlayActionTarget;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.AudioOverlay;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.PauseOverlayAction;
import com.apple.fashion.foliomodel.StartOverlayAction;
import com.apple.fashion.foliomodel.StopOverlayAction;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.utils.MediaUtils;
import com.apple.fashion.utils.concurrent.CalledFromWrongThreadException;
import com.apple.fashion.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener,
                                      MediaPlayer.OnCompletionListener,
                                      MediaPlayer.OnErrorListener,
                                      MediaPlayer.OnPreparedListener,
                                      IPlayableContent, IOverlayActionTarget {
  // Interface Definitions --------------------------------------------------------------------------------------------
  public interface ProgressListener {
    /**
     * currPos and duration are in milliseconds, as MediaPlayer reports them; isPlaying is false
     * whenever the player is missing, unprepared or in an error state.
     */
    public void onProgress(boolean isPlaying, int currPos, int duration);
  }

  // Members ----------------------------------------------------------------------------------------------------------
  private final AudioOverlay _audioOverlay;
  private final IPlayable _playDelegate;
  private final AudioManager _audioManager;
  private final MediaUtils _mediaUtils;
  private final ThreadUtils _threadUtils;
  private final OverlayTracker _tracker;
  private final MediaPlaybackManager _mediaPlaybackManager;
  private final Article _article;
  /**
   * Number of pause points in the clip; it is only used to shorten the progress interval in
   * onPrepared, and a value of zero or less keeps the default.
   */
  private final int _pauseAssetCount;

  private MediaPlayer _mediaPlayer = null;
  /**
   * Last known position in ms, kept across release so the next player seeks back to it in
   * onPrepared; reset sets it to 0.
   */
  private int _seekProgress = 0;
  private int _duration = 0;
  private boolean _hasDeviceAudioFocus = false;
  /**
   * True only between onPrepared and release or reset, and it gates every player call that needs a
   * prepared player (position, volume, start).
   */
  private boolean _isMediaPlayerPrepared = false;
  private ProgressListener _progressListener = null;
  /**
   * Default progress interval in ms, lowered in onPrepared for short clips with many pause points.
   */
  private int _progressUpdateInterval = 314;
  /**
   * Reposts itself only while the player is playing, so the loop ends on pause or error and has to
   * be restarted by gainFocusAndStartPlaying or setProgressListener.
   */
  private final Runnable _progressRunnable =  new Runnable() {
    @Override
    public void run() {
      boolean isPlaying = false;

      if (_progressListener != null) {
        if (_mediaPlayer != null && _isMediaPlayerPrepared) {
          try {
            isPlaying = _mediaPlayer.isPlaying(); // Can throw exception if currently in ERROR state
            _seekProgress = _mediaPlayer.getCurrentPosition();
          } catch (IllegalStateException e) {
            // Do nothing, just allow calling code to handle this like a normal PAUSED state
          }

          // If the player threw, isPlaying stays false and _seekProgress keeps its earlier value,
          // so the listener sees a paused state and the loop stops.
          _progressListener.onProgress(isPlaying, _seekProgress, _duration);

          if (isPlaying) {
            _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
          }
        } else {
          // The media player isn't prepared, so report the saved progress
          _progressListener.onProgress(isPlaying, _seekProgress, _duration);
        }
      }
    }
  };

  // Constructor ------------------------------------------------------------------------------------------------------
  public AudioPlayable(Article parentArticle, AudioOverlay audioOverlay, int pauseAssetCount,
                       OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils,
                       MediaPlaybackManager mediaPlaybackManager) {
    _pauseAssetCount = pauseAssetCount;
    _tracker = tracker;
    _threadUtils = threadUtils;
    _mediaUtils = mediaUtils;
    _audioManager = _mediaUtils.getAudioManager();
    _mediaPlaybackManager = mediaPlaybackManager;
    _article = parentArticle;
    _audioOverlay = audioOverlay;
    // play, pause, reset and changeVolume touch the player only when the super call returns true,
    // so a rejected state change leaves the player alone.
    _playDelegate = new ContentPlayDelegate(this) {
      @Override
      public boolean play() {
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must call play() on main thread");

        if (super.play()) {
          _tracker.trackStart(false);

          // The player is null on the first play or after release or reset; a non-null player is
          // either still preparing, which onPrepared will start, or prepared and paused.
          if (_mediaPlayer == null) {
            try {
              DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback." +
                                             " continuePlayingInBackground=%b, id=%s",
                  _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

              // Register as the background playable if marked to continue playing in background, else as focus content
              if (_audioOverlay.continuePlayingInBackground) {
                // Registration with the playback manager happens before the player exists, so it
                // is recorded even if setup then fails.
                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
              } else {
                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
              }

              // Create and prepare the media player for playing - onPrepared will gain focus then start audio
              _mediaPlayer = _mediaUtils.getMediaPlayer();
              _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
              _mediaPlayer.setOnErrorListener(AudioPlayable.this);
              _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
              _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
              _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
              // Returns at once; onPrepared finishes the work by seeking, setting volume and
              // starting if the state is still PLAYING.
              _mediaPlayer.prepareAsync();
            } catch (Exception e) {
              DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
              // This calls reset before release
              reset();
              // reset zeroes the position and drops the player if its state change is accepted;
              // release then frees whatever player remains and always runs super.release().
              release();
            }
          } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
            // A prepared, paused player is simply resumed; a player still preparing falls through,
            // since onPrepared will start it.
            gainFocusAndStartPlaying();
          }

          return true;
        }

        return false;
      }

      @Override
      public boolean pause() {
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must call pause() on main thread");

        if (super.pause()) {
          if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
            // isPlaying is checked because pausing a player that is not started is not a valid
            // call; the stop is still tracked whenever the state change is accepted.
            _mediaPlayer.pause();
          }

          _tracker.trackStop();

          return true;
        }

        return false;
      }

      @Override
      public void release() {
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must call release() on main thread");

        super.release();

        if (_mediaPlayer != null) {
          DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

          // Call the progress listener with isPlaying false to update any current listeners that we're stopping
          if (_progressListener != null) {
            _progressListener.onProgress(false, _seekProgress, _duration);
          }

          // The position is saved before the player is freed so the next play resumes here.
          _seekProgress = _mediaPlayer.getCurrentPosition();
          _mediaPlayer.release();
          _mediaPlayer = null;
          _isMediaPlayerPrepared = false;
          // Focus is only abandoned if it was actually held.
          abandonFocus();
        }
      }

      @Override
      public boolean reset() {
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must call reset() on main thread");

        // A reset that ends playback is its stop; pause() tracks its own.
        boolean wasPlaying = getPlayState() == IPlayable.PlayState.PLAYING;

        // Zeroed before the state check, so even a rejected reset rewinds the reported position.
        _seekProgress = 0;

        // Call the progress listener with isPlaying false to update any current listeners and update seek progress
        if (_progressListener != null) {
          _progressListener.onProgress(false, _seekProgress, _duration);
        }

        if (super.reset()) {
          DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
          if (wasPlaying) {
            _tracker.trackStop();
          }

          if (_mediaPlayer != null) {
            // Unlike release, no position is saved because reset starts over from 0.
            _mediaPlayer.release();
            _mediaPlayer = null;
            _isMediaPlayerPrepared = false;
            abandonFocus();
          }

          return true;
        }

        return false;
      }

      @Override
      public boolean changeVolume(float currVolume) {
        if (super.changeVolume(currVolume)) {
          if (_mediaPlayer != null && _isMediaPlayerPrepared) {
            // An unprepared player gets the delegate's volume later in onPrepared.
            _mediaPlayer.setVolume(currVolume, currVolume);
          }

          return true;
        }

        return false;
      }
    };
  }

  // Public Methods ---------------------------------------------------------------------------------------------------
  public void setProgressListener(ProgressListener progressListener) {
    _progressListener = progressListener;

    if (_progressListener != null) {
      // Posting at once gives a new listener the current state straight away; the runnable keeps
      // repeating only while audio is playing.
      _threadUtils.postOnUiThread(_progressRunnable, 0L, true);
    }
  }

  public AudioOverlay getAudioOverlay() {
    return _audioOverlay;
  }

  public Article getArticle() {
    return _article;
  }

  // Private Methods --------------------------------------------------------------------------------------------------
  private void gainFocusAndStartPlaying() {
    DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

    // If we're able to get audio focus, then start playing - otherwise, we need to pause
    int requestAudioResult = _audioManager.requestAudioFocus(this,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    // When focus is denied the player is never started and the delegate is paused, so its state
    // matches the silent player.
    if (requestAudioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      _hasDeviceAudioFocus = true;
      _mediaPlayer.start();
      if (_progressListener != null) {
        // Restarts the progress loop, which ended when playback last paused.
        _threadUtils.postOnUiThread(_progressRunnable, 0L, true); // Start progress update loop
      }
    } else {
      // Failed to get audio focus. Need to pause current playback.
      _playDelegate.pause();
    }
  }

  private void abandonFocus() {
    if (_hasDeviceAudioFocus) {
      _hasDeviceAudioFocus = false;
      _audioManager.abandonAudioFocus(this);
    }
  }

  public OverlayTracker getTracker() {
    return _tracker;
  }

  // Reused Methods ---------------------------------------------------------------------------------------------------
  public String getDisplayTitle() {
    String articleTitle = _article.getTitle();

    // A null or blank article title falls back to the overlay id.
    if (articleTitle == null || articleTitle.trim().isEmpty()) {
      articleTitle = _audioOverlay.id;
    }

    return articleTitle.trim();
  }

  public String getDisplaySubtext() {
    String displaySubtext = null;
    Folio articleFolio = _article.getFolio();

    if (articleFolio != null) {
      // Folio number first, then magazine title if the number is blank, then an empty string if
      // there is no folio; the result is trimmed.
      displaySubtext = articleFolio.getFolioNumber();

      if (displaySubtext == null || displaySubtext.trim().isEmpty()) {
        displaySubtext = articleFolio.getMagazineTitle();
      }
    }

    if (displaySubtext == null) {
      displaySubtext = "";
    }

    return displaySubtext.trim();
  }

  public int getDuration() {
    return _duration;
  }

  public int getProgress() {
    return _seekProgress;
  }

  // Overrides --------------------------------------------------------------------------------------------------------
  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  @Override
  public void executeAction(OverlayAction overlayAction, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
    // Stop resets and then releases, so the position returns to 0 and the player is freed; other
    // action types do nothing.
    if (overlayAction instanceof StartOverlayAction) {
      _playDelegate.play();
    } else if (overlayAction instanceof PauseOverlayAction) {
      _playDelegate.pause();
    } else if (overlayAction instanceof StopOverlayAction) {
      _playDelegate.reset();
      _playDelegate.release();
    }
  }

  // Interface Overrides ----------------------------------------------------------------------------------------------
  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != null && _mediaPlayer == mp) {
      DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

      _isMediaPlayerPrepared = true;
      _duration = _mediaPlayer.getDuration();

      if (_duration > 0 && _pauseAssetCount > 0) {
        // Integer division; for example a 2000 ms clip with 10 pause points gives 2000/10/2 = 100
        // ms, while 60000 ms with 4 points gives 7500, capped to 314.
        _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
      }

      // Resumes at the saved position, which is 0 on the first play or after a reset.
      _mediaPlayer.seekTo(_seekProgress);
      _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

      // If the delegate was paused or reset during preparation, the player stays prepared but
      // silent until a later play reaches the prepared branch.
      switch(_playDelegate.getPlayState()) { // Start playing only if we're still in the PLAYING state
        case PLAYING:
          gainFocusAndStartPlaying();
          break;
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // The identity check ignores callbacks from a player that has already been replaced or
    // released.
    if (mp != null && _mediaPlayer == mp) {
      DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
      // Completion rewinds to 0 and frees the player, so the next play builds a new one from the
      // start.
      _playDelegate.reset();
      _playDelegate.release();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback " +
                                   "(what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
    // Returning false makes MediaPlayer call onCompletion, which resets and releases this
    // playable.
    return false;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);

        // Restores full volume after a ducking loss.
        _playDelegate.changeVolume(1);
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);

        _playDelegate.pause();
        // A permanent loss also releases the player, saving its position and giving up focus, so a
        // later play recreates it where it stopped.
        _playDelegate.release();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);

        _playDelegate.pause();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);

        // Ducks to 20% volume until a focus gain restores 1.
        _playDelegate.changeVolume(0.2f);
        break;
      default:
        DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
    }
  }
}
