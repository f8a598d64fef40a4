/*
 * Gson maps an account call's reply to this class: a status code from the JSON key "Codes", an
 * error text and login details.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public class AccountOperationResult {
    /**
     * The JSON key is plural, but the field holds a single AccountCode.
     */
    @SerializedName("Codes")
    public AccountCode Code;

    @SerializedName("ErrorDescription")
    public String ErrorDescription;

    @SerializedName("LoginRes")
    public LoginRes LoginResult;

    public enum AccountCode {
        SUCCESS,
        INVALID_IDENTIFIER,
        SECURITY_ERROR,
        GENERIC_ERROR,
        BILLING_NOT_SUPPORTED
    }
}
