/*
 * Persistence contract that saves a TutorialState and loads it back.
 */
package norrolio.gameconsole.core.repositories;

import norrolio.gameconsole.core.models.TutorialState;

public interface TutorialStateRepo {
    public void save(TutorialState tutorialState);
    public TutorialState load();
}
