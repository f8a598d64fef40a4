package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrodex.utils.AndroidUtils;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * Award message for a level change. The field MissionIdThatTriggeredLevelUp has no SerializedName
 * and takes no part in equality.
 */
public class LevelUpMessage extends MailslotMessage {
	private static final UUID MESSAGE_TYPE = UUID.fromString("bd42f493-124b-4770-9c13-ec775cfc30df");
	public static void init() {
		registerMessageType(MESSAGE_TYPE, LevelUpMessage.class);
	}
	
	/**
	 * The level prior to the level-up
	 */
	@SerializedName("from")
	public int FromLevel;
	
	/**
	 * The level after the level-up
	 */
	@SerializedName("to")
	public int ToLevel;
	
	/**
	 * The new bonus fraction the user has as a whole.
	 * (example: if users gets 35% bonus while on level 5, the bonus would be 35)
	 */
	@SerializedName("bonus")
	public int NewBonusPercent;
	
	/**
	 * Not a part of the protocol. Represents the id of the mission
	 * that triggered the level-up.
	 */
	public long MissionIdThatTriggeredLevelUp; 
	
	@Override
	public UUID getType() {
		return MESSAGE_TYPE;
	}

	@Override
	public UUID getCategory() {
		return MessageCategories.AWARD_CATEGORY;
	}
	
	@Override
	public String toString() {
		// The %d%% pattern prints a literal percent sign. For example, 4 to 5 with bonus 35 gives
		// "Level-up from 4 to 5 with bonus: 35%".
		return AndroidUtils.usFormat("Level-up from %d to %d with bonus: %d%%", FromLevel, ToLevel, NewBonusPercent);
	}
	
	/**
	 * Only from, to and bonus are compared, so level-ups caused by different missions compare
	 * equal. Null and other types are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LevelUpMessage)) {
			return false;
		}
		
		LevelUpMessage other = (LevelUpMessage)obj;
		return FromLevel == other.FromLevel && ToLevel == other.ToLevel && NewBonusPercent == other.NewBonusPercent;
	}
}
