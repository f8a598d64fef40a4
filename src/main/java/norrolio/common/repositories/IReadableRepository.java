/*
 * Read-only repository contract: fetch an entity by long id, list all entities (optionally with a
 * reset flag), count them, and publish list-change events to observers. Every call may throw
 * IOException.
 */
package norrolio.common.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.ListChangedEventArgs;

public interface IReadableRepository<T> extends IObservable<ListChangedEventArgs>
{
    T get(long id) throws IOException;

    List<T> getAll() throws IOException;

    List<T> getAll(boolean reset) throws IOException;

    int size() throws IOException;
}
