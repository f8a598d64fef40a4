/*
 * Carries only the id of a mission whose data changed, under the JSON key "mission". Unlike the
 * award messages, getCategory puts it in the data-model category. init passes MESSAGE_TYPE and
 * this class to registerMessageType.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class MissionUpdatedMessage extends MailslotMessage
{
    private static final UUID MESSAGE_TYPE = UUID.fromString("9687e97e-0994-4aec-932c-5548c7f65d77");

    public static void init() {
        registerMessageType(MESSAGE_TYPE, MissionUpdatedMessage.class);
    }

    @SerializedName("mission")
    public long MissionId;

    @Override
    public UUID getType()
    {
        return MESSAGE_TYPE;
    }

    @Override
    public UUID getCategory()
    {
        return MessageCategories.DATAMODEL_CATEGORY;
    }

    /**
     * Equality depends on the mission id alone, so two updates for the same mission are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MissionUpdatedMessage))
            return false;

        MissionUpdatedMessage other = (MissionUpdatedMessage) obj;
        return MissionId == other.MissionId;
    }

    @Override
    public String toString() {
        // The text is formatted with the US locale helper, giving for example
        // "MissionUpdatedMessage [42]" for mission 42.
        return AndroidUtils.usFormat("MissionUpdatedMessage [%d]", MissionId);
    }
}
