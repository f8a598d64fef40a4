/*
 * Checks how experience points map to levels: the rank for a given point total, the next level,
 * and a null next level past the top rank.
 */
package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norrolio.gameconsole.services.IAwardsManager;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

    @Test
    public void levelsFollowTheRequiredXpOfRanksJson() {
        IAwardsManager awards = MoDi.getInjector(RuntimeEnvironment.getApplication()).getInstance(IAwardsManager.class);
        // ranks.json: 1 Rookie 0, 2 Explorer 300, 3 Adventurer 800, 4 Champion 1500, 5 Legend 3000.
        assertEquals(5, awards.getAllLevels().size());
        // Zero points gives rank 1, whose requirement is 0.
        awards.setExperiencePoints(0);
        assertEquals(1, awards.getCurrentExperienceLevel().getRank());
        // 299 is one short of 300, so the rank stays 1 with rank 2 next. The boundary value, 300,
        // already counts as rank 2.
        awards.setExperiencePoints(299);
        assertEquals(1, awards.getCurrentExperienceLevel().getRank());
        assertEquals(2, awards.getNextExperienceLevel().getRank());
        awards.setExperiencePoints(300);
        assertEquals("Explorer", awards.getCurrentExperienceLevel().getName());
        // Rank 2 carries a 5 percent bonus.
        assertEquals(5, awards.getCurrentExperienceLevel().getBonusPercent());
        assertEquals(3, awards.getNextExperienceLevel().getRank());
        // Any total above 3000 stays at the top rank, 5, with no next level.
        awards.setExperiencePoints(100000);
        assertEquals(5, awards.getCurrentExperienceLevel().getRank());
        assertNull(awards.getNextExperienceLevel());
    }
}
