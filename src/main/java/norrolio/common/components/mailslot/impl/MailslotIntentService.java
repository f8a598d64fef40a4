package norrolio.common.components.mailslot.impl;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.impl.MailslotDatabase.SchemaV1;

/**
 * This {@link IntentService} holds access to the Mailslot API.
 * <p/>
 * All requests must arrive through this service, either through intents or as a request with a result receiver (to
 * receive data from the messages dequeued on demand by a client).
 */
public class MailslotIntentService extends IntentService {

	/**
	 * Tag identifier for logger
	 */
	private static final String TAG = MailslotIntentService.class.getName();

	/**
	 * Maximum number of messages for a mailslot to hold.
	 */
	public static final int MAILSLOT_MAX_SIZE = 100;

	// ////////////////////////////////////////////////////////////////
	// Common keys

	/**
	 * Action to add to the intent which will generate a router request to perform actions on mailslots.
	 * <p/>
	 * This action expects a {@link #COMMAND_EXTRA} key to set the exact the type of action to perform.
	 */
	public static final String MAILSLOT_ACTION = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_ACTION";

	/**
	 * Mailslot which to send an action to
	 */
	public static final String MAILSLOT_EXTRA = "mailslot.name";

	/**
	 * Requested action (enum as {@link String} value)
	 */
	public static final String COMMAND_EXTRA = "mailslot.command";

	/**
	 * Action category (enum as {@link String} value)
	 */
	public static final String CATEGORY_EXTRA = "mailslot.category";

	/**
	 * Message to enqueue, or the dequeued message
	 */
	public static final String MESSAGE_EXTRA = "mailslot.message";

	/**
	 * List of dequeued messages
	 */
	public static final String MESSAGES_LIST_EXTRA = "mailslot.messages_list";

	/**
	 * Enqueue new message (set command extra to this to enqueue a message for any mailslot whose filter matches the
	 * message's)
	 */
	public static final String ENQUEUE_COMMAND = "cmd.enqueue";

	/**
	 * Dequeue message (set command extra to this to retrieve a message from a mailslot {@link #MAILSLOT_EXTRA}
	 * according to an optional filter {@link #CATEGORY_EXTRA}. use extract message utility method of MailslotService
	 * to retirve the data)
	 */
	public static final String DEQUEUE_COMMAND = "cmd.dequeue";

	/**
	 * Dequeue all messages for a mailslot and optional filter (set command extra to this to retrieve all messages
	 * retrieved from a mailslot {@link #MAILSLOT_EXTRA} according to an optional
	 * filter {@link #CATEGORY_EXTRA}.
	 */
	public static final String DEQUEUE_ALL_COMMAND = "cmd.dequeueAll";

	/**
	 * Create new mailslot (set command extra to this, set {@link #MAILSLOT_EXTRA} to the new mailslot name, and set
	 * {@link #CATEGORY_EXTRA} if one is requested, or not if none should be applied)
	 */
	public static final String CREATE_MAILSLOT_COMMAND = "cmd.create";

	/**
	 * Delete existing mailslot (set command extra to this, set {@link #MAILSLOT_EXTRA} to the mailslot name which
	 * should be deleted, ignore category extra)
	 */
	public static final String DELETE_MAILSLOT_COMMAND = "cmd.delete";

	/**
	 * Notification broadcast action to register a {@link BroadcastReceiver} to receive information messages about
	 * messages which have been enqued to any of existing mailslots
	 */
	public static final String MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION";

	// ////////////////////////////////////////////////////////////////
	// Result keys

	/**
	 * ResultReceiver for notification of messages
	 */
	public static final String MAILSLOT_RECEIVER_EXTRA = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_RECEIVER";

	/**
	 * Result code sent when a single message has been dequeued ({@link #MESSAGE_EXTRA} holds its data)
	 */
	public static final int MESSAGE_DEQUEUED_CODE = 0;

	/**
	 * Result code sent when a list of messages has been dequeued ({@link #MESSAGES_LIST_EXTRA} holds their data)
	 */
	public static final int MESSAGES_LIST_DEQUEUED_CODE = 1;

	// ////////////////////////////////////////////////////////////////
	// Members

	/**
	 * Database helper instance.
	 */
	private MailslotDatabase mDatabase = null;

	/**
	 * Locally stored mailslot names list.
	 */
	private Collection<String> mMailslots;

	/**
	 * Locally stored map of category filters.
	 */
	private Map<String, String> mMailslotFilter;

	/**
	 * Default constructor
	 */
	public MailslotIntentService() {
		// This name labels the worker thread, and all intents are handled one at a time on it.
		super(MailslotIntentService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Ln.v("MailslotIntentService created - opening database.");
	}

	@Override
	public void onDestroy() {
		Ln.v("MailslotIntentService destroyed - closing database.");
		closeDatabase();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// open the database on demand
		if (null == mDatabase) {
			// The helper is opened lazily on the worker thread and kept until onDestroy, so later
			// intents reuse it.
			openDatabase();
		}

		// actual intent handler
		innerHandleIntent(intent);
	}

	/**
	 * Internal implementation for handling requests sent to this service through intents. this is an intent router.
	 * <p/>
	 * Extracts the {@link #COMMAND_EXTRA} field and routes the call to the proper method (enqueue, dequeue, etc.). the
	 * enqueue response sends a Broadcast, while the rest will use the {@link #MAILSLOT_RECEIVER_EXTRA}.
	 *
	 * @param intent
	 *            the intent request that activated this service
	 */
	private void innerHandleIntent(Intent intent) {
		// Either extra may be absent. A missing or unknown command falls through to the final
		// warning.
		String command = intent.getStringExtra(COMMAND_EXTRA);
		String mailslot = intent.getStringExtra(MAILSLOT_EXTRA);

		Ln.v("Mailslot: '%s' got command: '%s'", mailslot, command);

		if (ENQUEUE_COMMAND.equals(command)) {
			// The cache is reloaded on every enqueue, so mailslots created or deleted since the
			// last call are seen.
			loadCache();

			byte[] message = intent.getByteArrayExtra(MESSAGE_EXTRA);
			String category = intent.getStringExtra(CATEGORY_EXTRA);

			List<String> mailslots = new ArrayList<String>(mMailslots.size());

			// create the list of mailslots which should receive this message.
			for (String name : mMailslots) {
				// has not filter - receive it
				if (!mMailslotFilter.containsKey(name)) {
					// A mailslot without a filter takes every message. A filtered one needs an
					// exact string match, so a message with a null category never reaches it.
					mailslots.add(name);
				} else {
					// has filter - make sure category matches
					if (mMailslotFilter.get(name).equals(category)) {
						mailslots.add(name);
					}
				}
			}

			// the message should be streamed to all the mailslots and
			// broadcast that messages have arrived.
			enqueue(message, category, mailslots);

			// send a broadcast to alert of enqueued messages
			Ln.v("Broadcasting message enqueued notification");
			// The broadcast goes out even when no mailslot matched or all were full. It only
			// signals that an enqueue was processed.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			this.sendBroadcast(broadcastIntent);
		} else if (DEQUEUE_COMMAND.equals(command)) {
			Ln.v("Dequeueing...");
			// The message is removed before the receiver is looked up, so a dequeue without a
			// receiver drops it.
			byte[] message = dequeue(mailslot, intent.getStringExtra(CATEGORY_EXTRA));

			// if a receiver has been provide, send the result, otherwise
			// discard.
			ResultReceiver receiver = extractResultReceiver(intent);
			if (receiver != null) {
				Bundle bundle = new Bundle();

				// If no message to send - send the empty message.
				if (message == null) {
					// Receivers always get MESSAGE_EXTRA. An empty mailslot is reported as a
					// serialized MailslotIsEmptyMessage rather than as a missing key.
					message = new MailslotIsEmptyMessage().serialize();
					Ln.v("Mailslot \"%s\" is empty.", mailslot);
				}

				bundle.putByteArray(MESSAGE_EXTRA, message);

				Ln.v("Sending result...");
				receiver.send(MESSAGE_DEQUEUED_CODE, bundle);
			} else {
				Ln.v("No receiver.");
			}
		} else if (DEQUEUE_ALL_COMMAND.equals(command)) {
			Ln.v("Dequeeing all...");
			// As with a single dequeue, the messages are removed before the receiver check, so
			// without a receiver they are lost.
			ArrayList<byte[]> messages = dequeueAll(mailslot, intent.getStringExtra(CATEGORY_EXTRA));

			// if a receiver has been provide, send the result, otherwise
			// discard.
			ResultReceiver receiver = extractResultReceiver(intent);
			if (receiver != null) {
				Bundle bundle = new Bundle();

				// If no message to send - send an empty list.
				if (messages == null) {
					// An empty mailslot yields an empty list rather than null, so
					// MESSAGES_LIST_EXTRA is always set.
					messages = new ArrayList<byte[]>();
					Ln.v("Mailslot \"%s\" is empty.", mailslot);
				}

				// ArrayList and byte arrays are both Serializable, which putSerializable requires.
				bundle.putSerializable(MESSAGES_LIST_EXTRA, messages);

				Ln.v("Sending result...");
				receiver.send(MESSAGES_LIST_DEQUEUED_CODE, bundle);
			} else {
				Ln.v("No receiver.");
			}
		} else if (CREATE_MAILSLOT_COMMAND.equals(command)) {
			String categoryFilter = intent.getStringExtra(CATEGORY_EXTRA);
			if (null == categoryFilter) {
				Ln.v("Creating mailslot");
			} else {
				Ln.v("Creating mailslot with filter: '%s'", categoryFilter);
			}
			// A null filter creates a mailslot that accepts every category.
			createMailslot(mailslot, categoryFilter);
		} else if (DELETE_MAILSLOT_COMMAND.equals(command)) {
			Ln.v("Deleting mailslot");
			deleteMailslot(mailslot);
		} else {
			Ln.w("Unknown command - discarding...");
		}
	}

	/**
	 * Extract a {@link ResultReceiver} for this request
	 *
	 * @param intent
	 *            request intent
	 * @return ResultReceiver, a receiver which returned the operation's result, or {@code null} if none were provided.
	 * @see {@link MailslotIntentService#MAILSLOT_RECEIVER_EXTRA} extract mailslot result notification receiver
	 */
	protected ResultReceiver extractResultReceiver(Intent intent) {
		// Returns null when the intent carries no receiver, and the caller then discards the
		// result.
		return (ResultReceiver) intent.getParcelableExtra(MAILSLOT_RECEIVER_EXTRA);
	}

	/**
	 * Open local DB helper for the scoped {@link Context}.
	 */
	private void openDatabase() {
		// No cursor factory is passed. The helper does not open the file until a database is first
		// requested.
		mDatabase = new MailslotDatabase(this, null);
	}

	/**
	 * Close the DB instance. if it is not open - this is a no-op.
	 */
	private void closeDatabase() {
		if (null != mDatabase) {
			mDatabase.close();
			// Cleared so that a repeated call stays a no-op.
			mDatabase = null;
		}
	}

	/**
	 * Load the cache items from database. there is just too much overhead synchronizing and updating all the caches
	 * every method call.
	 * <p/>
	 * The cached items are the mailslots and the filter map.
	 */
	private void loadCache() {
		// load mailslot names and compile filter map
		mMailslots = new ArrayList<String>();
		// Both caches are rebuilt from scratch. A row with a NULL FILTER gets no map entry, and
		// that absence is what marks it unfiltered.
		mMailslotFilter = new HashMap<String, String>();

		SQLiteDatabase db = mDatabase.getReadableDatabase();

		Cursor cur = null;

		try {
			cur = db.query(SchemaV1.TABLE_MAILSLOT, new String[] { SchemaV1.COL_MAILSLOT_NAME,
					SchemaV1.COL_MAILSLOT_FILTER }, null, null, null, null, null);

			if (cur.moveToFirst()) {
				int nameIndex = cur.getColumnIndex(SchemaV1.COL_MAILSLOT_NAME);
				int filterIndex = cur.getColumnIndex(SchemaV1.COL_MAILSLOT_FILTER);

				do {
					String name = cur.getString(nameIndex);
					String filter = cur.getString(filterIndex);

					mMailslots.add(name);

					if (null != filter) {
						mMailslotFilter.put(name, filter);
						Ln.v("Found mailslot: '%s' (filter: '%s')", name, filter);
					} else {
						Ln.v("Found mailslot: '%s'", name);
					}
				} while (cur.moveToNext());
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
	}

	/**
	 * Count the number of messages for a particular mailslot.
	 *
	 * @param db
	 *            DB reference
	 * @param mailslot
	 *            mailslot name to count for
	 * @return number of messages for mailslot
	 */
	private int countMailslotMessages(SQLiteDatabase db, String mailslot) {
		// COUNT(*) always returns one row, so the fallback of 0 is only defensive.
		Cursor cur = db.query(SchemaV1.TABLE_MESSAGE, new String[] { "COUNT(*)" },
				AndroidUtils.usFormat("%s = ?", SchemaV1.COL_MESSAGE_MAILSLOT), new String[] { mailslot }, null, null, null);

		try {
			if (!cur.moveToFirst()) {
				return 0;
			}

			return cur.getInt(0);
		} finally {
			cur.close();
		}
	}

	/**
	 * Create a mailslot if no such mailslot exists. if a category filter is set then whenever messages are added to the
	 * queue, it will filter them based on their category. this means their category must match exactly. in case no
	 * category is required then this parameter should be <code>null</code>.
	 *
	 * @param name
	 *            mailslot name
	 * @param categoryFilter
	 *            category filter to set on mailslot or <code>null</code> if it should be non present.
	 */
	private void createMailslot(String name, String categoryFilter) {
		// The cache reload makes the existence check match the database. An existing name makes
		// this a no-op, even if the requested filter differs.
		loadCache();

		// do not allow the same mailslot name to be specified twice.
		if (mMailslots.contains(name)) {
			return;
		}

		SQLiteDatabase db = mDatabase.getWritableDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();
			values.put(SchemaV1.COL_MAILSLOT_NAME, name);

			// FILTER stays NULL when no filter is given, which is how loadCache recognises an
			// unfiltered mailslot.
			if (null != categoryFilter) {
				values.put(SchemaV1.COL_MAILSLOT_FILTER, categoryFilter);
			}

			db.insert(SchemaV1.TABLE_MAILSLOT, null, values);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// add to cache
		mMailslots.add(name);

		// and the optional filter
		if (null != categoryFilter) {
			mMailslotFilter.put(name, categoryFilter);
			Ln.v("Mailslot: '%s' with filter: '%s' created successfully", name, categoryFilter);
		} else {
			Ln.v("Mailslot: '%s' created successfully", name);
		}
	}

	/**
	 * Remove an existing mailslot from the database. This will not remove messages which are already in the queue.
	 *
	 * @param name
	 *            mailslot name to remove
	 */
	private void deleteMailslot(String name) {
		loadCache();

		SQLiteDatabase db = mDatabase.getWritableDatabase();

		db.beginTransaction();

		try {
			// Only the mailslot row is removed. Its queued messages stay in the MESSAGE table.
			db.delete(SchemaV1.TABLE_MAILSLOT, AndroidUtils.usFormat("%s = ?", SchemaV1.COL_MAILSLOT_NAME), new String[] { name });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mMailslots.remove(name);

		Ln.v("Mailslot: '%s' deleted successfully", name);
	}

	/**
	 * Dequeue a message from a mailslot. the oldest message is returned according to the message id (autoincrement).
	 * the category filter should be set to the required category. if set to <code>null</code> then no filtering is
	 * applied and no category is required - this explicitly allows calling <code>dequeue(mailslot, null)</code> in
	 * case the mailslot has no set filters.
	 * <p/>
	 * In case the category is set to a non-<code>null</code> value the first message with that category will be
	 * returned.
	 *
	 * @param mailslot
	 *            mailslot to dequeue from
	 * @param category
	 *            category to request
	 * @return message bytes, or <code>null</code> if there are none
	 */
	private byte[] dequeue(String mailslot, String category) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();

		Cursor cur = null;
		// The select and delete run in one transaction, so the same message cannot be returned
		// twice.
		db.beginTransaction();

		try {
			StringBuilder criteria = new StringBuilder(AndroidUtils.usFormat("%s = ?", SchemaV1.COL_MESSAGE_MAILSLOT));
			String[] criteriaArgs = new String[] { mailslot };

			// query for category IFF the filter is set
			if (category != null) {
				// With a null category, every message of the mailslot qualifies.
				criteria.append(" AND ");
				criteria.append(SchemaV1.COL_MESSAGE_CATEGORY);
				criteria.append(" = ?");

				criteriaArgs = new String[] { mailslot, category };
			}

			// retrieve message for mailslot
			cur = db.query(SchemaV1.TABLE_MESSAGE, new String[] { SchemaV1.COL_MESSAGE_ID,
					SchemaV1.COL_MESSAGE_MAILSLOT, SchemaV1.COL_MESSAGE_DATA }, criteria.toString(), criteriaArgs,
					null, null, AndroidUtils.usFormat("%s ASC", SchemaV1.COL_MESSAGE_ID));

			// Only the first row is taken, which has the lowest ID and so is the oldest message.
			if (cur.moveToFirst()) {
				int idCol = cur.getColumnIndex(SchemaV1.COL_MESSAGE_ID);
				int msgCol = cur.getColumnIndex(SchemaV1.COL_MESSAGE_DATA);

				long msgId = cur.getLong(idCol);
				byte[] msg = cur.getBlob(msgCol);

				cur.close();

				// remove retrieved value
				db.delete(SchemaV1.TABLE_MESSAGE, AndroidUtils.usFormat("%s = ?", SchemaV1.COL_MESSAGE_ID),
						new String[] { Long.toString(msgId) });

				// The transaction is only marked successful once a row is deleted. The empty path
				// just ends it.
				db.setTransactionSuccessful();

				return msg;
			} else {
				// Null means no matching message, and the caller turns it into an empty message.
				return null;
			}
		} finally {
			if (null != cur) {
				cur.close();
			}

			db.endTransaction();
		}
	}

	/**
	 * Dequeue all messages from a mailslot. the all messages existing in the queue should be returned and removed
	 * according to the category filter.
	 * <p/>
	 * the category filter should be set to the required category. if set to <code>null</code> then no filtering is
	 * applied and no category is required - this explicitly allows calling <code>dequeueAll(mailslot, null)</code> in
	 * case the mailslot has no set filters. In case the category is set, only the messages 'passing' the filter will be
	 * returned.
	 *
	 * @param mailslot
	 *            mailslot to dequeue from
	 * @param category
	 *            category filter to apply
	 * @return message bytes, or <code>null</code> if there are none
	 */
	private ArrayList<byte[]> dequeueAll(String mailslot, String category) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();

		// array holding all messages dequeued
		ArrayList<byte[]> messagesList = null;
		Cursor cur = null;
		db.beginTransaction();

		try {
			StringBuilder criteria = new StringBuilder(AndroidUtils.usFormat("%s = ?", SchemaV1.COL_MESSAGE_MAILSLOT));
			String[] criteriaArgs = new String[] { mailslot };

			// query for category IFF the filter is set
			if (category != null) {
				criteria.append(" AND ");
				criteria.append(SchemaV1.COL_MESSAGE_CATEGORY);
				criteria.append(" = ?");

				criteriaArgs = new String[] { mailslot, category };
			}

			// retrieve message for mailslot
			cur = db.query(SchemaV1.TABLE_MESSAGE, new String[] { SchemaV1.COL_MESSAGE_ID,
					SchemaV1.COL_MESSAGE_MAILSLOT, SchemaV1.COL_MESSAGE_DATA }, criteria.toString(), criteriaArgs,
					null, null, AndroidUtils.usFormat("%s ASC", SchemaV1.COL_MESSAGE_ID));

			// messagesList stays null when nothing matched, and the caller replaces it with an
			// empty list.
			if (cur.moveToFirst()) {
				// add all
				messagesList = new ArrayList<byte[]>();

				do {
					int msgCol = cur.getColumnIndex(SchemaV1.COL_MESSAGE_DATA);
					byte[] msg = cur.getBlob(msgCol);

					messagesList.add(msg);
				} while (cur.moveToNext());

				// remove the results from the database
				cur.close();
				// Nulled so the finally block does not close it again. The delete that follows
				// reuses the query criteria inside the same transaction, so it removes the rows
				// just read.
				cur = null;

				// delete only the retrieved messages of this mailslot
				db.delete(SchemaV1.TABLE_MESSAGE, criteria.toString(), criteriaArgs);

				db.setTransactionSuccessful();
			} else {
				Ln.v("No messages in queue.");
			}
		} finally {
			if (null != cur) {
				cur.close();
			}

			db.endTransaction();
		}

		return messagesList;
	}

	/**
	 * Enqueue a set of messages to all mailslot names provided in the list. if there are no categories related to the
	 * mailslots set the category to <code>null</code> to prevent any filtering.
	 *
	 * @param message
	 *            message to enqueue
	 * @param category
	 *            category to enqueue with
	 * @param mailslots
	 *            mailslots to enqueue message to.
	 */
	private void enqueue(byte[] message, String category, Iterable<String> mailslots) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		db.beginTransaction();

		try {
			for (String mailslot : mailslots) {
				// The cap applies per mailslot. A full one, for example holding 100 messages,
				// skips the new message while the others still get it. At 99 the message is
				// inserted, reaching 100. Older messages are never evicted.
				if (countMailslotMessages(db, mailslot) >= MAILSLOT_MAX_SIZE) {
					Ln.w("Mailslot '%s' has %d messages, saturated.", mailslot, MAILSLOT_MAX_SIZE);
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(SchemaV1.COL_MESSAGE_MAILSLOT, mailslot);
				values.put(SchemaV1.COL_MESSAGE_CATEGORY, category);
				values.put(SchemaV1.COL_MESSAGE_DATA, message);

				db.insert(SchemaV1.TABLE_MESSAGE, null, values);
			}

			// All inserts commit together, so an exception in any of them rolls back every
			// mailslot's copy.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
