/*
 * Keeps applications in memory in an ObservableList so that observers registered through this
 * class are told of list changes. create stores a copy of the input with a new id and returns that
 * copy, and get, update and delete find entries by a linear scan on id. getAll returns the live
 * list itself. The category, thumbnail and batch methods return empty results.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.mvc.ObservableList;
import norrolio.gameconsole.core.models.Application;

public class AppRepositoryMock implements IAppRepository {
	
	private ObservableList<Application> mApps;
	private long mNextId = 0;
	
	public AppRepositoryMock() {
		mApps = new ObservableList<Application>(this);
	}
	
	@Override
	public Application create(Application toCreate) {
		Application app = new Application();
		app.CopyFrom(toCreate);
		// Ids count up from 0 and are never given twice, also after a delete.
		app.setID(mNextId++);
		mApps.add(app);
		
		return app;
	}

	@Override
	public void delete(long id) {
		int loc = -1;
		// The scan does not stop early, so if several entries shared an id, only the last one
		// would be removed. An unknown id changes nothing.
		for(int i = 0; i < mApps.size(); i++) {
			if(mApps.get(i).getID() == id) {
				loc = i;
			}
		}
		
		if(loc != -1) {
			mApps.remove(loc);
		}		
	}

	@Override
	public Application get(long id) {
		for(int i = 0; i < mApps.size(); i++) {
			if(mApps.get(i).getID() == id) {
				return mApps.get(i);
			}
		}
		
		return null;
	}

	@Override
	public void update(Application toUpdate) {
		// Copies the given values into the stored object instead of replacing it, so references
		// held elsewhere see the update. An unknown id is ignored.
		Application app = get(toUpdate.getID());
		if(app != null) app.CopyFrom(toUpdate);		
	}

	@Override
	public List<Application> getAll() {
		// Changes made through the returned list go straight into the store and reach its
		// observers.
		return mApps;
	}

	@Override
	public int size() {
		return mApps.size();
	}

	@Override
	public void registerObserver(IObserver<ListChangedEventArgs> observer) {
		mApps.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
		mApps.unregisterObserver(observer);
	}

	@Override
	public Application getByPackage(String mPackage) {
		for(int i = 0; i < mApps.size(); i++){
			// Returns the first app whose package matches, or null if none does.
			if(mApps.get(i).getPackage().equals(mPackage)) {
				return mApps.get(i);
			}
		}
		
		return null;
	}

	@Override
	public Application getByExternalId(String externalId) {
		for(int i = 0; i < mApps.size(); i++){
			if(mApps.get(i).getExternalId().equals(externalId)) {
				return mApps.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Always empty, because this store keeps no category links.
	 */
	@Override
	public ArrayList<Application> getByCategory(String category) {
		return new ArrayList<Application>();
	}
	
	@Override
	public ArrayList<String> getCategories() {
		return new ArrayList<String>();
	}
	public List<Application> getAll(boolean refresh) {
		return mApps;
	}
	@Override
	public int getCategoriesCount() throws IOException {
		return 0;
	}

	@Override
	public byte[] getThumbnail(long id) throws IOException {
		return null;
	}

	@Override
	public void batchUpdate(Collection<Application> objects) throws IOException {
	}

	@Override
	public Collection<Application> batchCreate(
			Collection<Application> objects) throws IOException {
		// Returns null and stores nothing.
		return null;
	}
}
