package norrolio.common.services.notifications;

import com.norrolio.notifications.IGameNotification;
import com.dalrodex.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norrolio.gameconsole.common.StringUtils;

/**
 * Game notification.
 */
public final class GameNotification implements IGameNotification {
	/**
	 * Notification title.
	 */
	private final String mTitle;
	/**
	 * Notification message text.
	 */
	private final String mMsg;
	/**
	 * Notification package names.
	 */
	private final List<String> mPackageNames;
	/**
	 * Notification conditions.
	 */
	private final List<String> mConditions;
	/**
	 * Notification actions.
	 */
	private final List<String> mActions;
	/**
	 * Notification Promotion page URL.
	 */
	private final String mPromotionUrl;
	/**
	 * Notification icon path.
	 */
	private final String mIcon;
	/**
	 * Notification URL.
	 */
	private final String mUrl;
	
	/**
	 * Notification id (for in game notifications)
	 */
	private final String mId;
	
	/**
	 * Notification setting for in game notifications
	 */
	private final boolean mRemoveOnLaunch;
	
	/**
	 * Is this an in game notification (this value should not come from the server)
	 */
	private final boolean mIngameNotification;
	
	/**
	 * Game notification hash code.
	 */
	private int mHashCode = 0;
	/**
	 * Constructor.
	 * @param title notification title.
	 * @param msg notification message text.
	 * @param packageNames notification packages.
	 * @param conditions notification conditions.
	 * @param actions notification actions.
	 * @param promotionUrl notification promotion page URL.
	 * @param icon notification icon name.
	 * @param url notification URL.
	 */
	public GameNotification(final String title, final String msg, final List<String> packageNames, final List<String> conditions, final List<String> actions, final String promotionUrl, final String icon, final String url) {
		// Notifications built this way have no id, are not removed on launch and are not in-game.
		this(title, msg, packageNames, conditions, actions, promotionUrl, icon, url, null, false, false);
	}
	
	/**
	 * Constructor.
	 * @param title notification title.
	 * @param msg notification message text.
	 * @param packageNames notification packages.
	 * @param conditions notification conditions.
	 * @param actions notification actions.
	 * @param promotionUrl notification promotion page URL.
	 * @param icon notification icon name.
	 * @param url notification URL.
	 * @param id notification id.
	 * @param removeOnLaunch should the notification be removed when it's touched.
	 * @param isIngameNotification true if this is an IN game notification. false otherwise.
	 */
	public GameNotification(final String title, final String msg, final List<String> packageNames, final List<String> conditions, final List<String> actions, final String promotionUrl, final String icon, final String url, final String id, final boolean removeOnLaunch, final boolean isIngameNotification) {
		mTitle = title;
		mMsg = msg;
		// The lists are copied, so later changes to the caller's lists do not affect this
		// notification. A null list throws NullPointerException here.
		mPackageNames = new ArrayList<String>(packageNames);
		mConditions = new ArrayList<String>(conditions);
		mActions = new ArrayList<String>(actions);
		mPromotionUrl = promotionUrl;
		mIcon = icon;
		mUrl = url;
		mId = id;
		mRemoveOnLaunch = removeOnLaunch;
		mIngameNotification = isIngameNotification;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getTitle() {
		return mTitle;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMessage() {
		return mMsg;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<String> getConditions() {
		// Read-only view over the private copy.
		return Collections.unmodifiableList(mConditions);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<String> getPackageNames() {
		return Collections.unmodifiableList(mPackageNames);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getUrl() {
		return mUrl;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getIconName() {
		return mIcon;
	}
	
	/**
	 * @return the notification id, or null if the notification has no id.
	 */
	public final String getId() {
		return mId;
	}
	
	/**
	 * @return true if the notification should be removed from the panel when it is touched
	 */
	public final boolean getRemoveOnLaunch() {
		return mRemoveOnLaunch;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<String> getActions() {
		return Collections.unmodifiableList(mActions);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getPromotionUrl() {
		return mPromotionUrl;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		// A cached value of 0 means "not computed yet". A string whose hash really is 0 is
		// therefore rebuilt on every call.
		if (mHashCode == 0) {
			synchronized (this) {
				if (mHashCode == 0) {
					// The key joins package names, conditions, actions and icon in that order.
					// Title, message, URLs, id and flags are not part of it. For example, ["a"],
					// ["b"], ["c"] and icon "d" give "abcd".
					final StringBuilder sb = new StringBuilder();
					for (final String name : mPackageNames) {
						sb.append(name);
					}
					for (final String cond : mConditions) {
						sb.append(cond);
					}
					for (final String action : mActions) {
						sb.append(action);
					}
					// A null icon appends the text "null".
					sb.append(mIcon);
					mHashCode = sb.toString().hashCode();
				}
			}
		}
		return 0;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(final Object o) {
		// Compares icon, URL, title, message, promotion URL and the three lists. Id,
		// removeOnLaunch and the in-game flag are ignored.
		boolean retVal = false;
		if (o == null) {
			retVal = false;
		} else if (o instanceof GameNotification) {
			final GameNotification other = (GameNotification) o;
			retVal = StringUtils.nullOrEquals(mIcon, other.mIcon) &&
					 StringUtils.nullOrEquals(mUrl, other.mUrl) &&
					 StringUtils.nullOrEquals(mTitle, other.mTitle) &&
					 StringUtils.nullOrEquals(mMsg, other.mMsg) &&
					 StringUtils.nullOrEquals(mPromotionUrl, other.mPromotionUrl) &&
					 CollectionUtils.collectionsEqual(mPackageNames, other.mPackageNames) &&
					 CollectionUtils.collectionsEqual(mConditions, other.mConditions) &&
					 CollectionUtils.collectionsEqual(mActions, other.mActions);
		}
		return retVal;
	}
	
	/**
	 * Returns the same field as getIconName.
	 */
	public final String getIcon() {
		return mIcon;
	}

	@Override
	public boolean isIngameNotification() {
		// Set only through the full constructor; the short constructor always passes false.
		return mIngameNotification;
	}
}
