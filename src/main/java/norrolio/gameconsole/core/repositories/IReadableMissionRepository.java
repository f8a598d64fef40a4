package norrolio.gameconsole.core.repositories;

import java.io.IOException;

import norrolio.common.repositories.IReadableRepository;
import norrolio.gameconsole.core.models.Mission;

/**
 * Adds a lookup of one mission by its game external id and badge id.
 */
public interface IReadableMissionRepository extends IReadableRepository<Mission>{
	/**
	 * Queries the mission storage for a mission with designated game and badge
	 * id.
	 * 
	 * @param gameExternalId
	 *            The game's (string) external id
	 * @param badgeId
	 *            The mission's badge id
	 * @return The queried mission, or null if no such mission exists
	 * @throws IOException
	 *             A problem with the database storage occurred
	 */
	public Mission get(String gameExternalId, String badgeId)
			throws IOException;
}
