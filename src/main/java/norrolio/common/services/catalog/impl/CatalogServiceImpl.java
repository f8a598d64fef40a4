package norrolio.common.services.catalog.impl;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.notifications.PromotionActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.views.impl.Catalog;

/**
 * Default implementation for app local {@link ICatalogService}.
 */
public class CatalogServiceImpl implements ICatalogService {
	/**
	 * Application instance.
	 */
	private final Application mApplication;
	/**
	 * App repository.
	 */
	private final IAppRepository mAppRepository;
	/**
	 * Instantiates a new catalog service.
	 * @param app Application context.
	 * @param appRepo app repository.
	 */
	@Inject
	public CatalogServiceImpl(final Application app, final IAppRepository appRepo) {
		mApplication = app;
		mAppRepository = appRepo;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAppInCatalog(final String packageName) {
		try {
			// The model type is fully qualified because android.app.Application is already
			// imported under the same simple name.
			final norrolio.gameconsole.core.models.Application app = mAppRepository.getByPackage(packageName);
			return app != null;
		} catch (final IOException e) {
			// A repository read failure is reported as "not in catalog", so callers cannot tell an
			// error from absence.
			return false;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Intent getGamePageIntent(final String packageName, final String launchEvent) {
		Intent intent = null;
		// When the SDK is not bootstrapped, the app's own launch intent is reused and the real
		// destination travels in TARGET_ACTIVITY_EXTRA. getLaunchIntentForPackage may return null,
		// so this method can return null.
		if (!DalrodexSdk.isBootstrapped()) {
			intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
			if (intent != null) {
				intent.putExtra(TARGET_ACTIVITY_EXTRA, GamePageActivity.class.getName());
			}
		} else {		
			intent = new Intent(mApplication,GamePageActivity.class);
			if (intent != null) {
				// The game page reads extras under exactly these keys. They are only added on the
				// bootstrapped path.
				intent.putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
				intent.putExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, packageName);
			}
		}				
		return intent;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Intent getPromotionPageIntent(final String promotionUrl) {
		Intent intent = null;
		final Bundle bundle = new Bundle();
		bundle.putString(PromotionActivity.URL_BUNDLED_EXTRA, promotionUrl);
		intent = new Intent(mApplication, PromotionActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Intent getCatalogIntent() {
		Intent intent = null;
		if (!DalrodexSdk.isBootstrapped()) {
			intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
			if (intent != null) {
				intent.putExtra(TARGET_ACTIVITY_EXTRA, Catalog.class.getName());
			}
		} else {
			intent = new Intent(mApplication, Catalog.class);
		}
		return intent;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Intent getTargetIntentFromLaunchIntent(final Intent launchIntent) {
		Intent nextActivityIntent = null;	
		if (launchIntent != null) {
			final String targetActivityClassName = launchIntent.getStringExtra(TARGET_ACTIVITY_EXTRA);
			// Only the two known target classes pass this check, so no other class name taken from
			// the extra reaches Class.forName.
			if (targetActivityClassName != null && isTargetActivity(targetActivityClassName)) {	
				Class<?> clazz;
				try {
					clazz = Class.forName(targetActivityClassName);
					nextActivityIntent = new Intent(mApplication, clazz);					
					// All launch extras are copied, including TARGET_ACTIVITY_EXTRA itself.
					nextActivityIntent.putExtras(launchIntent);
					if (Ln.isDebugEnabled()) {
						Ln.d("Succesfully got target intent from launch intent: '%s'", targetActivityClassName);
					}
				} catch (final ClassNotFoundException e) {
					if (Ln.isDebugEnabled()) {
						Ln.e(e, "unable to find class for target activity: '%s'", targetActivityClassName);
					}
				}		
			}
		}
		return nextActivityIntent;
	}
	/**
	 * Tells if the given class name is one of the activities this service passes as a target activity.
	 * @param className class name to check.
	 * @return true if the class name is a known target activity, false otherwise.
	 */
	private static boolean isTargetActivity(final String className) {
		return GamePageActivity.class.getName().equals(className) || Catalog.class.getName().equals(className);
	}
}
