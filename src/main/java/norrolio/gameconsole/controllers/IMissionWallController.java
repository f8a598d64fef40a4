/*
 * Controller contract for the mission wall: it binds its view, handles that view's events,
 * supplies icon provider factories for the wall adapter and re-sorts missions by a chosen order.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

public interface IMissionWallController extends IController<IMissionWallView>, IMissionWallView.Listener,
		MissionWallAdapter.MissionIconProviderFactory
{
	void sortMissions(IAwardsManager.MissionsSortOrder newOrder);
}
