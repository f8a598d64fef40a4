/*
 * Ties the opt-in pieces to the activity lifecycle of the whole application. The constructor
 * registers these callbacks and asks the subscription service to resend any pending opt status, so
 * building the object is enough to start both. After that, every resumed activity is checked for a
 * missing answer, and every pause removes the dialog.
 */
package com.dalrodex.optin.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Menu;

import com.dalrodex.optin.dialog.OptInDialog;
import com.dalrodex.optin.dialog.OptOutMenu;
import com.dalrodex.optin.dialog.SubscriptionService;
import com.dalrodex.utils.Inject;

/**
 * Joins the opt-in parts: resends an answer that did not reach the server, shows the opt-in
 * dialog on the next activity that resumes while no answer is stored, and puts the opt-out item
 * in a settings menu.
 */
public class OptinManager implements Application.ActivityLifecycleCallbacks {

    private final SubscriptionService mSubscriptionService;
    private final OptInDialog mOptInDialog;
    private final OptOutMenu mOptOutMenu;

    @Inject
    public OptinManager(Application application, SubscriptionService subscriptionService,
            OptInDialog optInDialog, OptOutMenu optOutMenu) {
        mSubscriptionService = subscriptionService;
        mOptInDialog = optInDialog;
        mOptOutMenu = optOutMenu;
        // Registered for the application's whole life, so this object and the parts it holds live
        // as long as the application.
        application.registerActivityLifecycleCallbacks(this);
        mSubscriptionService.sendScheduledOptStatusIfNeed();
    }

    public void addOptOutToOptionMenu(Menu menu, Activity activity) {
        mOptOutMenu.addMenuItem(menu, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Checked on every resume, so a dialog dismissed by a pause comes back on the next resume
        // for as long as shouldDisplayDialog stays true.
        if (mSubscriptionService.shouldDisplayDialog()) {
            mOptInDialog.show(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The dialog belongs to the activity that showed it.
        mOptInDialog.dismiss();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
