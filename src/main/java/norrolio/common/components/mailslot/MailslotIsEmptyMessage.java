package norrolio.common.components.mailslot;

import java.util.UUID;

/**
 * This is an internal message class, which signifies that the {@link MailslotService DequeueMessage API} call was
 * unsuccessful because no messages matching the category filter were found in the message queue for that mailslot.
 *
 */
public final class MailslotIsEmptyMessage extends MailslotMessage {

    /**
     * The well-known type for this message object (internally).
     */
    private static final UUID MESSAGE_TYPE = UUID.fromString("e998989a-f8d7-4b54-96e7-3caa23dffd34");

    /**
     * Must run before a serialized empty message is deserialized, or deserialize returns null for
     * it.
     */
    public static void init() {
        registerMessageType(MESSAGE_TYPE, MailslotIsEmptyMessage.class);
    }

    @Override
    public UUID getType() {
        return MESSAGE_TYPE;
    }

    @Override
    public UUID getCategory() {
        // This message carries no category, so it must not be enqueued.
        throw new IllegalStateException("getCategory() should not be called from this internal message");
    }

}
