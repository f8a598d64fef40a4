/*
 * Lets listeners hear when an overlay is shown and closed, and closes an overlay view with an
 * animation. Listeners live in a vector whose own monitor guards adding and notifying. closeView
 * first tells every listener of the close, then starts the close animation. Only when the
 * animation ends does it detach the view from its parent and run the caller's follow-up action.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalrodex.publishingkit.R;

import java.util.ArrayList;
import java.util.Vector;

import norrolio.gameconsole.views.Overlay;

public abstract class AbstractOverlay implements Overlay {

    /**
     * Guarded by its own monitor in addListener and both notify loops, so a listener cannot be
     * added while a notification loop is iterating.
     */
    private Vector<Listener> mListeners = new Vector<Listener>();
    
    /**
     * The contains check and the add share one lock, so two threads adding the same listener still
     * store it once.
     */
    public void addListener(Listener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }
    
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Calls onShow on each registered listener in the order they were added, with this overlay as
     * the source.
     */
    protected void notifyOnCreate(Bundle data) {
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onShow(data, this);
            }
        }
    }
    
    protected void notifyOnExit(Bundle data) {
        synchronized (mListeners) {
            // A copy, because a listener may remove itself when it hears of the close.
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onClose(data, this);
            }
        }
    }
    
    /**
     * Listeners are told of the close before the animation starts. actionAfterClosed may be null.
     */
    protected void closeView(final View view, Bundle data, final Runnable actionAfterClosed) {
        notifyOnExit(data);
        
        Animation overlayCloseAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.close_overlay);
        overlayCloseAnim.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {}
            
            public void onAnimationRepeat(Animation animation) {}
            
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup) view.getParent()).removeView(view);
                if(actionAfterClosed != null) {
                    actionAfterClosed.run();
                }
            }
        });
        view.startAnimation(overlayCloseAnim);
    }

}
