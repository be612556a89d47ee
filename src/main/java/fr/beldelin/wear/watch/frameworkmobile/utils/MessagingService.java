/*
 * Turns received Firebase messages that carry a notification payload into a local notification
 * whose tap opens the app's config activity. Nothing is shown while the user has turned
 * notifications off through NotificationHelper.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * Shows the messages of the "watchface" topic as notifications of the app, opening it when tapped,
 * while the config screen's notification switch is on.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    private static final String CHANNEL_ID = "watchface";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages have no Notification part and are dropped. Everything is dropped
        // while the preference is off.
        if (notification == null || !new NotificationHelper().isActivated()) {
            Logger.d(TAG, "onMessageReceived: not shown");
            return;
        }
        AbstractMobileApplication app = AbstractMobileApplication.getInstance();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add a second one, so this can run on
        // every message.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.mobNotifications),
                NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 0 with the same intent each time, so every message points at the same
        // config-activity PendingIntent.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, app.getConfigClass()), PendingIntent.FLAG_IMMUTABLE);
        // The notification id is always 0, so a new message replaces the one still shown.
        // Auto-cancel removes it once tapped.
        manager.notify(0, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(app.getPreviewIcon())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
