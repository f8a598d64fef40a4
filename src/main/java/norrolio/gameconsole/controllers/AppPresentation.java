/*
 * Holds an app's display data for the UI: name, package, ID, free and new flags, last-used date
 * and description copied from an Application by fromApplication, plus availability, repository
 * state and view flags for flipped mode, swipe hint and category label. All fields can be changed
 * later through setters. equals compares the ID, view flags, availability, strings and state.
 * hashCode uses only the ID, so equal objects always hash alike.
 */
package norrolio.gameconsole.controllers;

import android.net.Uri;

import java.util.Date;

import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;

public class AppPresentation {
	
	/**
	 * The third argument becomes the presentation's repository state, returned by getState, not
	 * the Application's own state.
	 */
	public static AppPresentation fromApplication(Application app, Availability availability, Application.State repository) {
		AppPresentation appPres = new AppPresentation(
				app.getName(),	
				app.getPackage(),
				app.getID(),	
				availability,
				repository,		
				app.isFree(),
				app.isNew(),
				app.getLastUsed(),
				app.getDescription());		
		
		return appPres;
	}
	
	public AppPresentation(
			String name, 
			String packageName, 
			long id, 
			Availability state, 
			Application.State repo, 
			Boolean isFree, 
			Boolean isNew, 
			Date lastUsed,
			String description) {
		
		mName = name;
		mPackageName = packageName;
		mID = id;
		mAvailability = state;
		mState = repo;
		mIsFree = isFree;	
		mNew = isNew;
		mLastUsed = lastUsed;
		mDescription = description;
	}
	
	public void setFlippedMode(Boolean val) {
	    mInFlippedMode = val;		
	}
	
	public Boolean isInFlippedMode() {
	    return mInFlippedMode;	
	}
	
	public void setShowSwipeOnInit(Boolean val) {
	    mShowSwipeOnInit = val;		
	}
	
	public Boolean getShowSwipeOnInit() {
	    return mShowSwipeOnInit;	
	}
	
	public void setDescription(String value) {
		mDescription = value;		
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setNew(Boolean value) {
		mNew = value;
	}
	
	public Boolean isNew() {
		return mNew;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	public long getID() {
		return mID;
	}
	
	public String getCaption() {
		return mCaption;
	}

	public Uri getImage() {
		return mImage;
	}
	
	public void setState(Availability val) {
		mAvailability = val;
	}
			
	public Availability getAvailability() {
		return mAvailability;
	}
	
	public void setRepository(Application.State val) {
		
		mState = val;
	}
	
	public void setFree(boolean val) {
		
		mIsFree = val;
	}	
	
	public boolean isFree() {
		return mIsFree;
	}

	public Application.State getState()  {
		return mState;
	}
		
	public enum Availability {
		Available,
		Locked
	};

	/**
	 * Narrower than equals: it compares only ID, free flag, new flag, name and description, and
	 * ignores availability, state, image and view flags. Name and description are compared with
	 * compareTo, so both must be non-null on this object and on the other one.
	 */
	public boolean hasSameContent(AppPresentation other) {
		return mID == other.mID 
		&& mIsFree == other.mIsFree
		&& mNew == other.mNew
		&& mName.compareTo(other.mName) == 0
		&& mDescription.compareTo(other.mDescription) == 0;
	}
	
	@Override
	public boolean equals(Object o) {		
	    if (!(o instanceof AppPresentation))
	        return false;
	    
	    AppPresentation other = (AppPresentation)o;
	    // String-like fields go through StringUtils.isNullOrEquals, while the enums and Boolean
	    // flags are compared with ==.
	    return 
	            (getID() == other.getID()) &&
	            (getShowCategoryLabel() == other.getShowCategoryLabel()) &&
	            (getShowSwipeOnInit() == other.getShowSwipeOnInit()) &&
	            (getAvailability() == other.getAvailability()) &&
	            (StringUtils.isNullOrEquals(getCaption(),other.getCaption())) &&
	            (StringUtils.isNullOrEquals(getDescription(),other.getDescription())) &&
	            (StringUtils.isNullOrEquals(getImage(),other.getImage()))  &&
	            (StringUtils.isNullOrEquals(getLastUsed(),other.getLastUsed()))  &&
	            (StringUtils.isNullOrEquals(getName(),other.getName())) &&
	            (StringUtils.isNullOrEquals(getPackageName(),other.getPackageName())) &&
	            (getState() == other.getState());
	    
	}
	
	@Override
	public int hashCode() {
		// The long ID is cast to int, so only its low 32 bits count. For example, an ID of
		// 4294967301 (2^32 + 5) hashes to 5.
		return (int)mID;
	}	
	
	public void setLastUsed(Date lastUsed) {
	    mLastUsed = lastUsed;
	}
	
	public Date getLastUsed() {
	    return mLastUsed;
	}
	
	public void setShowCategoryLabel(Boolean value) {
	    mShowCategoryLabel = value;
	}
	
	public Boolean getShowCategoryLabel() {
	    return mShowCategoryLabel;
	}
	
	private String mName;
	private String mPackageName;
	private long mID;

	private String mCaption;
	private Availability mAvailability;	
	private Application.State mState;
	private Boolean mIsFree;	
	private Boolean mNew;
	private Uri mImage;	
	private Date mLastUsed = null;
	/**
	 * The category label is shown unless a caller turns it off. Flipped mode and the swipe hint
	 * both start off.
	 */
	private Boolean mShowCategoryLabel = true;
	private String mDescription;
    private Boolean mInFlippedMode = false;
    private Boolean mShowSwipeOnInit = false ;

}
