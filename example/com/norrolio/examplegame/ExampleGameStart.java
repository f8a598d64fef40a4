/*
 * Starts the game through startGame and prints what the SDK stored and what the back end saw: the
 * init result, the games and missions from the repositories MoDi gives for the application, the
 * server user id, and each received request's method and path. Nothing is asserted, so the test
 * fails only when a step throws.
 */
package com.norrolio.examplegame;

import com.dalrodex.utils.MoDi;

import org.junit.Test;

import backend.BackendServer;
import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * Starts the example game under Robolectric, its host here, against the back-end stand-in, and
 * prints what came back. Run it with the README's start command.
 */
public class ExampleGameStart extends ExampleGameCase {

    @Test
    public void start() throws Exception {
        DalrodexSdk.DalrodexInitResult result = startGame();

        MoDi injector = MoDi.getInjector(mApp);
        System.out.println("Back end: " + sBackend.getBaseUrl());
        System.out.println("Init result: " + result);
        System.out.println("Games in the SDK's database:");
        for (Application game : injector.getInstance(IAppRepository.class).getAll()) {
            System.out.println("  " + game.getExternalId() + " " + game.getName() + " (" + game.getPackage() + ")");
        }
        System.out.println("Missions in the SDK's database:");
        for (Mission mission : injector.getInstance(IMissionRepository.class).getAll()) {
            System.out.println("  " + mission.getBadgeId() + " of game " + mission.getGameId() + ": " + mission.getTitle()
                    + " (" + mission.getXp() + " XP)");
        }
        // getCurrentUserSession() is used without a null check, so a session must exist once
        // startGame has returned.
        System.out.println("Server user id: " + DalrodexSdk.getAccountService().getCurrentUserSession().getUserId());
        System.out.println("Requests the back end received: " + sBackend.getRequests().size());
        for (BackendServer.Request request : sBackend.getRequests()) {
            System.out.println("  " + request.method() + " " + request.path());
        }
        // The game is taken down in lifecycle order: pause, then stop, then destroy.
        mGame.pause().stop().destroy();
    }
}
