/*
 * Feeds a catalog list view with GameCatalogView rows built from a CatalogController's apps, and
 * observes the controller's list-change events. Add, Refresh, Remove and Clear events lead to a
 * throttled notifyDataSetChanged: at most one immediate dispatch per 500 ms. While a deferred
 * dispatch waits, a frozen snapshot of the list serves the count and items. Update events refresh
 * only the row on screen. Thumbnails are kept in an ImageCache under one per-class key plus the
 * app's package name. A missing thumbnail is decoded asynchronously after a short delay, only if
 * its row is still visible, and a set of app IDs stops duplicate jobs. Frame width comes from the
 * display and screen-size class, and frame height from each thumbnail's aspect ratio.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

public class AppsAdapter extends BaseAdapter implements IObserver<EventArgs>, GameCatalogView.LifecycleListener, View.OnClickListener {

    /**
     * Delay before a decode starts; the delayed job checks visibility again, so rows that scroll
     * past quickly start no decode.
     */
    private static final int THUMB_LOAD_WAIT_INTERVAL_MS = 200;
    
    /**
     * Minimum gap between two immediate data-set-changed dispatches caused by controller events.
     */
    private static final int DATA_SET_CHANGED_QUIESCENT_PERIOD_MS = 500; 
    
    /**
     * Returned by getItemId when the position has no presentation or the lookup throws.
     */
    private static final int INVALID_ITEM_ID = -1;
    
    /**
     * Lets ImageCache pull an app's thumbnail bytes from the controller; the bytes are fetched
     * only when the cache calls getImageData.
     */
    private class ControllerImageDataProvider implements ImageCache.ImageDataProvider {

        private final AppPresentation mApp;
        
        public ControllerImageDataProvider(AppPresentation app) {
            mApp = app;
        }
        
        @Override
        public byte[] getImageData() throws IOException {
            return mController.getAppThumbnail(mApp);
        }
        
    };
    
    /**
     * Random key made once per class load that names this adapter's images in the cache; every
     * get, put and release here pairs it with a package name.
     */
    public static final String CATALOG_IMAGE = UUID.randomUUID().toString();
    
    private final Context mContext;
    private final ImageCache mImageCache;
    
    private CatalogController mController;
    
    /**
     * Non-null only while a throttled dispatch is pending; it then freezes what getCount and
     * getPresentationAt return. When null, both read the controller live. Guarded by the adapter's
     * monitor.
     */
    private List<AppPresentation> mSnapshot = null;
    private AbsListView mListView;
    /**
     * Time of the last immediate dispatch, from System.currentTimeMillis; 0 lets the first request
     * dispatch at once.
     */
    private long mLastDataSetChangedTime = 0L;
    /**
     * True while a deferred-dispatch timer is pending, so later requests fold into that one
     * dispatch.
     */
    private boolean mIsWaitingForDataSetChangedDispatch = false;
    /**
     * IDs of apps whose decode is scheduled or running, guarded by its own monitor. An ID leaves
     * the set in the decode callback's finally block, or when the delayed job finds the row
     * off-screen.
     */
    private final Set<Long> mIsDecoding = new HashSet<Long>();
    /**
     * Starts from a dimension resource and is recomputed from each decoded thumbnail's aspect
     * ratio.
     */
    private int mFrameHeight;
    private int mFrameWidth;

    /**
     * Frame width depends on screen-size class and orientation: an xlarge landscape display 1280
     * wide gives 640, a large landscape one gives 1280*94/100 = 1203, and any other case keeps the
     * full width.
     */
    public AppsAdapter(Context context, AbsListView listView, ImageCache imageCache) {
        mContext = context;
        mListView = listView;
        mImageCache = imageCache;
        
        //Higher dynamic range frame size  
        Display disp = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation);
                
        if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE &&  isLandscape)     
        {
            mFrameWidth = disp.getWidth() / 2; 
        }
        else if( getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE && isLandscape)
            {
            mFrameWidth = disp.getWidth() * 94 / 100;
            }                            
        else
        {
            mFrameWidth = disp.getWidth();        	
        }
        
        mFrameHeight = (int)(context.getResources().getDimension(R.dimen.catalog_game_max_height));
    }
    
    /**
     * Reads Configuration.screenLayout through reflection and keeps only the size bits; any
     * exception leaves the SMALL default.
     */
    private int getScreenSize()
    {
    	int ScreenSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
    	Configuration conf = mContext.getResources().getConfiguration();
        try
        {
        	Field field = conf.getClass().getDeclaredField("screenLayout");
        	ScreenSize = field.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Exception e) {}
        return ScreenSize;
    }
    
    /**
     * Scales a fraction of the frame width by the thumbnail's height/width. For example, a
     * normal-size landscape screen 1200 wide with a 400x300 thumbnail gives (1200/2)*300/400 =
     * 450. A portrait screen 720 wide with the same thumbnail gives 720*300/400 = 540.
     */
    private void setFrameHeight(int actWidth, int actHeight)
    {
    	if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    	{   
        	// xlarge always uses half the width, whatever the orientation.
        	mFrameHeight = (mFrameWidth/2) * actHeight / actWidth;
        }
    	else if (getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
    		if(Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation)
    		{
            	// Small landscape uses two thirds of the width: 900 wide with a 400x300 thumbnail
            	// gives 600*300/400 = 450.
            	mFrameHeight = (mFrameWidth*2/3) * actHeight / actWidth;
            }
    		else
    		{
    			mFrameHeight = mFrameWidth * actHeight / actWidth;
    		}
        }    	
        else
    	{
            if(Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation)
            {
            	mFrameHeight = (mFrameWidth/2) * actHeight / actWidth;
            }
            else
            {
                mFrameHeight = mFrameWidth * actHeight / actWidth;
            }
    	}    
    }//End of dynamic range calculations
    
    // Returns the current frame height
    private int getFrameHeight()
    {
    	return mFrameHeight;
    }
    
    // Returns the current frame width
    private int getFrameWidth()
    {
    	return mFrameWidth;
    }   
    
    
    //--------------------------------------------------------------------------------------------------------
    
	public void setController(final CatalogController controller) {
        mController = controller;
        mController.unregisterObserver(this);
        mController.registerObserver(this);
    }
    
    @Override
	public int getCount() {
        // Snapshot size while frozen, else the controller's count, under the same lock as
        // getPresentationAt so count and items agree. Any exception is logged and reported as zero
        // rows.
        try {
            synchronized (AppsAdapter.this) {
                if (mSnapshot != null) {
                    return mSnapshot.size();
                }
                
                return mController.count();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getCount threw an exception");
            return 0;
        }
    }

    @Override
	public Object getItem(int position) {
        try {
            return getPresentationAt(position);
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getItem threw an exception");
            return null;
        }
    }

    /**
     * hasStableIds returning true relies on these app IDs; a null item or a failure yields
     * INVALID_ITEM_ID.
     */
    @Override
	public long getItemId(int position) {
        try {
            AppPresentation app = (AppPresentation)getItem(position);
            
            if (app == null) {
                return INVALID_ITEM_ID;
            }
            
            return app.getID();
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getItemId threw an exception");
            return INVALID_ITEM_ID;
        }
    }

    @Override
	public boolean hasStableIds() {
        return true;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is re-initialized only when it shows a different app, so rebinding the
        // same row does no work. Its thumbnail is cleared first so the previous app's image never
        // shows while the new one loads.
        AppPresentation app = getPresentationAt(position);
        Ln.v("getView called for app: %s", app.getName());
        
        GameCatalogView gameView = null;
        
        if (convertView != null) {
            gameView = (GameCatalogView) convertView;
        }
        else {
            gameView = createView();
        }
        
        if (!StringUtils.isNullOrEquals(app, gameView.getApp())) {
            Ln.v("View mismatch - re-initializing view's app");
            
            gameView.setLifecycleListener(this);
            gameView.setThumbnail(null);
            gameView.setApp(app);
            
            // Passes the view itself so a cached bitmap can be applied to it synchronously before
            // it is returned.
            updateAppView(position, gameView, false);
        }
        
        return gameView;
    }

	/**
	 * Turns an adapter position into a child index: with first visible position 10, position 12 is
	 * child 2. Off-screen positions give null.
	 */
	public GameCatalogView getPositionView(int position) {
        if (isPositionVisible(position)) {
            return (GameCatalogView) mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        }
        
        // Nothing to return
        return null;
    }

    /**
     * Only ListChangedEventArgs are handled. Update refreshes a single visible row; the four other
     * actions all lead to the throttled full notification.
     */
    @Override
	public void onChanged(IObservable<EventArgs> sender, EventArgs eventArgs) {
        if (!(eventArgs instanceof ListChangedEventArgs)) {
            return;
        }
        
        ListChangedEventArgs args = (ListChangedEventArgs)eventArgs;
        
        if (ListChangedEventArgs.Action.Add.equals(args.getAction())) {
            handleAddEvent(args);
        }
        else if (ListChangedEventArgs.Action.Update.equals(args.getAction())) {
            handleUpdateEvent(args);
        }
        else if (ListChangedEventArgs.Action.Refresh.equals(args.getAction())) {
            handleRefreshEvent(args);
        }
        else if (ListChangedEventArgs.Action.Remove.equals(args.getAction())) {
            handleRemoveEvent(args);
        }
        else if (ListChangedEventArgs.Action.Clear.equals(args.getAction())) {
            handleClearEvent(args);
        }
    }

    /**
     * Stops observing the controller and clears the whole image cache.
     */
    public void release() {
        mController.unregisterObserver(this);
        
        mImageCache.clear();
    }

    @Override
	public void onClick(View v) {
        try {
            mController.appActivated(((GameCatalogView)v).getApp());
        } catch (IOException e) {
            Ln.e(e, "Cannot activate application");
        }
    }

    @Override
	public void onDetachedFromWindow(final GameCatalogView view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Ln.v("View for %s detached, releasing image...", view.getApp().getPackageName());
                view.setThumbnail(null);
                mImageCache.release(CATALOG_IMAGE, view.getApp().getPackageName());
            }
        });
    }

    /**
     * Picks the same source as getCount: the snapshot while frozen, otherwise the controller.
     */
    private AppPresentation getPresentationAt(int position) {
        synchronized (AppsAdapter.this) {
            if (mSnapshot != null) {
                return mSnapshot.get(position);
            }
            
            return mController.getApp(position);
        }
    }
    
    private void handleAddEvent(ListChangedEventArgs args) {
        Ln.v("App added - notifying data set changed");
        triggerDataSetModifiedNotification();
    }

    /**
     * noCache=true always takes the asynchronous path, which looks the row up again, so no view is
     * passed.
     */
    private void handleUpdateEvent(ListChangedEventArgs args) {
        Ln.v("Position %d updated", args.getPosition());
        
        GameCatalogView view = getPositionView(args.getPosition());
        
        if (view != null) {
            Ln.v("Position is visible - updateing view");
            updateAppView(args.getPosition(), null, true);
        }
        else {
            Ln.v("Position not visible - nothing to do");
        }
    }
    
    private void handleRefreshEvent(ListChangedEventArgs args) {
        Ln.v("List refreshed - notifying data set changed");
        triggerDataSetModifiedNotification();
    }
    
    private void handleRemoveEvent(ListChangedEventArgs args) {
        Ln.v("App removed - notifying data set changed");
        triggerDataSetModifiedNotification();
    }
    
    private void handleClearEvent(ListChangedEventArgs args) {
        Ln.v("List cleared - notifying data set changed");
        triggerDataSetModifiedNotification();
    }
    
    /**
     * Throttles dispatches. For example, with the last dispatch at t=1000 and a request at t=1300,
     * 300 ms have passed. It waits (int)(1.05*(500-300)) = 210 ms, freezes a snapshot and notifies
     * at once with it. At about t=1510, 510 ms have passed, so the retry drops the snapshot and
     * notifies with live data.
     */
    private void triggerDataSetModifiedNotification() {        
        long now = System.currentTimeMillis();
        
        if (now - mLastDataSetChangedTime >= DATA_SET_CHANGED_QUIESCENT_PERIOD_MS) {
            Ln.v("Data set changed - notifying");
            mLastDataSetChangedTime = now;
            mIsWaitingForDataSetChangedDispatch = false;
            synchronized (AppsAdapter.this) {
                mSnapshot = null;
            }
            notifyDataSetChanged();
        }
        else {
            if (mIsWaitingForDataSetChangedDispatch) {
                Ln.v("Already waiting for a dispatch - ignoring data-set-changed notification request");
                return;
            }
            
            // The 5% margin makes the timer land past the quiet period, so the retry takes the
            // immediate branch rather than waiting again.
            long toWait = (int)(1.05f * (DATA_SET_CHANGED_QUIESCENT_PERIOD_MS - (now - mLastDataSetChangedTime)));
            mIsWaitingForDataSetChangedDispatch = true;
            
            Ln.v("Not enough time between notification, waiting %dms before next dispatch", toWait);
            synchronized (AppsAdapter.this) {
                // The snapshot is taken once, at the first throttled request; requests ignored
                // while waiting do not refresh it.
                mSnapshot = new ArrayList<AppPresentation>(mController.count());
                for (int i = 0; i < mController.count(); ++i) {
                    mSnapshot.add(mController.getApp(i));
                }
            }
            notifyDataSetChanged();
            
            // Interval equals the total time, so onTick does nothing useful and only onFinish
            // matters; it posts the retry to the main looper.
            new CountDownTimer(toWait, toWait) {

                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This is the awaited dispatch, not another request to wait for.
                            mIsWaitingForDataSetChangedDispatch = false;
                            triggerDataSetModifiedNotification();
                        }
                    });
                }
                
            }.start();
        }
    }
    
    /**
     * A cached bitmap is applied synchronously unless noCache is set. Otherwise a decode is
     * scheduled after THUMB_LOAD_WAIT_INTERVAL_MS, with mIsDecoding letting only one job run per
     * app ID.
     */
    private void updateAppView(final int position, final GameCatalogView gameView, boolean noCache) {
        final AppPresentation app = getPresentationAt(position);
        
        // Tells the callback which path ran: the synchronous path uses the given view, while the
        // async path looks the row up again, since it may have scrolled away or been recycled.
        final AtomicBoolean isAsync = new AtomicBoolean();
        
        final ImageCache.DecodeCallback callback = new ImageCache.DecodeCallback() {
            
            @Override
            public void handleResult(Bitmap result) {
                try {
                    // The position is recomputed because the list may have changed since the
                    // decode was scheduled.
                    int position = getAppPosition(app);
                    
                    if (isAsync.get()) {
                        Ln.v("Asynchronous bitmap fetch and decode finished for position %d, result %s null", position, result == null ? "is" : "not");
                    }
                    
                    if (result == null) {
                        return;
                    }
                    
                    GameCatalogView view = isAsync.get() ? getPositionView(position) : gameView;
                    
                    if (view != null) {
                        Ln.v("Position %d is visible, updating view", position);
                        
                        // A view already Showing a thumbnail has it cleared and this app's cache
                        // hold released before the new bitmap is set.
                        if (view.getViewState() == GameCatalogView.GameCatalogState.Showing) {
                            view.setThumbnail(null);
                            mImageCache.release(CATALOG_IMAGE, app.getPackageName());
                        }
                        
                        view.setThumbnail(result);
                        final int width = result.getWidth();
                        final int height = result.getHeight();
                        // fit the frame height to the thumbnail's aspect ratio
                        setFrameHeight(width, height);
                        // Each thumbnail changes the shared frame height, so later views made by
                        // createView start with the height last computed here.
                        view.setLayoutParams(new AbsListView.LayoutParams(mFrameWidth, mFrameHeight));

                        // Only freshly decoded bitmaps are stored; a cached one is already in the
                        // cache.
                        if (isAsync.get()) {
                            mImageCache.put(CATALOG_IMAGE, app.getPackageName(), result);
                        }
                        
                        // Fades in only when the image arrived asynchronously, not on a
                        // synchronous cache hit.
                        view.setFadeIn(isAsync.get());
                        view.setApp(app);
                    }
                    else {
                        Ln.v("Position %d is not visible", position);
                        
                        // Put followed at once by release, the same pairing a visible row goes
                        // through on show and detach, with no view holding it.
                        if (isAsync.get()) {
                            Ln.v("Caching decoded thumbnail");
                            mImageCache.put(CATALOG_IMAGE, app.getPackageName(), result);
                            mImageCache.release(CATALOG_IMAGE, app.getPackageName());
                        }
                    }
                } finally {
                    // In finally so the ID leaves the set on every exit, including a null result
                    // or an exception.
                    synchronized (mIsDecoding) {
                        mIsDecoding.remove(app.getID()); 
                    }
                }
            }
        };

        Ln.v("updating view for position: %d", position);
        
        Bitmap cachedBitmap = mImageCache.get(CATALOG_IMAGE, app.getPackageName());
        
        if (cachedBitmap == null || noCache) {
            // Check and add share one lock, so concurrent calls start one job per app ID.
            synchronized (mIsDecoding) {
                if (mIsDecoding.contains(app.getID())) {
                    Ln.v("Already decoding app %d, won't start another job", app.getID());
                    return;
                }
                
                mIsDecoding.add(app.getID());
            }
            
            Ln.v("Image for app %d not cached or cache bypass - decoding asynchronously", app.getID());
            
            isAsync.set(true);
            
            new CountDownTimer(THUMB_LOAD_WAIT_INTERVAL_MS, THUMB_LOAD_WAIT_INTERVAL_MS) {
                @Override
                public void onFinish() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Visibility is checked again after the delay using a fresh position;
                            // off-screen rows drop their ID and start nothing.
                            if (isPositionVisible(getAppPosition(app))) {
                                mImageCache.decodeAsync(new ControllerImageDataProvider(app), callback);
                            }
                            else {
                                synchronized (mIsDecoding) {
                                    mIsDecoding.remove(app.getID());
                                }
                            }
                        }
                    });
                }
                
                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
        else {
            Ln.v("Image in cache - updating synchronously");
            isAsync.set(false);
            callback.handleResult(cachedBitmap);
        }
    }
    
    /**
     * Linear scan with equals over the current source (snapshot or controller), so each call costs
     * O(n); it returns -1 for null or an app not found.
     */
    private int getAppPosition(AppPresentation app) {
        if (app == null) {
            return -1;
        }
        
        for (int i = 0; i < getCount(); ++i) {
            if (getPresentationAt(i).equals(app)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Inclusive on both ends; -1 from getAppPosition falls below a non-negative first visible
     * position.
     */
    private boolean isPositionVisible(int position) {
        return position >= mListView.getFirstVisiblePosition() && position <=  mListView.getLastVisiblePosition();
    }

    private GameCatalogView createView() {
        Ln.v("Creating a new view...");

        GameCatalogView gameView = new GameCatalogView(mContext, mController, this);
        // New views take the current frame size; handleResult resizes them once a thumbnail
        // arrives.
        gameView.setLayoutParams(new AbsListView.LayoutParams(mFrameWidth, mFrameHeight));

        Ln.v("createView: New view %X", gameView.hashCode());

        return gameView;
    }

}
