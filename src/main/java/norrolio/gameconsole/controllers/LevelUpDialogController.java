/*
 * Controller contract for the level-up dialog: it is filled from a LevelUpMessage, passes close
 * and next presses to award-dialog listeners, can be told no messages remain, and takes a Facebook
 * network for sharing.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.LevelUpDialogView;

public interface LevelUpDialogController extends IController<LevelUpDialogView>
{
	void setDialogContent(LevelUpMessage message);

    void setOnCloseListener(AwardDialogController.OnCloseListener onCloseListener);
	
	void setNextKeyClickListener(AwardDialogController.NextButtonClickListener listener);
	
	void notifyNoMoreMessages();
	
	void setSocialNetwork(FacebookSocialNetwork socialNetwork);
}
