/*
 * Base for user identifiers in JSON: a numeric user id under the key "UserID".
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public abstract class BaseUserIdentifier {
    @SerializedName("UserID")
    public long UserId;
}
