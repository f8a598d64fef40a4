/*
 * Adds a lookup of a mission's icon bytes by id to the generic mission repository and the
 * read-only mission queries, and it may fail with an IOException.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;

import norrolio.common.repositories.IRepository;
import norrolio.gameconsole.core.models.Mission;

public interface IMissionRepository extends IRepository<Mission>, IReadableMissionRepository {
	public byte[] getMissionIcon(long id) throws IOException;
}
