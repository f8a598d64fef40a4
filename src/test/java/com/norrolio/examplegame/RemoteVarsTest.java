/*
 * Checks that remote vars served by the back-end reach the account service, and that the next sync
 * sends back the ETag of the first /vars reply. The resulting 304 must count as a successful sync
 * and leave StartingLives at 3.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.net.URLConnection;

import backend.BackendServer;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.IAccountService;

@Config(application = FeatureGameApplication.class)
public class RemoteVarsTest extends ExampleGameCase {

    @Test
    public void theServersVarsAnswerTheGameAndTheirETagIsKept() throws Exception {
        startGame();
        IAccountService account = DalrodexSdk.getAccountService();
        // The server's "StartingLives" is kept under its variable version, 1.
        assertEquals(3f, account.getCloudVariable("StartingLives@1"), 0f);
        assertEquals("1.2.0", account.getLatestGameVersion().toString());
        assertTrue(account.isUpdateMandatory());
        BackendServer.Request first = lastVarsRequest();
        // The game is named by its id. The server would also accept its package or short package
        // name.
        assertEquals("1004", first.param("gameId"));

        // The next sync sends the ETag of that reply; the server's not-modified is a success and
        // leaves the vars as they were.
        mGame.pause();
        mHost.runUntil(() -> LifecycleSyncTest.analyticsLogged("Sync/Suspend/Success/"), 60000);
        BackendServer.Request second = lastVarsRequest();
        // A different request object shows the suspend sync did ask for /vars again.
        assertTrue(second != first);
        // The test fetches /vars itself to learn the current ETag. The server makes it from a
        // SHA-1 of the reply body, so while the data is unchanged it equals the first reply's
        // ETag.
        URLConnection vars = new URL(sBackend.getBaseUrl() + "/vars?gameId=1004").openConnection();
        assertEquals(vars.getHeaderField("ETag"), second.headers().get("if-none-match"));
        assertEquals(3f, account.getCloudVariable("StartingLives@1"), 0f);
    }

    /**
     * Returns null when no /vars request was made; otherwise it returns the last one, since
     * getRequests lists the oldest first.
     */
    private static BackendServer.Request lastVarsRequest() {
        BackendServer.Request last = null;
        for (BackendServer.Request request : sBackend.getRequests()) {
            if (request.path().equals("/vars")) {
                last = request;
            }
        }
        return last;
    }
}
