/*
 * Wraps an ArrayList as a List and tells observers about single-item changes through
 * ListChangedEventArgs: append, insert, remove by index or object, set, and clear. addAll,
 * removeAll and retainAll change the list and then call range hooks that send no event. Reads and
 * views delegate straight to the inner list, so changes made through its iterators or subList
 * reach no observer.
 */
package norrolio.common.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObservableList<T> extends BaseObservable<ListChangedEventArgs> implements List<T> {

	List<T> mList = new ArrayList<T>();

	public ObservableList(){
		super();
	}
	
	/**
	 * Observers will get the given object as sender instead of this list.
	 */
	public ObservableList(IObservable<ListChangedEventArgs> sender){
		super(sender);
	}
	
	protected List<T> getList(){
		return mList;
	}

	@Override
	public boolean add(T object) {
		boolean res = mList.add(object);
		// ArrayList.add returns true, so the event always fires with the new last index; appending
		// to a list of 3 reports position 3.
		if (res)
			onAdd(mList.size() - 1, object);
		return res;
	}

	
	@Override
	public void add(int location, T object) {
		mList.add(location, object);
		// An invalid location throws inside mList.add, before any event is sent.
		onAdd(location, object);

	}

	@Override
	public boolean addAll(Collection<? extends T> toAdd) {
		// The size is taken before appending, so it is the index of the first new item; appending
		// to 4 items gives 4.
		int location = mList.size();
		boolean res = mList.addAll(toAdd);
		if (res)
			onAddRange(location, toAdd);
		return  res;
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> toAdd) {
		boolean res = mList.addAll(location, toAdd);
		if (res)
			onAddRange(location, toAdd);
		return  res;
	}

	@Override
	public void clear() {
		mList.clear();
		onClear();

	}

	@Override
	public T remove(int location) {
		T prev = mList.remove(location);
		onRemove(location,prev);
		return prev;
	}

	@Override
	public boolean remove(Object object) {
		// The index is found before removal, because afterwards the item is gone; it is the first
		// equal element, the same one ArrayList removes.
		int location = mList.indexOf(object);
		boolean res = mList.remove(object);
		if (res)
			onRemove(location, (T) object);
		return res;
	}

	@Override
	public T set(int location, T object) {
		T prev = mList.set(location, object);
		// The event carries the new object at that location, while the replaced one is only
		// returned.
		onSet(location, object);
		return prev;
	}

	public boolean removeAll(Collection<?> toRemove) {
		return removeOrRetainRange(toRemove, false);
	}
	public boolean retainAll(Collection<?> toRetain) {
		return removeOrRetainRange(toRetain, true);
	}
	@SuppressWarnings("unchecked")
	private boolean removeOrRetainRange(Collection<?> collection, boolean isRetain) {
		
		// removes the items that are (or, when retaining, are not) in the collection
		Collection<T> removed = new ArrayList<T>();
		for (Iterator<T> iter = mList.iterator() ; iter.hasNext() ; ) {
			T item = iter.next();
			// XOR picks what goes: with list [a, b, c] and collection {b}, removeAll drops b and
			// retainAll drops a and c.
			if (isRetain ^ collection.contains(item)) {
				// Removing through the iterator keeps the loop valid, where removing from mList
				// directly would throw ConcurrentModificationException.
				iter.remove();
				removed.add(item);
			}
		}
		
		onRemoveRange(removed);
		
		return removed.size() > 0;
	}
	


	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object object) {
		return mList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return mList.containsAll(collection);
	}

	@Override
	public T get(int location) {
		return mList.get(location);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int indexOf(Object object) {
		return mList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return mList.iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int lastIndexOf(Object object) {
		return mList.lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return mList.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return mList.listIterator(location);
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public List<T> subList(int start, int end) {
		return mList.subList(start, end);
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray() {
		return mList.toArray();
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray(T[])
	 */
	@Override
	public <K> K[] toArray(K[] array) {
		return mList.toArray(array);
	}
	
	@Override
	public Object clone() {
		// The copy starts with no observers and itself as sender, so the adds below notify nobody;
		// elements are shared, not copied.
		ObservableList<T> list = new ObservableList<T>();
		for (Iterator<T> iter = mList.iterator() ; iter.hasNext() ; ) {
			list.add(iter.next()); // will add notifications
		}
		
		return list; 
	}
	
	

	private void onAdd(int location, T object) {
		ListChangedEventArgs arg = new ListChangedEventArgs(ListChangedEventArgs.Action.Add, location, object);
		this.notifyObservers(arg);
	}

	private void onClear() {
		// A clear reports position -1 and a single null item.
		ListChangedEventArgs arg = new ListChangedEventArgs(ListChangedEventArgs.Action.Clear, -1, (Object)null);
		this.notifyObservers(arg);
	}

	private void onRemoveRange(Collection<T> removed) {

		
	}

	private void onSet(int location, T object) {
		ListChangedEventArgs arg = new ListChangedEventArgs(ListChangedEventArgs.Action.Update, location, object);
		this.notifyObservers(arg);
	}

	private void onRemove(int location, T object) {
		ListChangedEventArgs arg = new ListChangedEventArgs(ListChangedEventArgs.Action.Remove, location, object);
		this.notifyObservers(arg);
	}


	private void onAddRange(int location, Collection<? extends T> added) {


	}


}
