/*
 * Serves remote vars whose StartingLives value is not a number, then checks that the next sync
 * asks for /vars again without If-None-Match. Before the tests run, the server is replaced by one
 * reading a copy of the default data in which only remote_vars.json differs.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;

@Config(application = FeatureGameApplication.class)
public class RemoteVarsBadReplyTest extends ExampleGameCase {

    @BeforeClass
    public static void varsWhoseValueIsNoNumber() throws Exception {
        // Every data file is copied because the server's constructor reads all of them and throws
        // on a missing one.
        Path data = Files.createTempDirectory("backend");
        for (String name : new File(BackendServer.DEFAULT_DATA_DIR).list()) {
            Files.copy(Paths.get(BackendServer.DEFAULT_DATA_DIR, name), data.resolve(name));
        }
        // Game 1004 gets one var whose Value is a string rather than a number.
        Files.writeString(data.resolve("remote_vars.json"), "{\"1004\": [{\"Name\": \"StartingLives\", \"Value\": \"three\"}]}");
        // The running server is stopped first; the new one binds a free port because 0 is passed.
        sBackend.stop();
        sBackend = new BackendServer(data, 0);
        sBackend.start();
    }

    @Test
    public void varsThatCouldNotBeReadAreFetchedWholeAgain() throws Exception {
        startGame();
        // The reply's ETag is not kept, so the next sync asks for the whole vars again.
        mGame.pause();
        // Awaits the suspend sync's log entry without requiring its Success form, unlike
        // RemoteVarsTest.
        mHost.runUntil(() -> LifecycleSyncTest.analyticsLogged("Sync/Suspend/"), 60000);
        List<BackendServer.Request> vars = sBackend.getRequests().stream()
                .filter(request -> request.path().equals("/vars")).collect(Collectors.toList());
        // There are two /vars requests: the one at start and the one of the suspend sync.
        assertEquals(2, vars.size());
        assertNull(vars.get(1).headers().get("if-none-match"));
    }
}
