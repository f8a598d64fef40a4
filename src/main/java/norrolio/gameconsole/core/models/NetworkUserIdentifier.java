/*
 * Identifies a user by a network subscriber id, serialized as "NetworkExternalIdentifier".
 * toString prints it together with the inherited user id.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public class NetworkUserIdentifier extends BaseUserIdentifier {
    @SerializedName("NetworkExternalIdentifier")
    public String SusbriberId;

    public String toString() {
        return String.format("AccountNetworkDetails - UserId:%d, NetworkExternalIdentifier:%s", UserId, SusbriberId);
    }
}
