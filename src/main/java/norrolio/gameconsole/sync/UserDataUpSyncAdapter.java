/*
 * Upload-only sync adapter: it passes all dependencies to the base class and then switches the
 * type to ReadOnly, so a sync posts coin and XP changes and queued missions and saves the
 * baseline, but never writes the server's totals, tutorial state or unlocked missions locally.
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

public class UserDataUpSyncAdapter extends UserDataSyncAdapterBase {
  @Inject
  public UserDataUpSyncAdapter(Context context,
                               IConnectivityMonitor connMon,
                               IAwardsManager awardsManager,
                               IMissionRepository missionRepo,
                               IHttpClientFactory httpFactory,
                               IAppManager appManager,
                               TutorialStateRepo gtStateRepo,
                               BootstrapService bootstrapService)
  {
    super(context, connMon, awardsManager, missionRepo, httpFactory, appManager, gtStateRepo, bootstrapService);
    if(Ln.isVerboseEnabled()) {
      Ln.v("UserDataUpSyncAdapter created");
    }

    // Set after super, replacing the base default of ReadWrite before any sync can run;
    // saveCurrentData then stores the local balances unchanged, so each upload sends only local
    // changes.
    mAdapterType = SyncAdapterType.ReadOnly;
  }
  
  /**
   * Fixed name "userDataUp" for this adapter.
   */
  public String getAdapterName() {
    return "userDataUp";
  }
}
