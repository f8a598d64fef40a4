/*
 * Base activity that acts as both a view and an ActivityControlProvider. Message, dialog and
 * status calls go to an injected BaseView, while navigation, context menus and results are handled
 * here. Key, context menu and result events go out to a listener list, guarded by synchronizing on
 * the list itself. Each activity started for a result gets a fresh request code, which a static
 * map ties to the caller's callback so onActivityResult can route the reply. A static field and a
 * saved-state flag record how a screen was last left and whether this instance is a first
 * creation.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.mvc.BaseView;
import norrolio.common.mvc.IView;

public class BaseActivity extends Activity implements IView, ActivityControlProvider {

    private BaseView mBaseView;
    private Handler mHandler;
    private boolean mDestroyed = false;
    protected List<ActivityControlProvider.Listener> mListeners = new ArrayList<ActivityControlProvider.Listener>();
    /**
     * Shared by all instances and incremented before each use, so the first request uses the
     * starting value plus one and every later request gets a new code.
     */
    private static int mRequestCode = 0xBEEF;
    /**
     * Static, so any BaseActivity that receives the result can find the callback. Each entry is
     * removed when its result arrives, so a callback fires at most once.
     */
    private static Map<Integer, ActivityControlProvider.ActivityResultCallback> mRequestCodesToActivityResultCallbacksMap = new HashMap<Integer, ActivityResultCallback>();
    /**
     * Class name of the activity last left by the back key or by closeActivity. GamePageActivity
     * reads it and clears it in onResume.
     */
    protected static String sLastActivity = null;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity keeps the
     * value it had. GamePageActivity clears it after its first resume.
     */
    protected boolean mCreatedForTheFirstTime = true;
	private static final String CREATED_FIRST_TIME = "createdFirstTime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every message and status method delegates to this view, so it must be set before any of
        // them is called.
        mBaseView = MoDi.getInjector(this).getInstance(BaseView.class);
        Ln.v("life-cycle onCreate() %s", getClass().getSimpleName());
        // Bound to the main looper, so runnables posted through getHandler run on the UI thread
        // even when posted from another thread.
        mHandler = new Handler(Looper.getMainLooper());
        if (savedInstanceState != null){
        	// A missing key reads as false, so a restored instance without the flag is treated as
        	// not first-time.
        	mCreatedForTheFirstTime = savedInstanceState.getBoolean(CREATED_FIRST_TIME, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Ln.v("life-cycle onDestroy() %s", getClass().getSimpleName());
        // Checked by the message methods, which return without showing anything once this is set.
        mDestroyed = true;
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CREATED_FIRST_TIME, mCreatedForTheFirstTime);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        synchronized (mListeners) {
        	// There is no short-circuit: every listener sees the key, even after an earlier one
        	// has handled it.
        	for (ActivityControlProvider.Listener listener : mListeners) {
				if (listener.onKeyDown(keyCode, event)) {
					handled = true;
				}
			}
		}
        // store last activity id when back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	sLastActivity = getClass().getName();
		}
        // Default handling, such as back finishing the activity, runs only when no listener
        // claimed the key.
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = null;
        // The inflater is fetched only when there is a listener to receive it. With no listeners,
        // null is kept and the loop below does nothing.
        if (mListeners.size() > 0) {
            menuInflater = getMenuInflater();
        }
        synchronized (mListeners) {
        	for (ActivityControlProvider.Listener listener : mListeners) {
				listener.onCreateContextMenu(menu, v, menuInfo, menuInflater);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        synchronized (mListeners) {
            for (ActivityControlProvider.Listener listener : mListeners) {
                if (listener.onContextItemSelected(item)) {
                    handled = true;
                }
            }
		}
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void setStatusText(int textId) {
        mBaseView.setStatusText(textId);
    }

    public void setStatusText(String text) {
        mBaseView.setStatusText(text);
    }

    @Override
    public void close() {
        closeActivity();
    }
    
    @Override
	public void closeWithResult(int result) {
    	// Unlike the closeActivity methods, this does not update sLastActivity.
    	setResult(result);
    	finish();
	}
    
    @Override
    public void showMessage(Activity owner, final String title, final String text, boolean cancelable) {
        if (mDestroyed) {
            return;
        }
        mBaseView.showMessage(owner, title, text, cancelable);
    }

    @Override
    public void showMessage(Activity owner, String title, String text, DialogInterface.OnClickListener onButton1, boolean cancelable) {
        if (mDestroyed) {
            return;
        }
        mBaseView.showMessage(owner, title, text, onButton1, cancelable);
    }

    @Override
    public void showYesNoMessage(Activity owner, String title, String text, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo, boolean cancelable) {
        if (mDestroyed) {
            return;
        }
        mBaseView.showYesNoMessage(owner, title, text, onYes, onNo, cancelable);
    }

    @Override
    public void showCustomMessage(Activity owner, String title, String text, ArrayList<String> buttons, DialogInterface.OnClickListener onButton1, DialogInterface.OnClickListener onButton2, boolean cancelable) {
        if (mDestroyed) {
            return;
        }
        mBaseView.showCustomMessage(owner, title, text, buttons, onButton1, onButton2, cancelable);
    }

    @Override
    public void setRootLayout(View rootLayout) {
    }

    @Override
    public View getRootLayout() {
        return null;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void addListener(ActivityControlProvider.Listener listener) {
        synchronized (mListeners) {
            // Removing first keeps each listener in the list at most once. A listener that is
            // added again moves to the end and is notified last.
            mListeners.remove(listener);
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ActivityControlProvider.Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void registerViewForContextMenu(View view) {
        registerForContextMenu(view);
    }

    @Override
    public void unregisterViewForContextMenu(View view) {
        unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenuForView(View view) {
        openContextMenu(view);
    }

    @Override
    public void closeActivity() {
        finish();
        // Recorded for GamePageActivity, whose onResume skips its user data sync while this is
        // set.
        sLastActivity = getClass().getName();
    }

    @Override
    public void closeActivity(int resultCode, Bundle data) {
        Intent dataIntent = new Intent();
        // The bundle is wrapped under one key rather than merged into the extras, so
        // onActivityResult can hand the whole bundle to the callback.
        dataIntent.putExtra(LAUNCHED_ACTIVITY_DATA_EXTRA_KEY, data);
        setResult(resultCode, dataIntent);
        sLastActivity = getClass().getName();
        finish();
    }
   
    
    @Override
    public void startLocalActivity(Class<?> activityToStart) {
        // ACTION_VIEW with an explicit class, so the intent goes to that activity of this app.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        startActivity(i);
    }

    @Override
    public void startLocalActivity(Class<?> activityToStart, Bundle data) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        if (data != null) {
            i.putExtras(data);
        }
        startActivity(i);
    }

    @Override
    public void executeOnUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    public void startLocalActivityForResult(Class<?> activityToStart, ActivityResultCallback callback) {
        internalStartLocalActivityForResult(activityToStart, callback, null);
    }

    @Override
    public void startLocalActivityForResult(Class<?> activityToStart, ActivityResultCallback callback, Bundle data) {
        internalStartLocalActivityForResult(activityToStart, callback, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes made by internalStartLocalActivityForResult go only to their callback. Any other
        // code, such as one from a request started elsewhere, is passed to every listener instead.
        if (mRequestCodesToActivityResultCallbacksMap.containsKey(requestCode)) {
            ActivityResultCallback callback = mRequestCodesToActivityResultCallbacksMap.remove(requestCode);
            Bundle bundleExtra = null;
            // A result with no intent, or without the wrapped bundle, reaches the callback with
            // null data.
            if (data != null) {
                bundleExtra = data.getBundleExtra(LAUNCHED_ACTIVITY_DATA_EXTRA_KEY);
        	}
            callback.onResult(resultCode, bundleExtra);
        } else {
            synchronized (mListeners) {
    			for (ActivityControlProvider.Listener listener : mListeners) {
    				listener.onActivityResult(requestCode, resultCode, data);
    			}
    		}
        }
    }
    
    @Override
    public void share(String dialogText, String subject, String bodyText) {
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	// Plain-text share with a subject and a body. The chooser shows dialogText as its title.
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
    	startActivity(Intent.createChooser(shareIntent, dialogText));
    }
    
    
    private void internalStartLocalActivityForResult(Class<?> activityToStart, ActivityResultCallback callback, Bundle data) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        if (data != null) {
            i.putExtras(data);
        }
        // Incremented before it is stored, so the key in the map and the code passed to
        // startActivityForResult are the same value.
        mRequestCode++;
        mRequestCodesToActivityResultCallbacksMap.put(mRequestCode, callback);
        startActivityForResult(i, mRequestCode);
    }

    @Override
    public void removeFromParent() {
    }
    
    /**
     * Shows quick toast message to the user
     * 
     * @param text
     *            The String message to display to the user
     */
    @Override
	public void showToast(final String text) {
		// Posted to the UI thread, so this may be called from a background thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	
	/**
	 * Shows quick toast message to the user
	 * 
	 * @param resId
	 *            id of the string resource we want to display to the user
	 */
	@Override
	public void showToast(int resId) {
		// Resolves the string here and reuses the String overload, so the toast still shows on the
		// UI thread.
		showToast(getResources().getString(resId));
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
