/*
 * Posts Star Miner notifications with different actions, taps each one, and checks what the tap
 * starts: the game page, a web link, the catalog and the promotion page. Every notification is
 * read back under id 1, so each new one replaces the one before. The promotion page's
 * WebViewClient is then driven directly with its three control links.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.notifications.GameNotification;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.notifications.PromotionActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;

public class NotificationActionsTest extends ExampleGameCase {

    private static final String STARMINER = "com.norrolio.games.starminer";

    @Test
    public void aTappedNotificationDoesWhatItsActionSays() throws Exception {
        startGame();
        GameNotificationsManager manager = DalrodexSdk.getNotificationsManager();

        // The game_page action opens the page of the notification's package, STARMINER.
        Intent gamePage = tap(manager, "game_page", null, null);
        assertEquals(GamePageActivity.class.getName(), gamePage.getComponent().getClassName());
        assertEquals(STARMINER, gamePage.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY));

        // A newer notification takes the slot of an untapped one, and its tap does the newer action.
        manager.displayNotification(notification("dalrodex_main", null, null));
        // The link URL is the eighth constructor argument.
        Intent url = tap(manager, "open_url", null, "https://www.norrolio.com/starminer");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://www.norrolio.com/starminer", url.getDataString());

        assertEquals(Catalog.class.getName(), tap(manager, "dalrodex_main", null, null).getComponent().getClassName());

        // The promotion page loads its URL; its links disable and enable notifications, and close it.
        Intent promotion = tap(manager, "promotion_page", "https://www.norrolio.com/promo", null);
        assertEquals(PromotionActivity.class.getName(), promotion.getComponent().getClassName());
        // Opens the queued intent as an activity, here a PromotionActivity.
        PromotionActivity page = (PromotionActivity) mHost.openNextStartedActivity();
        // The WebView is the first child of the content frame's first child, and the casts depend
        // on that layout.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://www.norrolio.com/promo", shadowOf(web).getLastLoadedUrl());
        WebViewClient links = shadowOf(web).getWebViewClient();
        // Calls the client directly, as a link click would.
        links.shouldOverrideUrlLoading(web, "http://www.disablenotifications.com/");
        assertFalse(manager.getNotificationsEnabled());
        links.shouldOverrideUrlLoading(web, "http://www.enablenotifications.com/");
        assertTrue(manager.getNotificationsEnabled());
        // The two toggle links leave the page open, and only the close link finishes it.
        assertFalse(page.isFinishing());
        links.shouldOverrideUrlLoading(web, "http://www.close.com/");
        assertTrue(page.isFinishing());
    }

    /** Posts a Star Miner notification with the action, taps it and returns what the tap started. */
    private Intent tap(GameNotificationsManager manager, String action, String promotionUrl, String url) throws Exception {
        manager.displayNotification(notification(action, promotionUrl, url));
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so the intent returned is the one this tap queued.
        shadowOf(mApp).clearNextStartedActivities();
        // Id 1 is where each posted notification is read.
        shadowOf(notifications).getNotification(1).contentIntent.send();
        mHost.openNextStartedActivity();
        // peek leaves the intent in the queue, unlike getNextStartedActivity.
        return shadowOf(mApp).peekNextStartedActivity();
    }

    /**
     * Targets STARMINER under the not_installed condition, with the single given action.
     */
    private static GameNotification notification(String action, String promotionUrl, String url) {
        return new GameNotification("Star Miner", "Dig for stars", List.of(STARMINER),
                List.of("not_installed"), List.of(action), promotionUrl, null, url);
    }
}
