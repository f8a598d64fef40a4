/*
 * Identifies a user by name and password; Gson writes the name under the key "ChannelID".
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public class ClassicUserIdentifier extends BaseUserIdentifier {
    @SerializedName("ChannelID")
    public String Username;
    @SerializedName("Password")
    public String Password;
}
