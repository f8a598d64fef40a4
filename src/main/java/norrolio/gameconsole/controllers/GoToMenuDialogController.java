/*
 * Declares the controller for the go-to-menu dialog, which also handles the view's events and
 * reports how the dialog closed by passing a Result to a close listener.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.GoToMenuDialogView;

public interface GoToMenuDialogController extends IController<GoToMenuDialogView>, GoToMenuDialogView.Listener {

    public interface OnCloseListener {
        void onClose(Result action);
    }

    public enum Result {
        /**
         * Implies no action has been taken
         */
        None, 
        MoreMissions, 
        MoreMissionsInOtherGames, 
        ReturnToGame, 
        MoreGames;
    }

    public abstract void setOnCloseListener(OnCloseListener coloListener);
}
