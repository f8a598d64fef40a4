/*
 * Checks that init fills the game's repositories from bootstrap assets and the server, logs the
 * user in, and leaves a user record on the server. The repositories are read through the MoDi
 * injector the SDK fills, and the server's request log through receivedPaths.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalrodex.utils.MoDi;

import org.junit.Test;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;

public class InitSyncTest extends ExampleGameCase {

    @Test
    public void initBootstrapsAndSyncsFromTheBackEnd() throws Exception {
        assertNotNull(startGame());
        MoDi injector = MoDi.getInjector(mApp);

        // The bootstrap assets and the server agree on the four games; the server alone has the
        // Speedster mission, so it is there only if the sync reached the server.
        assertEquals(4, injector.getInstance(IAppRepository.class).getAll().size());
        // Looked up by this game's own package name.
        assertNotNull(injector.getInstance(IAppRepository.class).getByPackage("com.norrolio.examplegame"));
        assertTrue(injector.getInstance(IMissionRepository.class).getAll().stream()
                .anyMatch(mission -> mission.getBadgeId().equals("example_speedster")));
        // Matched by method and path exactly as receivedPaths formats them.
        assertTrue(receivedPaths().contains("GET /users/login"));
        String userId = DalrodexSdk.getAccountService().getCurrentUserSession().getUserId();
        // Non-null means the server holds a record under the session's user id.
        assertNotNull(sBackend.getUser(userId));
    }
}
