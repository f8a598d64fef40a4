package norrolio.gameconsole.controllers;

import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;

/**
 * A controller for the game dialog view, which interacts between the view and the rest of the application according to MVC.
 */
public interface GameDialogController extends IController<GameDialogView> {

    /*
     * Inform the controller about the social network host.
     */
    public void setSocialNetwork(FacebookSocialNetwork socialNetwork);

    /**
    * Init Game Dialog.
     */
    void initializeGameDialog();
}
