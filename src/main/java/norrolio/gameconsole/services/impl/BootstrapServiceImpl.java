/*
 * Runs registered bootstrappers that report they are not yet done, handing each the same private
 * SharedPreferences file named "bootstrap" for its check and its work. isBootstrapped is true only
 * when every bootstrapper says so, and is true for an empty list. bootstrap first takes the
 * storage provider's sync lock, waiting up to ten seconds, then runs each pending bootstrapper in
 * registration order with one countdown built from the timeout, and releases the lock at the end.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.Bootstrapper;

public class BootstrapServiceImpl implements BootstrapService {

	private final static String BOOTSTRAP_PREFERENCES = "bootstrap";
	/**
	 * How long bootstrap waits for the sync lock before giving up without running anything.
	 */
	private final static int LOCK_ACQUIRE_TIMEOUT_SECS = 10;

	/**
	 * Order of addition is the order in which bootstrappers are checked and run.
	 */
	private List<Bootstrapper> mBootstrappers;
	private Context mContext;
	private IConsoleStorageProvider mStorageProvider;
	
	
	@Inject
	public BootstrapServiceImpl(Context context, IConsoleStorageProvider storageProvider) {
		mBootstrappers = new ArrayList<Bootstrapper>();
		mContext = context;
		mStorageProvider = storageProvider;
	}
	
	@Override
	public void addBootstrapper(Bootstrapper bootstrapper) {
		Ln.d("Adding bootstrapper: %s", bootstrapper.getClass().getSimpleName());
		mBootstrappers.add(bootstrapper);
	}
	
	@Override
	public boolean isBootstrapped() {
		SharedPreferences pref =  mContext.getSharedPreferences(BOOTSTRAP_PREFERENCES, Context.MODE_PRIVATE);
		for (Bootstrapper boostrapper : mBootstrappers) {
			if (!boostrapper.isBootstrapped(pref)) {
				Ln.d("Bootstrapper %s is NOT bootstrapped", boostrapper.getClass().getSimpleName());
				return false;
			}
			Ln.d("Bootstrapper %s is bootstrapped!", boostrapper.getClass().getSimpleName());
		}
		return true;
	}
	
	

	@Override
	public void bootstrap(long timeout) throws IOException {
		SharedPreferences pref =  mContext.getSharedPreferences(BOOTSTRAP_PREFERENCES, Context.MODE_PRIVATE);
		// An interrupt while waiting is treated the same as a failed acquire.
		boolean success  = false;
		try {
			success = mStorageProvider.getSyncLock().tryLock(LOCK_ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			success = false;
		}
		
		if (!success)
		{
			Ln.d("Lock held by someone else too long - giving up");
			// Giving up returns normally, so the caller can only tell it apart from a finished run
			// by asking isBootstrapped.
			return;
		}
		
		// The same countdown object is handed to every bootstrapper rather than a fresh one for
		// each.
		Countdown timeoutCountdown = new Countdown(timeout);
		
		try {
			for (Bootstrapper bootstrap : mBootstrappers) {
				if (!bootstrap.isBootstrapped(pref)) {
					Ln.d("Bootstrapping: %s", bootstrap.getClass().getName());
					// A bootstrapper that returns false or throws does not stop the loop; the
					// remaining ones still run.
					try {
						long time = System.currentTimeMillis();
						if (bootstrap.bootstrap(pref, timeoutCountdown))
							Ln.d("Bootstrap of adapter %s SUCCESS! (took %dms)", bootstrap.getClass().getSimpleName(), System.currentTimeMillis() - time);
						else
							Ln.e("Bootstrap of adapter: %s has FAILED (look for errors above)!", bootstrap.getClass().getName());
					}
					catch (Exception ex) {
						Ln.e(ex, "Bootstrap of adapter: %s has FAILED due to exception!", bootstrap.getClass().getName());
						ex.printStackTrace();
					}
				}
			}
		}
		finally {
			// Being in finally, the unlock also happens when a bootstrapper's isBootstrapped check
			// throws out of the loop.
			Ln.d("Bootstraping completed!");
			mStorageProvider.getSyncLock().unlock();
		}

	}

}
