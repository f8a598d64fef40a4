package com.norrolio.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * Schedules alarms for game notifications and cancels them again by string ID.
 */
public interface IGameNotificationsManager {

    /**
     * Schedules a notification alarm for a  game notification
     * @param notification notification description
     * @param offsetMillis offset in milliseconds relative to "now" when alarm should fire
     */
    void scheduleNotificationAlarm(IGameNotification notification, long offsetMillis);

    /**
     *
     * @param id cancels the notification alarm with a given ID
     */
    void cancelNotificationAlarm(String id);

    /**
     * Sets the address the notifications are downloaded from.
     */
    void setUrl(String downloadUri);

    /**
     * Logs the click analytics carried by an intent opened from a notification, if any.
     */
    void reportClickedAnalytics(Intent intent);

    /**
     * Does what a clicked notification's action says, from the intent of the proxy activity.
     */
    void handleProxiedAction(Context context, Intent proxyActivityIntent);
}
