/*
 * Checks the opt-in flow from start to end: the dialog shown on resume, its accept button, and the
 * settings-menu item that withdraws consent. Each answer is checked against the
 * Dalrodex_Subscriber tag that the back-end server records under the device's Android id. Both
 * server checks wait with runUntil rather than reading the tag at once.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dalrodex.optin.lifecycle.OptinManager;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OptInTest extends ExampleGameCase {

    @Test
    public void theDialogsAnswerAndTheOptOutItemAreTaggedOnTheServer() throws Exception {
        startGame();
        // The Catalog takes the manager from the injector when it is created; from then on the
        // dialog asks on the next activity that resumes, until it has an answer.
        OptinManager optin = MoDi.getInjector(mApp).getInstance(OptinManager.class);
        mGame.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.opt_alright_button).performClick();
        assertFalse(dialog.isShowing());
        String deviceId = AndroidUtils.getAndroidId(mApp);
        // Waits until the server holds a true value. A missing tag makes tagValue return null,
        // which Boolean.TRUE.equals does not accept.
        mHost.runUntil(() -> Boolean.TRUE.equals(tagValue(deviceId)), 10000);
        // Once the dialog is answered, another resume must not open a new one, so the latest
        // dialog is still the one that was clicked.
        mGame.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The opt-out item of the settings menu shows the stored answer; unticking it sends the
        // opt-out.
        RoboMenu menu = new RoboMenu(mGame.get());
        optin.addOptOutToOptionMenu(menu, mGame.get());
        ((RoboMenuItem) menu.getItem(0)).click();
        mHost.runPendingWork();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // A checked item 0 shows that the stored answer from the dialog, true, was read back.
        assertTrue(settings.getListView().isItemChecked(0));
        shadowOf(settings).clickOnItem(0);
        // Unticking sends the tag again with false. The server keeps only the latest tag per user
        // and name, so tagValue turns false.
        mHost.runUntil(() -> Boolean.FALSE.equals(tagValue(deviceId)), 10000);
        // The type must be BOOL. The server also refuses a BOOL tag whose value is not a boolean.
        assertEquals("BOOL", sBackend.getTag(deviceId, "Dalrodex_Subscriber").get("type").getAsString());
    }

    /**
     * Returns null while the server has no tag of that name for the user; otherwise it returns the
     * stored value, read from the copy getTag hands out.
     */
    private static Boolean tagValue(String userId) {
        JsonObject tag = sBackend.getTag(userId, "Dalrodex_Subscriber");
        return tag == null ? null : tag.get("value").getAsBoolean();
    }
}
