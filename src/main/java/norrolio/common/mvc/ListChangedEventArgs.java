/*
 * Describes one list change: the action, the start position, how many items it covers and those
 * items as an untyped collection that the getters cast to the caller's type.
 */
package norrolio.common.mvc;

import java.util.Arrays;
import java.util.Collection;

import norrolio.gameconsole.common.EventArgs;

public class ListChangedEventArgs extends EventArgs {

	private Action mAction;
	private int mPosition;
	private int mCount;
	private Collection<?> mAffectedObject;


	public enum Action 
	{
		Add,
		Remove,
		Update,
		Clear,
		Refresh,
	}
	
	public <T> ListChangedEventArgs(Action action, int position, int count, Collection<T> affectedObjects) {
		mPosition = position;
		mAction = action;
		mCount = count;
		mAffectedObject = affectedObjects;
	}
	public <T> ListChangedEventArgs(Action action, int index, T affectedObject) {
		// Wraps a single item with count 1; a clear event passes null, so its collection holds one
		// null element.
		this(action, index, 1, Arrays.asList(affectedObject));
	}
	public Action getAction() {
		return mAction;
	}
	public int getPosition() {
		return mPosition;
	}
	public int getCount() {
		return mCount;
	}

	

	/**
	 * Gets first Item affected by the changes
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFirstAffected() throws ClassCastException {

		// The cast is unchecked, so a wrong type fails only where the caller uses the result, and
		// an empty collection makes next() throw NoSuchElementException.
		return (T) mAffectedObject.iterator().next();

	}
	
	/**
	 * Gets items affected by the changes
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getAffected() throws ClassCastException {
		return (Collection<T>) mAffectedObject;
	}

}
