/*
 * Carries the current level, under the JSON key "level", as an award-category mailslot message
 * whose toString names the 'Rate Us!' dialog. init passes MESSAGE_TYPE and this class to
 * registerMessageType.
 */
package norrolio.gameconsole.core.models.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotMessage;

public class ShowRateUsMessage extends MailslotMessage
{
    private static final UUID MESSAGE_TYPE = UUID.fromString("55e74208-8dc8-42cf-884e-cf6d7ad9021f");
    public static void init()
    {
        registerMessageType(MESSAGE_TYPE, ShowRateUsMessage.class);
    }

	/**
	 * The current level
	 */
	@SerializedName("level")
	public int Level;
	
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
		return "Show 'Rate Us!' dialog";
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any two instances are equal whatever their Level, so only the message kind counts.
		return obj instanceof ShowRateUsMessage;
	}
}
