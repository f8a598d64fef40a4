/*
 * Keeps observers in a list without duplicates and calls each in registration order with mSender,
 * which is this object or the observable given to the constructor.
 */
package norrolio.common.mvc;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.common.EventArgs;

public class BaseObservable<T extends EventArgs> implements IObservable<T> 
{
	
	private List<IObserver<T>> mObservers = new ArrayList<IObserver<T>>();
	private IObservable<T> mSender;

	
	public BaseObservable() {
		mSender = this;
	}

	public BaseObservable(IObservable<T> observable) {
		mSender = observable;
	}
	
	@Override
	public void registerObserver(IObserver<T> observer) 
	{
		if(!mObservers.contains(observer))
			mObservers.add(observer);
	}

	@Override
	public void unregisterObserver(IObserver<T> observer) 
	{
		mObservers.remove(observer);
	}
	
	public void notifyObservers(T eventArgs){
		// size() is read on every pass, so an observer added during notification is also called in
		// that same pass.
		for(int i=0; i<mObservers.size(); i++)
			mObservers.get(i).onChanged(mSender, eventArgs);
	}

}
