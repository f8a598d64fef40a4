/*
 * Base contract for controllers that are bound to one view type through setView.
 */
package norrolio.gameconsole.controllers;

import norrolio.common.mvc.IView;

public interface IController<TView extends IView> extends Controller {
    void setView(TView view);
}
