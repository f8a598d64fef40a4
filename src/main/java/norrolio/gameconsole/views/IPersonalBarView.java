/*
 * Personal bar contract showing experience rank, level name, coin balance, progress and experience
 * value; listeners are told of a touch-down and return a boolean.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IPersonalBarView extends IView {
	interface Listener{
		boolean onTouchDownAction();
	}
	
	void setExperienceLevelRank(int rank);
	void setExperienceLevelName(String value);
	void setCurrentCoinBalance(int value);
	void setProgressPercentage(int progress);
	void setCurrentExperienceLevelValue(int value);
	void addListener(Listener listener);
	void removeListener(Listener listener);
}
