/*
 * Callbacks that report how an asynchronous social-network operation ended: completed, failed or
 * cancelled.
 */
package norrolio.gameconsole.social;

public interface SocialNetworkAsyncResponseListener {
	public abstract void onComplete();
	public abstract void onError(SocialNetworkError err);
	public abstract void onCancel();
}
