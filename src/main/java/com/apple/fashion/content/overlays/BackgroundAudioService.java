package com.apple.fashion.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.delegates.IPlayable;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {
  // Public Static Members --------------------------------------------------------------------------------------------
  public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
  /**
   * The notification intents name this service explicitly by package and class name.
   */
  public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

  // Private Static Members -------------------------------------------------------------------------------------------
  private static final int NOTIFICATION_ID = 11; // This Service's notification ID

  // Dependencies -----------------------------------------------------------------------------------------------------
  @Inject MediaPlaybackManager _mediaPlaybackManager;
  @Inject OverlayFactory _overlayFactory;

  // Members ----------------------------------------------------------------------------------------------------------
  private AudioPlayable _playable = null;
  private RemoteViews _remoteView = null;
  private NotificationCompat.Builder _builder = null;

  // Public Methods ---------------------------------------------------------------------------------------------------
  @Override
  public void onCreate() {
    // Injection must happen first, because _overlayFactory is used on the next line.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _remoteView = _overlayFactory.getViewForAudioNotification();

    _remoteView.setImageViewResource(R.id.background_audio_notification_album_image, R.drawable.ic_placeholder_album);
    _builder = _overlayFactory.getBuilderForAudioNotification(this);
    _builder.setSmallIcon(R.drawable.ic_av_play);
    _builder.setOngoing(true); // So the user doesn't accidentally swipe the service out of the background
    _builder.setContent(_remoteView);

    // Load the current background playable and show the notification
    updatePlayable();
  }

  // Private Methods --------------------------------------------------------------------------------------------------
  private void updatePlayable() {
    // The playable is reread from the manager each time, so a cleared one stops the service with
    // no notification.
    _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

    if (_playable == null) {
      DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
      stopSelf();
    } else {
      String displayTitle = _playable.getDisplayTitle();
      _builder.setTicker(displayTitle);

      // Set the text title and text for content displays
      _remoteView.setTextViewText(R.id.background_audio_notification_title, displayTitle);
      _remoteView.setTextViewText(R.id.background_audio_notification_text, _playable.getDisplaySubtext());

      // Notification pause button - with playable_uri set so the receiver knows which playable to toggle
      Intent notificationClickIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
      // String.valueOf turns a null uri into the text "null" rather than throwing.
      notificationClickIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
      notificationClickIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
      // Both PendingIntents use request code 0 but differ in action, so they stay distinct.
      // FLAG_UPDATE_CURRENT replaces their extras on each update.
      _remoteView.setOnClickPendingIntent(R.id.background_audio_pause_button,
          PendingIntent.getService(MainApplication.getAppContext(), 0, notificationClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      // Notification close button
      Intent notificationCloseIntent = new Intent("STOP_BACKGROUND_AUDIO");
      notificationCloseIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
      notificationCloseIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
      _remoteView.setOnClickPendingIntent(R.id.background_audio_close_button,
          PendingIntent.getService(MainApplication.getAppContext(), 0, notificationCloseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      // Reusing the same NOTIFICATION_ID replaces the shown notification instead of adding
      // another.
      startForeground(NOTIFICATION_ID, _builder.build());
    }
  }

  private void updatePlayState() {
    // This assumes _playable is non-null; onStartCommand calls it only after that check.
    switch (_playable.getPlayDelegate().getPlayState()) {
      case PLAYING: // Show pause icon for this notification
        _remoteView.setImageViewResource(R.id.background_audio_pause_button, R.drawable.ic_av_pause);
        break;
      case PAUSED: // Show play icon for this notification
        _remoteView.setImageViewResource(R.id.background_audio_pause_button, R.drawable.ic_av_play);
        break;
      case RESET: // The content can no longer be played so we need to stop the service
        stopSelf();
        // The return skips startForeground below, so a reset playable is not shown again.
        return;
      default:
        break;
    }

    startForeground(NOTIFICATION_ID, _builder.build());
  }

  // Overridden Methods -----------------------------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent
    String action = intent != null ? intent.getAction() : null;

    // Refresh the playable on every start command
    updatePlayable();

    // With no background playable, updatePlayable() has already called stopSelf(), so the action
    // is dropped.
    if (_playable != null) {
      IPlayable playDelegate = _playable.getPlayDelegate();

      if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
        switch (playDelegate.getPlayState()) {
          case PLAYING:
            playDelegate.pause();
            break;
          case PAUSED:
            playDelegate.play();
            break;
          case RESET: // The content can no longer be played so we need to stop the service
            stopSelf();
            break;
          default:
            break;
        }
      } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
        playDelegate.play();
      } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
        playDelegate.pause();
      } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
        updatePlayState();
      } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
        playDelegate.reset();
        // Clearing the manager makes any later restart find no playable and stop at once.
        _mediaPlaybackManager.setBackgroundAudioPlayable(null);
        stopSelf();
      }
    }

    return START_STICKY; // Recreate the Service until it's told to stop
  }

  @Override
  public IBinder onBind(Intent intent) { return null; } // Not used
}
