/*
 * Drives the catalog activity on one started game: the Playbox, My games and categories tabs and
 * the titles each one lists, a card's flip and tap, the settings gear's menu, and the tutorial
 * that runs when the catalog is opened from the desktop. Lists, thumbnails and dialogs finish
 * loading asynchronously, so each step waits through mHost.runUntil. The steps share mCatalog and
 * the application's queue of started activities, so their order matters: queued intents are
 * cleared or consumed before a step reads the next one.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GameCatalogView;
import norrolio.publicsdk.DalrodexPublicActions;

public class CatalogTest extends ExampleGameCase {

    /**
     * This is the catalog under test. titles() reads its grid, so it is reassigned when the
     * desktop-launched catalog is built.
     */
    private Catalog mCatalog;

    @Test
    public void catalogShowsFiltersAndOpensTheSyncedGames() throws Exception {
        startGame();
        DalrodexPublicActions.showCatalog(mGame.get());
        // showCatalog only queues the intent, so the test builds the Catalog from that queued
        // intent itself.
        mCatalog = Robolectric.buildActivity(Catalog.class, shadowOf(mApp).getNextStartedActivity()).setup().get();

        // Playbox: the promoted ("Featured") games, each with its thumbnail.
        assertTitles("Star Miner", "Puzzle Garden", "Example Game");
        GridView grid = mCatalog.findViewById(R.id.gridview);
        // The grid has child views only after its adapter is filled and laid out. The wait lasts
        // at most 10 s.
        mHost.runUntil(() -> grid.getChildCount() > 0, 10000);
        GameCatalogView card = (GameCatalogView) grid.getChildAt(0);
        mHost.runUntil(() -> ((ImageView) card.findViewById(R.id.ThumbnailView)).getDrawable() != null, 10000);
        // Once its picture shows, a fling too short for a swipe leaves the card unflipped (and
        // counts as a tap).
        View cardFace = card.getChildAt(0);
        // The drag moves 30 pixels sideways over 20 ms (x goes from 100 to 130). The flipped face
        // stays invisible, which shows this movement does not count as a swipe.
        cardFace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cardFace.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 100, 0));
        cardFace.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 100, 0));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.game_catalog_flipped).getVisibility());
        // The tap may have queued a game-page start. Clearing it means the later
        // getNextStartedActivity checks see only intents from the steps below.
        shadowOf(mApp).clearNextStartedActivities();


        // The stand-in's welcome message shows once.
        mHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(welcome).getMessage().toString().startsWith("Welcome to Dalrodex! Finish missions"));

        // My games: the installed ones; the categories carousel: its center category, Arcade.
        mCatalog.findViewById(R.id.top_toolbar_my_games).performClick();
        assertTitles("Example Game");
        mCatalog.findViewById(R.id.top_toolbar_categories).performClick();
        // The categories tab shows only the center category's games, so Puzzle Garden drops out.
        assertTitles("Star Miner", "Example Game");
        mCatalog.findViewById(R.id.top_toolbar_playbox).performClick();
        assertTitles("Star Miner", "Puzzle Garden", "Example Game");

        // A swiped card flips to its title and description; a tapped one opens its game page.
        MoDi.getInjector(mApp).getInstance(CatalogController.class).onSwipe(card, true);
        assertEquals("Dig for stars in a falling mine.",
                ((TextView) card.findViewById(R.id.txtGameDescription)).getText().toString());
        // A down and an up at the same point 50 ms apart, with no move between them, is taken as a
        // tap.
        cardFace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        cardFace.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent gamePage = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GamePageActivity.class.getName(), gamePage.getComponent().getClassName());
        // So does a click on the grid's item, as accessibility services make it.
        grid.performItemClick(card, 0, grid.getItemIdAtPosition(0));
        assertEquals(GamePageActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // The settings gear's menu carries the opt-out item.
        ContextMenuBuilder menu = new ContextMenuBuilder(mCatalog);
        // The menu is built by hand and passed with the gear as its view, so the menu is created
        // without a long-press.
        mCatalog.onCreateContextMenu(menu, mCatalog.findViewById(R.id.top_toolbar_settings), null);
        assertEquals("Advanced settings", menu.getItem(0).getTitle().toString());

        // Opened from the desktop rather than from a game, the catalog runs the first-launch
        // tutorial through its three screens, which ends in the go-to menu.
        mCatalog = Robolectric.buildActivity(Catalog.class, DalrodexSdk.getCatalogService().getCatalogIntent()).setup().get();
        mHost.runUntil(() -> mCatalog.findViewById(R.id.gt_welcome_text) != null, 10000);
        // Each screen is touched in order. touch fails the test if a screen's view is missing.
        for (int screen : new int[] {R.id.gt_welcome_text, R.id.gt_xp_text, R.id.gt_coins_text}) {
            touch(mCatalog.findViewById(screen));
        }
        // This lets the last screen's follow-up work run, so the go-to menu's start gets queued.
        mHost.runPendingWork();
        Intent gotoMenu = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameDialogActivity.class.getName(), gotoMenu.getComponent().getClassName());
        assertEquals(GameDialogActivity.GOTO_MENU_DIALOG, gotoMenu.getStringExtra(GameDialogActivity.DIALOG_TYPE_BUNDLED_EXTRA));
        // The last game's missions, for a game the catalog does not hold: there is no page to open.
        MoDi.getInjector(mApp).getInstance(CatalogController.class).setLastGame("com.norrolio.games.unknown");
        // receiveResult hands the catalog the menu's more-missions result as if the dialog had
        // returned it. Because the last game is unknown, no activity is queued and
        // getNextStartedActivity returns null.
        shadowOf(mCatalog).receiveResult(gotoMenu, GameDialogActivity.RESULT_MORE_MISSIONS, null);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Polls titles() for up to 10 s. If runUntil gives up with an AssertionError, it compares once
     * more with assertEquals, so a failure reports both the expected and the actual lists.
     */
    private void assertTitles(String... expected) {
        try {
            mHost.runUntil(() -> titles().equals(List.of(expected)), 10000);
        } catch (AssertionError e) {
            assertEquals(List.of(expected), titles());
        }
    }

    /**
     * Names are read from the adapter rather than from child views, so items not yet laid out on
     * screen are counted too.
     */
    private List<String> titles() {
        GridView grid = mCatalog.findViewById(R.id.gridview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((AppPresentation) grid.getAdapter().getItem(i)).getName());
        }
        return titles;
    }

    /**
     * Sends only a down event at (0,0), with no up event.
     */
    private static void touch(View view) {
        assertNotNull(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
