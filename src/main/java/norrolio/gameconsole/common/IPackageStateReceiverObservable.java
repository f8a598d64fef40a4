/*
 * Observable of package added or removed events; declares nothing beyond IObservable.
 */
package norrolio.gameconsole.common;

import norrolio.common.mvc.IObservable;

public interface IPackageStateReceiverObservable  extends IObservable<PackageStateEventArgs>
{
}
