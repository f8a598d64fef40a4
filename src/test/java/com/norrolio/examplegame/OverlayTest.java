/*
 * Drives the in-game overlay through DalrodexSdk.showOverlay, whose boolean result tells whether
 * an overlay was shown. After two badge unlocks it expects the level-up overlay with a counter of
 * 2. It then expects no overlay while nothing is new. After a third unlock it expects the missions
 * overlay, whose button launches the Catalog with the overlay launch event. The second call
 * returning false shows that what was already shown is remembered between calls, so the steps must
 * run in this order.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;

import org.junit.Test;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;

public class OverlayTest extends ExampleGameCase {

    @Test
    public void overlayShowsTheNewAwardsAndClosesOrOpensTheCatalog() throws Exception {
        startGame();
        ExampleGameActivity game = mGame.get();
        DalrodexPublicActions.unlockBadge("example_first_steps");
        DalrodexPublicActions.unlockBadge("example_collector");
        // Both unlocks must be processed before the overlay counts them.
        awaitBadgeUnlocks();

        // Two missions and a level up: the level-up overlay, counting the two missions.
        final boolean[] closed = new boolean[1];
        // The callback sets closed[0]. The one-element array lets the lambda write to a local.
        assertTrue(DalrodexSdk.showOverlay(game, () -> closed[0] = true, 7));
        assertNotNull(game.findViewById(R.id.lup_ok));
        assertEquals("2", ((TextView) game.findViewById(R.id.overlay_notification_counterText)).getText().toString());
        game.findViewById(R.id.close_btn).performClick();
        // The close callback is awaited rather than checked right after the click.
        mHost.runUntil(() -> closed[0], 10000);
        // Nothing new since: no overlay.
        assertFalse(DalrodexSdk.showOverlay(game, null, 7));

        // A new mission brings the missions overlay back; its action button opens the catalog.
        DalrodexPublicActions.unlockBadge("example_speedster");
        awaitBadgeUnlocks();
        assertTrue(DalrodexSdk.showOverlay(game, null, 7));
        // The counter reads 3, all three missions, not only the one unlocked since the last
        // overlay.
        assertEquals("3", ((TextView) game.findViewById(R.id.overlay_notification_counterText)).getText().toString());
        game.findViewById(R.id.lup_ok).performClick();
        // The started Intent is read from the application's shadow; it is not launched.
        Intent catalog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Catalog.class.getName(), catalog.getComponent().getClassName());
        assertEquals(DalrodexSdk.LAUNCH_EVENT_OVERLAY, catalog.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));
    }
}
