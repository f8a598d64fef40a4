/*
 * Keeps a Facebook account's cached state in one FilePref file named PREF: a stored user id, a
 * stored score, a pending-submit flag and a cached profile JSON. The constructor loads the id and
 * score and fills the permission lists. getProfileInfo turns the cached JSON into a fixed map of
 * strings, with NA for anything missing, and uses getAge and parseBirthday for the birthday field.
 * login and post answer their listener at once with a cancel or an error. setMyScore and
 * submitPendingScoreIfNeeded share the stored score with the pending-submit flag.
 */
package norrolio.gameconsole.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSocialNetwork {
	
	private final String TAG = "FacebookSocialNetwork";

	/**
	 * Keys inside the PREF file; PREF itself is the file name given to FilePref, both for the
	 * constructor's mPref and in the static getProfileInfo.
	 */
	private final static String PREF_IMPL_VERSION = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.Version";
	private final static String USER_ID_PREF = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.UserId";
	private final static String PREF = "norrolio.common.social.FacebookSocialNetwork.Dalrodex";
	private final static String PREF_PROFILE_INFO_JSON = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.ProfileInfoJson";
	private final static int VERSION = 2;

	/**
	 * Permission names, filled once from the constructor through addRequirePermissions; each
	 * publish list holds a single entry.
	 */
	private final List<String> mReadPermissions = new ArrayList<String>();
	private final List<String> mPublishStreamPermissions = new ArrayList<String>();
	private final List<String> mPublishActionsPermissions = new ArrayList<String>();


	private String mDialogAction = null;
	private Bundle mDialogParams = null;

	private boolean mIsLoggedIn = false;
	private boolean mIsAuthorizedToPublish = false; 


	private SocialNetworkAsyncResponseListener mDialogListener;

	public static final int INVALID_ACCESS_TOKEN_ERROR_CODE = 190;

	public static final String POST_PARAM_URL_TEXT = "name";
	public static final String POST_PARAM_MESSAGE = "message";
	public static final String POST_PARAM_URL = "link";
	public static final String POST_PARAM_IMAGE_URL = "picture";
	
	/**
	 * Keys of the map from getProfileInfo; gender, birthday, location, locale, timezone and email
	 * also serve as the field names read from the cached JSON, while the names, id and language
	 * come from other JSON fields.
	 */
	public static final String PROFILE_GENDER = "gender";
	public static final String PROFILE_LANGUAGE = "language";
	public static final String PROFILE_AGE = "age";
	public static final String PROFILE_LOCATION = "location";
	public static final String PROFILE_LOCALE = "locale";
	public static final String PROFILE_TIMEZONE = "timezone";
	public static final String PROFILE_EMAIL = "email";
	public static final String PROFILE_BIRTHDAY = "birthday";
	public static final String PROFILE_FNAME = "fName";
	public static final String PROFILE_LNAME = "lName";
	public static final String PROFILE_USERID = "userId";
	
	/**
	 * Value put in the profile map for any field that is absent or unparsable, and for every field
	 * when no cached JSON exists.
	 */
	public static final String PROFILE_INFO_NA = "NA";
	
	private final FilePref mPref;

	private long mLastTimePerformMeRequest;

	private Activity mOwnerActivity;
	private String mMyUserId;

	private Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();
	private final Context mContext;

	private static final String PUBLISH_STREAM_PERMISSION = "publish_stream";
	private static final String PUBLISH_ACTIONS = "publish_actions";

	
	private static final String PREF_SHOULD_SUBMIT_MY_SCORE = "should.submit.myscore";
	private static final String MY_SCORE_PREF = "my.score";
	/**
	 * Last stored score, or -1 when nothing has been stored, matching the default the constructor
	 * reads.
	 */
	private int mMyScore = -1;



	@Inject
	public FacebookSocialNetwork(Context ctx) {
		mContext = ctx;
		mPref = new FilePref(ctx, PREF);

		// The version is written only on first run, when the key is missing; a version already in
		// the file is left unchanged.
		int currentImplVer = mPref.getInt(PREF_IMPL_VERSION, -1);
		if (currentImplVer == -1) {
			mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
		}

		// Both values come from earlier runs: the id is null and the score -1 when nothing was
		// stored.
		mMyUserId = mPref.getString(USER_ID_PREF, null);
		mMyScore = mPref.getInt(MY_SCORE_PREF, -1);
		
		
		addRequirePermissions();

	}

	public void onCreate(Bundle savedInstanceState, Activity ownerActivity) {
		mOwnerActivity = ownerActivity;


	}

	public void onStart() {

	}

	public void onStop() {

	}


	public void onResume() {

	}

	public void onPause() {

	}

	public void onSaveInstanceState(Bundle outState) {

	}

	public void onDestroy() {

	}


	/**
	 * Called once from the constructor; a second call would append duplicate entries to every
	 * list.
	 */
	private void addRequirePermissions() {		
		mPublishStreamPermissions.add(PUBLISH_STREAM_PERMISSION);
		mPublishActionsPermissions.add(PUBLISH_ACTIONS);

		mReadPermissions.add("user_likes");
		mReadPermissions.add("user_birthday");
		mReadPermissions.add("user_location");
		mReadPermissions.add("read_friendlists");
		mReadPermissions.add("email");
	}


	/**
	 * No Facebook sign-in service is bound to the SDK here, so this answers as for a user who
	 * does not sign in.
	 */
	public void login(final SocialNetworkAsyncResponseListener listener, boolean silent) {
		// The listener is called at once on the caller's thread, so it must not be null; silent
		// changes nothing.
		listener.onCancel();
	}




	/**
	 * Without a signed-in user nothing can be posted (see login).
	 */
	public void post(HashMap<String, String> postParams, final SocialNetworkAsyncResponseListener listener, boolean useDialog) {
		// postParams and useDialog are not read; the error reaches the listener synchronously.
		listener.onError(new SocialNetworkError("Not signed in to Facebook"));
	}
	
	public void sendRequest(String message, String friendId, HashMap<String, String> requestData) {
		
	}



	private void showDialogFullScreenDialog(final String action, final Bundle params, final SocialNetworkAsyncResponseListener listener) {
		showDialogFullScreenDialogForRequest(action, params, listener, null);


	}




	private void showDialogFullScreenDialogForRequest(final String action, final Bundle params, final SocialNetworkAsyncResponseListener listener, final String requestId)
	{
	}





	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}


	private void performMeRequest(final SocialNetworkAsyncResponseListener listener) {


	}


	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}
	
	public boolean isAuthorizedToPublish() {
		return mIsAuthorizedToPublish;
	}

	/**
	 * The id is read from the file only in the constructor and is not refreshed afterwards.
	 */
	public String getUserId() {
		return mMyUserId;
	}


	/**
	 * Whole years between the birthday and now in the default time zone: the year difference,
	 * minus one while this year's anniversary is still ahead. Someone born late in the year,
	 * thirty years before the current year, counts as 29 until that day. SimpleDateFormat places
	 * the two-digit year within a century around the present. An unparsable string gives 0, the
	 * same result as a child under one.
	 */
	public static int getAge(String mmddyy_birthday)
	{
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
			Date birthday = dateFormat.parse(mmddyy_birthday);


			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar bday = new GregorianCalendar();
			GregorianCalendar bdayThisYear = new GregorianCalendar();


			bday.setTime(birthday);
			bdayThisYear.setTime(birthday);        
			// On the birthday itself the current time is at or past that day's midnight, so the
			// age is not reduced.
			bdayThisYear.set(Calendar.YEAR, today.get(Calendar.YEAR));

			int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);

			if(today.getTimeInMillis() < bdayThisYear.getTimeInMillis()){
				age--;
			}

			return age;

		} catch (ParseException e) {
			return 0;
		}		
	}
	
	
	/**
	 * Parses the same MM/dd/yy form as getAge, but in UTC: the result is epoch milliseconds at
	 * midnight UTC of that day, or 0 when parsing fails.
	 */
	private static long parseBirthday(String mmddyy_birthday)
	{
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date birthday = dateFormat.parse(mmddyy_birthday);
			
			return birthday.getTime(); 

		} catch (ParseException e) {
			return 0;
		}		
	}

	public HashMap<String, String> getProfileInfo() {
		// Delegates to the static form with the context given to the constructor.
		return getProfileInfo(mContext);
	}
	
	/**
	 * Returns a map of {@link HashMap}<{@link String}, {@link String}>
	 * <br> with these keys: {@link #PROFILE_GENDER}, {@link #PROFILE_AGE}, {@link #PROFILE_LANGUAGE}, {@link #PROFILE_LOCATION}
	 * and the other PROFILE_* keys; missing values are {@link #PROFILE_INFO_NA}.
	 */
	public static HashMap<String, String> getProfileInfo(Context ctx) {

		// Every value starts as NA, and all eleven keys are always put into the map below, so
		// callers can read any of them without a null check.
		HashMap<String, String> map = new HashMap<String, String>();
		String gender = PROFILE_INFO_NA;
		String age = PROFILE_INFO_NA;
		String birthday = PROFILE_INFO_NA;
		String language = PROFILE_INFO_NA;
		String location = PROFILE_INFO_NA;
		String locale = PROFILE_INFO_NA;
		String timezone = PROFILE_INFO_NA;
		String email = PROFILE_INFO_NA;
		String fName = PROFILE_INFO_NA;
		String lName = PROFILE_INFO_NA;
		String facebookUserId = PROFILE_INFO_NA;

		FilePref pref = new FilePref(ctx, PREF);


		// With no cached JSON, the method returns the map with every value NA.
		String meJson = pref.getString(PREF_PROFILE_INFO_JSON, null);

		if (meJson != null) {
			if (Ln.isDebugEnabled()) {
				Ln.d("Profile json is: %s",meJson);
			}
			try {
				JSONObject o = new JSONObject(meJson);

				if (o.has(PROFILE_GENDER)) {
					gender = o.getString(PROFILE_GENDER);
				}
				if (o.has(PROFILE_BIRTHDAY)) {
					String jsonBirthday = o.getString(PROFILE_BIRTHDAY);
					
					int intAge = FacebookSocialNetwork.getAge(jsonBirthday);
					
					// An age of 0 stays NA; this covers both a failed parse and an age under one.
					if (intAge != 0) {
						age = String.valueOf(intAge);
					}
					
					// The birthday is stored as the UTC timestamp in decimal, not as the original
					// text.
					long birthdayTimestamp = parseBirthday(jsonBirthday);
					if (birthdayTimestamp != 0) {
						birthday = String.valueOf(birthdayTimestamp);
					}
				}
				if (o.has("languages")) {
					// Only the first language's name is used; an empty array, or a first entry
					// without a name, keeps NA.
					JSONArray languages = o.getJSONArray("languages");
					if (languages.length() > 0) {
						JSONObject langObj = languages.getJSONObject(0);
						if (langObj.has("name")) {
							language = langObj.getString("name");
						}

					}					
				}
				
				if (o.has(PROFILE_LOCATION)) {
					location = o.getString(PROFILE_LOCATION);
				}
				
				if (o.has(PROFILE_LOCALE)) {
					locale = o.getString(PROFILE_LOCALE);
				}
				
				if (o.has(PROFILE_TIMEZONE)) {
					timezone = o.getString(PROFILE_TIMEZONE);
				}

				
				if (o.has(PROFILE_EMAIL)) {
					email = o.getString(PROFILE_EMAIL);
				}
				
				if (o.has("first_name")) {
					fName = o.getString("first_name");
				}
				
				if (o.has("last_name")) {
					lName = o.getString("last_name");
				}
				
				if (o.has("id")) {
					facebookUserId = o.getString("id");
				}

			} catch (JSONException e) {
				Ln.e("failed parsing meJson!", e);
			}
		}
		map.put(PROFILE_AGE, age);
		map.put(PROFILE_BIRTHDAY, birthday);
		map.put(PROFILE_GENDER, gender);
		map.put(PROFILE_LANGUAGE, language);
		map.put(PROFILE_LOCALE, locale);
		map.put(PROFILE_LOCATION, location);
		map.put(PROFILE_TIMEZONE, timezone);
		map.put(PROFILE_EMAIL, email);
		map.put(PROFILE_FNAME, fName);
		map.put(PROFILE_LNAME, lName);
		map.put(PROFILE_USERID, facebookUserId);

		return map;
	}




	public JSONObject graphApiGetFieldsRequest(String fields) {
		return null;


	}

	public JSONObject graphApiGetAppRequestData(String requestId) {
		return null;

	}

	public boolean deleteAppRequest(String requestId) {
		return true;
	}

	public void submitScore(int score, final boolean isAuthorizedToPublish) {
		
	}
	
	public void submitPendingScoreIfNeeded(final boolean isAuthorizedToPublish) {
		// The flag defaults to false; when set, the cached mMyScore is sent, and it can be -1 if
		// no score was ever stored.
		boolean shouldSubmitMyScore = mPref.getBoolean(PREF_SHOULD_SUBMIT_MY_SCORE, false);
		if (shouldSubmitMyScore) {
			submitScore(mMyScore, isAuthorizedToPublish);
		}
	}
	
	public int getMyScore() {
		return mMyScore;
	}
	
	void setMyScore(int score) {
		// The score is committed to the file before the field changes, so the next constructor
		// reads the same value.
		mPref.edit().putInt(MY_SCORE_PREF, score).commit();
		mMyScore = score;
	}

	public String getAppId() {
		return null;
	}

}
