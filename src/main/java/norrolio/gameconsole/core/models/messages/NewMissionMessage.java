/*
 * Carries the id of a newly added mission, under the JSON key "mission", as a data-model category
 * mailslot message. Its shape matches MissionUpdatedMessage, and only the type id and the class
 * name in toString differ. init passes MESSAGE_TYPE and this class to registerMessageType.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class NewMissionMessage extends MailslotMessage
{
    private static final UUID MESSAGE_TYPE = UUID.fromString("bb81eb45-54f7-414e-ac19-ffee59046f9b");

    public static void init() {
        registerMessageType(MESSAGE_TYPE, NewMissionMessage.class);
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

    @Override
    public boolean equals(Object obj) {
        // Equality is by mission id only, so a NewMissionMessage is never equal to a
        // MissionUpdatedMessage with the same id.
        if (!(obj instanceof NewMissionMessage))
            return false;

        NewMissionMessage other = (NewMissionMessage) obj;
        return MissionId == other.MissionId;
    }

    @Override
    public String toString() {
        return AndroidUtils.usFormat("NewMissionMessage [%d]", MissionId);
    }
}
