/*
 * Catalog screen contract used with CatalogController. It covers refresh lifecycle callbacks
 * (start, complete, already executing), status text from a resource id or a string, the category
 * toolbar and selection, and redraws of the grid and mission wall.
 */
package norrolio.gameconsole.views;

import java.util.ArrayList;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.controllers.CatalogController;

public interface ICatalogView extends IView {
	
	void showOfflineModeMessage();

	void setStatusText(int resId);
	
	void setStatusText(String text);

	void onRefreshCatalogComplete();

	void onRefreshCatalogStart();

	void onRefreshAlreadyExecuting();

	void showInstallUpdateMessage();

	int getNumAppsInScreen();
	
	void showCategoryToolbar();
	
	void hideCategoryToolbar();

	void setCategories(ArrayList<String> categories);
	
	void setSelectedCategory(CatalogController.CatalogFilterMode filterMode);

	void onCategoryFinishedLoading();
	
	void refreshGrid();
	
	void refreshMissionWall();
}
