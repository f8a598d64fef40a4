/*
 * Persists and restores a TutorialState through a private SharedPreferences file that holds a
 * single flag: whether part 1 of the tutorial was shown. save writes that flag from the given
 * state, and load builds a new TutorialState from it. The two methods share only the file-name and
 * key constants, so they must use the same pair to see each other's data.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;

public class TutorialStateRepoImpl implements TutorialStateRepo {

	private static final String SHARED_PREFERENCES = "com.norrolio.gameconsole.guided_tour";
	private static final String TUTORIAL_PART1_DISPLAYED = "tutorial_part1_displayed";
	private Context mContext;
	
	@Inject
	public TutorialStateRepoImpl(Context context){
		mContext = context;
	}
	
	@Override
	public void save(TutorialState state) {
		
		// The preferences file is looked up by name on every call rather than cached, so each save
		// and load reads the current shared store.
		SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(TUTORIAL_PART1_DISPLAYED, state.wasTutorialPart1Displayed());
		// commit writes synchronously before returning, so a load that follows in the same process
		// sees the new value.
		editor.commit();
	}

	@Override
	public TutorialState load() {
		TutorialState rv = new TutorialState();
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to false when nothing was ever saved, so a fresh install reports the tutorial
		// as not yet displayed.
		rv.setTutorialPart1Displayed(prefs.getBoolean(TUTORIAL_PART1_DISPLAYED, false));
		
		if (L.isEnabled())
			L.d("tutorial repo loaded part 1 displayed? %b", rv.wasTutorialPart1Displayed());
		
		return rv;
	}

}
