package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.ArrayList;

import norrolio.common.repositories.IReadableRepository;
import norrolio.gameconsole.core.models.Application;

/**
 * Read-only lookups over stored applications, added on top of the generic repository reads.
 */
public interface IReadableAppRepository extends IReadableRepository<Application>{
	/**
	 * @param packageName
	 *            App/Game's package
	 * @return The application if found, null otherwise
	 * @throws IOException
	 *             Database store/load error
	 */
	public Application getByPackage(String packageName) throws IOException;

	/**
	 * @param externalId
	 *            : App/Game's external id
	 * @return The application if found, null otherwise
	 * @throws IOException
	 *             Database store/load error
	 */
	public Application getByExternalId(String externalId) throws IOException;

	/**
	 * Given app category, return the apps under the given category
	 * 
	 * @param category
	 *            The category to fetch
	 * @return List of actual applications under given category
	 */
	public ArrayList<Application> getByCategory(String category);

	/**
	 * @return List of unique app categories
	 */
	public ArrayList<String> getCategories();

	/**
	 * Returns the stored thumbnail bytes for the game with this id, or throws IOException on a
	 * storage error.
	 */
	public byte[] getThumbnail(long gameId) throws IOException;

	/**
	 * Count of categories; unlike getCategories, this declares IOException.
	 */
	public int getCategoriesCount() throws IOException;

}
