/*
 * Sets up the downward user-data sync adapter. It passes every injected service unchanged to
 * UserDataSyncAdapterBase, sets the adapter type to ReadWrite and reports the name "userDataDown".
 * MissionsSyncAdapter gets this class from the injector to look up, and remove, unlocked missions
 * whose mission data did not exist yet.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

public class UserDataDownSyncAdapter extends UserDataSyncAdapterBase {
    @Inject
    public UserDataDownSyncAdapter(
            Context context,
            IConnectivityMonitor connMon,
            IAwardsManager awardsManager,
            IMissionRepository missionRepo,
            IHttpClientFactory httpFactory,
            IAppManager appManager,
            TutorialStateRepo gtStateRepo, BootstrapService bootstrapService){
        super(context,
                connMon, awardsManager, missionRepo, httpFactory, appManager, gtStateRepo, bootstrapService);

        if(Ln.isVerboseEnabled()){
            Ln.v("UserDataDownSyncAdapter created");
        }
        // Assigned after the base constructor has run, so this value replaces any type that the
        // base class set.
        mAdapterType = SyncAdapterType.ReadWrite;
    }

    @Override
    public String getAdapterName() {
        return "userDataDown";
    }
}
