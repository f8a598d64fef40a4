/*
 * Joins the read and write repository contracts into one full repository type.
 */
package norrolio.common.repositories;

public interface IRepository<T> extends IReadableRepository<T>, IWriteableRepository<T>
{
}
