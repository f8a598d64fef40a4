/*
 * Common contract for fetching sync data; both implementations here return null when the requested
 * data cannot be obtained.
 */
package norrolio.gameconsole.sync.retrival;

public interface SyncDataRetrivalStrategy {
	long getServerCurrentTimestamp();
	String getCategoriesJson(int timeout);
	String getResolutionsJson(int timeout);
	String getCatalogJson(CatalogSize size, int timeout);
	String getMissionsJson(int timeout);
	byte[] getImage(String uri, boolean lastModified, int timeout);
}
