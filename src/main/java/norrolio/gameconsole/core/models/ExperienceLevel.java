/*
 * Describes an experience level: name, rank, XP required, bonus percentage, icon URI and a rate-us
 * flag. equals and hashCode compare the same five fields and leave out the icon URI, so two levels
 * that differ only in icon are equal. equals calls getName().equals, so the receiver must have a
 * non-null name. toString builds a log line in which the required XP is grouped by the default
 * locale's NumberFormat.
 */
package norrolio.gameconsole.core.models;

import com.dalrodex.utils.AndroidUtils;

import java.text.NumberFormat;
import java.util.Arrays;

public class ExperienceLevel {

    private String  mName;
    private int     mRank;
    private int     mRequiredExperience;
    private int     mBonusPercent;
    private String  mIconUri;
    /**
     * False unless set.
     */
    private boolean mShowRateUs = false;


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        this.mRank = rank;
    }

    public void setIconUri (String uri) {
        this.mIconUri = uri;
    }

    public int getRequiredExperience() {
        return mRequiredExperience;
    }

    public void setRequiredExperience(int mRequiredExperience) {
        this.mRequiredExperience = mRequiredExperience;
    }

    public int getBonusPercent() {
        return mBonusPercent;
    }

    public void setBonusPercent(int mBonusPercent) {
        this.mBonusPercent = mBonusPercent;
    }


    public String getIconUri () {
        return mIconUri;
    }

    public boolean isShowRateUs() {
        return mShowRateUs;
    }

    public void setShowRateUs(boolean shouldShowRateUs) {
        this.mShowRateUs = shouldShowRateUs;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExperienceLevel)) {
            return false;
        }
        ExperienceLevel other = (ExperienceLevel) obj;
        // The icon URI takes no part in the comparison.
        return getName().equals(other.getName()) &&
                getRank() == other.getRank() &&
                getRequiredExperience() == other.getRequiredExperience() &&
                getBonusPercent() == other.getBonusPercent() &&
                isShowRateUs() == other.isShowRateUs();
    }

    @Override
    public int hashCode() {
        // The fields equals compares, so equal levels hash alike.
        return Arrays.hashCode(new Object[] {getName(), getRank(), getRequiredExperience(),
                getBonusPercent(), isShowRateUs()});
    }

    @Override
    public String toString() {
        // %% gives a literal percent sign. For example, "Gold", rank 3, bonus 10 and 25000 XP give
        // "Gold (rank: 3) +10% bonus, needs 25,000 XP [rate us: no]" when the default locale
        // groups digits with commas.
        return AndroidUtils.usFormat("%s (rank: %d) +%d%% bonus, needs %s XP [rate us: %s]",
                getName(), getRank(), getBonusPercent(), NumberFormat.getInstance().format(getRequiredExperience()),
                isShowRateUs() ? "yes" : "no");
    }
}
