/*
 * Controller contract for the mission-completed dialog: it is filled from a
 * MissionCompletedMessage, passes close and next presses to award-dialog listeners, can be told no
 * messages remain, and takes a Facebook network for sharing.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public interface MissionCompletedDialogController extends
		IController<MissionCompletedDialogView>
{
	void setDialogContent(MissionCompletedMessage message);

    void setOnCloseListener(AwardDialogController.OnCloseListener onCloseListener);

	void setNextKeyClickListener(AwardDialogController.NextButtonClickListener listener);
	
	void notifyNoMoreMessages();
	
	void setSocialNetwork(FacebookSocialNetwork socialNetwork);
}
