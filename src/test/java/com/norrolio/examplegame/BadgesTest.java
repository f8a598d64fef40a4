/*
 * Checks what unlocking badges does. Two mission badges add XP, a level and coins, and put two
 * mission awards and a level-up into the award mailslot, in that order. Polling empties the
 * mailslot. An unknown badge awards nothing. Pausing the game then sends the completions and the
 * XP to the test back end. The XP checks compare against the value read before unlocking, so XP
 * earned when the game starts does not matter.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.MoDi;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.publicsdk.DalrodexPublicActions;

public class BadgesTest extends ExampleGameCase {

    @Test
    public void unlockingBadgesCompletesMissionsAndQueuesAwards() throws Exception {
        startGame();
        IAwardsManager awards = MoDi.getInjector(mApp).getInstance(IAwardsManager.class);
        // Baseline XP after `startGame`; later checks add 500 to it.
        int xp = DalrodexSdk.getAccountService().getPlayerXp();
        assertEquals(1, DalrodexSdk.getAccountService().getPlayerLevel());
        assertFalse(DalrodexPublicActions.isBadgeUnlocked("example_first_steps"));

        // First steps: 100 XP and 10 coins; Collector: 400 XP, which reaches level 2 (300 XP),
        // and 40 coins with level 2's 5% bonus.
        DalrodexPublicActions.unlockBadge("example_first_steps");
        DalrodexPublicActions.unlockBadge("example_collector");
        awaitBadgeUnlocks();
        assertTrue(DalrodexPublicActions.isBadgeUnlocked("example_collector"));
        assertTrue(DalrodexPublicActions.isBadgeUnlocked("example_first_steps"));
        // 100 for First steps plus 400 for Collector gives 500.
        assertEquals(xp + 500, DalrodexSdk.getAccountService().getPlayerXp());
        assertEquals(2, DalrodexSdk.getAccountService().getPlayerLevel());
        // 10 coins for First steps, plus Collector's 40 raised by 5%: 40 × 1.05 = 42, so 52 in
        // all.
        assertEquals(10 + 42, DalrodexPublicActions.queryCoinBalance());

        // The awards went through the mailslot and come back from it for the award dialogs.
        final boolean[] gotAwards = new boolean[1];
        // The first argument runs when polling finishes; the host is driven until it has run.
        awards.pollForAwards(() -> gotAwards[0] = true, null);
        mHost.runUntil(() -> gotAwards[0], 10000);
        List<Class<?>> polled = new ArrayList<>();
        Queue<MailslotMessage> queue = awards.getPolledAwards();
        for (MailslotMessage message : queue) {
            polled.add(message.getClass());
        }
        // The order is the order the awards were queued: both missions, then the level-up they
        // caused.
        assertEquals(List.of(MissionCompletedMessage.class, MissionCompletedMessage.class, LevelUpMessage.class), polled);

        // Now the award mailslot is empty, and it answers so.
        final MailslotService mailslot = MoDi.getInjector(mApp).getInstance(MailslotService.class);
        final MailslotMessage[] answer = new MailslotMessage[1];
        mailslot.dequeue(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY,
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer[0] = mailslot.extractBundledMessage(resultData);
                    }
                });
        // Runs the queued dequeue so that the receiver has answered before the check.
        mHost.runPendingWork();
        assertTrue(answer[0] instanceof MailslotIsEmptyMessage);

        // An unknown badge is only kept as a cloud value: it reads as unlocked, nothing is awarded.
        DalrodexPublicActions.unlockBadge("no_such_badge");
        awaitBadgeUnlocks();
        assertTrue(DalrodexPublicActions.isBadgeUnlocked("no_such_badge"));
        // XP is unchanged by the unknown badge.
        assertEquals(xp + 500, DalrodexSdk.getAccountService().getPlayerXp());

        // The completions reach the back end with the next user-data sync.
        mGame.pause();
        mHost.runUntil(() -> LifecycleSyncTest.analyticsLogged("Sync/Suspend/"), 60000);
        String userId = DalrodexSdk.getAccountService().getCurrentUserSession().getUserId();
        List<String> unlocked = new ArrayList<>();
        for (JsonElement mission : sBackend.getUser(userId).getAsJsonArray("UnlockedMissions")) {
            unlocked.add(mission.getAsJsonObject().get("MissionId").getAsString());
        }
        // `containsAll` lets the back end also list other missions.
        assertTrue(unlocked.containsAll(List.of("example_first_steps", "example_collector")));
        // The back end's XP matches the local total, so the 500 was synced as well.
        assertEquals(xp + 500, sBackend.getUser(userId).get("Xp").getAsInt());
    }
}
