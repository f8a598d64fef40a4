package norrolio.common.components.mailslot.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

/**
 * Helper class for managing a local SQLite database to contain mailslot information.
 * <p/>
 * If upgrading this class - increase the schema version field and implement the upgrade in {@link #onUpgrade} using a
 * case statement.
 *
 * @see SchemaV1
 */
public class MailslotDatabase extends SQLiteOpenHelper {

	/**
	 * Current schema version for the database. used in the parent's constructor argument.
	 */
	private static final int CURRENT_SCHEMA_VERSION = 1;

	/**
	 * Name of the database file.
	 */
	private static final String DATABASE_NAME = "mailslot.db";

	/**
	 * Creates the database helper.
	 */
	public MailslotDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
		// Raising CURRENT_SCHEMA_VERSION makes the helper call onUpgrade on existing databases.
		super(context, DATABASE_NAME, factory, CURRENT_SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// MESSAGE.ID uses AUTOINCREMENT, so IDs only grow and ordering by ID gives enqueue order.
		// MAILSLOT.NAME is the primary key, so names are unique, and a NULL FILTER marks an
		// unfiltered mailslot.
		db.execSQL(AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT NOT NULL, %s BLOB);",
				SchemaV1.TABLE_MESSAGE, SchemaV1.COL_MESSAGE_ID, SchemaV1.COL_MESSAGE_MAILSLOT,
				SchemaV1.COL_MESSAGE_CATEGORY, SchemaV1.COL_MESSAGE_DATA));

		// create the mailslots list table
		db.execSQL(AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %s (%s TEXT PRIMARY KEY, %s TEXT);", SchemaV1.TABLE_MAILSLOT,
				SchemaV1.COL_MAILSLOT_NAME, SchemaV1.COL_MAILSLOT_FILTER));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same version is a no-op. Any other old version drops both tables and recreates them,
		// losing all queued messages and mailslots.
		switch (oldVersion) {
		case CURRENT_SCHEMA_VERSION:
			break;
		default:
			Ln.d("Unknown database version - drop-creating");
			db.execSQL(AndroidUtils.usFormat("DROP TABLE IF EXISTS %s", SchemaV1.TABLE_MESSAGE));
			db.execSQL(AndroidUtils.usFormat("DROP TABLE IF EXISTS %s", SchemaV1.TABLE_MAILSLOT));

			onCreate(db);

			break;
		}
	}

	/**
	 * Holder for V1 schema constants
	 */
	public static final class SchemaV1 {

		/**
		 * Table for mailslot messages
		 */
		public static final String TABLE_MESSAGE = "MESSAGE";

		/**
		 * Primary key in the table (integer)
		 */
		public static final String COL_MESSAGE_ID = "ID";

		/**
		 * Mailslot name the message is destined at (text)
		 */
		public static final String COL_MESSAGE_MAILSLOT = "MAILSLOT";

		/**
		 * Category identifier
		 */
		public static final String COL_MESSAGE_CATEGORY = "CATEGORY";

		/**
		 * Serialized message data
		 */
		public static final String COL_MESSAGE_DATA = "DATA";

		/**
		 * Table for mailslot entries
		 */
		public static final String TABLE_MAILSLOT = "MAILSLOT";

		/**
		 * Name of mailslot (must be unique)
		 */
		public static final String COL_MAILSLOT_NAME = "NAME";

		/**
		 * Category filter applied on mailslot
		 */
		public static final String COL_MAILSLOT_FILTER = "FILTER";
	}
}
