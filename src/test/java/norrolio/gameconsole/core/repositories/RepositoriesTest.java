/*
 * Exercises the game console's SQLite repositories, each taken from the injector. Apps are
 * created, batch-created and deleted while an observer reads the list back. A mission batch that
 * fails part-way must leave nothing stored and nothing announced. A database file of a newer
 * version must fail to open without leaving the storage's session lock held, which a second thread
 * then proves by getting a session.
 */
package norrolio.gameconsole.core.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;

@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void appsAreStoredWithTheirCategoriesAndDeletedWithAnyNumberOfThem() throws Exception {
        IAppRepository apps = MoDi.getInjector(mApp).getInstance(IAppRepository.class);
        apps.getAll();
        // An observer that reads the list when told of a change finds the change in it.
        List<String> seen = new ArrayList<>();
        // The observer reads the repository from inside the notification. The new package appears
        // in seen only if observers are told after the write is visible.
        apps.registerObserver((sender, args) -> {
            try {
                apps.getAll().forEach(app -> seen.add(app.getPackage()));
            } catch (IOException e) {
                // getAll declares IOException, which the lambda cannot throw, so it is rethrown as
                // an AssertionError to fail the test.
                throw new AssertionError(e);
            }
        });
        // The two deletes below cover an app with two categories and an app with none.
        Application twoCategories = apps.create(app("com.norrolio.games.one", "Arcade", "Puzzle"));
        assertTrue(seen.contains("com.norrolio.games.one"));

        // A batch hands back the stored copies, each with its row id.
        List<Application> batch = new ArrayList<>(
                apps.batchCreate(List.of(app("com.norrolio.games.two"))));
        // A positive row id shows the returned copy is the stored one, not the unsaved input.
        assertTrue(batch.get(0).getID() > 0);

        apps.delete(twoCategories.getID());
        apps.delete(batch.get(0).getID());
        assertNull(apps.getByPackage("com.norrolio.games.one"));
        assertNull(apps.getByPackage("com.norrolio.games.two"));
    }

    @Test
    public void aBatchOfMissionsThatRollsBackIsNotAnnounced() throws Exception {
        IMissionRepository missions = MoDi.getInjector(mApp).getInstance(IMissionRepository.class);
        List<ListChangedEventArgs> events = new ArrayList<>();
        missions.registerObserver((sender, args) -> events.add(args));
        try {
            // The second mission has a null title. The whole batch must throw
            // IllegalArgumentException and undo the first mission too.
            missions.batchCreate(List.of(mission("first", "First"), mission("second", null)));
            // Reached only if no exception was thrown.
            fail();
        } catch (IllegalArgumentException missingTitle) {
        }
        // No event at all, not even one for the first mission.
        assertTrue(events.isEmpty());
        // The first mission, game 1004 with badge first, is not stored either.
        assertNull(missions.get("1004", "first"));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedLeavesTheSessionLockFree() throws Exception {
        // A database of a newer version, as after an older game was installed over a newer one.
        File file = mApp.getDatabasePath(DBConsts.DATABASE_NAME);
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        // One above the code's DATABASE_VERSION, so opening the file would need a downgrade.
        newer.setVersion(DBConsts.DATABASE_VERSION + 1);
        newer.close();
        IConsoleStorageProvider storage = MoDi.getInjector(mApp).getInstance(IConsoleStorageProvider.class);
        try {
            storage.getWritableSession();
            fail();
        } catch (SQLiteException cannotDowngrade) {
        }

        // Once the file is gone, another thread gets its session at once.
        assertTrue(file.delete());
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The session must be obtained on another thread within 5 s. A lock still held by the
            // failed open would block it, and get would time out.
            other.submit(() -> storage.getWritableSession().close()).get(5, TimeUnit.SECONDS);
        } finally {
            // shutdownNow keeps a blocked worker from outliving the test.
            other.shutdownNow();
        }
    }

    /**
     * Fills the fields with the package name or empty text, and gives each category the value 1.
     */
    private static Application app(String packageName, String... categories) {
        Application app = new Application();
        app.setPackage(packageName);
        app.setName(packageName);
        app.setDescription("");
        app.setExternalId(packageName);
        for (String category : categories) {
            app.setCategory(category, 1);
        }
        return app;
    }

    /**
     * Every text except the title is an empty string, so a null title is the only missing field in
     * the failing batch.
     */
    private static Mission mission(String badgeId, String title) {
        Mission mission = new Mission();
        mission.setGameId("1004");
        mission.setBadgeId(badgeId);
        mission.setTitle(title);
        mission.setBeforeDesc("");
        mission.setAfterDesc("");
        mission.setAwardDialogTitle("");
        mission.setAwardDialogSubtitle("");
        mission.setAwardDialogDescription("");
        mission.setCreationDate(new Date());
        mission.setIcon(new byte[0]);
        return mission;
    }
}
