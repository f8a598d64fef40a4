/*
 * Opens the mission-wall drawer through the public action and checks the five missions, the
 * player's XP, rank and coin figures, and two of the sort orders. Sorting is picked through the
 * sort bar's context menu, which is built by hand. The list is read again from the adapter after
 * each change, because re-sorting finishes asynchronously.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrodex.publishingkit.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.controllers.AbstractMissionWallController.MissionWallEntry;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;

public class DrawerTest extends ExampleGameCase {

    @Test
    public void drawerShowsAllMissionsAndThePlayerAndSortsThem() throws Exception {
        startGame();
        DalrodexPublicActions.showDrawer(mGame.get());
        // showDrawer only queues an intent, and the Catalog is built from it.
        Catalog catalog = Robolectric.buildActivity(Catalog.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        SlidingDrawer drawer = catalog.findViewById(R.id.mission_wall_drawer);
        // The drawer opens by itself after setup, and the wall is read only once it is open.
        mHost.runUntil(drawer::isOpened, 10000);

        GridView wall = catalog.findViewById(R.id.MissionWallListView);
        mHost.runUntil(() -> titles(wall).size() == 5, 10000);
        // The XP value is the last figure waited on. Rank and coins are checked once XP shows.
        mHost.runUntil(() -> text(catalog, R.id.pb_xpValueTextView).equals("100"), 10000);
        assertEquals("1", text(catalog, R.id.pb_rankTextView));
        assertEquals("0", text(catalog, R.id.pb_coinsValueTextView));

        // The sort bar's menu offers the four orders; "most rewarding" puts the most XP first.
        ContextMenuBuilder menu = new ContextMenuBuilder(catalog);
        catalog.onCreateContextMenu(menu, catalog.findViewById(R.id.mission_wall_sort_bar), null);
        assertEquals(4, menu.size());
        // Choosing the item by id through onContextItemSelected is what a user's pick from the
        // menu does.
        catalog.onContextItemSelected(menu.findItem(R.id.mission_sort_menu_most_rewarding));
        mHost.runUntil(() -> titles(wall).equals(List.of("Collector", "Speedster", "First bloom", "First star", "First steps")), 10000);

        // "Completed" first: a mission that completes moves to the top, and is listed once.
        catalog.onContextItemSelected(menu.findItem(R.id.mission_sort_menu_completed));
        DalrodexPublicActions.unlockBadge("example_first_steps");
        // Resolves once the SDK has run the unlock, before the list is polled.
        awaitBadgeUnlocks();
        mHost.runUntil(() -> titles(wall).get(0).equals("First steps"), 10000);
        assertEquals(5, titles(wall).size());
    }

    /**
     * Each adapter item is a MissionWallEntry, and its mission's title is read.
     */
    private static List<String> titles(GridView wall) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < wall.getAdapter().getCount(); i++) {
            titles.add(((MissionWallEntry) wall.getAdapter().getItem(i)).getMission().getTitle());
        }
        return titles;
    }

    private static String text(Catalog catalog, int id) {
        return ((TextView) catalog.findViewById(id)).getText().toString();
    }
}
