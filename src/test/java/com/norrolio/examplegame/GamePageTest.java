/*
 * Opens the game page for this game, for a catalog game that is not installed, and for an unknown
 * package, reusing one intent and changing only its package extra. It checks the title, the
 * description, the mission wall, and the action button's drawable, which tells play from install,
 * along with the intent the button starts. The unknown package is only created, not set up,
 * because that page finishes during onCreate.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.AbstractMissionWallController.MissionWallEntry;
import norrolio.publicsdk.DalrodexPublicActions;

public class GamePageTest extends ExampleGameCase {

    @Test
    public void gamePageShowsThisGameAndClosesForAnUnknownOne() throws Exception {
        startGame();
        DalrodexPublicActions.showGamePage(mGame.get());
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        GamePageActivity page = Robolectric.buildActivity(GamePageActivity.class, intent).setup().get();
        // The image loads asynchronously, and the text fields are checked once it shows.
        mHost.runUntil(() -> ((ImageView) page.findViewById(R.id.game_page_image)).getDrawable() != null, 10000);
        assertEquals("Example Game", ((TextView) page.findViewById(R.id.game_page_game_title)).getText().toString());
        assertEquals("The example game that hosts the SDK.",
                ((TextView) page.findViewById(R.id.game_page_game_description)).getText().toString());
        // The game is installed, so its action button plays it.
        assertEquals(R.drawable.game_page_play_button_selector,
                shadowOf(page.findViewById(R.id.game_page_action).getBackground()).getCreatedFromResId());
        GridView wall = page.findViewById(R.id.MissionWallListView);
        // Waits for exactly three missions, then checks them by title in any order.
        mHost.runUntil(() -> titles(wall).size() == 3, 10000);
        assertTrue(titles(wall).containsAll(List.of("First steps", "Collector", "Speedster")));
        page.findViewById(R.id.game_page_action).performClick();
        assertEquals(ExampleGameActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Another game, not installed: its action button installs it from the market.
        intent.putExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, "com.norrolio.games.starminer");
        GamePageActivity other = Robolectric.buildActivity(GamePageActivity.class, intent).setup().get();
        assertEquals(R.drawable.game_page_install_button_selector,
                shadowOf(other.findViewById(R.id.game_page_action).getBackground()).getCreatedFromResId());
        other.findViewById(R.id.game_page_action).performClick();
        // startsWith accepts further parameters after the package id in the market link.
        assertTrue(shadowOf(mApp).getNextStartedActivity().getDataString().startsWith("market://details?id=com.norrolio.games.starminer"));

        // A package the catalog does not hold closes the page as it is created.
        intent.putExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, "com.norrolio.games.unknown");
        // create() runs only onCreate. isFinishing is true because the page called finish there.
        GamePageActivity unknown = Robolectric.buildActivity(GamePageActivity.class, intent).create().get();
        assertTrue(unknown.isFinishing());
    }

    private static List<String> titles(GridView wall) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < wall.getAdapter().getCount(); i++) {
            titles.add(((MissionWallEntry) wall.getAdapter().getItem(i)).getMission().getTitle());
        }
        return titles;
    }
}
