package norrolio.common.components.mailslot;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalrodex.utils.Ln;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for messages to be send over the {@link MailslotService}.
 * <p/>
 * To define a message, extend this class and implement getType() to return a value unique to your
 * message.
 * <p/>
 * To enable message passing through the service, prior to calling any {@link MailslotService} API
 * {@link #registerMessageType} must be called on every message type defined.
 */
public abstract class MailslotMessage {

    /**
     * Encoding to use when serializing a message to string (that is, JSON).
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Name of the property which will be injected to the JSON created from a message object (when serializing to JSON
     * string) and will signify its type (as populated by the {@link #getType()} method.
     */
    private static final String TYPE_PROP_NAME = "__type";

    /**
     * Map which connects a message to its serialized type
     */
    private static final Map<UUID, Class<?>> MESSAGE_TYPES = new HashMap<UUID, Class<?>>();

    /**
     * Registers a message class with its type
     *
     * @param type      message type to associate
     * @param classType message class to associate
     */
    protected static final void registerMessageType(UUID type, Class<?> classType) {
        // A plain HashMap with no locking, so registration should finish before messages are
        // serialized or read on other threads. Registering the same UUID again replaces its class.
        MESSAGE_TYPES.put(type, classType);
    }

    /**
     * Getter for the message's type.
     * <p/>
     * To enable message passing, you need to register all message types with the base {@link MailslotMessage} class by
     * calling {@link #registerMessageType} on the with the type-to-class map. the value returned by this method really
     * only has to be registered in that map.
     * <p/>
     * The type is behaves like an enum class - it is static and cannot by affected by the object's state.
     *
     * @return type for this class.
     */
    public abstract UUID getType();

    /**
     * Getter for the message's category. There is no default
     *
     * @return category for this message
     */
    public abstract UUID getCategory();

    /**
     * Serialize this message to a byte array for transport.
     *
     * @return a byte array (can be deserialized to a message by using {@link #deserialize(byte[])}) or null if
     * serialization is not available.
     */
    public byte[] serialize() {
        Gson gson = new Gson();

        try {
            // Gson writes the instance fields of the runtime subclass and skips static and
            // transient ones. The type UUID is then added under __type so deserialize can choose
            // the class.
            JsonObject json = gson.toJsonTree(this).getAsJsonObject();
            json.addProperty(TYPE_PROP_NAME, getType().toString());

            return json.toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            return null;
        }

    }

    /**
     * Deserialize a message if possible, otherwise return null.
     * <p/>
     * First it queries for the type-to-class association (by {link registerMessageType}) - if that fails it returns
     * <code>null</code>, otherwise this method will return the message specified by the type.
     *
     * @param message message data to deserialize
     *
     * @return deserialized message or <code>null<code/> if method failed.
     */
    public static MailslotMessage deserialize(byte[] message) {

        String json;

        try {
            json = new String(message, ENCODING);
        } catch (UnsupportedEncodingException e) {
            Ln.w("Invalid message serialization");
            return null;
        }

        // Create a new Java object from the deserialized data.
        Gson gson = new Gson();

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException ex) {
            Ln.w("Invalid JSON: %s", ex);
            ex.printStackTrace();
            return null;
        }

        UUID msgType;

        try {
            // A missing or malformed __type yields null instead of throwing.
            msgType = UUID.fromString(jsonObj.getString(TYPE_PROP_NAME));
        } catch (Exception ex) {
            Ln.w("Cannot retrieve message type: %s", ex);
            ex.printStackTrace();
            return null;
        }

        // Unregistered types return null, so the reading side must register every subclass as
        // well.
        if (!MESSAGE_TYPES.containsKey(msgType)) {
            Ln.w("Unknown message type: %s", msgType.toString());
            return null;
        }

        // Gson ignores the extra __type property when filling the registered class.
        return (MailslotMessage) gson.fromJson(json, MESSAGE_TYPES.get(msgType));
    }
}
