/*
 * Read-only description of one game notification: texts, identifiers, icon, links, and lists of
 * conditions, package names and actions.
 */
package com.norrolio.notifications;

import java.util.List;

public interface IGameNotification {

	String getTitle();

	String getMessage();

	String getUrl();

	String getId();

    boolean getRemoveOnLaunch();
    String getIconName();

	List<String> getConditions();

	List<String> getPackageNames();

	List<String> getActions();

	String getPromotionUrl();

	boolean isIngameNotification();



}
