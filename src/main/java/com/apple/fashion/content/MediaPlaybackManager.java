/*
 * Tracks one foreground playable and one background audio playable, and starting either one can
 * stop and release the other. Play-state changes of the background audio are sent to a background
 * audio service through MediaUtils and copied onto a RemoteControlClient, which also carries the
 * audio's title, subtext and duration. As a BroadcastReceiver it pauses audio when output becomes
 * noisy and turns media-button key releases into commands for that service. A pause signal from
 * ActivityLifecycleService pauses and releases foreground content when a FolioActivity pauses. The
 * background playable is held in a static field, so every instance shares it.
 */
package com.apple.fashion.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.content.overlays.AudioPlayable;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.AudioOverlay;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject
    MediaUtils _mediaUtils;
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    /**
     * Cleared by stopPlayables, onFocusArticleChanged and the pause handler when the activity is
     * finishing.
     */
    private IPlayableContent _foregroundPlayable = null;
    /**
     * Static, so it outlives any one instance and is seen by all of them.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    /**
     * Set while background audio exists, and unregistered when it is cleared.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent overlay, IPlayable.PlayState playState)
        {
            // Events from any playable other than the current background one are ignored.
            if (_backgroundAudioPlayable == overlay)
            {
                // Every state change refreshes the background audio service with an UPDATE command
                // before the remote control state is mirrored.
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null)
                {
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ?
                                                                         RemoteControlClient.PLAYSTATE_PLAYING :
                                                                         RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // Fields stay null when there is no application object, and then the pause handler below
        // is never registered.
        if (MainApplication.getApplication() != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        // The pause handler field is already initialised here, because instance field initialisers
        // run before the constructor body.
        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null)
        {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * Passing null stops only the foreground content. Passing new content also stops background
     * audio. The old foreground content is always stopped and then replaced.
     */
    public void setFocusContent(IPlayableContent playable)
    {
        if (_foregroundPlayable != playable)
        {
            stopPlayables(playable != null, true);
            _foregroundPlayable = playable;
        }
    }

    /**
     * Always stops the old background audio, and stops foreground content only when new audio is
     * given. The listener then moves from the old delegate to the new one and is called once by
     * hand, so the notification and remote control state match the new audio's current state.
     */
    public void setBackgroundAudioPlayable(AudioPlayable playable)
    {
        if (_backgroundAudioPlayable != playable)
        {
            stopPlayables(true, playable != null);
            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }
            _backgroundAudioPlayable = playable;
            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Ensure we're in the proper Play State after the listener has been set.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs even when the playable is unchanged, so calling again with the same audio registers
        // the client again and refreshes its metadata.
        if (_backgroundAudioPlayable != null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
            // The one subtext value fills author, artist and album alike.
            String artistName = _backgroundAudioPlayable.getDisplaySubtext();
            _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artistName)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, artistName)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                    .apply();
            // Any state other than PLAYING is shown as paused.
            _backgroundAudioRemoteControlClient.setPlaybackState(_backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING ?
                                                                 RemoteControlClient.PLAYSTATE_PLAYING :
                                                                 RemoteControlClient.PLAYSTATE_PAUSED);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            // Only reached when background audio has been cleared.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Pauses before releasing. Only the foreground reference is nulled here; the caller of a
     * background stop replaces that reference itself.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        if (_backgroundAudioPlayable != null && stopBackground)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground)
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Unlike stopPlayables, the foreground delegate is reset rather than paused before release,
     * and background audio is left alone.
     */
    public void onFocusArticleChanged()
    {
        if (_foregroundPlayable != null)
        {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Read for every intent but used only by the media-button branch.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // instanceof is false for null, so no foreground content means no pause.
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                playDelegate.pause();
            }
            if (_backgroundAudioPlayable != null)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            // Only key releases are handled, so one press sends one command, and only while
            // background audio exists.
            if (_backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
            {
                String command = null;
                switch (keyEvent.getKeyCode())
                {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                {
                    command = "PLAY_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                {
                    command = "PAUSE_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_HEADSETHOOK:
                // The headset hook key and the play/pause key both toggle.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                {
                    command = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_STOP:
                {
                    command = "STOP_BACKGROUND_AUDIO";
                    break;
                }
                // Other keys leave command null and send nothing.
                default:
                    break;
                }

                if (command != null)
                {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
                }
            }
        }
    }

    public void informOfArchive(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    /**
     * The folio is compared by identity. Audio from that folio is stopped through the service's
     * STOP command, not paused directly.
     */
    private void stopBackgroundAudio(Folio folio)
    {
        if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio)
        {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Only pauses of a FolioActivity matter. Content is released on every pause, but the
            // reference is dropped only when the activity is finishing, so a paused activity keeps
            // its focus content.
            if (activity instanceof FolioActivity && _foregroundPlayable != null)
            {
                // When paused, we need to make sure we are not currently playing anything
                _foregroundPlayable.getPlayDelegate().pause();
                // Release foreground resources.
                _foregroundPlayable.getPlayDelegate().release();
                if (activity.isFinishing())
                {
                    _foregroundPlayable = null;
                }
            }
        }
    };
}
