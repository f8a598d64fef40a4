/*
 * Keeps a local copy of promotion banners up to date through a sync adapter that `init` registers
 * in the Promotions category. Nothing runs until the sync service calls `sync`. That call fetches
 * the banner list with a conditional GET keyed on the stored ETag, and lets the callback narrow
 * the list. It then writes each chosen banner into the "promotions" folder of the app's files
 * directory. The ETag is saved only when every chosen banner was handled, so any failure makes the
 * next run fetch and process the whole list again.
 */
package norrolio.common.services.promotions;

import android.app.Application;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.StreamUtils;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;

/**
 * Keeps the promotion banners a game shows. Its sync adapter runs in the Promotions category: it
 * reads the banner list at the promotions URL (a JSON array of banner image URLs), lets the game's
 * callback pick the banners it needs, and stores each picked banner of at most the given size in
 * the application's files, under "promotions".
 */
public class PromotionsService {
	/**
	 * Holds the ETag of the last list whose banners were all handled. It is written only at the
	 * end of a fully successful `sync`.
	 */
	private static final String PREF_BANNERS_ETAG = "promotions.banners.etag";

	public interface SelectRequiredBannersCallback {
		List<String> selectRequiredBanners(List<String> bannerUrls);
	}

	public static void init(final Application app, final FilePref pref, SyncService syncService, final String url,
			final SelectRequiredBannersCallback callback, final long maxBannerSizeBytes) {
		SyncAdapter adapter = new SyncAdapter() {
			@Override
			public boolean isForActiveUsersOnly() {
				return false;
			}

			@Override
			public String getAdapterName() {
				return "promotions";
			}

			@Override
			public boolean sync(Countdown countdown) {
				// Sends the stored ETag, null on the first run, so an unchanged list comes back as
				// not modified. The timeout is whatever time the countdown has left, narrowed to
				// int.
				HttpUtils.HttpDownloadResult<String> list = HttpUtils.downloadDataAsString(url, null,
						HttpUtils.HttpRequestType.GET, pref.getString(PREF_BANNERS_ETAG, null), null, null, null,
						(int) countdown.remaining());
				// A null result means the list download failed. Returning false reports the run as
				// failed and leaves the ETag untouched.
				if (list == null) {
					return false;
				}
				// The server said the list has not changed since the stored ETag, so the banners
				// on disk are already current.
				if (!list.isModified()) {
					return true;
				}
				try {
					JSONArray json = new JSONArray(list.getResult());
					List<String> banners = new ArrayList<String>();
					for (int i = 0; i < json.length(); i++) {
						banners.add(json.getString(i));
					}
					// With no callback, every listed banner is downloaded.
					List<String> required = callback == null ? banners : callback.selectRequiredBanners(banners);
					File dir = new File(app.getFilesDir(), "promotions");
					dir.mkdirs();
					for (String banner : required) {
						// Each banner gets only the time still left on the shared countdown. The
						// first failure ends the run before the ETag is saved, and banners already
						// written stay on disk.
						if (!storeBanner(banner, dir, (int) countdown.remaining())) {
							return false;
						}
					}
				} catch (JSONException e) {
					Ln.e(e, "Bad promotions list");
					return false;
				}
				// Reached only after every chosen banner was stored or skipped. A later run with
				// the same list then ends at the not-modified check.
				pref.edit().putString(PREF_BANNERS_ETAG, list.getEtag()).commit();
				return true;
			}

			private boolean storeBanner(String banner, File dir, int timeout) {
				HttpUtils.HttpDownloadResult<HttpEntity> image = HttpUtils.downloadEntity(banner, null,
						HttpUtils.HttpRequestType.GET, null, null, null, null, timeout);
				if (image == null || image.getResult() == null) {
					return false;
				}
				// `HttpEntity.getContentLength` is negative when the length is unknown, so such a
				// banner passes this check. An oversized banner returns true, so it does not fail
				// the run and is not retried while the list's ETag stays the same.
				if (image.getResult().getContentLength() > maxBannerSizeBytes) {
					Ln.w("Banner %s is larger than %d bytes, skipped", banner, maxBannerSizeBytes);
					return true;
				}
				// The file is named by the URL's hash in hex. The same URL always maps to the same
				// file, so downloading it again overwrites the earlier copy.
				File file = new File(dir, Integer.toHexString(banner.hashCode()));
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Reads the whole body into memory before writing it out.
						out.write(StreamUtils.readAllBytes(image.getResult().getContent()));
					} finally {
						out.close();
					}
					return true;
				} catch (IOException e) {
					Ln.e(e, "Cannot store banner %s", banner);
					return false;
				}
			}
		};
		MoDi.getInjector(app).getInstance(SyncAdapterProvider.class).registerSyncAdapter(adapter,
				SyncAdapterCategory.Promotions);
	}
}
