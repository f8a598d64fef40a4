package com.norrolio.notifications;

/**
 * Read-only description of one notification, handed to the manager for scheduling.
 */
public interface IGameNotification {

	String getTitle();

	String getMessage();

	String getUrl();

	String getId();

    boolean getRemoveOnLaunch();
    String getIconName();



}
