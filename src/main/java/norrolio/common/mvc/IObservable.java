/*
 * Lets observers of events of type T register and unregister with a source.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

public interface IObservable<T extends EventArgs> {
	public void registerObserver(IObserver<T> ListObserver);
	public void unregisterObserver(IObserver<T> ListObserver);
}
