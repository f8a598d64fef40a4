/*
 * Broadcast receiver that reschedules periodic sync on every broadcast and, in debug builds,
 * handles a FORCE_SYNC action. For that action it parses a comma-separated "adapters" extra into
 * sync adapter categories, allows sync of those, and starts an immediate sync tagged with a random
 * id. A one-off SyncListener waits for that id to succeed, fail or time out, then may disallow
 * again the categories blocked beforehand, and removes itself.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;

public class ConnectivityChangedReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Runs before any action check, so every received broadcast reschedules sync.
    DalrodexSdk.schedulePeriodicSync(context);
    if (Ln.isDebugEnabled())
    {
      Ln.d("Dalrodex wake up!");
    }
    if (DalrodexSdk.isDebug() && "FORCE_SYNC".equals(intent.getAction()))
    {
      // invocation form:
      // "-a FORCE_SYNC -e adapters <CATEGORY>[,<CATEGORY>...]"
      String adapters = intent.getStringExtra("adapters");
      if (adapters != null)
      {
        String[] listOfAdapters = adapters.split(",");
        final ArrayList<SyncAdapterCategory> categoriesToAllow = new ArrayList<SyncAdapterCategory>();
        // Each name must match an enum constant exactly, since split does not trim; in "A,B" an
        // unknown or space-padded name is logged and skipped, leaving one allowed category.
        for (String adapterCategoryStr : listOfAdapters)
        {
          try
          {
            SyncAdapterCategory adapterCategory = SyncAdapterCategory.valueOf(adapterCategoryStr);
            categoriesToAllow.add(adapterCategory);
          }
          catch (Throwable t)
          {
            Ln.w("The adapter category: %s is invalid", adapterCategoryStr);
          }
        }

        final SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);
        // Sized exactly to the list, so toArray fills this array and its length equals the count
        // of valid categories.
        SyncAdapterCategory[] arr = new SyncAdapterCategory[categoriesToAllow.size()];

        // Taken before allowSyncOf so the earlier blocked set is still known when restoring.
        final List<SyncAdapterCategory> blockedCategories = syncService.getBlockedCategories();
        syncService.allowSyncOf(categoriesToAllow.toArray(arr));

        // With no valid category, no listener is added and no sync is started.
        if (arr.length > 0)
        {
          // The random id lets the listener ignore completion events of other syncs.
          final int mySyncId = new Random().nextInt();
          syncService.addListener(new SyncListener()
          {
            private void restorePrevCategories()
            {
              // The earlier blocked categories are disallowed again only when the current blocked
              // list equals the parsed category list under CollectionUtils.collectionsEqual;
              // otherwise nothing changes.
              if (CollectionUtils.collectionsEqual(categoriesToAllow, syncService.getBlockedCategories()))
              {
                SyncAdapterCategory[] blockedCategoriesArray = new SyncAdapterCategory[blockedCategories.size()];
                syncService.disallowSyncOf(blockedCategories.toArray(blockedCategoriesArray));
              }
            }

            @Override
            public void onSyncStarted(int syncId)
            {
            }

            @Override
            public void onSyncSuccess(int syncId)
            {
              // Each terminal callback for this sync restores categories and then unregisters the
              // listener.
              if (syncId == mySyncId)
              {
                restorePrevCategories();
                syncService.removeListener(this);
              }
            }

            @Override
            public void onSyncFailure(int syncId)
            {
              if (syncId == mySyncId)
              {
                restorePrevCategories();
                syncService.removeListener(this);
              }
            }

            @Override
            public void onSyncTimeout(int syncId)
            {
              if (syncId == mySyncId)
              {
                restorePrevCategories();
                syncService.removeListener(this);
              }
            }

            @Override
            public void onAdapterStart(int syncId, Class<?> adapterClass)
            {
            }

            @Override
            public void onAdapterSuccess(int syncId, Class<?> adapterClass)
            {
            }

            @Override
            public void onAdapterFailure(int syncId, Class<?> adapterClass)
            {
            }
          });
          // The listener is registered before syncNow so a completion for mySyncId cannot arrive
          // unobserved.
          syncService.syncNow(mySyncId, true, Integer.MAX_VALUE);
        }
      }
    }
  }

}
