/*
 * Fills the local application catalog from one of two sources: bundled assets when bootstrapping,
 * or the server when syncing. Both paths run the same pipeline with a different retrieval
 * strategy. First the categories JSON becomes a map of category names to app ids. Next the
 * resolution closest to the screen is picked, and the catalog JSON for that size is parsed into
 * Application objects; apps the repository lacks are batch-created and thumbnail downloads are
 * queued. updateLocalRepository then runs the downloads on the executor, merges the parsed data
 * into the stored copies and saves them in one batch update. configure must be called first.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.CatalogSize;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncAdapter for fetching the catalog of applications data.
 */
public class CatalogSyncAdapter extends AbstractBootstrapper implements SyncAdapter {

    /**
     * Passed to SyncAdaptersUtils and used in log messages; it differs from the "catalog" name
     * returned by getAdapterName.
     */
    private static final String ADAPTER_NAME = "CatalogSyncAdapter";

    /**
     * Server timestamp for the current run. sync resets it to 0, updateCatalog sets it from the
     * strategy right after the catalog fetch, and sync saves it only when the whole update
     * succeeds.
     */
    private long mCurrentServerSyncTime;

    protected final IAppRepository mAppRepository;
    protected final Context mContext;
    protected final IResourceHelper mResourceHelper;
    protected final IConnectivityMonitor mConnMon;
    protected final IAppManager mAppManager;
    private final Executor mExecutor;
    private final SyncAdaptersUtils mAdapterUtil;
    /**
     * Handed to ServerRetrivalStrategy on every sync call. Defaults to true until
     * setBypassNetworkCache changes it; bootstrap's local strategy never reads it.
     */
    private boolean mBypassNetworkCache = true;

    /**
     * sync and bootstrap both return false at once while this is false, so configure has to run
     * before either of them.
     */
    private boolean mConfigured = false;
    private String mCategoriesUrl;
    private String mResolutionsUrl;
    private String mCatalogUrl;
    private String mMissionsUrl;

    /**
     * Instantiate a new {@link CatalogSyncAdapter}.
     *
     * @param context      the context to get files from
     * @param appRepository the repository of {@link Application} entities we write into
     */
    @Inject
    public CatalogSyncAdapter(final Context context,
                              final IAppRepository appRepository,
                              final IResourceHelper resourceHelper,
                              final IConnectivityMonitor connMon,
                              final IAppManager appManager,
                              final Executor executor) {
        // Passes a fixed identifier to the bootstrapper base class.
        super(UUID.fromString("d5a27fd2-b2e8-4c14-949a-58e81343537b"));
        Ln.v("CatalogSyncAdapter Created");
        mContext = context;
        mAppRepository = appRepository;
        mResourceHelper = resourceHelper;
        mConnMon = connMon;
        mAppManager = appManager;
        mExecutor = executor;
        // Loads and saves the last-sync timestamp between runs.
        mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
        mCurrentServerSyncTime = 0;
    }

    /**
     * Configure the sync adapter with the endpoints.
     */
    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
        // No URL is checked here; a null endpoint is passed on as is to the server strategy.
        // bootstrap also requires this flag, although it reads local assets.
        mConfigured = true;
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public String getAdapterName() {
        return "catalog";
    }

    @Override
    public boolean sync(Countdown timeout) {

        if (!mConfigured) {
            Ln.w("CatalogSyncAdapter wasn't configured - will not sync");
            return false;
        }
        
        // requires data reception to find best resolution
        if (!mConnMon.isConnected()) {
            Ln.v("No data connection - cannot sync catalog");
            return false;
        }

        // Cleared so this run starts from zero; updateCatalog sets the new value once the catalog
        // has been fetched.
        mCurrentServerSyncTime = 0;

        long lastSyncTimestamp;
        // Timestamp saved by the last successful sync, handed to the server strategy together with
        // the four endpoints.
        lastSyncTimestamp = mAdapterUtil.LoadAdapterTimestamp();

        if (Ln.isDebugEnabled())
            Ln.d("%s will use %d timestamp", ADAPTER_NAME, lastSyncTimestamp);

        Ln.v("Updating catalog from server...");
        boolean success = performLocalCatalogUpdate(new ServerRetrivalStrategy(lastSyncTimestamp, isBypassNetworkCache(),
                                                                               mCategoriesUrl, mResolutionsUrl, mCatalogUrl, mMissionsUrl), timeout);

        if (success) {
            if (Ln.isDebugEnabled())
                Ln.d("%s new timestamp %d retreived from server", ADAPTER_NAME, mCurrentServerSyncTime);

            // Saved only on success, so a failed run leaves the older timestamp in place for the
            // next attempt.
            mAdapterUtil.SaveAdapterTimestamp(mCurrentServerSyncTime);
        }
        return success;
    }

    @Override
    public boolean bootstrap(SharedPreferences preferences, Countdown timeout) throws IOException {
        
        if (!mConfigured) {
            Ln.w("CatalogSyncAdapter wasn't configured - will not sync");
            return false;
        }
        
        Ln.v("Bootstrapping catalog...");
        // Only a successful update marks the preferences as bootstrapped.
        if (this.performLocalCatalogUpdate(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), timeout)) {
            markBootstrapped(preferences);
            return true;
        }
        else
            return false;
    }

    /**
     * Download app images and repopulate local catalog database, using the given retrieval strategy
     *
     * @param strategy used to retrive assertes data
     * @return true on success
     */
    public boolean performLocalCatalogUpdate(final SyncDataRetrivalStrategy strategy, final Countdown timeout) {
        // Filled by updateCatalog as out parameters. A false result there stops before any
        // thumbnail task is submitted. The completion service wraps the injected executor, so the
        // download tasks run on it.
        List<Application> serverApps = new ArrayList<Application>();
        List<Callable<Application>> thumbDownloadTasks = new ArrayList<Callable<Application>>();

        // compose a list of apps from the catalog information
        if (!updateCatalog(strategy, serverApps, thumbDownloadTasks, timeout))
            return false;

        // download the thumbnails and update the apps in the local repository
        return updateLocalRepository(serverApps, thumbDownloadTasks, new ExecutorCompletionService<Application>(mExecutor));
    }

    /**
     * Fetch and parse the catalog JSON using the given strategy.
     *
     * @param catalogApps The collection (out parameter) to add the new retrieved {@link Application} objects into
     * @return <code>true</code> if the catalog was updated successfully
     */
    public boolean updateCatalog(final SyncDataRetrivalStrategy strategy,
                                 final Collection<Application> catalogApps,
                                 final List<Callable<Application>> thumbDownloadTasks,
                                 final Countdown timeout) {

        // Steps run in order: categories, a timeout check, resolution choice, catalog fetch, a
        // second timeout check, then parsing. Any exception thrown along the way ends up in the
        // catch below and yields false.
        try {

            // Category name mapped to its app external ids, in the server's order;
            // updateApplications reads it to assign categories and per-category sort positions.
            Map<String, List<String>> categoryApps = new HashMap<String, List<String>>();
            if (!updateCategories(strategy, categoryApps, timeout))
                return false;

            // fail if timeout expired
            if ((timeout != null) && (timeout.expired())) {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            CatalogSize catalogSize = selectCatalog(strategy, timeout);
            if (catalogSize == null)
                return false;

            // retrieve catalog content
            String str = strategy.getCatalogJson(catalogSize, (int) timeout.remaining());
            // Read right after the catalog fetch, so it belongs to this run's catalog request.
            mCurrentServerSyncTime = strategy.getServerCurrentTimestamp();
            
            // fail if timeout expired
            if ((timeout != null) && (timeout.expired())) {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            if (null == str) {
                Ln.d("error getting catalog - content is missing or empty");
                return false;
            }

            Ln.v("raw data recieved - %s", str);

            // create the JSON object from the String
            JSONObject json = new JSONObject(str);
            return updateApplications(json, strategy, catalogApps, categoryApps, thumbDownloadTasks, timeout);
        } catch (final Exception e) {
            // In debug mode every exception is logged. Otherwise JSON parse errors are left out of
            // the log and only other exceptions are logged. Either way the update fails with
            // false.
            if (Ln.isDebugEnabled()) {
                Ln.e(e, "error reading apps data file");
            }
            else {
                if (!(e instanceof JSONException))
                    Ln.e(e, "error reading apps data file");
            }
            return false;
        }
    }

    /**
     * Reads the default display size, fetches the list of available resolutions, and returns the
     * entry with the smallest summed width and height difference from the screen. Returns null
     * when no usable entry exists. JSON errors propagate to the caller.
     */
    public CatalogSize selectCatalog(SyncDataRetrivalStrategy strategy, Countdown timeout) throws JSONException {
        // obtain screen size to choose the catalog closest to it
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // just to be safe upside down
        if (screenWidth > screenHeight) {
            // After the swap screenWidth is the shorter side, e.g. 1920x1080 becomes 1080x1920.
            // Resolution entries are not swapped, so each entry's w is always compared with the
            // shorter screen side.
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }

        Ln.v("Screen size: " + screenWidth + "x" + screenHeight);

        String str = strategy.getResolutionsJson((int) timeout.remaining());
        if (null == str) {
            Ln.e("Error getting supported resolutions - content is missing or emptyd");
            return null;
        }

        Ln.v("Raw data recieved - %s", str);

        // create the JSON object from the String
        JSONObject json = new JSONObject(str);

        // now iterate over resolution catalogs and pick the one closest to the screen size
        int min = Integer.MAX_VALUE;
        // Both stay 0 if the array is empty or every entry is null; the check after the loop
        // relies on that.
        int chosenWidth = 0;
        int chosenHeight = 0;

        JSONArray categories = json.getJSONArray("d");
        int length = categories.length();
        for (int i = 0; i < length; ++i) {
            // skip null entries
            if (categories.isNull(i))
                continue;

            JSONObject categoryJson = categories.getJSONObject(i);
            int w = categoryJson.getInt("w");
            int h = categoryJson.getInt("h");

            // Manhattan distance. For a 1080x1920 screen, 720x1280 gives 360+640=1000 and
            // 1080x1800 gives 0+120=120, so 1080x1800 is chosen.
            int candidateDistance = AndroidUtils.abs(screenWidth - w) +
                    AndroidUtils.abs(screenHeight - h);

            // Strict comparison, so of two equally distant entries the earlier one in the array
            // wins.
            if (candidateDistance < min) {
                min = candidateDistance;
                chosenWidth = w;
                chosenHeight = h;
            }
        }

        // none chosen?!
        if ((chosenWidth == 0) && (chosenHeight == 0)) {
            // Also reached when the best entry itself is 0x0, since that cannot be told apart from
            // no choice at all.
            Ln.w("Can't find best resolution - maybe file has no supported resolutions?");
            return null;
        }
        else {
            Ln.v("Selected catalog size: " + chosenWidth + "x" + chosenHeight);
            CatalogSize chosenCatalog = new CatalogSize();
            chosenCatalog.Width = chosenWidth;
            chosenCatalog.Height = chosenHeight;
            return chosenCatalog;
        }
    }

    /**
     * Expects {"d":[{"Name":..., "Apps":[id, ...]}, ...]}. Returns false only when the strategy
     * returns no content. Missing keys or malformed JSON throw, and updateCatalog handles that.
     */
    public boolean updateCategories(final SyncDataRetrivalStrategy strategy,
                                    Map<String, List<String>> categoryApps,
                                    final Countdown timeout) throws URISyntaxException, ClientProtocolException, IOException, JSONException {

        // retrieve categories content
        String str = strategy.getCategoriesJson((int) timeout.remaining());
        if (null == str)
            return false;

        Ln.v("raw data recieved - %s", str);

        // create the JSON object from the String
        JSONObject json = new JSONObject(str);
        JSONArray categories = json.getJSONArray("d");
        int length = categories.length();
        for (int i = 0; i < length; ++i) {
            // skip null ctegory
            if (categories.isNull(i))
                continue;

            JSONObject categoryJson = categories.getJSONObject(i);
            String catName = categoryJson.getString("Name");
            // A category without an "Apps" array throws JSONException, which fails the whole
            // categories step.
            JSONArray categoryApp = categoryJson.getJSONArray("Apps");

            List<String> moreCategoriesApps = new ArrayList<String>();
            for (int c = 0; c < categoryApp.length(); c++) {
                if (categoryApp.isNull(c))
                    continue;

                String newAppId = categoryApp.getString(c);
                moreCategoriesApps.add(newAppId);
            }

            // A repeated category name replaces the list stored under it earlier.
            categoryApps.put(catName, moreCategoriesApps);
            Ln.v("Category: %s has apps: %s", catName, moreCategoriesApps);
        }

        return true;
    }

    /**
     * Turns each catalog entry into an Application, batch-creates those not yet in the repository,
     * and queues a thumbnail task for every new app and for every existing app flagged IsUpdated.
     * It then assigns categories. The Application objects put in catalogApps are the same
     * instances the tasks later fill with thumbnails.
     */
    public boolean updateApplications(final JSONObject json,
                                      final SyncDataRetrivalStrategy strategy,
                                      final Collection<Application> catalogApps,
                                      final Map<String, List<String>> categoryApps,
                                      final List<Callable<Application>> thumbDownloadTasks,
                                      final Countdown timeout) throws IOException {

        try {
            // Parsed apps by external id, used only for the category step. If an id repeats in the
            // catalog, the later entry replaces the earlier one here, but both stay in
            // catalogApps.
            Map<String, Application> idsToApps = new HashMap<String, Application>();
            List<Application> toCreate = new ArrayList<Application>();

            // First find which apps are installed, for their state
            Set<String> installedPackages = new HashSet<String>();
            // Package names of installed apps; they decide whether each parsed app gets state
            // Installed or Remote.
            PackageManager pm = mContext.getPackageManager();
            List<PackageInfo> packList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (int i = 0; i < packList.size(); i++) {
                PackageInfo pi = packList.get(i);
                installedPackages.add(pi.packageName);
            }

            // fail if timeout expired
            if ((timeout != null) && (timeout.expired())) {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            // External ids already stored; they decide between create and update, and whether a
            // missing thumbnail is an error.
            Set<String> existingApps = new HashSet<String>();
            try {
                Iterable<Application> allApps = mAppRepository.getAll();
                for (Application app : allApps) {
                    existingApps.add(app.getExternalId());
                }
            } catch (IOException e) {
                Ln.e(e, "Can't query for all applications");
                return false;
            }


            boolean success = true;

            JSONArray apps = json.getJSONArray("d");
            int length = apps.length();

            // do the parsing in a loop for all applications
            for (int i = 0; i < length; ++i) {

                // it's possible that down in the array we have nulls
                if (apps.isNull(i))
                    continue;

                // get the next app JSON data
                JSONObject obj = apps.getJSONObject(i);
                // the apk uri may be null
                final String appUrl = obj.isNull("AppUri") ? null : obj.getString("AppUri");
                // A missing required key throws JSONException, caught at the end of this method.
                // Because batchCreate runs only after the loop, nothing is created in that case.
                final String name = obj.getString("Name");
                final String pack = obj.getString("Package");
                final String description = obj.getString("Description");
                final String externalId = obj.getString("ExternalId");
                final String thumUrl = obj.getString("ThumnailUrl");

                // Only matters for existing apps: true asks for their thumbnail to be downloaded
                // again.
                final boolean isClientNeeedToUpdateImages = obj.getBoolean("IsUpdated");


                // the "free" field is optional
                boolean isFree = true;
                if (obj.has("free"))
                    isFree = obj.getBoolean("free");

                // mark app as new?
                boolean isNew = obj.optBoolean("new", false);

                // create a new application object and save the parsed data
                final Application current = new Application();
                current.setAPKPath(appUrl);
                current.setName(name);
                current.setThumbnailUrl(thumUrl);
                current.setPackage(pack);
                current.setViewable(true);
                current.setNew(isNew);
                current.setDescription(description);
                current.setExternalId(externalId);
                current.setState(installedPackages.contains(pack) ? Application.State.Installed : Application.State.Remote);
                current.setFree(isFree);
                // Null entries are skipped but still use up an index, so sort orders can have
                // gaps, e.g. entries 0 and 2 with a null at 1 get orders 1 and 3.
                current.setSortOrder(i + 1); // array is 0 based, sort order is 1 based
                
                // The anonymous Callable below can only capture final locals, so the new/existing
                // flag is kept in a final holder and read when the task runs.
                final AtomicBoolean isUpdate = new AtomicBoolean(true);
                if (!existingApps.contains(current.getExternalId())) {
                    Ln.v("Found new application: %s", current.getExternalId());
                    isUpdate.set(false);
                    toCreate.add(current);
                }

                // if we update an existing game, we also check if the update is only for apk
                // or also for images
                if ((!isUpdate.get()) || (isClientNeeedToUpdateImages))
                {
                    // enqueue download of the thumbnail
                    thumbDownloadTasks.add(new Callable<Application>() {
                        // Runs later on the executor. For a new app a missing image throws
                        // IOException, which makes the task fail. For an existing app a missing
                        // image sets the thumbnail to null. The flag passed to getImage is true
                        // only for new apps.
                        @Override
                        public Application call() throws Exception {

                            //fail if timeout expired
                            if ((timeout != null) && (timeout.expired()))
                                throw new TimeoutException();

                            // start download thumbnail image
                            byte[] thum = strategy.getImage(thumUrl, !isUpdate.get(), (int)timeout.remaining());

                            // on error set to null
                            if (thum == null) {
                                // throw exception if error and not update
                                if (!isUpdate.get())
                                    throw new IOException(AndroidUtils.usFormat("Can't download thumbnail for: %s", current.getExternalId()));
                                else
                                    current.setThumbnail(null);
                            }
                            else
                                current.setThumbnail(thum);

                            // Returns the same object that is held in catalogApps and idsToApps.
                            return current;
                        }
                    });
                }

                // Every parsed app is added here whether or not a download was queued;
                // updateLocalRepository merges those without a completed download separately.
                idsToApps.put(current.getExternalId(), current);
                catalogApps.add(current);
            }

            // create new games in local DB
            try {
                // New apps are created before any download runs, so updateLocalRepository can find
                // them in the repository by external id. A failure only clears success; the
                // category step still runs.
                mAppRepository.batchCreate(toCreate);
            } catch (IOException e) {
                Ln.e("Can't create applications: %s", toCreate.toString());
                e.printStackTrace();
                success = false;
            }

            toCreate = null;

            // now add categories to application tags
            for (Map.Entry<String, List<String>> entry : categoryApps.entrySet()) {
                // Position within this category, counted only over ids present in the catalog. For
                // a list [a, x, b] where x is absent, a gets 0 and b gets 1.
                int sort = 0;
                for (String externalId : entry.getValue()) {
                    if (!idsToApps.containsKey(externalId))
                        continue;

                    Application app = idsToApps.get(externalId);
                    app.setCategory(entry.getKey(), sort++);

                    Ln.v("Adding category '%s' to app '%s'", entry.getKey(), app.getExternalId());
                }
            }

            return success;

        } catch (final JSONException e) {
            // JSON errors from this method are reported here and return false; they never reach
            // updateCatalog's handler.
            Ln.e(e, "Cannot updateApplications");
            return false;
        }
    }

    /**
     * Submits all thumbnail tasks, then reads the stored apps. It copies each finished download
     * into its stored copy, copies the remaining parsed apps the same way, and saves them all in
     * one batch update. Individual failures clear success but processing goes on; interruption or
     * a failed repository read returns false with no update.
     */
    public boolean updateLocalRepository(Collection<Application> serverApps, List<Callable<Application>> thumbDownloadTasks, CompletionService<Application> completionService) {
        Ln.v("Updating local repository...");

        boolean success = true;
        ///////////////////////////////////////////////////////////////////////////////////////
        // step 1: download thumbnails.
        ///////////////////////////////////////////////////////////////////////////////////////

        int downloadTasks = thumbDownloadTasks.size();
        Ln.v("Submitting %d download tasks...", downloadTasks);
        for (Callable<Application> downloadTask : thumbDownloadTasks) {
            // All tasks are submitted before the repository is read, so downloads run while that
            // read is in progress.
            completionService.submit(downloadTask);
        }

        // get all our applications from repository for calculating updates
        Map<String, Application> idsToApps = new HashMap<String, Application>();
        try
        {
            // Stored copies by external id, including the apps just batch-created by
            // updateApplications.
            Iterable<Application> allApps = mAppRepository.getAll();
            for (Application app : allApps) {
                idsToApps.put(app.getExternalId(), app);
            }

        } catch (IOException e) {
            Ln.e(e, "Can't query for all applications");
            return false;

        }

        Map<String, Application> toUpdate = new HashMap<String, Application>();

        // first wait for downloads to complete
        Future<Application> toProcess = null;
        // Exactly one take per submitted task, handled in the order the tasks finish rather than
        // the order they were submitted.
        for (int i = 0; i < downloadTasks; i++) {

            // wait for any task to be completed
            Application updated = null;
            try {
                Ln.v("Waiting for next download to finish... (%d more to go)", downloadTasks - i);
                // Blocks until some task finishes; an interruption returns false before any batch
                // update.
                toProcess = completionService.take();
            } catch (InterruptedException e) {
                Ln.d("Aborted!");
                return false;
            }
            try {
                updated = toProcess.get();
            } catch (InterruptedException e) {
                Ln.v("Aborted!");
                return false;
            } catch (ExecutionException e) {
                // Covers a task that threw, such as a timeout or a new app without a thumbnail.
                // That app is not put in toUpdate here, so the loop over serverApps below still
                // merges its parsed data.
                Ln.e(e, "Can't download thumbnail for application");
                success = false;
                continue;
            }

            Application existing = null;

            // prepare for local database update (this app is already inserted,
            // now updating its thumbnail)
            if (!idsToApps.containsKey(updated.getExternalId())) {
                // Reached when the app was never stored, for example when batchCreate failed
                // earlier.
                Ln.e("Error - did #updateApplications complete?");
                success = false;
                continue;
            } else {
                existing = idsToApps.get(updated.getExternalId());
                // Parsed values are copied onto the stored object, so batchUpdate receives the
                // instance that was read from the repository.
                updateApp(existing, updated);
                toUpdate.put(updated.getExternalId(), existing);
            }
        }

        // update the remaining apps, those which had nothing to download
        for (Application updatedApp : serverApps) {
            
            // Skips apps already merged from a finished download, so each external id is merged at
            // most once.
            if (!toUpdate.containsKey(updatedApp.getExternalId())) {
                Application existing = null;
                 
                // prepare for local database update
                if (!idsToApps.containsKey(updatedApp.getExternalId())) {
                    Ln.e("Error - did #updateApplications complete?");
                    success = false;
                    continue;
                } else {
                    existing = idsToApps.get(updatedApp.getExternalId());
                    updateApp(existing, updatedApp);
                    toUpdate.put(updatedApp.getExternalId(), existing);
                }
            }
        }

        // update all apps in the repository in one batch
        try {
            Ln.d("Updating applications: %s", toUpdate.toString());
            // Keyed by external id, so each stored app appears once in the batch.
            mAppRepository.batchUpdate(toUpdate.values());
        } catch (IOException e) {
            Ln.e("Can't update application", e);
            e.printStackTrace();
            success = false;
        }

        Ln.d("Sync finished " + (success ? "successfully" : "with errors"));
        return success;
    }

    /**
     * Copies name, package, APK path, free and new flags, categories, description, thumbnail bytes
     * and sort order. State, viewable flag, thumbnail URL and external id of the stored copy are
     * left as they were.
     */
    private void updateApp(Application existing, Application updated) {
        existing.setName(updated.getName());
        existing.setPackage(updated.getPackage());
        existing.setAPKPath(updated.getAPKPath());
        existing.setFree(updated.isFree());
        existing.setNew(updated.isNew());
        existing.setCategories(updated.getCategories());
        existing.setDescription(updated.getDescription());
        existing.setThumbnail(updated.getTransientThumbnail());
        existing.setSortOrder(updated.getSortOrder());
    }

    public boolean isBypassNetworkCache() {
        return mBypassNetworkCache ;
    }

    /**
     * Takes effect on the next sync call, which builds a new server strategy with this value.
     */
    public void setBypassNetworkCache(boolean bypassNetworkCache) {
        this.mBypassNetworkCache = bypassNetworkCache;
    }
}
