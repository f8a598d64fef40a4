/*
 * Checks SynchronizedPreferences, which stores typed values through the game's own content
 * provider. Each value type is put and read back, and a direct query of the provider must return
 * the value together with the time of its write.
 */
package norrolio.common.services.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SynchronizedPreferencesTest {

    @Test
    public void theProviderKeepsTypedValuesWithTimestampsAndTheNewerWriteIsRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SynchronizedPreferences prefs = MoDi.getInjector(app).getInstance(SynchronizedPreferences.class);
        // A key never written gives the default.
        assertEquals("none", prefs.getString("master", "none"));

        // One provider, the game's own, takes each write.
        assertEquals(1, prefs.put("master", "com.norrolio.examplegame"));
        prefs.put("version", 7);
        // The value is above the int range, so reading it back checks that longs are not cut.
        prefs.put("start", 1700000000123L);
        prefs.put("ratio", 0.5f);
        assertEquals("com.norrolio.examplegame", prefs.getString("master", null));
        assertEquals(7, prefs.getInt("version", 0));
        assertEquals(1700000000123L, prefs.getLong("start", 0));
        assertEquals(0.5f, prefs.getFloat("ratio", 0f), 0f);

        // At the authority the code builds, the provider gives the value and its write's timestamp.
        long before = System.currentTimeMillis();
        // The 2 ms sleep makes the write's timestamp strictly greater than before, even with a
        // coarse clock.
        Thread.sleep(2);
        prefs.put("version", 8);
        // The path names the value type, Integer, and the key is passed as the projection.
        Uri version = Uri.parse("content://" + app.getPackageName() + ".preferences/Integer/0");
        try (Cursor cursor = app.getContentResolver().query(version, new String[] {"version"}, null, null, null)) {
            assertFalse(cursor.isClosed());
            assertTrue(cursor.moveToFirst());
            assertEquals(8, cursor.getInt(0));
            // Column 1 holds the write time in epoch milliseconds.
            assertTrue(cursor.getLong(1) > before);
        }
        assertEquals(8, prefs.getInt("version", 0));
        // A negative default still reads the stored value.
        assertEquals(8, prefs.getInt("version", -1));
        assertEquals(1700000000123L, prefs.getLong("start", -1L));
    }
}
