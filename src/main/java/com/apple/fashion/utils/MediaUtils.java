package com.apple.fashion.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.overlays.AudioPlayable;
import com.apple.fashion.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interface to media related functions available on Android devices.
 *
 */
@Singleton
public class MediaUtils {

    /**
     * android.media.AudioManager that is used for registering RemoteControlClients.
     */
    private final AudioManager _audioManager;

    /**
     * The audio manager is fetched once from the application context, and every method here uses
     * that one instance.
     */
    @Inject
    public MediaUtils() {
        // The audio manager is fetched once, at construction.
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers a broadcast receiver which will be called any time a
     * media button on the remote is pressed
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
        // Only the receiver's runtime class is used, placed in this app's package. The receiver
        // instance itself is never registered, so that class must be declared by this package.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(componentName);
    }

    /**
     * Registers a remote control client whose media button events are sent to the given receiver.
     */
    @SuppressWarnings("deprecation")
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // Registers the broadcast receiver to track media button events
        registerMediaButtonEventReceiver(receiver);

        // Uses the same component as registerMediaButtonEventReceiver, so button events and the
        // client's PendingIntent reach the same receiver class.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());

        //This intent will be transmitted to the receiver any time a media button is pressed.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        // Request code 0 and flags 0, so an existing matching PendingIntent is reused rather than
        // replaced.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);

        // Only play, pause and stop are advertised to the remote control.
        int buttonFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP;
        remoteControlClient.setTransportControlFlags(buttonFlags);
        return remoteControlClient;
    }

    /**
     * Unregisters the provided RemoteControlClient from receiving updates from the remote control.
     */
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    /**
     * Gets the android.media.AudioManager that is backing our audio management logic.
     * @return The android.media.AudioManager that is backing our audio management logic.
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    /**
     * Creates a new android.media.MediaPlayer which is used to play back an audio file.
     *
     * @return android.media.MediaPlayer which is used to play back an audio file.
     */
    public MediaPlayer getMediaPlayer(){
        // Returns a new player on every call; the caller owns and must release it.
        return new MediaPlayer();
    }

    /**
     * Starts the Android background service that will play the audio of the given playable.
     *
     */
    public void startBackgroundAudioService(AudioPlayable playable, String backgroundAudioServiceAction) {
        android.content.Intent backgroundAudioIntent = new Intent(backgroundAudioServiceAction);
        // String.valueOf turns a null overlay uri into the string "null".
        backgroundAudioIntent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        // The explicit class name means only that service receives the intent; the action selects
        // what it does.
        backgroundAudioIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(backgroundAudioIntent);
    }

}
