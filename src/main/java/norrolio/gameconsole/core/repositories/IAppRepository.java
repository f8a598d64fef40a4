/*
 * Combines the generic repository operations for Application with the read-only app queries into
 * the one type that app stores such as AppRepositoryMock implement.
 */
package norrolio.gameconsole.core.repositories;

import norrolio.common.repositories.IRepository;
import norrolio.gameconsole.core.models.Application;

public interface IAppRepository extends IRepository<Application>, IReadableAppRepository {
}
