/*
 * Award dialog for a completed mission. It shows the coins as total, mission and bonus amounts,
 * along with XP, an icon and text.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

public interface MissionCompletedDialogView extends AwardDialogView {
	void setCoins(int totalCoins, int missionCoins, int bonusCoins);
	void setSubTitle(String subTitle);
	void setDescription(String description);
	void setIcon(Bitmap icon);
	void setXp(int xp);
	void notifyBackKey();
}
