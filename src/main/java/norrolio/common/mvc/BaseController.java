/*
 * Base for controllers: it keeps the navigation manager it was given and hands observer
 * registration and notification to an inner BaseObservable whose sender is the controller itself.
 */
package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.views.Views;

public class BaseController implements IObservable<EventArgs>
{
	private INavigationManager mNavMgr;
	
	// use another instance of BaseObservable
	private BaseObservable<EventArgs> mObservable = new BaseObservable<EventArgs>();
	
	/**
	 * The field's first BaseObservable is replaced here by one built with this as sender, so
	 * observers receive the controller, not the inner object, in onChanged.
	 */
	public BaseController(INavigationManager navMgr)
	{
		mNavMgr = navMgr;
		// prepare observable object that can delegate notification calls
		mObservable = new BaseObservable<EventArgs>(this);
	}
	
	protected INavigationManager getNavigation()
	{
		return mNavMgr;
	}

	// use the delegation pattern to notify observers
	@Override
	public void registerObserver(IObserver<EventArgs> observer) 
	{
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<EventArgs> observer) 
	{
		mObservable.unregisterObserver(observer);
	}
	
	protected void notifyObservers(EventArgs eventArgs)
	{
		mObservable.notifyObservers(eventArgs);
	}

	public void displayAwardDialog() 
	{
		mNavMgr.showView(0, Views.AWARD_DIALOG);
	}
	
	public void displayPersonalBarDialog() 
	{
		mNavMgr.showView(0, Views.PERSONAL_BAR);
	}
	

}
