package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * This message indicates a badge has been unlocked
 */
public class BadgeUnlockedMessage extends MailslotMessage
{
	/**
	 * A type that uniquely identifies this message
	 */
	public static final UUID MESSAGE_TYPE = UUID.fromString("886b226b-d959-4ab4-96f4-d91a1752b115");
	
	/**
	 * Pairs MESSAGE_TYPE with this class through registerMessageType. Unlike the other message
	 * types, its type id is public.
	 */
	public static void init() {
		registerMessageType(MESSAGE_TYPE, BadgeUnlockedMessage.class);
	}
	
	/**
	 * The external id of the game in which the badge was won
	 */
	@SerializedName("game")
	public String Game;
	
	/**
	 * The id of the badge that was won
	 */
	@SerializedName("badge")
	public String Badge;
	
	@Override
	public UUID getType() {
		return MESSAGE_TYPE;
	}

	@Override
	public UUID getCategory() {
		// This message is filed under the award category, with level-up, mission-completed and
		// rate-us messages.
		return MessageCategories.AWARD_CATEGORY;
	}
}
