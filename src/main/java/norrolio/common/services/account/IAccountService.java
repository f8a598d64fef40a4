/*
 * Game-facing account API covering per-app cloud variables, badges, experience and level,
 * missions, coin deposits and spends, update checks, device identity and the server login session.
 * Calls scoped to the running application declare ApplicationNotFoundException, which is thrown
 * when that app cannot be resolved. Spending coins is the one asynchronous operation: it returns a
 * transaction id at once and later reports through SpendCoinsCallback, using the SPEND_FAILURE_*
 * codes as the failure reason. Version, ClientUserId and UserSession are plain value holders
 * passed out of the service.
 */
package norrolio.common.services.account;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Ln;

import java.util.Date;
import java.util.Map;

import norrolio.gameconsole.core.models.Mission;

import org.json.JSONException;

public interface IAccountService
{
    /**
     * Receives the outcome of spendCoins; both methods carry the transaction id that spendCoins
     * returned, so a caller can match several pending spends.
     */
    public static interface SpendCoinsCallback
    {
        void onSpendCompleted(String transactionId, String resultingItem);

        void onSpendFailed(String transactionId,  String itemRequested, int failureReason);
    }

    /**
     * Failure reason codes passed as failureReason to onSpendFailed; they are plain int constants,
     * not an enum, so callers compare against these values.
     */
    public final static int SPEND_FAILURE_NO_CONN = 0;

    public final static int SPEND_FAILURE_INVALID_AMOUNT = 1;

    public final static int SPEND_FAILURE_INSUFFICIENT_FUNDS = 2;

    public final static int SPEND_FAILURE_INVALID_MISSIONS = 3;

    /**
     * Mutable version triple; toString joins the parts with dots, e.g. major 1, minor 4, build 20
     * gives "1.4.20".
     */
    public static class Version
    {
        public int major, minor, build;

        @Override
        public String toString()
        {
            return AndroidUtils.usFormat("%d.%d.%d", major, minor, build);
        }
    }

    /**
     * Device identity sent to the server at login, pairing the id string with the kind of source
     * it came from.
     */
    public static class ClientUserId
    {
        public static enum UserIdType
        {
            IMSI,
            AndroidId,
            GUID,
        };

        /**
         * Both fields take part in equals and hashCode, so the same string under two different
         * types counts as two distinct ids.
         */
        final UserIdType mType;

        final String mUserId;

        public ClientUserId(String userId, UserIdType type)
        {
            mType = type;
            mUserId = userId;
        }

        public String getUserId()
        {
            return mUserId;
        }

        public UserIdType getType()
        {
            return mType;
        }

        @Override
        public boolean equals(Object o)
        {
            // Dereferences mType and mUserId directly, so both must be non-null on the receiver
            // and on the argument.
            if (o instanceof ClientUserId && o != null)
            {
                ClientUserId other = (ClientUserId) o;
                return mType.equals(other.mType) && mUserId.equals(other.mUserId);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // The same fields as equals, so equal ids hash alike.
            return 31 * mType.hashCode() + mUserId.hashCode();
        }

        @Override
        public String toString()
        {
            return AndroidUtils.usFormat("%s - %s", mType, mUserId);
        }
    }

    /**
     * Immutable snapshot of a login: server user id, session token and the token's expiry as epoch
     * milliseconds.
     */
    public static class UserSession
    {
        private final String mUserId;

        private final String mToken;

        private final long mTokenExpiration;

        public UserSession(String userId, String token, long tokenExpiration)
        {
            mUserId = userId;
            mToken = token;
            mTokenExpiration = tokenExpiration;
        }

        /**
         * The token counts as expired from the exact expiry millisecond onward; an expiry of 0 is
         * always in the past, so such a session is never valid.
         */
        private boolean expired()
        {
            return new Date().getTime() >= mTokenExpiration;
        }

        public boolean isValid()
        {
            // A session is usable only while the token is unexpired and both the user id and the
            // token are non-null.
            return !expired() && mUserId != null && mToken != null;
        }

        public String getUserId()
        {
            return mUserId;
        }

        public String getToken()
        {
            return mToken;
        }

        @Override
        public String toString()
        {
            return AndroidUtils.usFormat("Valid=%b, UserId: %s, Token: %s, TokenExpiration: %s",
                    isValid(),
                    mUserId,
                    mToken,
                    new Date(mTokenExpiration));
        }

        /**
         * Builds a read-only entry named "MoCookie" whose value is the session token, for
         * attaching the session to requests; returns null when the session is not valid, so
         * callers must check for null.
         */
        public Map.Entry<String, String> getMoCookie()
        {
            if (isValid())
            {
                return new Map.Entry<String, String>()
                {
                    @Override
                    public String getKey()
                    {
                        return "MoCookie";
                    }

                    @Override
                    public String getValue()
                    {
                        return UserSession.this.getToken();
                    }

                    @Override
                    public String setValue(String object)
                    {
                        // The entry is read-only; any attempt to replace its value throws.
                        throw new RuntimeException("No supported");
                    }
                };
            }
            else
            {
                if (Ln.isDebugEnabled())
                {
                    Ln.d("MoCookie will not be set - user session is invalid!");
                }
                return null;
            }
        }
    }

    /**
     * Reads a game-defined cloud value for the running app.
     */
    public float getCloudVariable(String name) throws ApplicationNotFoundException;

    public void setCloudVariable(String name, final float value) throws ApplicationNotFoundException;

    public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException;

    public void setAllCloudVariables(final Map<String, Float> toUpdate) throws ApplicationNotFoundException;

    public void unlockBadge(String name) throws ApplicationNotFoundException;

    public boolean isBadgeUnlocked(String name) throws ApplicationNotFoundException;

    public boolean isBadgeEnabled(String name);

    public int getPlayerXp();

    public int getPlayerLevel();

    public Iterable<Mission> getMissionsByCurrentApp() throws ApplicationNotFoundException;

    /**
     * Adds coins of the given currency to the player's balance.
     */
    public void earnCoins(final String currency, final int amount);

    /**
     * Will not block the game in order to complete the request, failure/success is through callback.
     *
     * @param currency Coins currency
     * @param amount Coin amount to spend
     * @return Transaction Id
     */
    public String spendCoins(final String currency, final String requestedItem, final int amount, SpendCoinsCallback callback);

    /**
     * Current balance for a currency.
     */
    public int queryCoinBalance(String currency);

    public Version getLatestGameVersion();

    /**
     * True when the server marks the newest game version as required.
     */
    public boolean isUpdateMandatory();

    public ClientUserId getClientUserId();

    /**
     * Returns the current session, contacting the server first when a new login is needed; the
     * countdown bounds the time spent.
     */
    public UserSession login(Countdown timeout) throws JSONException;

    /**
     * Reads the stored session without any network call.
     */
    public UserSession getCurrentUserSession();

    public String getGoogleAchievementIdByBadgeId(String badgeId) throws ApplicationNotFoundException;

    public String getBadgeIdByGoogleAchievementId(String googleAchievementId) throws ApplicationNotFoundException;
}
