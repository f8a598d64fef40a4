/*
 * Keeps game-console application records in SQLite, in three tables: Apps, Categories, and the
 * AppsToCategories link table, which holds each app's category with a sort value. Every read
 * rebuilds an Application through getAppFromCursor, which runs a second join query for that app's
 * categories. The writes (create, update, delete and the two batch methods) each open a writable
 * session and a transaction. They change the Apps rows, rewrite the category links through
 * updateAppCategories, clear the getAll cache flag and notify observers, then mark the transaction
 * successful. Their finally block ends any open transaction and closes the session, so a write
 * that throws before setTransactionSuccessful is rolled back. getAll keeps a read-only list that
 * is reused until one of these writes or a refresh clears mValidCollection.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;

public class AppRepository implements IAppRepository {

	/**
	 * Source of database sessions; each public method opens its own readable or writable session
	 * and closes it in a finally block, so no session outlives a call.
	 */
	private final IConsoleStorageProvider mStorageProvider;

	/**
	 * Built with this repository as the event source; writers call it before
	 * setTransactionSuccessful, so observers run while the transaction is still open.
	 */
	private BaseObservable<ListChangedEventArgs> mObservable;

	/**
	 * List last returned by getAll; it is replaced as a whole on reload and never edited in place.
	 */
	private List<Application> mCache = new ArrayList<Application>();
	/**
	 * False means mCache is stale and the next getAll must query; it starts false so the first
	 * call loads.
	 */
	private final AtomicBoolean mValidCollection = new AtomicBoolean(false);

	/**
	 * Projection used for every Apps read that builds a model; getByCategory prefixes each entry
	 * with the Apps table name.
	 */
	private static final String[] ALL_BUT_THUMB = new String[] { "_id",
			"appname", "apkpath", "package", "thumnail", "state", "free",
			"lastused", "description", "sort_order", "external_id", "new" };

	@SuppressWarnings("unchecked")
	// In order to construct the BaseObservable<T>
	@Inject
	public AppRepository(IConsoleStorageProvider storageProvider) {
		Ln.v("Creating AppRepository");
		mStorageProvider = storageProvider;
		// The repository itself is passed as the sender of every ListChangedEventArgs.
		mObservable = new BaseObservable<ListChangedEventArgs>(this);
	}

	/**
	 * Returns a category name according to an ID
	 * 
	 * @param catID
	 *            Category ID
	 * @return Returns category name, or null if there is no such category
	 * 
	 * @throws IOException
	 */
	private String getCategoryById(SQLiteDatabase db, long catID)
			throws IOException {
		String[] projection = null;
		String selection = DBConsts.CATEGORY_ID + " = ?";
		String args[] = { String.valueOf(catID) };
		String groupBy = null;
		String having = null;
		String sortOrder = null;

		Cursor c = null;
		try {
			c = db.query("Categories", projection, selection, args,
					groupBy, having, sortOrder, null);

			if (c.getCount() == 0) {
				return null;
			}

			if (!c.moveToFirst()) {
				return null;
			}

			return c.getString(c.getColumnIndex("catname"));
		} catch (SQLiteException ex) {
			throw new IOException("Cannot read the category entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Creates a new record in the Categories table.
	 * 
	 * @param catName
	 *            the category name
	 * @param db
	 *            a vaild open database to execute the command on
	 * @return The newly create category record id
	 * @throws IOException
	 */
	private long createCategory(String catName, SQLiteDatabase db)
			throws IOException {
		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so that case
		// and a thrown SQLiteException both become IOException.
		ContentValues values = new ContentValues();
		try {
			values.put("catname", catName);

			long id = db.insert("Categories", null, values);

			if (id == -1) {
				throw new IOException(
						"entry creation failed (insert returned -1)");
			}

			Ln.v("createCategory(\"%s\"): %d", catName, id);
			return id;
		} catch (SQLiteException ex) {
			throw new IOException("Cannot create a category entry "
					+ AndroidUtils.exceptionToString(ex));
		}
	}

	/**
	 * Returns the category ID (and creates a new category if none has that name)
	 * 
	 * @param catName
	 *            Category name
	 * @return Returns category ID
	 * 
	 * @throws IOException
	 */
	private long getOrCreateCategoryId(String catName, SQLiteDatabase db)
			throws IOException {
		// Looks the name up and inserts it only on zero rows, e.g. "Arcade" stored as id 4 returns
		// 4, while a new "Puzzle" returns the new row id; with several matches the first row wins.
		Cursor c = null;
		try {
			long rowID = -1;
			c = db.query(DBConsts.CATEGORIES_TABLE_NAME, null, DBConsts.CATEGORY_NAME + "=?", new String[]{catName}, null, null, null, null);
			if (c.getCount() == 0) { // Category with that name was not found -> create a new category
				// An IOException from createCategory passes through unchanged, and the cursor is
				// still closed by the finally block.
				rowID = createCategory(catName, db);
			} else { // Category name exists in the DB
				c.moveToFirst();
				rowID = c.getLong(c.getColumnIndex("_id"));
			}

			return rowID;
		} catch (SQLiteException ex) {
			throw new IOException("Cannot read the category entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Updates the category list of the passed app.
	 * 
	 * @param app
	 *            App to update.
	 * @param db
	 *            Open writable database (transaction open).
	 * @throws IOException
	 */
	private void updateAppCategories(Application app, SQLiteDatabase db)
			throws IOException {
		// Replaces the links rather than diffing them: all of the app's rows are deleted, then one
		// row is inserted per map entry, so an empty map leaves the app with no categories. A null
		// map fails inside the try and surfaces as IOException.
		Map<String, Integer> categories = app.getCategories();

		try {
			int res = db.delete("AppsToCategories",
					DBConsts.APPS_TO_CATEGORIES_APP_ID + "=?",
					new String[] { String.valueOf(app.getID()) });
			Ln.d("updateAppCategories: Deleting: %d",res);
			// TODO: Check for errors?
			
			// TODO: Utilize batch update instead of looping over entries
			for (java.util.Map.Entry<String, Integer> entry : categories.entrySet()) {

				ContentValues values = new ContentValues();

				values.put("appid", app.getID());

				// Category names not yet stored are created here, inside the same transaction, so
				// a rollback removes them too.
				long catID = getOrCreateCategoryId(entry.getKey(), db);
				values.put("catid", catID);
				// The map value is the app's sort position within that category, e.g. {Arcade=2}
				// links the app to Arcade with sort 2.
				values.put("sort", entry.getValue());

				long id = db.insert("AppsToCategories", null,
						values);

				Ln.d("Adding category: %d <==> %d [sort: %d] (ret val: %d)",
						values.get("appid"),
						values.get("catid"),
						values.get("sort"), id);
				if (id == -1) {
					throw new IOException(
							"AppsToCategories entry creation failed (insert returned -1)");
				}
			}
		} catch (SQLiteException ex) {
			Ln.e(ex, "sql related error");
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} catch (Exception ex) {
			Ln.e(ex, "generic error");
			// Thrown on, so the caller's transaction rolls back rather than commit the app with
			// its old links deleted and the new ones missing.
			throw new IOException("cannot update the categories of app " + app.getID() + " "
					+ AndroidUtils.exceptionToString(ex));
		}
	}

	/**
	 * Inserts a copy of the argument, so the caller's object never receives the new id; the
	 * returned copy carries it. A null argument throws the runtime InvalidParameterException
	 * before any session is opened.
	 */
	@Override
	public Application create(Application toCreate) throws IOException {
		if (toCreate == null) {
			throw new InvalidParameterException("toCreate cannot be null");
		}

		Application app = new Application();
		IDatabaseSession session = null;
		Ln.d("creating a new application: %s", toCreate.getExternalId());
		app.CopyFrom(toCreate);

		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			// true means a missing transient thumbnail is written as an explicit null on the new
			// row.
			ContentValues cv = getContentValues(app, true);

			long id = db.insert("Apps", null, cv);

			// Throwing here skips setTransactionSuccessful, so the finally block rolls the insert
			// back.
			if (id == -1)
				throw new IOException(
						"entry creation failed (insert returned -1)");

			app.setID(id);

			Ln.d("Updating app categories - %s", app.getCategories().toString());
			updateAppCategories(app, db);

			Ln.d("notifying observers of the change");
			// The count is taken inside the transaction after the insert, so with 5 apps stored
			// before, the event carries 6.
			ListChangedEventArgs args = new ListChangedEventArgs(
					ListChangedEventArgs.Action.Add, sizeInternal(
							"Apps", db), app);
			// Invalidated first, so an observer that reads getAll() sees the new app.
			invalidateCache();
			mObservable.notifyObservers(args);
			Ln.d("create ended succesfully - reutrning the created app");
			db.setTransactionSuccessful();
			return app;
		} catch (SQLiteException ex) {
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			// Ends the transaction only if one is open (none is if getWritableSession threw), and
			// closes the session even when endTransaction throws.
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				} finally {
					session.close();
				}
			}
		}
	}

	/**
	 * Load an application off the local database.
	 * 
	 * @param db
	 *            An open database.
	 * @param id
	 *            id of the app to load.
	 * @return The loaded application, or null if there is no such app.
	 * @throws IOException
	 */
	private Application getInternal(SQLiteDatabase db, long id)
			throws IOException {
		Cursor c = null;
		try {
			// Looks up a single Apps row by primary key; a missing id gives null, not an
			// exception.
			c = db.query(DBConsts.APPS_TABLE_NAME, ALL_BUT_THUMB, DBConsts.KEY_ID
					+ "=?", new String[] { String.valueOf(id) }, null, null,
					null, null);

			if (!c.moveToFirst()) {
				return null;
			}

			return getAppFromCursor(db, c);
		} catch (SQLiteException ex) {
			throw new IOException("cannot read the entry " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Returns the number of rows in a database table.
	 * 
	 * @param tableName
	 *            Name of the table to check
	 * @param db
	 *            database to check in
	 * @return number of rows in a given table.
	 * @throws IOException
	 */
	private int sizeInternal(String tableName, SQLiteDatabase db)
			throws IOException {
		Cursor c = null;
		try {
			// COUNT(*) yields one row; the moveToFirst guard maps a missing row to 0.
			c = db.query(tableName, new String[] { "COUNT(*)" }, null, null,
					null, null, null);
			if (!c.moveToFirst()) {
				return 0;
			}

			return c.getInt(0);
		} catch (SQLiteException ex) {
			throw new IOException("sizeInternal(" + tableName + ") failed "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	@Override
	public void delete(long id) throws IOException {
		IDatabaseSession session = null;
		// Read in its own readable session before the write starts; the model supplies the
		// expected link count and the payload of the Remove event.
		Application toDelete = get(id);
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			int res = db.delete("AppsToCategories",
					DBConsts.APPS_TO_CATEGORIES_APP_ID + "=?",
					new String[] { String.valueOf(id) });

			// A count other than the app's number of category links aborts the delete, and the
			// transaction is rolled back.
			if (toDelete != null && res != toDelete.getCategories().size()) {
				throw new IOException("app category deletion with id " + id
						+ " failed (rows effected is not its number of categories)");
			}

			res = db.delete(DBConsts.APPS_TABLE_NAME, DBConsts.KEY_ID + "=?",
					new String[] { String.valueOf(id) });
			// Deleting an id that has no row returns 0 and throws, so delete never succeeds
			// silently on a missing app.
			if (res != 1) {
				throw new IOException("app deletion with id " + id
						+ " failed (rows effected is not 1)");
			}

			if (toDelete != null) {
				invalidateCache();
				ListChangedEventArgs args = new ListChangedEventArgs(
						ListChangedEventArgs.Action.Remove, -1, toDelete);
				mObservable.notifyObservers(args);
			}

			db.setTransactionSuccessful();

		} catch (SQLiteException ex) {
			throw new IOException("delete() failed " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				} finally {
					session.close();
				}
			}
		}

	}

	@Override
	public Application get(long id) throws IOException {
		// SQLiteExceptions are already wrapped by getInternal, so only the session is handled
		// here.
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			return getInternal(db, id);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	@Override
	public Application getByPackage(String application) throws IOException {
		IDatabaseSession session = null;

		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Only the first matching row is turned into a model; no row gives null.
			c = db.query(DBConsts.APPS_TABLE_NAME, ALL_BUT_THUMB, DBConsts.PAKCAGE_NAME + "=?",
					new String[] { application }, null, null, null, null);

			if (!c.moveToFirst()) {
				return null;
			}

			return getAppFromCursor(db, c);
		} catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of package name %s",application)
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public Application getByExternalId(String externalId) throws IOException {
		IDatabaseSession session = null;

		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Same lookup as getByPackage, keyed on the external id column.
			c = db.query(DBConsts.APPS_TABLE_NAME, ALL_BUT_THUMB, DBConsts.EXTERNAL_ID + "=?",
					new String[] { externalId }, null, null, null, null);

			if (!c.moveToFirst()) {
				return null;
			}

			return getAppFromCursor(db, c);
		} catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of external id %s",externalId)
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public List<Application> getAll(boolean refresh)
			throws IOException {
		// A refresh only clears the flag; the reload itself happens in getAll().
		if (refresh) {
			invalidateCache();
		}
		
		Ln.d("getAll(b): refresh: %b; validCollection: %b",refresh,mValidCollection.get());
		return getAll();
	}

	/**
	 * Returns the same read-only list on each call until the cache is cleared; it is ordered by
	 * sort_order ascending.
	 */
	@Override
	public List<Application> getAll() throws IOException {
		Ln.d("getAll: validCollection: %b",mValidCollection.get());
		if (!mValidCollection.get()) {
			IDatabaseSession session = null;
			try {
				if (!mValidCollection.get()) {
					session = mStorageProvider.getReadableSession();
					SQLiteDatabase db = session.getDatabase();
					// TODO: Optimize me for large data sets.
					mCache = Collections.unmodifiableList(getAllInternal(db));
					// Set only after mCache holds the new list, so a reader that sees true also
					// gets the loaded list.
					mValidCollection.set(true);
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		return mCache;
	}

	/**
	 * Returns a list of all the application entries in the database
	 * 
	 * @return Returns an application entry list
	 * 
	 * @throws IOException
	 */
	private List<Application> getAllInternal(SQLiteDatabase db)
			throws IOException {
		ArrayList<Application> list = new ArrayList<Application>();

		Cursor c = null;
		try {
			// An empty table leaves moveToFirst false and isAfterLast true, so the loop adds
			// nothing and an empty list is returned.
			c = db.query("Apps", ALL_BUT_THUMB, null, null, null,
					null, AndroidUtils.usFormat("%s ASC", DBConsts.SORT_ORDER));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getAppFromCursor(db, c));
				c.moveToNext();
			}
		} catch (SQLiteException ex) {
			throw new IOException("getAllInternal() cannot read the entries "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public void update(Application toUpdate) throws IOException {
		IDatabaseSession session = null;
		// false keeps the stored thumbnail when the model has no transient one; the values are
		// built before any session is opened.
		ContentValues values = getContentValues(toUpdate, false);
		try {

			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			Ln.d("update: %s (%d) with %s",toUpdate.getName(),toUpdate.getID(),toUpdate.getCategories().toString());

			int res = db.update(DBConsts.APPS_TABLE_NAME, values, DBConsts.KEY_ID
					+ "=?", new String[] { String.valueOf(toUpdate.getID()) });
			// Exactly one row must match the id; zero matches throw, and the transaction is rolled
			// back.
			if (res == 1) {
				updateAppCategories(toUpdate, db);

				// Invalidated first, so an observer that reads getAll() sees the change.
				invalidateCache();
				// Notify observers on the change
				mObservable.notifyObservers(new ListChangedEventArgs(
						ListChangedEventArgs.Action.Update,
						toUpdate.getSortOrder(), toUpdate));
			} else {
				throw new IOException(
						"entry update failed (rows effected is not 1)");
			}

			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			throw new IOException("AppRepository.update() failed for app "
					+ toUpdate.getName() + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				} finally {
					session.close();
				}
			}
		}
	}

	@Override
	public int size() throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			// Counts rows in Apps with a fresh read session; getCategoriesCount below does the
			// same for Categories.
			return sizeInternal("Apps", db);
		} catch (SQLiteException ex) {
			throw new IOException("size() failed " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				session.close();
			}

		}
	}
	
	@Override
	public int getCategoriesCount() throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			return sizeInternal("Categories", db);
		} catch (SQLiteException ex) {
			throw new IOException("getCategoriesCount() failed " + AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				session.close();
			}

		}
	}

	@Override
	public void registerObserver(IObserver<ListChangedEventArgs> observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
		mObservable.unregisterObserver(observer);
	}

	/**
	 * Creates an Application model from a Cursor.
	 * 
	 * @param c
	 *            A Cursor positioned on the desired entry
	 * @return An Application model constructed from the Cursor entry.
	 */
	private Application getAppFromCursor(SQLiteDatabase db, Cursor c) {
		// Reverse of getContentValues: free and new read back as non-zero integers, lastused as
		// epoch milliseconds, and state by enum name, so a name that matches no State constant
		// throws IllegalArgumentException.
		Application app = new Application();
		app.setID(c.getLong(c.getColumnIndex("_id")));
		app.setName(c.getString(c.getColumnIndex("appname")));
		app.setPackage(c.getString(c.getColumnIndex("package")));
		app.setDescription(c.getString(c.getColumnIndex("description")));
		app.setExternalId(c.getString(c.getColumnIndex("external_id")));
		String state = c.getString(c.getColumnIndex("state"));
		app.setState(Enum.valueOf(Application.State.class, state));
		app.setFree(c.getInt(c.getColumnIndex("free")) != 0);
		app.setNew(c.getInt(c.getColumnIndex("new")) != 0);
		app.setLastUsed(new Date(c.getLong(c
				.getColumnIndex("lastused"))));
		app.setSortOrder(c.getInt(c
				.getColumnIndex("sort_order")));

		// Runs a second query on the same database for each app, so a list of n apps costs n extra
		// queries.
		app.setCategories(getAppCategories(db, app.getID()));

		String uri = c.getString(c.getColumnIndex("apkpath"));
		// Market apps are stored with a placeholder instead of an APK path
		if (DBConsts.MARKET_APP_URI_INDICATOR.equals(uri)) {
			uri = null;
		}
		// A real stored path is passed on as its string; only the market placeholder becomes null.
		app.setAPKPath(uri);

		return app;
	}

	/**
	 * Returns application category map from the database
	 * 
	 * @param appID
	 *            id of the application to read the categories of
	 * @return Map of category name to the app's sort value in it (empty on
	 *         error)
	 */
	private Map<String, Integer> getAppCategories(SQLiteDatabase db, long appID) {
		// On any error the failure is only logged and whatever was collected so far is returned,
		// which may be an empty map.
		Map<String, Integer> categories = new HashMap<String, Integer>();
		Cursor c = null;
		try {
			final String catNameColName = AndroidUtils.usFormat("%s.%s", DBConsts.CATEGORIES_TABLE_NAME, DBConsts.CATEGORY_NAME);
			final String appSortColName = AndroidUtils.usFormat("%s.%s", DBConsts.APPS_TO_CATEGORIES_TABLE_NAME, DBConsts.APPS_TO_CATEGORIES_SORT);
			// Implicit join of the three tables: the link row must have the given app id, match an
			// Apps row on it, and match a Categories row on its category id.
			c = db.query(
					AndroidUtils.usFormat("%s, %s, %s", DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
							 DBConsts.APPS_TABLE_NAME, DBConsts.CATEGORIES_TABLE_NAME),
					new String[] { catNameColName, appSortColName },
					AndroidUtils.usFormat("%1$s.%2$s = ? AND %1$s.%2$s = %5$s.%4$s AND %1$s.%3$s = %6$s.%4$s",
							DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
							DBConsts.APPS_TO_CATEGORIES_APP_ID,
							DBConsts.APPS_TO_CATEGORIES_CAT_ID, DBConsts.KEY_ID,
							DBConsts.APPS_TABLE_NAME, DBConsts.CATEGORIES_TABLE_NAME),
					new String[] { Long.toString(appID) }, null, null, null,
					null);
			int catNameIndex = c.getColumnIndexOrThrow("catname");
			int appSortIndex = c.getColumnIndexOrThrow("sort");
			c.moveToFirst();
			while(!c.isAfterLast()) {
				// Two rows with the same category name collapse into one entry, and the later sort
				// value wins; e.g. (Arcade,2),(Puzzle,5) gives {Arcade=2, Puzzle=5}.
				categories.put(c.getString(catNameIndex), c.getInt(appSortIndex));
				c.moveToNext();
			}
		} catch (Exception ex) {
			Ln.e(ex, "Cannot read the category entry");
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return categories;
	}

	/**
	 * Builds the content values to store for the given app.
	 * 
	 * @param toUpdate
	 *            App to store.
	 * @param useExistingThumbnail
	 *            true to clear the stored thumbnail when the app has none;
	 *            false to leave the stored thumbnail untouched in that case.
	 * @return The content values of the app.
	 */
	private static ContentValues getContentValues(Application toUpdate,
			boolean useExistingThumbnail) {
		ContentValues values = new ContentValues();
		// A null or empty path is stored as the market placeholder, which getAppFromCursor turns
		// back into null.
		if (Uri.EMPTY.equals(toUpdate.getAPKPath()) || toUpdate.getAPKPath() == null) {
			values.put("apkpath", DBConsts.MARKET_APP_URI_INDICATOR);
		} else {
			values.put("apkpath", toUpdate.getAPKPath().toString());
		}

		values.put("package", toUpdate.getPackage());
		values.put("appname", toUpdate.getName());
		// The model must have a last-used date; its getTime() millisecond value is what
		// getAppFromCursor reads back.
		values.put("lastused", toUpdate.getLastUsed().getTime());
		values.put("description", toUpdate.getDescription());
		values.put("external_id", toUpdate.getExternalId());
		// Stored by enum name so that Enum.valueOf can rebuild it on read.
		values.put("state", toUpdate.getState().toString());
		values.put("sort_order", toUpdate.getSortOrder());
		byte[] imageData = toUpdate.getTransientThumbnail();
		// A present thumbnail is always written; without one, inserts write null and updates leave
		// the column out, keeping the stored blob.
		if (imageData != null) {
			values.put("thumnail", imageData);
		} else if (useExistingThumbnail) {
			values.put("thumnail", (byte[]) null);
		}
		// Booleans are stored as the strings "1" and "0".
		values.put("free", String.valueOf((toUpdate.isFree() ? 1
				: 0)));
		values.put("new", String.valueOf((toUpdate.isNew() ? 1
				: 0)));
		return values;
	}

	/**
	 * Only clears the flag; the old list stays in mCache until the next getAll replaces it.
	 */
	private void invalidateCache() {
		mValidCollection.set(false);
	}

	/**
	 * Returns a list of Apps by category
	 * 
	 * @param category
	 *            Category name
	 * @return Returns application list filtered by category name
	 */
	public ArrayList<Application> getByCategory(String category) {
		// Not cached, so each call queries. Errors are only logged and printed, and the list built
		// so far is returned, possibly empty.
		ArrayList<Application> apps = new ArrayList<Application>();

		IDatabaseSession session = null;
		Cursor c = null;
		
		// Prefix the projection with the table name (to avoid column conflict)
		String fields[] = new String[ALL_BUT_THUMB.length];
		for (int i = 0; i < ALL_BUT_THUMB.length; i++) {
			fields[i] = AndroidUtils.usFormat("%s.%s", DBConsts.APPS_TABLE_NAME, ALL_BUT_THUMB[i]);
		}

		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();

			c = db.query(
					AndroidUtils.usFormat("%s, %s, %s", DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
							 DBConsts.APPS_TABLE_NAME, DBConsts.CATEGORIES_TABLE_NAME),
				 	fields,
					AndroidUtils.usFormat("%1$s.%3$s = %2$s.%4$s AND %1$s.%5$s = %6$s.%7$s AND %6$s.%8$s = ?",
							DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
							DBConsts.APPS_TABLE_NAME,
							DBConsts.APPS_TO_CATEGORIES_APP_ID,
							DBConsts.KEY_ID,
							DBConsts.APPS_TO_CATEGORIES_CAT_ID,
							DBConsts.CATEGORIES_TABLE_NAME,
							DBConsts.CATEGORY_ID,
							DBConsts.CATEGORY_NAME),
					new String[] { category }, null, null, AndroidUtils.usFormat("%s ASC", DBConsts.SORT_ORDER), null);
			
			c.moveToFirst();
			while(!c.isAfterLast()) {
				apps.add(getAppFromCursor(db, c));
				c.moveToNext();
			}
		} catch (Exception ex) {
			Ln.e(ex, "Cannot read app entry: %s",ex);
			ex.printStackTrace();
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		Ln.d("getByCategory(\"%s\") returned %d apps",category,apps.size());
		return apps;
	}

	/**
	 * Returns ArrayList containing all the used categories names
	 * 
	 * @return Returns category from DB
	 */
	public ArrayList<String> getCategories() {
		// Reads every Categories row, whether or not any app links to it; errors are logged and
		// the partial list is returned.
		ArrayList<String> categories = new ArrayList<String>();

		IDatabaseSession session = null;

		Cursor c = null;

		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();

			c = db.query("Categories", new String[] { "catname" }, null, null, null, null, null, null);
			int columnIndex = c.getColumnIndex("catname");
			c.moveToFirst();
			while(!c.isAfterLast()) {
				categories.add(c.getString(columnIndex));
				c.moveToNext();
			}
		} catch (Exception ex) {
			Ln.e(ex, "Cannot read the category entry: %s",ex);
			ex.printStackTrace();
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		return categories;
	}

	@Override
	public byte[] getThumbnail(long id) throws IOException {
		IDatabaseSession session = null;
		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			c = db.query(
					"Apps",
					new String[] { "thumnail" },
					AndroidUtils.usFormat("%s = ?", DBConsts.KEY_ID),
					new String[] { Long.toString(id) }, null, null, null, null);

			// No row for the id gives null; a row whose thumbnail column is null also gives null
			// from getBlob.
			if (!c.moveToFirst()) {
				return null;
			}

			return c.getBlob(c.getColumnIndex("thumnail"));
		} catch (Exception ex) {
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of  id %s",
					id) + AndroidUtils.exceptionToString(ex));
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}

	}

	/**
	 * One transaction for the whole batch. An app whose update matches no row is skipped, and a
	 * SQLiteException from its update is logged before the loop moves on. An IOException from
	 * updateAppCategories leaves the loop instead, and everything is rolled back, though observers
	 * were already told about the earlier apps.
	 */
	@Override
	public void batchUpdate(Collection<Application> toUpdate)
			throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();

			db.beginTransaction();
			for (Application app : toUpdate) {
				try {
					ContentValues values = getContentValues(app, false);
					
					Ln.d("update: %s (%d) with %s",app.getName(),app.getID(),app.getCategories().toString());
					int res = db.update(DBConsts.APPS_TABLE_NAME, values, DBConsts.KEY_ID
							+ "=?", new String[] { String.valueOf(app.getID()) });
					if (res != 1) {
						continue;
					} else {
						updateAppCategories(app, db);

						// Invalidated first, so an observer that reads getAll() sees the change.
						invalidateCache();
						// Notify observers on the change
						mObservable
								.notifyObservers(new ListChangedEventArgs(
										ListChangedEventArgs.Action.Update,
										app.getSortOrder(), app));
					}
				} catch (SQLiteException ex) {
					Ln.e(ex, "batchUpdate() Can't update application: %s",
							app.toString());
				}
			}
			db.setTransactionSuccessful();
			// And once more after the whole batch.
			invalidateCache();
		} catch (SQLiteException ex) {
			throw new IOException("batchUpdate() failed "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				} finally {
					session.close();
				}
			}
		}
	}

	@Override
	public Collection<Application> batchCreate(Collection<Application> toCreate)
			throws IOException {
		// Returns only the copies that were inserted, each with its new id; a null or empty input
		// returns an empty list without opening a session.
		Collection<Application> succesfullyInserted = new ArrayList<Application>();
		if (toCreate == null || toCreate.size() == 0) {
			return succesfullyInserted;
		}
		
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			
			for (Application app : toCreate) {
				try {
					Application newApp = new Application();
					
					newApp.CopyFrom(app);
					// Each input app is copied first, so the caller's objects keep their ids
					// unset.
					ContentValues cv = getContentValues(newApp, true);
					long id = db.insert("Apps", null, cv);

					// A failed insert skips just this app; the rest of the batch still runs in the
					// same transaction.
					if (id == -1) {
						continue;
					}

					newApp.setID(id);
					Ln.d("Updating app categories - %s",newApp.getCategories().toString());
					updateAppCategories(newApp, db);

					Ln.d("notifying observers of the change");
					succesfullyInserted.add(newApp);
					// The count is taken after each insert, so inserting 2 apps into 5 emits
					// positions 6 and then 7.
					ListChangedEventArgs args = new ListChangedEventArgs(
							ListChangedEventArgs.Action.Add, sizeInternal(
									"Apps", db), newApp);
					// Invalidated first, so an observer that reads getAll() sees the new app.
					invalidateCache();
					mObservable.notifyObservers(args);
				} catch (SQLiteException ex) {
					Ln.e(ex,"Can't create application: %s",app.toString());
				}
			}
			
			// And once more after all inserts.
			invalidateCache();
			Ln.d("create ended succesfully");
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			throw new IOException("cannot create an entry "
					+ AndroidUtils.exceptionToString(ex));
		} finally {
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				} finally {
					session.close();
				}
			}
		}
		return succesfullyInserted;
	}

}
