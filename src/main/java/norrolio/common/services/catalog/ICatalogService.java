package norrolio.common.services.catalog;

import android.content.Intent;

/**
 *  Used to return {@link Intent} for various catalog operations.
 */
public interface ICatalogService {
	/**
	 * The extra id used by play:Scape SDK to pass the target activity class name.
	 */
	String TARGET_ACTIVITY_EXTRA = "target.activity";
	/**
	 * Called to tell if the given package name is part of play:Scape catalog.
	 * @param packageName package name to check.
	 * @return true if the given packageName is part of the platform catalog, false otherwise.
	 */
	boolean isAppInCatalog(final String packageName);
	/**
	 * Called to get the {@link Intent} responsible for opening the given app's game page within play:Scape catalog.
	 * @param packageName package name to check.
	 * @param launchEvent launch event used to identify the source of the launch when a game page launch is initiated from within a game.
	 * @return {@link Intent} responsible for opening the given app's game page within play:Scape catalog.
	 */
	Intent getGamePageIntent(final String packageName, final String launchEvent);
	/**
	 * Called to get the {@link Intent} responsible for opening the given promotion page.
	 * @param promotionUrl url to open within the promotion activity.
	 * @return {@link Intent} responsible for opening the given promotion page.
	 */
	Intent getPromotionPageIntent(final String promotionUrl);
	/**
	 * Called to get the primary {@link Intent} responsible for opening play:Scape catalog.
	 * @return {@link Intent} responsible for opening play:Scape catalog.
	 */
	Intent getCatalogIntent();
	
	/**
	 * Called to get the {@link Intent} for the target activity passed in the launch intent.
	 * <p/>
	 * The target activity is identified by the class name stored in the {@link #TARGET_ACTIVITY_EXTRA} extra.
	 * If there is no such extra, the class is not one of the catalog activities passed by this service,
	 * or the class cannot be found, null is returned.
	 * @param launchIntent Intent which may carry a target activity.
	 * @return {@link Intent} for the target activity, or null.
	 */
	Intent getTargetIntentFromLaunchIntent(final Intent launchIntent);	
}
