package com.norrolio.examplegame;

import android.app.Application;

import com.dalrodex.utils.MoDi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * Starts the example game under Robolectric, its host here, against the back-end stand-in, and
 * prints what came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleGameDevice.class)
public class ExampleGameStart {

    private static BackendServer sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = new BackendServer();
        sBackend.start();
        ExampleGameDevice.sSettings = sBackend.getSettings();
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleGameHost host = new ExampleGameHost(app);
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        host.runUntil(() -> game.get().getInitResult().isDone(), 120000);

        MoDi injector = MoDi.getInjector(app);
        System.out.println("Back end: " + sBackend.getBaseUrl());
        System.out.println("Init result: " + game.get().getInitResult().get());
        System.out.println("Games in the SDK's database:");
        for (norrolio.gameconsole.core.models.Application game1 : injector.getInstance(IAppRepository.class).getAll()) {
            System.out.println("  " + game1.getExternalId() + " " + game1.getName() + " (" + game1.getPackage() + ")");
        }
        System.out.println("Missions in the SDK's database:");
        for (Mission mission : injector.getInstance(IMissionRepository.class).getAll()) {
            System.out.println("  " + mission.getBadgeId() + " of game " + mission.getGameId() + ": " + mission.getTitle()
                    + " (" + mission.getXp() + " XP)");
        }
        System.out.println("Server user id: " + DalrodexSdk.getAccountService().getCurrentUserSession().getUserId());
        System.out.println("Requests the back end received: " + sBackend.getRequests().size());
        for (BackendServer.Request request : sBackend.getRequests()) {
            System.out.println("  " + request.method() + " " + request.path());
        }
        game.pause().stop().destroy();
    }
}
