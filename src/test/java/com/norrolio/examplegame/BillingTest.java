/*
 * Checks that a game installed through Google Play starts billing under FeatureGameApplication's
 * settings, which carry a billing key, and finds no unconsumed purchases.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrodex.utils.MoDi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

import norrolio.common.billing.GooglePlayBilling;

@Config(application = FeatureGameApplication.class)
public class BillingTest extends ExampleGameCase {

    /**
     * This runs before Robolectric creates the application, so FeatureGameApplication.onCreate
     * reads this installer when it records the game's installer package.
     */
    @BeforeClass
    public static void installedFromGooglePlay() {
        FeatureGameApplication.sInstaller = "com.android.vending";
    }

    @Test
    public void aGameFromGooglePlayInitsItsBillingAndFindsNothingPaid() throws Exception {
        startGame();
        GooglePlayBilling billing = MoDi.getInjector(mApp).getInstance(GooglePlayBilling.class);
        // Init gave the store the game's key and asked it for the purchases not yet consumed.
        assertTrue(billing.isBillingSupported());
        assertEquals(Collections.emptyList(), billing.getUnconsumedItems());
    }
}
