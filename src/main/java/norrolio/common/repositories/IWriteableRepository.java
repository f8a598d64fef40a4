/*
 * Write side of a generic repository: update or create entities one at a time or in batches, and
 * delete by long id, each able to throw IOException.
 */
package norrolio.common.repositories;

import java.io.IOException;
import java.util.Collection;

public interface IWriteableRepository<T>
{
    void update(T entity) throws IOException;

    void batchUpdate(Collection<T> entities) throws IOException;

    T create(T entity) throws IOException;

    Collection<T> batchCreate(Collection<T> entities) throws IOException;

    void delete(long id) throws IOException;
}
