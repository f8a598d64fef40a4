/*
 * Follows the coin balance from a deposit, through asynchronous and synchronous charges, to its
 * saved preference and to the back end's user record after a pause sync. The callback appends one
 * line per answer to a shared list, and the test waits on the list's size to know a charge has
 * been answered.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;

public class CoinsTest extends ExampleGameCase {

    @Test
    public void depositChargeAndSyncCoins() throws Exception {
        startGame();
        DalrodexPublicActions.depositCoins(50);
        // The deposit is applied asynchronously, so the balance is polled.
        mHost.runUntil(() -> DalrodexPublicActions.queryCoinBalance() == 50, 10000);

        final List<String> answers = new ArrayList<>();
        // Success lines carry the transaction id and failure lines do not. This lets the
        // assertions tell the two apart and match the id that chargeCoins returned.
        ChargeCoinsCallback callback = new ChargeCoinsCallback() {
            @Override
            public void onSuccess(String transactionId, int amountCharged, String chargeItem) {
                answers.add("success " + transactionId + " " + amountCharged + " " + chargeItem);
            }

            @Override
            public void onFail(String transactionId, int amountToCharge, String chargeItem) {
                answers.add("fail " + amountToCharge + " " + chargeItem);
            }
        };
        String transaction = DalrodexPublicActions.chargeCoins(20, "sword", callback);
        assertNotNull(transaction);
        mHost.runUntil(() -> answers.size() == 1, 10000);
        assertEquals("success " + transaction + " 20 sword", answers.get(0));

        // The balance never goes below zero: a charge it does not cover fails and takes nothing.
        DalrodexPublicActions.chargeCoins(31, "castle", callback);
        mHost.runUntil(() -> answers.size() == 2, 10000);
        assertEquals("fail 31 castle", answers.get(1));
        assertFalse(DalrodexPublicActions.chargeCoinsSync(31, "castle"));
        assertTrue(DalrodexPublicActions.chargeCoinsSync(10, "shield"));
        assertEquals(20, DalrodexPublicActions.queryCoinBalance());

        // The balance is kept in the game's preferences, where a restarted SDK reads it.
        assertEquals(20, mApp.getSharedPreferences("UserXP", 0).getInt("COIN_BALANCEdalrodex_coins", -1));

        // The next user-data sync takes the change to the back end.
        mGame.pause();
        // Waits up to 60 s for any suspend-sync analytics line, whatever its outcome.
        mHost.runUntil(() -> LifecycleSyncTest.analyticsLogged("Sync/Suspend/"), 60000);
        String userId = DalrodexSdk.getAccountService().getCurrentUserSession().getUserId();
        // The server's record for the session's user holds the balance under "Coins".
        assertEquals(20, sBackend.getUser(userId).get("Coins").getAsInt());
        assertEquals(20, DalrodexPublicActions.queryCoinBalance());
    }
}
