/*
 * Controller contract for the game page, joining view binding with handling of that view's
 * listener events.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.IGamePageView;

public interface IGamePageController extends
		IController<IGamePageView>,
		IGamePageView.Listener
{

}
