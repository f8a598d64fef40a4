package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * A base interface for our controllers, which interact between our views and the rest of the game logic.
 * Controllers operate according to the Model-View-Controller pattern, so they encapsulate all of
 * the interaction logic of some maximal independent container (usually it maps an application
 * layer type to a view layer type and vice versa). That way, the actual implementation of a view
 * can change with only minor changes, if at all, to the controller method calls.
 */
public interface Controller {

    /**
     * Will be called by the hosting Activity/Fragment as part of its respective lifecycle.
     *
     * @param creationArgs Will be passed from Activity.onCreate() as-is.
     */
    public void onCreate(Bundle creationArgs);

    /**
     * Will be called by the hosting Activity/Fragment as part of its respective lifecycle.
     */
    public void onResume();

    /**
     * Will be called by the hosting Activity/Fragment as part of its respective lifecycle.
     */
    public void onPause();

    /**
     * Will be called by the hosting Activity/Fragment as part of its respective lifecycle.
     */
    public void onDestroy();

    /**
     * Will be called by the hosting Activity to notify the controller about the view's orientation changing.
     */
    public void onOrientationChanged();

    /**
     * Sets the ActivityControlProvider of this controller, so that it can perform host Activity-releated actions  such as calling to or getting information from the Activity.
     *
     * @param activityControlProvider The provider.
     */
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider);
}
