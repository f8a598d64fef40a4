/*
 * Persists missions in the Missions table and notifies registered observers when missions are
 * added, updated or removed. Rows become Mission objects through missionFromCursor, and Mission
 * objects become column values through valuesFromMission or the bound statement in batchCreate.
 * Ordinary reads skip the icon blob and fetch it separately by id through getMissionIcon. Each
 * call obtains its own session from the storage provider, and writes run in a transaction. Helpers
 * such as getInternal and sizeInternal take the caller's database handle, so they work inside that
 * caller's open transaction.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.DateUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.DBConsts;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * Repository for storing missions (achievements)
 * 
 */
public class MissionRepositoryImpl implements IMissionRepository {
	/**
	 * Provides a fresh readable or writable session for each operation.
	 */
	private IConsoleStorageProvider mStorageProvider;
	/**
	 * Fans out ListChangedEventArgs to observers; registration goes through registerObserver and
	 * unregisterObserver.
	 */
	private BaseObservable<ListChangedEventArgs> mObservable;

	@Inject
	public MissionRepositoryImpl(Context context,
			IConsoleStorageProvider storageProvider) {
		mStorageProvider = storageProvider;
		mObservable = new BaseObservable<ListChangedEventArgs>();
	}

	@Override
	public synchronized Mission get(long id) throws IOException {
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
	public synchronized List<Mission> getAll() throws IOException {
		List<Mission> result = new LinkedList<Mission>();
		IDatabaseSession session = null;
		Cursor cur = null;
		try {
			session = mStorageProvider.getReadableSession();
			final SQLiteDatabase db = session.getDatabase();
			cur = db.query("Missions", ALL_BUT_THUMB, null, null, null,
					null, null);
			if (cur.moveToFirst()) {
				do {
					try {
						result.add(missionFromCursor(cur));
					} catch (ParseException e) {
						throw new IOException(e.getMessage());
					}

				} while (cur.moveToNext());
			}
			return result;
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
	public synchronized List<Mission> getAll(boolean refresh) throws IOException {
		// refresh is not supported for missions
		return getAll();
	}

	@Override
	public synchronized int size() throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getReadableSession();
			final SQLiteDatabase db = session.getDatabase();
			return sizeInternal(db);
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

	@Override
	public synchronized void update(Mission toUpdate) throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			// Observers receive this new Mission, filled by copyFrom, rather than the caller's
			// argument.
			Mission mission = new Mission();
			mission.copyFrom(toUpdate);
			ContentValues values = new ContentValues();
			valuesFromMission(mission, values);
			db.update("Missions", values,
					AndroidUtils.usFormat("%s = ?", DBConsts.KEY_ID),
					new String[] { Long.toString(mission.getID()) });
			// The index is -1 because the row's position in the list is not computed for updates.
			ListChangedEventArgs args = new ListChangedEventArgs(
					ListChangedEventArgs.Action.Update, -1, mission);
			// Observers run while the transaction is still open; if one throws,
			// setTransactionSuccessful is skipped and the update rolls back.
			mObservable.notifyObservers(args);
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

	@Override
	public synchronized Mission create(Mission toCreate) throws IOException {
		Mission mission = new Mission();
		mission.copyFrom(toCreate);

		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			valuesFromMission(mission, values);
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
			// value is stored on the copy either way.
			long id = db.insert("Missions", null, values);
			mission.setID(id);

			ListChangedEventArgs args = new ListChangedEventArgs(
					ListChangedEventArgs.Action.Add, sizeInternal(db), mission);
			mObservable.notifyObservers(args);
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
		return mission;
	}

	@Override
	public synchronized void delete(long id) throws IOException {
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			// The mission is read before the delete so the Remove event can carry it; an unknown
			// id deletes nothing and notifies no one.
			Mission mission = getInternal(db, id);
			db.delete("Missions",
					AndroidUtils.usFormat("%s = ?", DBConsts.KEY_ID),
					new String[] { Long.toString(id) });
			if (mission != null) {
				ListChangedEventArgs args = new ListChangedEventArgs(
						ListChangedEventArgs.Action.Remove, -1, mission);
				mObservable.notifyObservers(args);
			}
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

	@Override
	public synchronized Mission get(String gameExternalId, String badgeId)
			throws IOException {
		IDatabaseSession session = null;
		Cursor cur = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			cur = db.query(
					"Missions",
					ALL_BUT_THUMB,
					AndroidUtils.usFormat("%s = ? AND %s = ?",
							DBConsts.MISSION_GAME_ID,
							DBConsts.MISSION_BADGE_ID),
					new String[] { gameExternalId, badgeId }, null, null, null);

			if (!cur.moveToFirst()) {
				return null;
			}
			try {
				return missionFromCursor(cur);
			} catch (ParseException e) {
				throw new IOException(e.getMessage());
			}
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

	/**
	 * Lists every column that missionFromCursor reads, leaving out the icon blob so list queries
	 * do not load image bytes. A column read in missionFromCursor but missing here yields a column
	 * index of -1.
	 */
	private static final String[] ALL_BUT_THUMB = new String[] {
			"after_desc",
			"badge_id",
			"before_desc",
			"creation_date",
			"game_external_id",
			"_id", "xp",
			"coins",
			"completed",
			"deprecated",
			"sort_order",
			"award_title",
			"award_subtitle",
			"award_desc",
			"title"};

	/**
	 * Builds a Mission from the cursor's current row; the cursor must have been queried with
	 * ALL_BUT_THUMB or a superset. Integer flag columns map to true when they are non-zero, and
	 * the creation date is parsed by DateUtils, which throws ParseException on bad text.
	 */
	private static Mission missionFromCursor(Cursor cursor) throws ParseException {
		Mission result = new Mission();
		result.setAfterDesc(cursor.getString(cursor
				.getColumnIndex("after_desc")));
		result.setBadgeId(cursor
				.getString(cursor
						.getColumnIndex("badge_id")));
		result.setBeforeDesc(cursor
				.getString(cursor
						.getColumnIndex("before_desc")));
		result.setCreationDate(DateUtils.parseDate(cursor.getString(cursor
				.getColumnIndex("creation_date"))));
		result.setGameId(cursor
				.getString(cursor
						.getColumnIndex("game_external_id")));
		result.setID(cursor.getInt(cursor
				.getColumnIndex("_id")));
		result.setXp(cursor.getInt(cursor
				.getColumnIndex("xp")));
		result.setCoins(cursor.getInt(cursor
				.getColumnIndex("coins")));
		result.setCompleted(cursor.getInt(cursor
				.getColumnIndex("completed")) != 0);
		result.setDeprecated(cursor.getInt(cursor
				.getColumnIndex("deprecated")) != 0);
		result.setSortOrder(cursor.getInt(cursor
				.getColumnIndex("sort_order")));
		result.setAwardDialogTitle(cursor.getString(cursor
				.getColumnIndex("award_title")));
		result.setAwardDialogSubtitle(cursor.getString(cursor
				.getColumnIndex("award_subtitle")));
		result.setAwardDialogDescription(cursor.getString(cursor
				.getColumnIndex("award_desc")));
		result.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		return result;
	}

	/**
	 * Fills ContentValues for insert and update; booleans become 1 or 0 and the date is formatted
	 * by DateUtils to match the parsing in missionFromCursor.
	 */
	protected void valuesFromMission(Mission toCreate, ContentValues values) {
		values.put("after_desc",
				toCreate.getAfterDesc());
		values.put("badge_id",
				toCreate.getBadgeId());
		values.put("before_desc",
				toCreate.getBeforeDesc());
		values.put("game_external_id",
				toCreate.getGameId());
		values.put("xp", toCreate.getXp());
		values.put("coins", toCreate.getCoins());
		values.put("creation_date",
				DateUtils.formatDate(toCreate.getCreationDate()));
		values.put("completed", toCreate.isCompleted() ? 1 : 0);
		values.put("deprecated", toCreate.isDeprecated() ? 1 : 0);
		values.put("sort_order", toCreate.getSortOrder());
		values.put("award_title", toCreate.getAwardDialogTitle());
		values.put("award_subtitle", toCreate.getAwardDialogSubtitle());
		values.put("award_desc", toCreate.getAwardDialogDescription());
		values.put("title", toCreate.getTitle());
		// Leaving out a null icon means an update keeps the icon already stored in the row.
		if (toCreate.getTransientIcon() != null) {
			values.put("icon",
					toCreate.getTransientIcon());
		}
	}

	private int sizeInternal(SQLiteDatabase db) {
		Cursor cur = null;
		try {
			cur = db.query("Missions",
					new String[] { "COUNT(*)" }, null, null, null, null, null);
			if (cur.moveToFirst()) {
				return cur.getInt(0); // single value case
			}
			return 0; // empty set case
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Looks up one mission on a caller-supplied handle, so delete can read the row inside its own
	 * open transaction; returns null when no row has that id.
	 */
	private Mission getInternal(SQLiteDatabase db, long id) throws IOException {
		Cursor cur = null;
		try {
			cur = db.query("Missions", ALL_BUT_THUMB,
					AndroidUtils.usFormat("%s = ?", DBConsts.KEY_ID),
					new String[] { Long.toString(id) }, null, null, null);
			if (!cur.moveToFirst()) {
				return null;
			}
			try {
				return missionFromCursor(cur);
			} catch (ParseException e) {
				throw new IOException(e.getMessage());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	@Override
	public void batchUpdate(Collection<Mission> toUpdate) throws IOException {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Collection<Mission> batchCreate(Collection<Mission> toCreate)
			throws IOException {
		List<Mission> succesfullyInserted = new ArrayList<Mission>();
		if (toCreate != null && toCreate.size() != 0) {
			IDatabaseSession session = null;
			SQLiteStatement stmt = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();

				// this array holds a list of the column names to insert into,
				// in the order the values are bound below
				String[] columns = new String[] {
						"after_desc",
						"badge_id",
						"before_desc",
						"game_external_id",
						"xp",
						"coins",
						"creation_date",
						"completed",
						"deprecated",
						"sort_order",
						"award_title",
						"award_subtitle",
						"award_desc",
						"title",
						"icon"
				};

				// build the column list and a matching list of bind
				// placeholders for a single insert statement
				StringBuilder columnsSB = new StringBuilder();
				StringBuilder bindPlaceholdersSB = new StringBuilder();
				// Builds matching lists for the statement; three columns would give "a, b, c" and
				// "?, ?, ?", and the fifteen here give fifteen placeholders.
				for (int i = 0; i < columns.length; ++i) {
					columnsSB.append(columns[i]);
					bindPlaceholdersSB.append("?");
					if (i < columns.length - 1) {
						columnsSB.append(", ");
						bindPlaceholdersSB.append(", ");
					}
				}

				String query = AndroidUtils.usFormat(
						"INSERT INTO %s (%s) VALUES (%s)",
						DBConsts.MISSIONS_TABLE_NAME,
						columnsSB.toString(),
						bindPlaceholdersSB.toString());

				stmt = db.compileStatement(query);

				long id;
				for (Mission mission : toCreate) {
					// SQLite bind indexes start at 1, and the bind order must follow the columns
					// array exactly. Android's bindString and bindBlob reject null, so every
					// string field and the icon must be set.
					int index = 1;
					stmt.bindString(index++, mission.getAfterDesc());
					stmt.bindString(index++, mission.getBadgeId());
					stmt.bindString(index++, mission.getBeforeDesc());
					stmt.bindString(index++, mission.getGameId());
					stmt.bindLong(index++, mission.getXp());
					stmt.bindLong(index++, mission.getCoins());
					stmt.bindString(index++,
							DateUtils.formatDate(mission.getCreationDate()));
					stmt.bindLong(index++, mission.isCompleted() ? 1 : 0);
					stmt.bindLong(index++, mission.isDeprecated() ? 1 : 0);
					stmt.bindLong(index++, mission.getSortOrder());
					stmt.bindString(index++, mission.getAwardDialogTitle());
					stmt.bindString(index++,
							mission.getAwardDialogSubtitle());
					stmt.bindString(index++,
							mission.getAwardDialogDescription());
					stmt.bindString(index++, mission.getTitle());
					stmt.bindBlob(index++, mission.getTransientIcon());

					// insert the mission data into the db
					id = stmt.executeInsert();
					// A row that fails to insert is logged and left out of the result; the loop
					// continues and the remaining rows still commit.
					if (id == -1) {
						Ln.e("There has been an error inserting the mission: %s",
								mission.toString());
					} else {
						Mission inserted = new Mission();
						inserted.copyFrom(mission);
						inserted.setID(id);
						inserted.setIcon(null); 
						succesfullyInserted.add(inserted);
					}
					// Clearing the bindings keeps values from one mission from carrying over into
					// the next execution.
					stmt.clearBindings();
				}
				db.setTransactionSuccessful();
			} finally {
				// The compiled statement is closed before the transaction is ended and the session
				// is closed.
				if (stmt != null) {
					stmt.close();
				}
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
			// Observers are notified once for the whole batch, after the transaction has been
			// committed, with start index 0. A batch that rolled back has thrown before this.
			if (succesfullyInserted.size() > 0) {
				ListChangedEventArgs args = new ListChangedEventArgs(
						ListChangedEventArgs.Action.Add, 0,
						succesfullyInserted.size(), succesfullyInserted);
				mObservable.notifyObservers(args);
			}
		}
		return succesfullyInserted;
	}
	
	
	@Override
	public byte[] getMissionIcon(long id) throws IOException {
		IDatabaseSession session = null;
		Cursor c = null;
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			c = db.query("Missions", 
					new String[] {"icon"}, 
					AndroidUtils.usFormat("%s = ?", DBConsts.KEY_ID), 
					new String[] { Long.toString(id) }, 
					null, null, null, null);
			
			if (c.moveToFirst()) {
				byte[] result = c.getBlob(c.getColumnIndex("icon"));
				// A stored null icon is logged with a length of -1 and returned as null.
				Ln.d("Got mission icon (%d bytes)", result != null ? result.length : -1);
				return result;
			}
			return null;
		} catch (Exception ex) {
			Ln.e(ex);
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of id %d", id));
		} finally {
			// Closing is guarded by isClosed so a cursor that is already closed is not closed a
			// second time.
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (session != null) {
				session.close();
			}
		}
	}
}
