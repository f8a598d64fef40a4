/*
 * Login reply mapped from "UserID" and "Token". One constructor fills both fields, and the empty
 * one leaves them at their defaults.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public class LoginRes {
    @SerializedName("UserID")
    public long UserId;
    @SerializedName("Token")
    public String Token;

    public LoginRes(long userId, String token) {
        this.UserId=userId;
        this.Token=token;
    }

    public LoginRes() {
    }
}
