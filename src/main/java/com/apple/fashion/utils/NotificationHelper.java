package com.apple.fashion.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.apple.fashion.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton wrapper around the system NotificationManager, so notifications are posted and
 * cancelled through an injected object.
 */
@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        // Uses the application context, so this helper holds no reference to an activity.
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification.Builder getNewBuilder() {
        // Returns a new builder per call, so builders are never shared between notifications.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    /**
     * Helper method to forward to the notification manager notify.
     * @param id The ID of the notification to be displayed. The id can be used to cancel or update the notification.
     */
    public void managerNotify(int id, Notification notification) {
        // Posting again with the same id replaces the earlier notification.
        _notificationManager.notify(id, notification);
    }

    /**
     * Helper method to forward to the notification manager cancel.
     * @param id The ID of the previously posted notification to be removed from the status bar.
     */
    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }
}
