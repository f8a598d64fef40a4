package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.AwardDialogView;

/**
 * A controller for the mission update / award dialogs view, which interacts between the view
 * and the rest of the application according to MVC.
 */
public interface AwardDialogController<TView extends AwardDialogView> extends IController<TView>, AwardDialogView.Listener {

    /**
     * Sets a Listener to this controller, which get called when events occurs.
     */
    interface NextButtonClickListener {
        /**
         * When a click has occured on the "Next" button.
         */
        public void onClick();
    }

    interface OnCloseListener {
        public void onClose(boolean stopShowingAwards);
    }

    /**
     * Notifies the controller that the last message has been 'seen' so that it can close itself.
     */
    public void notifyNoMoreMessages();

    public void setNextKeyClickListener(NextButtonClickListener listener);

}
