/*
 * Contract for saving and reading the opt-in choice, deciding whether the dialog should show, and
 * resending a pending status.
 */
package com.dalrodex.optin.dialog;

public interface SubscriptionService {

    boolean shouldDisplayDialog();

    void updateUserState(boolean optInState,
                         SubscriptionCallback registrationCallback);

    boolean getOptInStatus();

    void sendScheduledOptStatusIfNeed();

    public interface SubscriptionCallback {
        void onRegistrationCompleted(boolean success, String error);
    }

}
