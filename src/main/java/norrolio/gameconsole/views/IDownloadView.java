/*
 * Download screen contract that shows overall progress together with the current speed.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface IDownloadView extends IView {
	void showProgress(int totalProgress, float speed);
}
