/*
 * Pauses the game, then finishes and destroys it, and checks that each step runs a user-data sync
 * that posts to the server and logs its success analytics line. A listener records which sync
 * adapters start. The server's request log is cleared before each step, so each check sees only
 * that step's requests.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncListener;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;

public class LifecycleSyncTest extends ExampleGameCase {

    @Test
    public void pauseAndExitSyncReachTheBackEndAndReportSuccess() throws Exception {
        startGame();
        final List<Class<?>> startedAdapters = new ArrayList<>();
        // Added after startGame, so adapters that ran during init are not recorded.
        DalrodexSdk.getSyncService().addListener(new AdapterStartListener(startedAdapters));

        sBackend.clearRequests();
        mGame.pause();
        // Waits up to 60 s for the suspend sync's success line.
        mHost.runUntil(() -> analyticsLogged("Sync/Suspend/Success/conn="), 60000);
        assertTrue(receivedPaths().contains("POST /users/update"));
        // A game that is not the standalone console blocks UserDataUp: its adapter never runs.
        assertTrue(startedAdapters.contains(UserDataDownSyncAdapter.class));
        assertFalse(startedAdapters.contains(UserDataUpSyncAdapter.class));

        sBackend.clearRequests();
        // Calling finish, then stop and destroy, takes the activity through its exit, which is
        // followed by the Exit sync.
        mGame.get().finish();
        mGame.stop().destroy();
        mHost.runUntil(() -> analyticsLogged("Sync/Exit/Success/conn="), 60000);
        assertTrue(receivedPaths().contains("POST /users/update"));
    }

    /**
     * Matches by prefix, so "Sync/Suspend/" in CoinsTest accepts any outcome, while the prefixes
     * here require Success. The line must start with "analytics: " and be logged under the
     * RemoteLogger tag.
     */
    static boolean analyticsLogged(String prefix) {
        return ShadowLog.getLogsForTag("RemoteLogger").stream()
                .anyMatch(item -> item.msg.startsWith("analytics: " + prefix));
    }

    /**
     * Records only adapter starts, in the order they happen. The other callbacks do nothing.
     */
    private static class AdapterStartListener implements SyncListener {
        private final List<Class<?>> mStarted;

        AdapterStartListener(List<Class<?>> started) {
            mStarted = started;
        }

        @Override public void onAdapterStart(int syncId, Class<?> adapterType) { mStarted.add(adapterType); }
        @Override public void onSyncStarted(int syncId) { }
        @Override public void onSyncSuccess(int syncId) { }
        @Override public void onSyncFailure(int syncId) { }
        @Override public void onSyncTimeout(int syncId) { }
        @Override public void onAdapterSuccess(int syncId, Class<?> adapterType) { }
        @Override public void onAdapterFailure(int syncId, Class<?> adapterType) { }
    }
}
