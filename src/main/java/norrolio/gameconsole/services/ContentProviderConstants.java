/*
 * Holds the content URIs, path segments and column names used to query the console's content
 * providers, grouped one nested class per provider. Each nested class pairs a base URI with the
 * keys, paths or columns its provider works with, so callers on both sides of a query must agree
 * on these strings.
 */
package norrolio.gameconsole.services;

public class ContentProviderConstants {

	public static class Bootstrap
	{
		public static final String IS_BOOTSTRAPPED = "is_bootstrapped";
		public static final String CONTENT_URI = "content://norrolio.gameconsole.services.contentprovider.bootstrap";
	}

    public static class PlayerStats {
        public static final String CONTENT_URI = "content://norrolio.gameconsole.services.contentprovider.playerstats";
        public static final String CURRENT_XP = "current_xp";
        public static final String CURRENT_LEVEL = "current_level";
    }
	
	public static class PersistentData
	{
		public static final String CONTENT_URI = "content://norrolio.gameconsole.services.contentprovider.persistent";
		/**
		 * SocialService builds per-game paths as cloud/<package name>. Shared variables are
		 * written to shared_cloud and read from shared_cloud/<variable name>.
		 */
		public static final String CLOUDVARS_PATH = "cloud";
        public static final String SHAREDVARS_PATH = "shared_cloud";
		/**
		 * Column names for a cloud variable's name and its value in rows under the persistent-data
		 * URI.
		 */
		public static final String CLOUDVAR_NAME_COLUMN = "name";
		public static final String CLOUDVAR_VALUE_COLUMN = "value"; 
	}
	
	public static class AppRepository
	{
		public static final String CONTENT_URI = "content://norrolio.gameconsole.services.contentprovider.apprepository";
		/**
		 * Path appended to the app-repository URI to ask whether an app exists; the answer is read
		 * from the exists column.
		 */
		public static final String APPS_EXISTS_PATH = "app_exists";
		public static final String EXISTS_COLUMN = "exists";
	}
}
