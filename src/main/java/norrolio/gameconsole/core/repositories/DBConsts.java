/*
 * Holds the database name and version and the table and column names that AppRepositoryHelper uses
 * to build and migrate the schema. The helper's DDL and queries are built from these constants, so
 * renaming one here changes the SQL without migrating existing databases.
 */
package norrolio.gameconsole.core.repositories;

/**
 * 
 * Names and settings of the console database, its tables and columns
 * 
 */
public class DBConsts {
	
	// Data bases settings
	public static final String MARKET_APP_URI_INDICATOR = "$MARKET_APP$";
	public static final String DATABASE_NAME = "datastorage";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade. An old version that the upgrade
	 * steps don't handle gets a full drop and rebuild.
	 */
	public static final int DATABASE_VERSION = 7;
	
	
	// Apps settings
	public static final String APPS_TABLE_NAME = "Apps";
	public static final String TITLE_NAME = "appname";
	/**
	 * Used as the unique package column of the apps table and compared by value in the
	 * repositories.
	 */
	public static final String PAKCAGE_NAME = "package";
	public static final String APK_PATH_NAME = "apkpath";
	public static final String STATE_NAME = "state";
	public static final String FREE_NAME = "free";
	public static final String THUMBNAIL_NAME = "thumnail";
	public static final String LAST_USED = "lastused";
	public static final String DESCRIPTION = "description";
	public static final String EXTERNAL_ID = "external_id";
	/**
	 * MISSION_SORT_ORDER has the same string in the missions table.
	 */
	public static final String SORT_ORDER = "sort_order";
	public static final String NEW = "new";
	/**
	 * Apps and Missions both use this primary key name, and CATEGORY_ID is the same string, so the
	 * apps and categories tables share the "_id" name.
	 */
	public static final String KEY_ID = "_id";
	
	// Categories settings
	public static final String CATEGORIES_TABLE_NAME = "Categories";
	public static final String CATEGORY_ID = "_id";
	public static final String CATEGORY_NAME = "catname";
	
	// Apps to categories settings
	public static final String APPS_TO_CATEGORIES_TABLE_NAME = "AppsToCategories";
	/**
	 * These two ids form the composite primary key of the link table, and each points at its
	 * parent table's _id.
	 */
	public static final String APPS_TO_CATEGORIES_CAT_ID = "catid";
	public static final String APPS_TO_CATEGORIES_APP_ID = "appid";
    /**
     * Added by the version 5→6 upgrade with a default of 100000.
     */
    public static final String APPS_TO_CATEGORIES_SORT = "sort";

    public static final String MISSIONS_TABLE_NAME = "Missions";
    public static final String MISSION_GAME_ID = "game_external_id";
    public static final String MISSION_BADGE_ID = "badge_id";
    public static final String MISSION_BEFORE_DESC = "before_desc";
    public static final String MISSION_AFTER_DESC = "after_desc";
    public static final String MISSION_XP = "xp";
    /**
     * Added to existing mission tables by the version 4→5 upgrade.
     */
    public static final String MISSION_COINS = "coins";
    public static final String MISSION_CREATION = "creation_date";
    public static final String MISSION_ICON = "icon";
    public static final String MISSION_COMPLETED = "completed";
    public static final String MISSION_DEPRECATED = "deprecated";
    public static final String MISSION_SORT_ORDER = "sort_order";
    public static final String MISSION_AWARD_TITLE = "award_title";
    public static final String MISSION_AWARD_SUBTITLE = "award_subtitle";
    public static final String MISSION_AWARD_DESCRIPTION = "award_desc";
    public static final String MISSION_TITLE = "title";

    /**
     * Cloud variables are keyed by game_id and key together and store one REAL value per pair.
     */
    public static final String CLOUDVARS_TABLE_NAME = "CloudVariables";
    public static final String CLOUDVARS_GAME_ID = "game_id";
    public static final String CLOUDVARS_KEY = "key";
    public static final String CLOUDVARS_VALUE = "value";

    public static final int SHARED_VARS_GAME_ID = -17978438;
}
