/*
 * Links the opt-out menu to the subscription service: it reads the stored status for the checkbox
 * and saves the view's current value on each change. setView must be called before OnStateChanged.
 */
package com.dalrodex.optin.dialog;

import com.dalrodex.utils.Inject;

public class OptOutMenuController {
	private SubscriptionService mSubService;
	private IOptOutMenuView mView;

	@Inject
	public OptOutMenuController(SubscriptionService subService) {
		mSubService = subService;
	}

	public void setView(IOptOutMenuView view) {
		mView = view;
	}

	public void OnStateChanged(){
		mSubService.updateUserState(mView.getOptInStatus(), null);
	}

	public boolean getOptInStatus() {
		return mSubService.getOptInStatus();
	}

}
