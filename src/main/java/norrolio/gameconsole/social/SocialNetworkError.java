/*
 * Carries a message describing a social-network failure; toString returns that same message.
 */
package norrolio.gameconsole.social;

public class SocialNetworkError {

	private final String mMsg;

	public SocialNetworkError(String msg) {
		mMsg = msg;
	}

	public String getMessage() {
		return mMsg;
	}

	public String toString() {
		return mMsg;
	}
}
