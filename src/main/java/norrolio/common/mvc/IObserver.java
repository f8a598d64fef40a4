/*
 * Callback a source calls with itself as sender and the event arguments.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

public interface IObserver<T extends EventArgs> 
{
	public void onChanged(IObservable<T> sender, T eventArgs);
}
