/*
 * Carries a completed mission's id, bonus percent and current level as an award-category mailslot
 * message. Gson reads and writes the fields under the keys "mission", "bonus" and "level". init
 * passes the fixed MESSAGE_TYPE and this class to registerMessageType.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class MissionCompletedMessage extends MailslotMessage {
	private static final UUID MESSAGE_TYPE = UUID.fromString("5eb51b1b-f5b5-4818-80a2-8ab08afc4c71");
	public static void init() {
		registerMessageType(MESSAGE_TYPE, MissionCompletedMessage.class);
	}
	
	@SerializedName("mission")
	public long MissionId;
	
	@SerializedName("bonus")
	public int BonusPercent;
	
	@SerializedName("level")
	public int CurrentLevel;

    @Override
	public UUID getType() {
		return MESSAGE_TYPE;
	}

	@Override
	public UUID getCategory() {
		return MessageCategories.AWARD_CATEGORY;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MissionCompletedMessage)) {
			return false;
		}
		
		MissionCompletedMessage other = (MissionCompletedMessage)obj;
		// Two messages are equal only when all three serialized fields match, so a repeat of the
		// same mission at the same bonus and level compares equal.
		return MissionId == other.MissionId && BonusPercent == other.BonusPercent && CurrentLevel == other.CurrentLevel;
	}
}
