/*
 * Creates and upgrades the SQLite schema for apps, categories, their links, missions and cloud
 * variables. It also hands out database sessions guarded by one reentrant lock. getReadableSession
 * and getWritableSession take that lock before opening the database, and the returned
 * DatabaseSession releases it in close. A thread that cannot get the lock within 60 seconds fails
 * with the stack trace of the last thread that took it. mSyncLock is a second, separate lock that
 * is only returned through getSyncLock.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppRepositoryHelper extends SQLiteOpenHelper implements IConsoleStorageProvider {

	/**
	 * In the apps table both the package and the external id are unique, so inserting a second app
	 * with either value repeated fails.
	 */
	private static final String CREATE_APPS_TABLE = 
			"create table if not exists " + DBConsts.APPS_TABLE_NAME +
			" (" 	+ DBConsts.KEY_ID 	   		+ " integer primary key autoincrement, "
					+ DBConsts.TITLE_NAME 		+ " text not null, " 
					+ DBConsts.APK_PATH_NAME 	+ " text not null, " 
					+ DBConsts.PAKCAGE_NAME 	+ " text not null unique, " 
                    + DBConsts.THUMBNAIL_NAME 	+ " BLOB, "
					+ DBConsts.STATE_NAME 		+ " text not null, "
					+ DBConsts.FREE_NAME 	    + " int not null, "					
					+ DBConsts.LAST_USED 		+ " long not null, "
					+ DBConsts.DESCRIPTION		+ " text not null, "
					+ DBConsts.SORT_ORDER 		+ " integer not null, "
					+ DBConsts.EXTERNAL_ID		+ " text not null unique, "
					+ DBConsts.NEW		        + " integer not null"
			+ ");";
	/**
	 * Category names are unique, and the ids come from SQLite autoincrement.
	 */
	private static final String CREATE_CATEGORIES_TABLE = 
			"create table if not exists " + DBConsts.CATEGORIES_TABLE_NAME +
			" (" + DBConsts.CATEGORY_ID + " integer primary key autoincrement, "
				 + DBConsts.CATEGORY_NAME + " text not null unique"
			+ ");";	
	
	
	/**
	 * Passes DBConsts.DATABASE_VERSION so that SQLiteOpenHelper calls onUpgrade when a stored
	 * database has an older version.
	 */
	@Inject
	public AppRepositoryHelper(Context context) {
		super(context, DBConsts.DATABASE_NAME, null, DBConsts.DATABASE_VERSION);
		Ln.d("Creating AppRepositoryHelper; version: %d", DBConsts.DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Ln.v("MyDBhelper onCreate","Creating all the tables");
		// All five tables are created in one try, so an SQLiteException is logged and not
		// rethrown, and any tables after the failing statement are left uncreated.
		try {
			Ln.d("Executing query: %s", CREATE_APPS_TABLE); 
        	db.execSQL(CREATE_APPS_TABLE);
			Ln.d("Executing query: %s", CREATE_CATEGORIES_TABLE);
			db.execSQL(CREATE_CATEGORIES_TABLE);
	        createAppsToCategoriesTable(db);
	        createMissionsTable(db);
	        createCloudVarsTable(db);
    	}
		catch(SQLiteException ex)
		{
			Ln.e(ex, "Create table exception");
		}	

	}

	/**
	 * The steps are chained: each one sets oldVersion to the next value, so a version-4 database
	 * runs 4→5, 5→6 and 6→7 in turn. Any other old version leaves updated false, which drops every
	 * table and rebuilds the schema, losing the stored data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean updated = false;

        if (oldVersion == 4) {
            // Missions from version 4 get a coins column that defaults to 0 for existing rows.
            db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", DBConsts.MISSIONS_TABLE_NAME, DBConsts.MISSION_COINS));
            updated = true;
            oldVersion = 5;
        }

        if (oldVersion == 5) {
            db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 100000 NOT NULL",
                    DBConsts.APPS_TO_CATEGORIES_TABLE_NAME, DBConsts.APPS_TO_CATEGORIES_SORT));

            // Copies each app's sort_order into every link row for that app. For example, app _id
            // 3 with sort_order 12 sets sort to 12 on all AppsToCategories rows whose appid is 3.
            Cursor c = db.query(DBConsts.APPS_TABLE_NAME, new String[]{DBConsts.KEY_ID, DBConsts.SORT_ORDER}, null, null, null, null, null);
            if (c != null) {
                try {
                    int idCol = c.getColumnIndexOrThrow(DBConsts.KEY_ID);
                    int sortCol = c.getColumnIndexOrThrow(DBConsts.SORT_ORDER);

                    // On an empty result, moveToFirst leaves the cursor after the last row, so the
                    // loop body never runs.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {

                        ContentValues values = new ContentValues();
                        values.put(DBConsts.APPS_TO_CATEGORIES_SORT, c.getInt(sortCol));

                        db.update(DBConsts.APPS_TO_CATEGORIES_TABLE_NAME, values, AndroidUtils.usFormat("%s = ?", DBConsts.APPS_TO_CATEGORIES_APP_ID),
                                new String[]{Integer.toString(c.getInt(idCol))});

                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }
            }

            updated = true;
            oldVersion = 6;
        }
        if(oldVersion == 6){
    		Ln.d("Updating db to version 7...");        
    		// Existing apps get the new flag set to 0 by the column default.
    		db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD '%s' integer not null default 0", DBConsts.APPS_TABLE_NAME, DBConsts.NEW));
	        updated = true;
    		oldVersion = 7;
        }
        if(!updated){
    		Ln.d("Performing full schema creation");
            String[] toDrop = {DBConsts.APPS_TABLE_NAME, DBConsts.CATEGORIES_TABLE_NAME, DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
                    DBConsts.MISSIONS_TABLE_NAME, DBConsts.CLOUDVARS_TABLE_NAME};

    		for(String table : toDrop) {
    			// DROP TABLE IF EXISTS lets this run even when some tables were never created.
    			db.execSQL(AndroidUtils.usFormat("DROP TABLE IF EXISTS %s;", table));
    		}
    		
    		onCreate(db);        	
        }
	}


    private void createAppsToCategoriesTable(SQLiteDatabase db) {
        // Each (catid, appid) pair may appear once. A link row gets sort 100000 unless a value is
        // given. The positional %n$s specifiers let the column names be reused in the key clauses.
        db.execSQL(AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER DEFAULT 100000 NOT NULL, " +
                "PRIMARY KEY (%2$s, %3$s), FOREIGN KEY(%2$s) REFERENCES %5$s(%6$s), FOREIGN KEY(%3$s) REFERENCES %7$s(%8$s));",
                DBConsts.APPS_TO_CATEGORIES_TABLE_NAME,
                DBConsts.APPS_TO_CATEGORIES_CAT_ID,
                DBConsts.APPS_TO_CATEGORIES_APP_ID,
                DBConsts.APPS_TO_CATEGORIES_SORT,
                DBConsts.CATEGORIES_TABLE_NAME,
                DBConsts.CATEGORY_ID,
                DBConsts.APPS_TABLE_NAME,
                DBConsts.KEY_ID));
    }


    private void createMissionsTable(SQLiteDatabase db) {
        // The sixteen placeholders are filled in order, beginning with the table name and _id.
        // completed, deprecated and sort_order default to 0, and only icon may be null.
        db.execSQL(AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, "
                + "%s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, "
                + "%s TEXT NOT NULL, %s BLOB, %s INTEGER DEFAULT 0 NOT NULL, %s INTEGER DEFAULT 0 NOT NULL, "
                + "%s INTEGER DEFAULT 0 NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL,"
                + "%s TEXT NOT NULL);",
                DBConsts.MISSIONS_TABLE_NAME, DBConsts.KEY_ID, DBConsts.MISSION_GAME_ID, DBConsts.MISSION_BADGE_ID,
                DBConsts.MISSION_BEFORE_DESC, DBConsts.MISSION_AFTER_DESC, DBConsts.MISSION_XP, DBConsts.MISSION_COINS, 
                DBConsts.MISSION_CREATION, DBConsts.MISSION_ICON, DBConsts.MISSION_COMPLETED, DBConsts.MISSION_DEPRECATED, 
                DBConsts.MISSION_SORT_ORDER, DBConsts.MISSION_AWARD_TITLE, DBConsts.MISSION_AWARD_SUBTITLE, 
                DBConsts.MISSION_AWARD_DESCRIPTION, DBConsts.MISSION_TITLE));
    }


    private void createCloudVarsTable(SQLiteDatabase db) {
        // Each (game_id, key) pair holds one REAL value, so storing the same key for the same game
        // twice conflicts on the primary key.
        db.execSQL(AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER, %3$s TEXT, %4$s REAL NOT NULL, " +
                "PRIMARY KEY (%2$s, %3$s));",
                DBConsts.CLOUDVARS_TABLE_NAME,
                DBConsts.CLOUDVARS_GAME_ID,
                DBConsts.CLOUDVARS_KEY,
                DBConsts.CLOUDVARS_VALUE));
    }


    /**
     * mSessionLock is held for the life of each open session. mSyncLock is never taken inside this
     * class.
     */
    private final ReentrantLock mSessionLock = new ReentrantLock();
    private final Lock mSyncLock = new ReentrantLock();
    
    /**
     * Snapshot of the thread that last took mSessionLock, used only to build the deadlock error
     * text.
     */
    public static class LockOwnerInfo {
    	public LockOwnerInfo(Exception ex, String threadName, long id) {
    		mException = ex;
    		mThreadName = threadName;
    		mThreadId = id;
    	}
    	private final Exception mException;
    	private final String mThreadName;
    	private final long mThreadId;
    	
    	@Override
    	public String toString() {
    		StringBuilder sb = new StringBuilder();
    		sb.append("Lock owner: ");
    		sb.append(mThreadName);
    		sb.append(" thread id= ");
    		sb.append(mThreadId);
    		sb.append("\nStack Trace:\n\n");
    		// The stack comes from the exception created in acquireLock, so it shows where the
    		// owning thread asked for its session.
    		for(StackTraceElement ste : mException.getStackTrace()) {
    			sb.append(AndroidUtils.usFormat("\t%s\n", ste.toString()));
    		}
    		return sb.toString();
    	}
    }
    
	@Override
	public Lock getSyncLock() {
		return mSyncLock;
	}
    
    /**
     * The lock is taken first and then held until the session's close. If opening the database
     * throws, the lock is released here because no session exists to release it.
     */
    @Override
    public final IDatabaseSession getReadableSession() {
    	acquireLock();
    	try {
    		return new DatabaseSession(super.getReadableDatabase());
    	} catch (RuntimeException e) {
    		// No session holds the lock when the database cannot be opened.
    		mSessionLock.unlock();
    		throw e;
    	}
    }
    
    @Override
    public final IDatabaseSession getWritableSession() {
    	acquireLock();
    	try {
    		return new DatabaseSession(super.getWritableDatabase());
    	} catch (RuntimeException e) {
    		mSessionLock.unlock();
    		throw e;
    	}
    }
    
    
    

	/**
	 * close must run once, on the thread that opened the session, because ReentrantLock.unlock
	 * throws IllegalMonitorStateException on a thread that does not hold the lock. The same thread
	 * may open nested sessions, and each one needs its own close.
	 */
	private class DatabaseSession implements IDatabaseSession {
    	private SQLiteDatabase mDb;
    	
    	public DatabaseSession(SQLiteDatabase db) {
    		this.mDb = db;
    	}
    	@Override
    	public SQLiteDatabase getDatabase() { 
    		if(mDb == null) {
    			throw new IllegalStateException("This DatabaseSession object is no longer valid!");
    		}
    		
    		return mDb; 
    	}

		@Override
		public void close() {
			// Clearing mDb makes any later getDatabase call on this session throw and not reach a
			// database it no longer guards.
			mDb = null;
			mSessionLock.unlock();
		}
    }
    
	/**
	 * Written only by the thread that has just taken mSessionLock, and read by waiting threads
	 * when they time out.
	 */
	private LockOwnerInfo mLockOwnerInfo;
	private static final int DEADLOCK_THRESHOLD_SECS = 60;
    private final void acquireLock() {
    	try {
	    	// The wait is bounded by DEADLOCK_THRESHOLD_SECS, 60 seconds, and a reentrant call by
	    	// the owning thread succeeds at once.
	    	if(!mSessionLock.tryLock(DEADLOCK_THRESHOLD_SECS, TimeUnit.SECONDS)) {
	    		String threadInfo = "NoOwnerInfo";
	    		if(mLockOwnerInfo != null) {
	    			threadInfo = mLockOwnerInfo.toString();
	    		}
	    		String error = AndroidUtils.usFormat("!###DEADLOCK###!, %s, my thread: %d", 
	        					threadInfo, 
	        					Thread.currentThread().getId());
	    		throw new RuntimeException(error);
	    	}
	    	
	    	// Lock acquired, update owner (the thrown exception captures the current stack trace)
	    	try
			{
				// Throwing and catching an Exception right away captures the current call stack
				// for LockOwnerInfo.
				throw new Exception();
			}
			catch(Exception ex)
			{
				mLockOwnerInfo = new LockOwnerInfo(ex, 
						Thread.currentThread().getName(), 
						Thread.currentThread().getId());
			}
    	}
    	catch(InterruptedException ex) {
    		// An interrupted wait is turned into an unchecked exception with no message, and the
    		// lock is not held afterwards.
    		throw new RuntimeException();
    	}
    }
}
