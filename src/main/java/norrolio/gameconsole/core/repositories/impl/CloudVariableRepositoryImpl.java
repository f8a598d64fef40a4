/*
 * Stores per-application float values in the CloudVariables table, keyed by the application's
 * numeric id and a string key. Each public method opens its own session from the storage provider
 * and closes it before returning. Writes run inside a transaction that commits only if
 * setTransactionSuccessful is reached. Row writes go through SQLite replace, so a row that clashes
 * with an existing one under a unique constraint overwrites it instead of adding a duplicate. Most
 * methods are synchronized on the instance, so those calls run one at a time per repository.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Hashtable;
import java.util.Map;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.DBConsts;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;

public class CloudVariableRepositoryImpl implements ICloudVariableRepository {
	/**
	 * Source of the readable and writable sessions; no session is kept between calls.
	 */
	protected IConsoleStorageProvider mStorageProvider;

	@Inject
	public CloudVariableRepositoryImpl(Context context,
			IConsoleStorageProvider consoleStorageProvider) {
		mStorageProvider = consoleStorageProvider;
	}

	@Override
	public Map<String, Float> getAllCloudValues(Application app) {
		IDatabaseSession session = null;
		Cursor cur = null;
		Map<String, Float> ret = new Hashtable<String, Float>();
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			cur = db.query(
					"CloudVariables",
					new String[] { "key", "value" },
					AndroidUtils.usFormat(
							"%s = ?",
							DBConsts.CLOUDVARS_GAME_ID), new String[] { Long
							.toString(app.getID()) }, null, null, null);
			// An empty cursor returns the empty map before any column lookup is attempted.
			if (!cur.moveToFirst()) {
				return ret;
			}
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				ret.put(cur.getString(cur
						.getColumnIndex("key")),
						cur.getFloat(cur
								.getColumnIndex("value")));
				cur.moveToNext();
			}
			return ret;
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public synchronized float queryCloudValue(Application app, String key)
			throws IllegalArgumentException {
		IDatabaseSession session = null;
		Cursor cur = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			cur = db.query(
					"CloudVariables",
					new String[] { "value" },
					AndroidUtils.usFormat(
							"%s = ? AND %s = ?",
							DBConsts.CLOUDVARS_GAME_ID,
							DBConsts.CLOUDVARS_KEY),
					new String[] { Long.toString(app.getID()), key }, null,
					null, null);
			// No matching row produces an IllegalArgumentException; for app id 7 and key "level"
			// the message names 'level' and appId 7.
			if (!cur.moveToFirst()) {
				throw new IllegalArgumentException(
						AndroidUtils
								.usFormat(
										"Key: '%s' is not present in application's storage [appId: %d]",
										key, app.getID()));
			}
			// When more than one row matches, only the first row's value is returned.
			return cur.getFloat(cur
					.getColumnIndex("value"));
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public synchronized void storeCloudValue(Application app, String key,
			float value) {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();

			db.beginTransaction();
			internalReplace(db, app, key, value);
			db.setTransactionSuccessful();

		} finally {
			try {
				if (session != null) {
					// Ending a transaction that was never marked successful rolls it back, so a
					// failed replace leaves the table unchanged.
					session.getDatabase().endTransaction();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public synchronized boolean hasCloudValue(Application app, String key) {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getReadableSession();
			return hasCloudValueInternal(session.getDatabase(),
					app, key);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public synchronized void remove(Application app, String key) {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();

			db.beginTransaction();
			db.delete(
					"CloudVariables",
					AndroidUtils.usFormat(
							"%s = ? AND %s = ?",
							DBConsts.CLOUDVARS_GAME_ID,
							DBConsts.CLOUDVARS_KEY),
					new String[] { Long.toString(app.getID()), key });
			db.setTransactionSuccessful();
		} finally {
			try {
				if (session != null) {
					// The inTransaction check skips endTransaction when beginTransaction was never
					// reached, for example when opening the session failed.
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public synchronized void clear(Application app) {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			db.delete("CloudVariables",
					AndroidUtils.usFormat("%s = ?", DBConsts.CLOUDVARS_GAME_ID),
					new String[] { Long.toString(app.getID()) });
			db.setTransactionSuccessful();
		} finally {
			try {
				if (session != null) {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	// ***************************************************************************
	// PRIVATE METHODS
	// ***************************************************************************
	private boolean hasCloudValueInternal(SQLiteDatabase db, Application app,
			String key) {
		Cursor cur = null;
		try {
			cur = db.query("CloudVariables",
					new String[] { "COUNT(*)" },
					AndroidUtils.usFormat(
							"%s = ? AND %s = ?",
							DBConsts.CLOUDVARS_GAME_ID,
							DBConsts.CLOUDVARS_KEY),
					new String[] { Long.toString(app.getID()), key }, null,
					null, null);
			// COUNT(*) returns one row; the empty-cursor branch answers false defensively. With
			// two matching rows the count is 2 and the result is true.
			if (!cur.moveToFirst()) {
				return false;
			}
			long size = cur.getLong(0);
			return size > 0;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	@Override
	public int bulkUpdate(Application app, Map<String, Float> updated) {
		int result = 0;
		IDatabaseSession session = null;
		DatabaseUtils.InsertHelper helper = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			helper = new DatabaseUtils.InsertHelper(db,
					"CloudVariables");
			// Column indexes are looked up once and reused for every row bound in the loop.
			int appId = helper
					.getColumnIndex("game_id");
			int varName = helper
					.getColumnIndex("key");
			int varVal = helper
					.getColumnIndex("value");

			db.beginTransaction();
			for (Map.Entry<String, Float> item : updated.entrySet()) {
				Ln.d("Batch updating cloud variable: %s::%s [%f]",
						app.getExternalId(), item.getKey(), item.getValue());
				// prepareForReplace makes the next execute run as a replace, so an entry whose key
				// already exists overwrites the stored value.
				helper.prepareForReplace();
				helper.bind(appId, app.getID());
				helper.bind(varName, item.getKey());
				helper.bind(varVal, item.getValue().floatValue());
				helper.execute();
				// The count rises for each entry executed; the row id that execute returns is not
				// inspected.
				++result;
			}

			Ln.d("Updated %d cloud values", result);
			db.setTransactionSuccessful();

		} finally {
			try {
				if (session != null) {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
					helper.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		return result;
	}

	private int internalReplace(SQLiteDatabase db, Application app,
			String key, float value) {
		ContentValues values = new ContentValues();
		values.put("game_id", app.getID());
		values.put("key", key);
		values.put("value", value);
		return (int) db.replace("CloudVariables", null,
				values);
	}
}
