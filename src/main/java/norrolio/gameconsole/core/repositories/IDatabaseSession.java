/*
 * Wraps an open SQLiteDatabase whose close ends the caller's use of it, and in AppRepositoryHelper
 * also releases the session lock.
 */
package norrolio.gameconsole.core.repositories;

import android.database.sqlite.SQLiteDatabase;

public interface IDatabaseSession {
	SQLiteDatabase getDatabase();
	void close();
}
