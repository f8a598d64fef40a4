/*
 * Shows a blocking progress view and asks the SDK to sync user data for the notification category,
 * adding promotions when the app is not standalone. Whether the sync succeeds, fails or times out,
 * the matching callback closes the progress and logs an analytics tag with the outcome and the
 * connection type. The lifecycle hooks are empty, so the only state is what the setters and the
 * injected constructor store. setView and setOwnerActivity must run before triggerSync, which
 * dereferences mView and hands mParentActivity to the view.
 */
package norrolio.gameconsole.controllers.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Arrays;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Holds the view and owner activity from the setters, plus the injected context and analytics used
 * when a sync finishes.
 */
public class UserDataSyncControllerImpl implements UserDataSyncController {

    private final Context mContext;
    private IUserDataSyncView mView;
    private Activity mParentActivity;
    private IAnalytics mAnalytics;

    @Inject
    public UserDataSyncControllerImpl(Context context, IAnalytics analytics) {
        mContext = context;
        mAnalytics = analytics;
    }

    @Override
    public void onCreate(Bundle creationArgs) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
    }

    @Override
    public void onOrientationChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setOwnerActivity(Activity activity) {
        mParentActivity = activity;
    }

    @Override
    public void setView(IUserDataSyncView view) {
        mView = view;
    }

    @Override
    public void triggerSync() {
        // The three callbacks differ only in the outcome part of the analytics tag, Success,
        // Failure or Timeout. Each one closes the progress opened below before logging.
        Runnable resumeSyncSuccess = new Runnable() {

            @Override
            public void run() {
                // hide blocking UI:
                mView.closeProgress();

                StringBuilder adaptersStatues = new StringBuilder();
                // Builds a tag such as "Sync/Resume/Success/conn=" followed by whatever
                // AndroidUtils.getConnectionType returns for the stored context.
                adaptersStatues.append("Sync/Resume/Success").append("/conn=").append(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };

        Runnable resumeSyncFailure = new Runnable() {
            @Override
            public void run() {
                // hide blocking UI:
                mView.closeProgress();

                StringBuilder adaptersStatues = new StringBuilder();
                adaptersStatues.append("Sync/Resume/Failure").append("/conn=").append(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };

        Runnable resumeSyncTimeout = new Runnable() {
            @Override
            public void run() {
                // hide blocking UI:
                mView.closeProgress();

                StringBuilder adaptersStatues = new StringBuilder();
                adaptersStatues.append("Sync/Resume/Timeout").append("/conn=").append(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };

        // The progress is shown before the request is issued, so any callback's closeProgress
        // comes after it even if the SDK calls back at once.
        mView.displayProgress(mParentActivity);
        if (Ln.isDebugEnabled()) {
            Ln.d("Syncing upon resume...timeout set to: %d sec", DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS);
        }

        // A standalone app syncs only Notifications. Otherwise Promotions is requested as well.
        if(!DalrodexSdk.isStandalone(mContext)){
            // The timeout is set in seconds but passed in milliseconds, so a setting of 10 seconds
            // becomes 10000.
            DalrodexSdk.requestUserSync(false, Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions),
                    resumeSyncSuccess, resumeSyncFailure, resumeSyncTimeout, (DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000));
        } else {
            DalrodexSdk.requestUserSync(false, Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications),
                    resumeSyncSuccess, resumeSyncFailure, resumeSyncTimeout, (DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000));
        }
    }

}
