/*
 * Decides whether to show one award overlay over an activity's content, and which one, using
 * counters kept in a FilePref store, and it never shows more than one at a time.
 * increaseNumUnlockedMissions and increaseNumLevelUps raise the award counters. showOverlay
 * compares those counters with the last award total and with the seen counters, then builds a
 * level-up or mission overlay and adds its view above the activity content. The shared
 * OverlayListener records each shown overlay with its creation bundle and drops it on close, so
 * onCreate can rebuild those views for a new activity. A one-permit semaphore lets only one caller
 * hold a badge unlock at a time.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.views.Overlay;
import norrolio.gameconsole.views.OverlayManager;

public class OverlayManagerImpl implements OverlayManager
{
    /**
     * Used by the counter methods, which are not tied to an activity; showOverlay uses the
     * activity it is given instead.
     */
    private final Context mContext;
    private IAnalytics    mAnalytics;
    /**
     * Overlays on screen, each keyed to the bundle it was created with. OverlayListener.onShow
     * fills the map and onClose empties it, and showOverlay refuses a new overlay while the map
     * holds any entry.
     */
    private final HashMap<Overlay, Bundle> mVisibleOverlaysToCreationBundles = new HashMap<Overlay, Bundle>();
    /**
     * One listener instance is shared by every overlay, so it holds only the close callback from
     * the most recently initialized overlay.
     */
    private final OverlayListener mOverlayListener = new OverlayListener();

    /**
     * Allows only one badge unlock at a time.
     */
    private final Semaphore mIsBadgeUnlocking = new Semaphore(1);

    @Inject
    public OverlayManagerImpl(Context context, IAnalytics analytics) {
        mContext = context;
        mAnalytics = analytics;
    }

    /**
     * Keeps the visible-overlay map in step with show and close events and runs the caller's close
     * callback once an overlay closes.
     */
    private class OverlayListener implements Overlay.Listener {
        private Runnable mOnCloseCallback;

        public void setOnCloseCallback(Runnable mOnCloseCallback) {
            this.mOnCloseCallback = mOnCloseCallback;
        }

        @Override
        public void onShow(Bundle bundle, Overlay overlay) {
            mVisibleOverlaysToCreationBundles.put(overlay, bundle);
        }

        @Override
        public void onClose(Bundle bundle, Overlay overlay) {
            mVisibleOverlaysToCreationBundles.remove(overlay);

            if (mOnCloseCallback != null)
                mOnCloseCallback.run();
            // The init methods attach this listener again when they build the next overlay.
            overlay.removeListener(this);
        }
    }

    @Override
    public void onCreate(Activity overlaysParent)
    {
        // Re-create the layouts of the visible overlays for the new activity.
        for (Map.Entry<Overlay, Bundle> entry : mVisibleOverlaysToCreationBundles.entrySet()) {
            // Each stored bundle goes back into createView, so the rebuilt view is made from the
            // same data as the view first shown.
            addOverlayLayout(overlaysParent, entry.getKey().createView(overlaysParent, entry.getValue()));
        }
    }

    @Override
    public boolean showOverlay(Activity overlayParent, Runnable onCloseCallback, int room)
    {
        mAnalytics.logAnalytics("overlay/event:Triggered");

        // The analytics event above is logged even when this early return leaves the counters
        // untouched.
        if (mVisibleOverlaysToCreationBundles.size() > 0) {
            return false;
        }

        DalrodexOverlayType overlayType = DalrodexOverlayType.None;

        FilePref prefs = new FilePref(overlayParent, OVERLAYS_PREF_NAME);

        int missionsCompletedCounter = 0;
        int levelUpCounter = 0;

        missionsCompletedCounter = prefs.getInt(MISSIONS_UNLOCKED_COUNTER_PREF, 0);
        levelUpCounter = prefs.getInt(LEVEL_UP_COUNTER_PREF, 0);

        // if we have no new awards, skip the overlay
        int prevNumAwards = prefs.getInt(PREV_NUM_AWARDS_PREF, 0);
        // Example: 2 missions and 1 level-up with a stored total of 3 return false. With a stored
        // total of 2, the new total 3 is written and the check goes on.
        if (prevNumAwards == (missionsCompletedCounter + levelUpCounter)) {
            return false; // no new awards
        } else {
            prefs.edit().putInt(PREV_NUM_AWARDS_PREF, missionsCompletedCounter + levelUpCounter).commit();
        }

        int levelUpSeenCounter = 0;
        int missionsCompletedSeenCounter = 0;

        // Level-ups are checked first. The seen counter goes up by one per call, but the test
        // below uses the value read before that write. Example: level-ups 2 and seen 1 stores 2
        // and still shows LevelUp, because 2 - 1 > 0.
        if (levelUpCounter > 0)
        {
            if(prefs.contains(LEVEL_UPS_SEEN_PREF))
            {
                levelUpSeenCounter = prefs.getInt(LEVEL_UPS_SEEN_PREF, 0);

                if(levelUpCounter - levelUpSeenCounter > 0)
                {
                    prefs.edit().putInt(LEVEL_UPS_SEEN_PREF, levelUpSeenCounter + 1).commit();
                }
            }else{
                // With no seen entry yet, 1 is stored while levelUpSeenCounter stays 0, so this
                // call shows the first level-up.
                prefs.edit().putInt(LEVEL_UPS_SEEN_PREF, 1).commit();
            }
        }

        if(levelUpCounter - levelUpSeenCounter > 0)
        {
            overlayType = DalrodexOverlayType.LevelUp;
        }else if (missionsCompletedCounter > 0){
            if (prefs.contains(MISSION_UNLOCKED_SEEN_PREF))
            {
                missionsCompletedSeenCounter = prefs.getInt(MISSION_UNLOCKED_SEEN_PREF, 0);

                if (missionsCompletedCounter - missionsCompletedSeenCounter > 0)
                {
                    prefs.edit().putInt(MISSION_UNLOCKED_SEEN_PREF, missionsCompletedSeenCounter + 1).commit();
                }
            } else {
                prefs.edit().putInt(MISSION_UNLOCKED_SEEN_PREF, 1).commit();
            }

            if (missionsCompletedCounter - missionsCompletedSeenCounter > 0)
            {
                overlayType = DalrodexOverlayType.MissionCompleted;
            } else {
                overlayType = DalrodexOverlayType.None;
            }
        } else {
            overlayType = DalrodexOverlayType.None;
        }

        View overlayView = null;

        // DalrodexOverlayType.None leaves overlayView null, so the call returns false.
        switch(overlayType)
        {
            case MissionCompleted:
                // The flag is true whenever any level-up has been counted since the last reset,
                // even though none is pending on this path.
                overlayView = initMissionCompletedOverlay(overlayParent, missionsCompletedCounter, levelUpCounter > 0, onCloseCallback, room);
                break;
            case LevelUp:
                overlayView = initLevelUpOverlay(overlayParent, missionsCompletedCounter, onCloseCallback, room);
                break;
        }

        // Returns true only when a view was built and attached.
        if(overlayView != null) {
            addOverlayLayout(overlayParent, overlayView);
            return true;
        }else{
            return false;
        }
    }

    /**
     * The bundle carries the mission count, the room and a fixed true flag under
     * LEVEL_UP_COUNTER_PREF. Setting the close callback replaces the one from any earlier overlay.
     */
    private View initLevelUpOverlay(Activity overlayParent, int missionsCompletedCounter, Runnable onCloseCallback, int room)
    {
        LevelUpOverlay overlay = new LevelUpOverlay();
        Bundle bundle = new Bundle();

        mOverlayListener.setOnCloseCallback(onCloseCallback);

        bundle.putInt(MISSIONS_UNLOCKED_COUNTER_PREF, missionsCompletedCounter);
        bundle.putInt(BUNDLED_ROOM_KEY, room);
        bundle.putBoolean(LEVEL_UP_COUNTER_PREF, true);

        overlay.addListener(mOverlayListener);
        return overlay.createView(overlayParent, bundle);
    }

    /**
     * Works like initLevelUpOverlay, but the level-up flag comes from the caller instead of being
     * fixed to true.
     */
    private View initMissionCompletedOverlay(Activity overlayParent, int missionsCompletedCounter, boolean lvlUp, Runnable onCloseCallback, int room)
    {
        MissionCompletedOverlay overlay = new MissionCompletedOverlay();
        Bundle bundle = new Bundle();

        mOverlayListener.setOnCloseCallback(onCloseCallback);

        bundle.putInt(MISSIONS_UNLOCKED_COUNTER_PREF, missionsCompletedCounter);
        bundle.putBoolean(LEVEL_UP_COUNTER_PREF, lvlUp);
        bundle.putInt(BUNDLED_ROOM_KEY, room);
        overlay.addListener(mOverlayListener);
        return overlay.createView(overlayParent, bundle);
    }

    /**
     * Adds the view as the last child of the FrameLayout that is the first child of
     * android.R.id.content, so it draws above that content. An empty content view or a
     * non-FrameLayout child throws IllegalStateException.
     */
    private void addOverlayLayout(Activity overlaysActivity, View overlayView)
    {
        ViewGroup content = (ViewGroup) overlaysActivity.findViewById(android.R.id.content);
        View topMostChild = content.getChildAt(0);
        if (!(topMostChild instanceof FrameLayout)) {
            throw new IllegalStateException("DalrodexSdk's setContentView was not called, did you call setContentView manually? or invoked this method before calling DalrodexSdk.setContentView?");
        }

        // Detach the view from any previous parent before adding it.
        ViewParent currentOverlayParent = overlayView.getParent();

        // A view rebuilt after activity recreation may still have its old parent, and addView
        // throws for a view that already has one.
        if (currentOverlayParent != null) {
            ((ViewGroup) currentOverlayParent).removeView(overlayView);
        }

        // Lets the overlay take focus, in touch mode as well, once it is shown.
        overlayView.setFocusable(true);
        overlayView.setFocusableInTouchMode(true);

        ((FrameLayout) topMostChild).addView(overlayView);

        Animation showAnimation = AnimationUtils.loadAnimation(overlaysActivity, R.anim.show_overlay);

        overlayView.startAnimation(showAnimation);

        //Eliminate the case where user touches screen behind overlay.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Read-then-write on the stored counter; showOverlay later compares it with the seen counter
     * and the stored total.
     */
    @Override
    public void increaseNumUnlockedMissions() {
        FilePref prefs = new FilePref(mContext, OVERLAYS_PREF_NAME);
        int numMissionsUnlocked = prefs.getInt(MISSIONS_UNLOCKED_COUNTER_PREF, 0);
        prefs.edit().putInt(MISSIONS_UNLOCKED_COUNTER_PREF, numMissionsUnlocked + 1).commit();
    }

    @Override
    public void increaseNumLevelUps() {
        FilePref prefs = new FilePref(mContext, OVERLAYS_PREF_NAME);
        int numLevelsUp = prefs.getInt(LEVEL_UP_COUNTER_PREF, 0);
        prefs.edit().putInt(LEVEL_UP_COUNTER_PREF, numLevelsUp + 1).commit();
    }

    /**
     * Zeroes all five values in one commit. The next showOverlay then finds a total of 0 equal to
     * the stored 0 and shows nothing.
     */
    @Override
    public void resetStats()
    {
        FilePref prefs = new FilePref(mContext, OVERLAYS_PREF_NAME);
        prefs.edit().putInt(MISSIONS_UNLOCKED_COUNTER_PREF, 0).putInt(LEVEL_UP_COUNTER_PREF, 0).putInt(LEVEL_UPS_SEEN_PREF, 0).putInt(MISSION_UNLOCKED_SEEN_PREF, 0).
                putInt(PREV_NUM_AWARDS_PREF, 0).commit();
    }

    /**
     * true takes the single permit and blocks while another unlock holds it; false gives the
     * permit back. Each true call needs a later false call, or the next unlock waits for good.
     */
    @Override
    public void unlockingBadge(boolean isUnlocking) {
        if (isUnlocking) {
            try {
                mIsBadgeUnlocking.acquire();
            } catch (InterruptedException e) {
                L.e(e, "Interrupted exception while unlocking badge");
                // The caller goes on as the permit's holder and returns it later, so the permit is
                // still waited for; the interrupt is kept for the caller.
                mIsBadgeUnlocking.acquireUninterruptibly();
                Thread.currentThread().interrupt();
            }
        } else {
            mIsBadgeUnlocking.release();
        }
    }


}
