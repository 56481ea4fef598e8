package im.tower.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Target of a push notification's "mark as read" action (UMengPusher): removes the notification
 * TowerNotification posted under the topic's obfuscated id, with the unread lines it kept for it.
 * No web call marks the notification read: the code names no endpoint for it.
 */
public class MarkAsReadService extends IntentService {

    public MarkAsReadService() {
        super("MarkAsReadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // 0 when the extra is missing. Only a notification posted under id 0 would then be
        // cancelled.
        int id = intent.getIntExtra("obfuscated_topic_id", 0);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on the IntentService worker thread, so the synchronous commit below does not block
        // the UI.
        notificationManager.cancel(id);
        // TowerNotification keeps the unread lines of each id in the "Notifications" prefs
        getSharedPreferences("Notifications", Context.MODE_PRIVATE).edit().remove(String.valueOf(id)).commit();
    }
}
