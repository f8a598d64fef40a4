/*
 * Closes the opt-in view and records an opt-in with the subscription service, without a callback;
 * setView must run before onApprovalClick.
 */
package com.dalrodex.optin.dialog;

import com.dalrodex.utils.Inject;

public class OptInDialogController {
	private SubscriptionService mSubscriptionService;
	private IOptInDialog mView;

	@Inject
	public OptInDialogController(SubscriptionService subscriptionService) {
		mSubscriptionService = subscriptionService;
	}

	public void setView(IOptInDialog view) {
		mView = view;
	}

	public void onApprovalClick() {
		mView.dismiss();
		mSubscriptionService.updateUserState(true, null);
	}
}
