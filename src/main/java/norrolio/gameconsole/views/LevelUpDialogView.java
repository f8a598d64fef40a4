/*
 * Award dialog for a level up, showing the icon, level number, name and bonus coins; the owner
 * forwards the back key through notifyBackKey.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

public interface LevelUpDialogView extends AwardDialogView {
	void setLevelIcon(Bitmap levelIcon);
	void setBonusCoins(int coins);
	void setLevel(int level);
	void setLevelName(String levelName);
	void notifyBackKey();
}
