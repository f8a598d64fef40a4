/*
 * Checks that, with no vars served, the update info falls back to the installed version, built as
 * the first three numbers of getMyVersion joined with dots, and is not mandatory.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrodex.utils.AndroidUtils;

import org.junit.Test;

import norrolio.common.DalrodexSdk;

public class UpdateInfoTest extends ExampleGameCase {

    @Test
    public void withoutTheServersVarsTheUpdateInfoIsTheInstalledVersionNotMandatory() throws Exception {
        startGame();
        // Asked first, before anything else has looked up the game in the SDK's database.
        assertFalse(DalrodexSdk.getAccountService().isUpdateMandatory());
        int[] installed = AndroidUtils.getMyVersion(mApp);
        assertEquals(installed[0] + "." + installed[1] + "." + installed[2],
                DalrodexSdk.getAccountService().getLatestGameVersion().toString());
    }
}
