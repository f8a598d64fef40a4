/*
 * Records whether part one of the tutorial has been shown. A new object reports false until the
 * setter marks it.
 */
package norrolio.gameconsole.core.models;

public class TutorialState {
    private boolean mWasTutorialPart1Displayed;

    public void setTutorialPart1Displayed(boolean isTutorialDisplayed) {
        this.mWasTutorialPart1Displayed = isTutorialDisplayed;
    }

    public boolean wasTutorialPart1Displayed(){
        return mWasTutorialPart1Displayed;
    }

}
