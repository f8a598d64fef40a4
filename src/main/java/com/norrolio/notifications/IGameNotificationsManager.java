package com.norrolio.notifications;

/**
 * Schedules alarms for game notifications and cancels them again by string ID.
 */
public interface IGameNotificationsManager {

    /**
     * Schedules a notification alarm for a  game notification
     * @param notification notification description
     * @param offsetSeconds offset relative to "now" when alarm should fire
     */
    void scheduleNotificationAlarm(IGameNotification notification, long offsetSeconds);

    /**
     *
     * @param id cancels the notification alarm with a given ID
     */
    void cancelNotificationAlarm(String id);
}
