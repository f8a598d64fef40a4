/*
 * End-to-end test of the award dialog. First an empty dialog walks through the tutorial to the
 * go-to menu. Then two badge unlocks, plus a rate-us message, reach the game page, which opens the
 * dialog with the mission and level-up screens in order. Finally the menu choice made in the
 * dialog is returned to the page, which starts the catalog. Robolectric's started-activity queue
 * is read in order, so each `getNextStartedActivity` takes one intent.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.robolectric.Robolectric;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;

public class AwardDialogTest extends ExampleGameCase {

    @Test
    public void awardsShowInTurnThenTheGoToMenuWhoseChoiceTheCallerFollows() throws Exception {
        startGame();
        // Opened with no award queued, the dialog goes on to the first-launch tutorial and then
        // the go-to menu, whose "back to game" closes it.
        Intent awardsIntent = new Intent(mApp, GameDialogActivity.class).putExtra(GameDialogActivity.DIALOG_TYPE_BUNDLED_EXTRA, GameDialogActivity.AWARD_DIALOG);
        // `setup()` runs the activity through create, start and resume, so its views exist for the
        // taps below.
        Activity empty = Robolectric.buildActivity(GameDialogActivity.class, awardsIntent).setup().get();
        // Taps the three tutorial screens in this order. Each gets only an ACTION_DOWN event at
        // 0,0.
        for (int screen : new int[] {R.id.gt_welcome_text, R.id.gt_xp_text, R.id.gt_coins_text}) {
            empty.findViewById(screen).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        empty.findViewById(R.id.goto_menu_button_back_to_game).performClick();
        // The result code the dialog set for "back to game".
        assertEquals(GameDialogActivity.RESULT_RETURN_TO_GAME, shadowOf(empty).getResultCode());

        // A rate-us message among the awards is skipped, not shown as a blank dialog.
        MoDi.getInjector(mApp).getInstance(IAwardsManager.class).offerAwardMessage(new ShowRateUsMessage());
        DalrodexPublicActions.unlockBadge("example_first_steps");
        DalrodexPublicActions.unlockBadge("example_collector");
        awaitBadgeUnlocks();

        // The game page polls the awards and opens the award dialog for them.
        DalrodexPublicActions.showGamePage(mGame.get());
        // The game page was started by `showGamePage`; the host builds the activity from that
        // intent.
        GamePageActivity page = (GamePageActivity) mHost.openNextStartedActivity();
        // Waits up to 10000 for the page's award poll to start another activity, which is the
        // award dialog.
        mHost.runUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000);
        // Takes the dialog's intent off the queue, so the next read at the end finds the catalog
        // intent.
        Intent dialogIntent = shadowOf(mApp).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(GameDialogActivity.class, dialogIntent).setup().get();

        // The missions are shown in unlock order. The 100 XP matches the First steps value checked
        // in BadgesTest.
        assertEquals("First steps", text(dialog, R.id.mission_title_text));
        assertEquals("100", text(dialog, R.id.mission_xp_text));
        // Facebook answers as a user who does not sign in: the share ends, the dialog stays.
        dialog.findViewById(R.id.share_button).performClick();
        assertTrue(LifecycleSyncTest.analyticsLogged("Facebook/Login/canceled"));
        dialog.findViewById(R.id.next_button).performClick();
        // Next goes straight from the first mission to the second; the rate-us message gets no
        // screen.
        assertEquals("Collector", text(dialog, R.id.mission_title_text));
        dialog.findViewById(R.id.next_button).performClick();
        // The level-up screen comes after both missions and names the new level, 2, and its title.
        assertTrue(text(dialog, R.id.level_up_title_text).contains("2"));
        assertTrue(text(dialog, R.id.level_up_desc_text).contains("Explorer"));

        // Back stops the awards and opens the go-to menu.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        dialog.findViewById(R.id.goto_menu_button_more_games).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(GameDialogActivity.RESULT_MORE_GAMES, shadowOf(dialog).getResultCode());

        // The game page follows the choice: the catalog, on its promoted games.
        shadowOf(page).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Intent catalog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Catalog.class.getName(), catalog.getComponent().getClassName());
        // The launch event tells the catalog the user came from the go-to menu's more-games
        // button.
        assertEquals(DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES, catalog.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
