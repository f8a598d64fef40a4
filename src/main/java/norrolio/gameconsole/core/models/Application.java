/*
 * Holds an application record: name, package, state, thumbnail, APK location, sort orders per
 * category, description and last-use time. Equality and hashing use only the external id, so two
 * records with the same external id are equal whatever their other fields hold. CopyFrom copies
 * every field it declares into another record but leaves the inherited numeric ID alone.
 */
package norrolio.gameconsole.core.models;

import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Application extends Entity {
    public enum State {
        Installed,
        Downloaded,
        Remote
    }

    /**
     * Name of the application
     */
    private String mName;

    /**
     * Package name
     */
    private String mPackage;

    /**
     * Application state (installed, downloaded, remote)
     */
    private State mState;

    /**
     * Thumbnail as binary
     */
    byte[] mThumbnailData;

    /**
     * Starts as Uri.EMPTY rather than null.
     */
    private Uri mThumbnailUrl = Uri.EMPTY;

    /**
     * Path of the APK
     */
    private Uri mAPKPath = null;

    /**
     * Whether it is free or not
     */
    private boolean mFree = false;

    /**
     * Whether it is new or not.
     */
    private boolean mNew;

    /**
     * Whether it should be viewable to end-users or not.
     */
    private boolean mViewable = true;

    /**
     * Map of categories and sort-orders within the category.
     */
    private Map<String, Integer> mCategories;

    /**
     * The last time the game was used.
     */
    private Date mLastUsed = new Date();

    private String mDescription = "";

    /**
     * Starts empty, so equals and hashCode work on a fresh instance. Setting it to null makes both
     * throw NullPointerException.
     */
    private String mExternalId = "";
    /**
     * A single overall order, separate from the per-category orders kept in mCategories.
     */
    private int mSortOrder;

    /**
     * The constructor starts every record as Downloaded, with an empty category map.
     */
    public Application() { mCategories = new HashMap<String, Integer>(); mState = State.Downloaded; mFree = false; mViewable = true; mNew = false; }
    
    @Override
    public String toString() {
        return AndroidUtils.usFormat("Application: %s; %d", mName, getID());
    }
    
    /**
     * Takes a boxed Boolean, so passing null throws when it is unboxed into the primitive field.
     */
    public void setNew(Boolean state) { mNew = state; }

    public Boolean isNew() { return mNew; }

    public void setDescription(String desc) { mDescription = desc; }
    public String getDescription() { return mDescription; }

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalId) {
		this.mExternalId = externalId;
	}


	public int getSortOrder() {
		return mSortOrder;
	}

    /**
     * An app that is not in the category gets Integer.MAX_VALUE, so it sorts after every listed
     * app in ascending order. For example, with {"arcade"=2}, "arcade" gives 2 and "puzzle" gives
     * MAX_VALUE.
     */
    public int getSortOrder(String category){
        if(mCategories.containsKey(category)){
            return mCategories.get(category);
        }

        return Integer.MAX_VALUE;
    }

	public void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
	}

	public void setName(String name) { mName = name; }
    public String getName() { return mName; }
    
    public void setPackage(String _package) { mPackage = _package; }
    public String getPackage() { return mPackage; }
    
    public void setThumbnail(byte[] data) { mThumbnailData = data; }
    public byte[] getTransientThumbnail() { return mThumbnailData; }
    
    public void setState(State state) { mState = state; }
    public State getState() { return mState; }

    /**
     * With the default null path this and isLocal are both false. With Uri.EMPTY, which
     * setAPKPath(String) stores for a null string, both are true. With any other path, only
     * isLocal is true.
     */
    public boolean isMarketApp() {
        return Uri.EMPTY.equals(getAPKPath());
    }

    public Uri getAPKPath() { return mAPKPath; }
    public void setAPKPath(Uri path) { mAPKPath = path; }
    public void setAPKPath(String path) { setAPKPath(path != null ? Uri.parse(path) : Uri.EMPTY); }

    public Uri getThumbnailUrl() { return mThumbnailUrl; }
    public void setThumbnailUrl(Uri path) { mThumbnailUrl = path; }
    /**
     * Unlike setAPKPath(String), this setter does no null check.
     */
    public void setThumbnailUrl(String path) { mThumbnailUrl = Uri.parse(path); }


    public Boolean isLocal() { return mAPKPath != null; }

    public void setFree(boolean free) { mFree = free; }
    public boolean isFree() { return mFree; }

    public void setViewable(boolean viewable) { mViewable = viewable; }
    public boolean isViewable() { return mViewable; }

    public void setCategory(String category, int sort) { mCategories.put(category, sort); }
    /**
     * Keeps the caller's map itself, so later setCategory calls write into that same map.
     */
    public void setCategories(Map<String, Integer> categories) { mCategories = categories; }
    public Map<String, Integer> getCategories() { return mCategories; }

    /**
     * Compares external ids only; name, state and the inherited ID play no part.
     */
    @Override
	public boolean equals(Object c)
	{
		if (!(c instanceof Application))
			return false;
		
		Application other = (Application)c;
		return this.getExternalId().equals(other.getExternalId());
	}

	@Override
	public int hashCode()
	{
		return this.getExternalId().hashCode();
	}

    /**
     * Arrays, maps and dates are shared by reference, so the thumbnail bytes and the category map
     * end up shared with the source.
     */
    public void CopyFrom(Application toUpdate) {
        this.mAPKPath = toUpdate.mAPKPath;
        this.mName = toUpdate.mName;
        this.mPackage = toUpdate.mPackage;
        this.mState = toUpdate.mState;
        this.mThumbnailData = toUpdate.mThumbnailData;
        this.mFree = toUpdate.mFree;
        this.mNew = toUpdate.mNew;
        this.mViewable = toUpdate.mViewable;
        this.mCategories = toUpdate.mCategories;
        this.mThumbnailUrl = toUpdate.mThumbnailUrl;
        this.mLastUsed = toUpdate.mLastUsed;
        this.mDescription = toUpdate.mDescription;
        this.mExternalId = toUpdate.mExternalId;
        this.mSortOrder = toUpdate.mSortOrder;
    }

    public void setLastUsed(Date lastUsed) {
        this.mLastUsed = lastUsed;
    }

    public Date getLastUsed() {
        return mLastUsed;
    }
}
