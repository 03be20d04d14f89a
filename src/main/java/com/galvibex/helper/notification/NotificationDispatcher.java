package com.galvibex.helper.notification;

import android.content.Context;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.CommunicationEntity;

public interface NotificationDispatcher {
    /**
     * Posts or replaces notification notificationId for entity; type selects the text and actions,
     * count is the unread total for that type.
     */
    void showNotification(int notificationId, CommunicationEntity entity, int type, int count, UberSocialApplication application);

    /** Cancels notifications by ids */
    void cancelNotifications(Context context, int[] idArray);

    /** Clears notification from system notifications by id and resets the count for its type */
    void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, int notificationId, Context context);
}
