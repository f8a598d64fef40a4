/*
 * Turns each mailslot operation into an explicit Intent for MailslotIntentService, marked with
 * MAILSLOT_ACTION and a command extra, and starts that service through the injected Context, so
 * every call returns before the work is done. Replies come back only through the optional
 * ResultReceiver put in the intent, and getIntentFilter builds a filter for the service's
 * messages-enqueued notification. The two extract methods undo the byte serialization that enqueue
 * applies, reading the same extra keys the service defines.
 */
package norrolio.common.components.mailslot.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;

/**
 * Holds no state besides the Context, which every command uses both to target the service class
 * and to start it.
 */
public class MailslotServiceImpl implements MailslotService 
{
	// protected members:
	// ------------------
	protected Context mContext;
	
	
	@Inject
	public MailslotServiceImpl(Context context)
	{
		mContext = context;
	}
	
	@Override
	public IntentFilter getIntentFilter() 
	{
		IntentFilter filter = new IntentFilter(MailslotIntentService.MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION);
		// With CATEGORY_DEFAULT in the filter, a notification intent that carries the default
		// category still matches, since every category of an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		return filter;
	}

	@Override
	public MailslotMessage extractBundledMessage(Bundle data) 
	{
		// The bytes under MESSAGE_EXTRA are the form enqueue produces with serialize().
		return MailslotMessage.deserialize(data.getByteArray(MailslotIntentService.MESSAGE_EXTRA));
	}

	@Override
	public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle data) 
	{
		@SuppressWarnings("unchecked")
		ArrayList<byte[]> byteList = (ArrayList<byte[]>) data.getSerializable(MailslotIntentService.MESSAGES_LIST_EXTRA);
		ArrayList<MailslotMessage> msgs = new ArrayList<MailslotMessage>();
		for (byte[] msg : byteList)
		{
			MailslotMessage mmsg = MailslotMessage.deserialize(msg); 
			// Entries that fail to deserialize are logged and dropped, so three byte arrays with
			// one bad entry yield a list of two.
			if (mmsg != null)
				msgs.add(mmsg);
			else
				Ln.e("Deserialized message is null!, byte[] msg == null ? %b", msg == null);
		}
		return msgs;
	}

	/**
	 * Category and receiver are optional and are left out of the intent when null; the category
	 * travels as its UUID string.
	 */
	@Override
	public void dequeue(String name, UUID category, ResultReceiver resultReceiver) 
	{
		// create a dequeue intent for this name and category, set resultReceiver if available:
		// -------------------------------------------------------------------------------------
		Intent intent = new Intent();
		// setClass makes the intent explicit, so only MailslotIntentService receives it.
		intent.setClass(mContext, MailslotIntentService.class);
		intent.setAction(MailslotIntentService.MAILSLOT_ACTION);
		intent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DEQUEUE_COMMAND);
		intent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, name);
		if (category != null) 
			intent.putExtra(MailslotIntentService.CATEGORY_EXTRA, category.toString());
		if (resultReceiver != null)
			intent.putExtra(MailslotIntentService.MAILSLOT_RECEIVER_EXTRA, resultReceiver);
		
		// start the service:
		// ------------------
		mContext.startService(intent);
	}

	/**
	 * Builds the same intent as dequeue and differs only in sending DEQUEUE_ALL_COMMAND.
	 */
	@Override
	public void dequeueAll(String name, UUID category, ResultReceiver resultReceiver) 
	{
		// create a dequeue-all intent for this name and category, set resultReceiver if available:
		// -----------------------------------------------------------------------------------------
		Intent intent = new Intent();
		intent.setClass(mContext, MailslotIntentService.class);
		intent.setAction(MailslotIntentService.MAILSLOT_ACTION);
		intent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DEQUEUE_ALL_COMMAND);
		intent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, name);
		if (category != null) 
			intent.putExtra(MailslotIntentService.CATEGORY_EXTRA, category.toString());
		if (resultReceiver != null)
			intent.putExtra(MailslotIntentService.MAILSLOT_RECEIVER_EXTRA, resultReceiver);
		
		// start the service:
		// ------------------
		mContext.startService(intent);		
	}

	@Override
	public void enqueue(MailslotMessage message) 
	{
		// Rejects null before any intent is built, so the service is not started for it.
		if (message == null)
			throw new IllegalArgumentException("message cannot be null");
		
		Intent intent = new Intent();
		intent.setClass(mContext, MailslotIntentService.class);
		intent.setAction(MailslotIntentService.MAILSLOT_ACTION);
		// The debug check skips building the log arguments when debug output is off.
		if (Ln.isDebugEnabled())
			Ln.d("MailslotService: enqueue (%s)", message.getClass().getSimpleName());
		intent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.ENQUEUE_COMMAND);
		// No MAILSLOT_EXTRA is added, so the message's category, which must be non-null here, and
		// its serialized bytes are all the service gets.
		intent.putExtra(MailslotIntentService.CATEGORY_EXTRA, message.getCategory().toString());
		intent.putExtra(MailslotIntentService.MESSAGE_EXTRA, message.serialize());
		
		// start the service:
		// ------------------
		mContext.startService(intent);
	}

	/**
	 * Category is optional here as in dequeue, while the name always goes in MAILSLOT_EXTRA.
	 */
	@Override
	public void createMailslot(String name, UUID category) 
	{
		Intent intent = new Intent();
		intent.setClass(mContext, MailslotIntentService.class);
		intent.setAction(MailslotIntentService.MAILSLOT_ACTION);
		intent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.CREATE_MAILSLOT_COMMAND);
		intent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, name);
		if (category != null)
			intent.putExtra(MailslotIntentService.CATEGORY_EXTRA, category.toString());
		
		// start the service:
		// ------------------
		mContext.startService(intent);
	}

	@Override
	public void deleteMailslot(String name) 
	{
		Intent intent = new Intent();
		intent.setClass(mContext, MailslotIntentService.class);
		intent.setAction(MailslotIntentService.MAILSLOT_ACTION);
		intent.putExtra(MailslotIntentService.COMMAND_EXTRA, MailslotIntentService.DELETE_MAILSLOT_COMMAND);
		// Only the name is sent; deletion carries no category or receiver.
		intent.putExtra(MailslotIntentService.MAILSLOT_EXTRA, name);
		
		// start the service:
		// ------------------
		mContext.startService(intent);
		
	}
}
