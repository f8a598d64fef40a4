/*
 * Saves the opt-in answer in private shared preferences and pushes it to a server as a boolean
 * tag. updateUserState marks the dialog as answered, stores the choice, and starts an AsyncTask
 * that builds a TagTask off the main thread and hands it to the injected executor.
 * onSubscritionCompleted is that task's delegate. On failure it schedules the value for resending;
 * on success it clears the schedule and calls the caller's callback. sendScheduledOptStatusIfNeed
 * replays any scheduled value.
 */
package com.dalrodex.optin.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.services.opt.TagResponse;
import com.dalrodex.services.opt.TagTask;
import com.dalrodex.utils.Inject;

import java.util.concurrent.Executor;

import norrolio.common.services.analytics.IAnalytics;

public class SubscriptionServiceImpl implements SubscriptionService,
        TagTask.TagTaskDelegate {

    private final String SUBSCRIBE_TAG_NAME = "Dalrodex_Subscriber";

    private final String OPT_IN_USER_STATUS_KEY_NAME = "OptIn.UserStatus";
    private final String OPT_IN_USER_DID_AGREE_WITH_OPT_KEY_NAME = "OptIn.UserDidAgreeWithOpt";
    private final String OPT_IN_SEND_SCHEDULED_OPT_STATUS = "OptIn.SendScheduledStatus";

    /**
     * Values stored under the scheduled-status key; NONE is also the default when nothing has been
     * scheduled.
     */
    private final int SCHEDULED_STATUS_NONE = -1;
    private final int SCHEDULED_STATUS_OPTOUT = 0;
    private final int SCHEDULED_STATUS_OPTIN = 1;

    private Context mContext;
    private SharedPreferences mPreferences;

    private IAnalytics mAnalytics;

    /**
     * The constructor overwrites this initial true with the saved agree flag, so on a fresh
     * install it is false and shouldDisplayDialog returns true.
     */
    private boolean mOptAnswerStored = true;

    /**
     * Only the callback from the latest updateUserState is kept, even for an earlier request that
     * is still running.
     */
    private SubscriptionCallback mRegistrationCallback;

    private Executor mExecutor;

    @Inject
    public SubscriptionServiceImpl(Context context, IAnalytics analytics, Executor executor) {
        mContext = context;
        mExecutor = executor;
        mAnalytics = analytics;

        mPreferences = context.getSharedPreferences(context.getPackageName()
                .concat(".OptSettings"), Context.MODE_PRIVATE);
        mOptAnswerStored = isUserAgreedWithOptInDialog();
    }

    @Override
    public boolean shouldDisplayDialog() {
        return !mOptAnswerStored;
    }

    @Override
    public void updateUserState(boolean optInState, SubscriptionCallback registrationCallback) {
        mRegistrationCallback = registrationCallback;

        // The answered flag and the choice are written in one synchronous commit before the remote
        // request starts.
        mOptAnswerStored = true;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(OPT_IN_USER_DID_AGREE_WITH_OPT_KEY_NAME, true);
        editor.putBoolean(OPT_IN_USER_STATUS_KEY_NAME, optInState);
        editor.commit();

        remoteSubscribe(optInState);
    }

    private boolean isUserAgreedWithOptInDialog() {
        return mPreferences.getBoolean(OPT_IN_USER_DID_AGREE_WITH_OPT_KEY_NAME, false);
    }

    @Override
    public boolean getOptInStatus() {
        return mPreferences.getBoolean(OPT_IN_USER_STATUS_KEY_NAME, false);
    }

    private void remoteSubscribe(boolean optInState) {
        TagTaskBuilder task = new TagTaskBuilder(optInState);
        task.execute();
    }

    @Override
    public void onSubscritionCompleted(TagTask task, TagResponse response) {
        // A null response and a failed status are handled alike: both log an error and schedule
        // the value for resending.
        if (response == null) {
            mAnalytics.logAnalytics(String.format("/OptIn/Result=%s/ErrorMessage=%s",
                    false,
                    "Error occured while perform request or parsing response"));
            // The task's "value" entry picks the scheduled status: true gives OPTIN, anything else
            // OPTOUT.
            setScheduleSendingOptInStatus(((Boolean) task.getValue("value")) == true
                    ? SCHEDULED_STATUS_OPTIN
                    : SCHEDULED_STATUS_OPTOUT);
        } else if (!response.getStatus()) {
            mAnalytics.logAnalytics(String.format("/OptIn/Result=%s/ErrorMessage=%s",
                    false,
                    "Error occured while perform request. Server return failed status."));
            setScheduleSendingOptInStatus(((Boolean) task.getValue("value")) == true
                    ? SCHEDULED_STATUS_OPTIN
                    : SCHEDULED_STATUS_OPTOUT);
        } else {
            // the status reached the server, nothing left to resend
            setScheduleSendingOptInStatus(SCHEDULED_STATUS_NONE);
            // The callback fires only on success; failures are never reported to it.
            if (mRegistrationCallback != null) {
                mRegistrationCallback.onRegistrationCompleted(true, "");
            }
        }
    }

    private void setScheduleSendingOptInStatus(int sendingValue) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(OPT_IN_SEND_SCHEDULED_OPT_STATUS, sendingValue);
        editor.commit();
    }

    @Override
    public void sendScheduledOptStatusIfNeed() {
        int status = getScheduleSendingOptStatus();
        Log.e("KDG", "status = " + status);
        // The resend goes through the same path, so a new failure schedules the value again and a
        // success clears it.
        if (status != SCHEDULED_STATUS_NONE)
            remoteSubscribe(status == SCHEDULED_STATUS_OPTIN ? true : false);
    }

    private int getScheduleSendingOptStatus() {
        return mPreferences.getInt(OPT_IN_SEND_SCHEDULED_OPT_STATUS, SCHEDULED_STATUS_NONE);
    }

    private class TagTaskBuilder extends AsyncTask<Void, Void, TagTask.Builder> {
        private boolean mSubscribed;

        public TagTaskBuilder(boolean subscribed) {
            mSubscribed = subscribed;
        }

        @Override
        protected TagTask.Builder doInBackground(Void... params) {
            TagTask.Builder builder = new TagTask.Builder(mContext);

            builder.setName(SUBSCRIBE_TAG_NAME);
            builder.setType(TagTask.Type.BOOL);
            builder.setValue(mSubscribed);
            String userId = AdvertiserIdGetter.getAdvertiserId(mContext);
            builder.setUserId(userId);
            builder.setTaskDelegate(SubscriptionServiceImpl.this);

            return builder;
        }

        @Override
        protected void onPostExecute(TagTask.Builder result) {
            // Back on the main thread, the built task runs on the injected executor and reports to
            // this service.
            mExecutor.execute(result.build());
        }
    }

}
