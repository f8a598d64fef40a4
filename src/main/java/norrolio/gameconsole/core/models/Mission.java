/*
 * Holds a mission: game and badge ids, before and after descriptions, XP and coin rewards,
 * creation date, icon bytes, completion and deprecation flags, sort order, award dialog texts and
 * a title. equals checks the id and every other field except the icon bytes and the image-update
 * flag. hashCode uses only the id, which keeps it consistent with equals. copyFrom copies the same
 * fields plus the icon reference, and also leaves the image-update flag untouched.
 */
package norrolio.gameconsole.core.models;

import com.dalrodex.utils.AndroidUtils;

import java.util.Date;

import norrolio.gameconsole.common.StringUtils;

public class Mission extends Entity {
	
	private String mGameId;
	private String mBadgeId;
	private String mBeforeDesc;
	private String mAfterDesc;
	private int mXp;
	private int mCoins;
	private Date mCreationDate;
	private byte[] mIcon;
	private boolean mCompleted;
	private boolean mDeprecated;
	private int mSortOrder;
	private String mAwardDialogTitle;
	private String mAwardDialogSubtitle;
	private String mAwardDialogDescription;
    private String mTitle;
    private boolean mIsClientNeeedToUpdateImages;

    @Override
	public String toString()
	{
		return AndroidUtils.usFormat("Mission: %s, completed: %s; %d", this.getTitle(), Boolean.toString(this.isCompleted()), this.getID());
	}
	
	/**
	 * Overrides Object.equals even without the annotation, because the parameter type is Object.
	 */
	public boolean equals(Object c)
	{
		if (!(c instanceof Mission))
            return false;


		Mission other = (Mission)c;
		// Strings and the creation date go through StringUtils.nullOrEquals, while numbers and
		// flags are compared with ==.
		return (this.getID() == other.getID() &&
				StringUtils.nullOrEquals(this.getGameId(), other.getGameId()) && 
				StringUtils.nullOrEquals(this.getBadgeId(), other.getBadgeId()) && 
				StringUtils.nullOrEquals(this.getBeforeDesc(), other.getBeforeDesc()) && 
				StringUtils.nullOrEquals(this.getAfterDesc(), other.getAfterDesc()) && 
				this.getXp() == other.getXp() &&
				this.getCoins() == other.getCoins() &&
				StringUtils.nullOrEquals(this.getCreationDate(), other.getCreationDate()) &&
				this.isCompleted() == other.isCompleted() &&
                this.isDeprecated() == other.isDeprecated() &&
                this.getSortOrder() == other.getSortOrder() &&
                StringUtils.nullOrEquals(this.getTitle(), other.getTitle()) &&
                StringUtils.nullOrEquals(this.getAwardDialogTitle(), other.getAwardDialogTitle()) &&
                StringUtils.nullOrEquals(this.getAwardDialogSubtitle(), other.getAwardDialogSubtitle()) &&
                StringUtils.nullOrEquals(this.getAwardDialogDescription(), other.getAwardDialogDescription())
                );
	}

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int by ORing its low 32 bits with the high bits shifted
        // down. Id 5 gives 5, and 0x100000002 gives 2 | 1 = 3. For -1 the sign-extending shift
        // keeps all bits set, so the result is -1.
        return (int)((this.getID() & 0xffffffffL) | (this.getID() >> 32));
    }

    public void copyFrom(Mission toUpdate) {
    	this.setID(toUpdate.getID());
    	this.setGameId(toUpdate.getGameId());
    	this.setBadgeId(toUpdate.getBadgeId());
    	this.setBeforeDesc(toUpdate.getBeforeDesc());
    	this.setAfterDesc(toUpdate.getAfterDesc());
    	this.setXp(toUpdate.getXp());
    	this.setCoins(toUpdate.getCoins());
    	this.setCreationDate(toUpdate.getCreationDate());
    	// Shares the source's icon array rather than copying it.
    	this.setIcon(toUpdate.getTransientIcon());
    	this.setCompleted(toUpdate.isCompleted());
        this.setDeprecated(toUpdate.isDeprecated());
        this.setSortOrder(toUpdate.getSortOrder());
        this.setAwardDialogTitle(toUpdate.getAwardDialogTitle());
        this.setAwardDialogSubtitle(toUpdate.getAwardDialogSubtitle());
        this.setAwardDialogDescription(toUpdate.getAwardDialogDescription());
        this.setTitle(toUpdate.getTitle());
    }

    public String getGameId() { return mGameId; }
	public void setGameId(String gameId) { mGameId = gameId; }
	
	public String getBadgeId() { return mBadgeId; }
	public void setBadgeId(String badgeId) { mBadgeId = badgeId; }

	public String getBeforeDesc() { return mBeforeDesc; }
	public void setBeforeDesc(String beforeDesc) { mBeforeDesc = beforeDesc; }

	public String getAfterDesc() { return mAfterDesc; }
	public void setAfterDesc(String afterDesc) { mAfterDesc = afterDesc; }

	public int getXp() { return mXp; }
	public void setXp(int xp) { mXp = xp;  }

	public int getCoins() { return mCoins; }
	public void setCoins(int coins) { mCoins = coins; }

	public Date getCreationDate() { return mCreationDate; }
	public void setCreationDate(Date creationDate) { mCreationDate = creationDate; }

	public byte[] getTransientIcon() { return mIcon; }
	public void setIcon(byte[] icon) { mIcon = icon; }
	
	public boolean isCompleted() { return mCompleted; }
	public void setCompleted(boolean completed) { mCompleted = completed; }

	public boolean isDeprecated() { return mDeprecated; }
	public void setDeprecated(boolean deprecated) { mDeprecated = deprecated; }

    public int getSortOrder() { return mSortOrder; }
    public void setSortOrder(int sortOrder) { mSortOrder = sortOrder; }

    public String getAwardDialogTitle() { return mAwardDialogTitle; }
    public void setAwardDialogTitle(String awardDialogTitle) { mAwardDialogTitle = awardDialogTitle; }

    public String getAwardDialogSubtitle() { return mAwardDialogSubtitle; }
    public void setAwardDialogSubtitle(String awardDialogSubtitle) { mAwardDialogSubtitle = awardDialogSubtitle; }

    public String getAwardDialogDescription() { return mAwardDialogDescription; }
    public void setAwardDialogDescription(String awardDialogDescription) { mAwardDialogDescription = awardDialogDescription; }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * This flag is outside both equals and copyFrom, so it can differ between missions that
     * compare equal.
     */
    public void setIsClientNeeedToUpdateImages(boolean isClientNeeedToUpdateImages)
    {
        mIsClientNeeedToUpdateImages = isClientNeeedToUpdateImages;
    }

    public boolean getIsClientNeeedToUpdateImages()
    {
        return mIsClientNeeedToUpdateImages;
    }
}
