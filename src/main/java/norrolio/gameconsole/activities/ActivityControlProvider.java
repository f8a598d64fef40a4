/*
 * Declares the services a screen offers to the controllers that drive it: registering and opening
 * context menus, closing with or without a result, starting this app's activities (optionally with
 * a callback for the result), sharing text, toasts, running work on the UI thread, and listeners
 * for the screen's key, context menu and result events. BaseActivity implements it and hands
 * itself to its controllers.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public interface ActivityControlProvider {

    /**
     * BaseActivity calls every registered listener for each event. A true return from onKeyDown or
     * onContextItemSelected marks the event handled, so the activity skips its default handling.
     */
    interface Listener {
        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater);

        boolean onContextItemSelected(MenuItem item);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface ActivityResultCallback {
        void onResult(int resultCode, Bundle data);
    }

    /**
     * Intent extra under which closeActivity(int, Bundle) stores the result bundle and
     * onActivityResult reads it back for the callback.
     */
    String LAUNCHED_ACTIVITY_DATA_EXTRA_KEY = "norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle";

    void registerViewForContextMenu(View view);

    void unregisterViewForContextMenu(View view);

    void openContextMenuForView(View view);

    void closeActivity();

    void closeActivity(int result, Bundle data);

    void startLocalActivity(Class<?> activityToStart);

    void startLocalActivity(Class<?> activityToStart, Bundle data);

    void executeOnUiThread(Runnable runnable);

    void startLocalActivityForResult(Class<?> activityToStart, ActivityResultCallback callback);

    void startLocalActivityForResult(Class<?> activityToStart, ActivityResultCallback callback, Bundle data);

    void share(String dialogText, String subject, String bodyText);

    Activity getActivity();

    void showToast(String toastText);

    void showToast(int toastTextResourceId);

    void addListener(Listener listener);

    void removeListener(Listener listener);

}
