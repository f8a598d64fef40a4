package norrolio.common.components.mailslot;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This component allows a client to create a set of named mailslots (either individually or by using a category
 * filter), enqueue data to mailslots (either a specific mailslot or by using the category filter) and dequeue data
 * from an individual mailslot at a time.
 * <p/>
 * This class is designed to be managed externally by either the Activity or Service lifecycle.
 * <p/>
 * To gain access to the functionality in this class, use the {@link MailslotIntentService} class.
 * <p/>
 * This class tries to handle parallel calls from different client applications, while assuming all the
 * calls to its methods are made from a single thread (per client).
 * <p/>
 * It is important to note the entire operational range of the service takes place on the same thread, and as such any
 * locking of resources comes from the fact that the flow of execution must also be locked, and it is not handled
 * explicitly.
 *
 */
public interface MailslotService {

    /**
     * Returns an Intent filter which should be accessed by clients to get access to this service's messaging services.
     * <p/>
     * Example: <code>
     *  IntentFilter iFilter = MailslotService.this.getIntentFilter();
     * registerReceiver(_mailslotMessagesReceiver, iFilter);
     * </code>
     *
     * @return an Intent filter for the underlying IntentService
     */
    public IntentFilter getIntentFilter();

    /**
     * Utility method to extract a data message from within the intent broadcast request to the receiver.
     *
     * @param extras extras bundle that was received by the client's broadcast receiver.
     *
     * @return the extracted MailslotMessage from the intent.
     */
    public MailslotMessage extractBundledMessage(Bundle extras);

    /**
     * Utility method to extract a list of mailslot messages from a bundle sent to the client app.
     *
     * @param extras extras bundle that was received by the client's broadcast receiver.
     *
     * @return Collection of {@link MailslotMessage}
     */
    public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle extras);

    /**
     * Dequeues and returns a message from the provided mailslot name that conforms to the category filter.
     * <p/>
     * If the filter is <code>null</code>, then no filtering is applied and the first message in the queue is
     * returned.
     * <p/>
     * Uses the provided {@link ResultReceiver} to receive the result of this request. the message received will
     * contain a Bundle that will contain the message under the <code>"mailslot.message"</code> key.
     * <p/>
     * If the message is of type {@link MailslotIsEmptyMessage} then the mailslot is empty.
     *
     * @param mailslotName  the name of the mailslot to dequeue from.
     * @param categoryFilter filter to use when choosing the next message to retrieve, or null if non should be applied.
     * @param notifier      client service to notify when the message is retrieve.
     */
    public void dequeue(String mailslotName, UUID categoryFilter, ResultReceiver notifier);

    /**
     * Dequeues and returns a list of all messages from the provided mailslot name that conforms to the category
     * filter.
     * <p/>
     * If the filter is <code>null</code>, then all messages are dequeued, otherwise only messages matching the
     * category filter are dequeued.
     * <p/>
     * Uses the provided {@link ResultReceiver} to receive the result of this request. The message received will
     * contain a Bundle that will contain the messages under the <code>"mailslot.messages_list"</code> key.
     * <p/>
     * If the list is empty the mailslot is empty.
     *
     * @param mailslotName  the name of the mailslot to dequeue from.
     * @param categoryFilter filter to use when choosing the next message to retrieve, or null if non should be applied.
     * @param notifier      client service to notify when the message is retrieve.
     */
    public void dequeueAll(String mailslotName, UUID categoryFilter, ResultReceiver notifier);

    /**
     * Enqueues a message to all mailslots that have the provided set category as a filter, and to all mailslots
     * without a filter.
     * <p/>
     * Uses the <code>"mailslot.category"</code> key to set the message category, and the
     * <code>"mailslot.message"</code> key to add the message data to the intent's extras.
     *
     * @param message the message to enqueue.
     */
    public void enqueue(MailslotMessage message);

    /**
     * Create a mailslot with the provided name and category filter.
     * <p/>
     * If the category filter is <code>null</code> then no filtering is applied to the messages retrieved through the
     * {@link #dequeue "dequeue"} method.
     * <p/>
     * Uses the <code>"mailslot.command"</code> key with the value of <code>"cmd.create"</code> and the
     * <code>"mailslot.category"</code> key to provide the category to be used by the filtering mechanism.
     * <p/>
     * If the <code>"mailslot.category"</code> value is missing, then all the messages will be received through <code>"dequeue"</code>.
     * <p/> If a mailslot already exists this operation is a no-op.
     *
     * @param mailslotName  the name of the mailslot to create.
     * @param categoryFilter the category to filter the messages on send. Use <code>null</code> if you do not wish to apply category filtering.
     */
    public void createMailslot(String mailslotName, UUID categoryFilter);

    /**
     * Remove a mailslot.
     * <p/>
     * Use <code>"mailslot.command"</code> key with the value of <code>"cmd.delete"</code>.
     *
     * @param mailslotName Mailslot name to remove.
     */
    public void deleteMailslot(String mailslotName);
}
