/*
 * Reads each kind of sync data from a fixed path in the app's assets through the injected resource
 * helper. Each JSON getter logs its path, reads the asset and turns FileNotFoundException into
 * null, so callers must treat null as no data. No network is involved, so the server timestamp is
 * always 0.
 */
package norrolio.gameconsole.sync.retrival;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.io.FileNotFoundException;

import norrolio.gameconsole.common.IResourceHelper;

/**
 * Serves sync data from the bundled assets under dalrodex_bootstrap. A missing asset gives null
 * instead of an exception.
 */
public class LocalAssetsRetrivalStrategy implements SyncDataRetrivalStrategy{

	private static final String DALRODEX_BOOTSTRAP_FOLDER = "dalrodex_bootstrap";
	/**
	 * Catalog assets sit one level deeper than the other files, with one asset per width and
	 * height pair.
	 */
	private static final String BOOTSTRAP_CATALOG_PATH = DALRODEX_BOOTSTRAP_FOLDER + "/catalogs";
	private static final String BOOTSTRAP_CATEGORIES_FILE = DALRODEX_BOOTSTRAP_FOLDER + "/categories.json";
	private static final String BOOTSTRAP_RESOLUTIONS_FILE = DALRODEX_BOOTSTRAP_FOLDER + "/resolutions.json";
	private static final String BOOTSTRAP_MISSIONS_FILE = DALRODEX_BOOTSTRAP_FOLDER + "/missions.json";
	
	private final IResourceHelper mResourceHelper;
	
	public LocalAssetsRetrivalStrategy(Context context, IResourceHelper resourceHelper) {
		mResourceHelper = resourceHelper;
	}
	
	@Override
	public long getServerCurrentTimestamp() {
		// Zero is also what ServerRetrivalStrategy reports when its last string fetch got no
		// result.
		return 0;
	}

	@Override
	public String getCategoriesJson(int timeout) {
		Ln.d("Retrieving categories from: %s", BOOTSTRAP_CATEGORIES_FILE);
		
		try {
			// Only a missing asset is caught; any unchecked failure from readAsset still reaches
			// the caller.
			return mResourceHelper.readAsset(BOOTSTRAP_CATEGORIES_FILE);			
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getResolutionsJson(int timeout) {
		Ln.d("Retrieving resolutions from: %s", BOOTSTRAP_RESOLUTIONS_FILE);

		try {
			return mResourceHelper.readAsset(BOOTSTRAP_RESOLUTIONS_FILE);			
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getCatalogJson(CatalogSize size, int timeout) {
		// The path is catalogs/<width>/<height>. For example, an 800 by 480 size reads
		// dalrodex_bootstrap/catalogs/800/480. There is one asset per supported size.
		String assetPath = AndroidUtils.usFormat("%s/%s/%s", BOOTSTRAP_CATALOG_PATH, size.Width, size.Height);
		
		Ln.d("Retrieving catalog from: %s", assetPath);
		
		try {
			return mResourceHelper.readAsset(assetPath);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getMissionsJson(int timeout) {
		Ln.d("Retrieving missions from: %s", BOOTSTRAP_MISSIONS_FILE);
		
		try {
			return mResourceHelper.readAsset(BOOTSTRAP_MISSIONS_FILE);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public byte[] getImage(String uri, boolean lastModified, int timeout) {
		// Unlike the JSON getters, the uri is passed through without the bootstrap folder prefix,
		// and lastModified has no effect on the read.
		return mResourceHelper.readImageFromAssets(uri);
	}
}
