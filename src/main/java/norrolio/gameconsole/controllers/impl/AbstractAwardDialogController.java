/*
 * Shared controller for award dialogs, turning button presses into listener calls, analytics
 * events and Facebook shares. onCreate reads the launch event once and sets the overlay flag,
 * which every later analytics call reads to choose its ref value. Next, back and no-more-messages
 * presses go to an optional close listener with false or true, and next also goes to a next
 * listener. Share logs an event and then either logs in, posting after success, or posts at once
 * through the subclass's specificFacebookPost. That method usually calls postToFacebook.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.util.HashMap;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.social.SocialNetworkAsyncResponseListener;
import norrolio.gameconsole.social.SocialNetworkError;
import norrolio.gameconsole.views.AwardDialogView;
import norrolio.gameconsole.views.OverlayManager;

public abstract class AbstractAwardDialogController<TView extends AwardDialogView> implements
		AwardDialogController<TView>
{
    /**
     * Must be set before onShareClicked or postToFacebook runs, because both use it with no null
     * check.
     */
    private FacebookSocialNetwork mSocialNetwork = null;
    public void setSocialNetwork(FacebookSocialNetwork socialNetwork)
    {
        mSocialNetwork = socialNetwork;
    }


    public AbstractAwardDialogController(Context context, OverlayManager overlayManager, IAwardsManager awardsManager, String analyticsDialogType, IAnalytics analytics)
    {
    	mOverlayManager = overlayManager;
        mAwardsManager = awardsManager;
        // Becomes the dialog segment of every dialog event and the base of the ref value in login
        // events.
        mAnalyticsDialogType = analyticsDialogType;
        mAnalytics = analytics;
    }

    private final OverlayManager mOverlayManager;
    private final IAwardsManager mAwardsManager;
    /**
     * Stays false until onCreate finds the overlay launch event. While true, the ref values in
     * analytics take their overlay form.
     */
    private boolean mIsLaunchEventOverlay;
	private OnCloseListener mOnCloseListener;
	private NextButtonClickListener mNextButtonClickListener;
    private String mAnalyticsDialogType;
    private IAnalytics mAnalytics;


    @Override
	public void onCreate(Bundle creationArgs) {
        // creationArgs must not be null. The overlay flag is set only when the launch event equals
        // "launchEvent_overlay". Calling equals on the constant makes a missing key give false.
        mOverlayManager.resetStats();
        String launchEvent = creationArgs.getString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
        mIsLaunchEventOverlay = DalrodexSdk.LAUNCH_EVENT_OVERLAY.equals(launchEvent);
	}
	
	@Override
	public void onDestroy() { }

    @Override
	public void setActivityControlProvider(ActivityControlProvider value) { }

    protected abstract void specificFacebookPost();

    /**
     * The Share event is logged before any login, so it is counted even when login fails or is
     * cancelled. A user who is already logged in gets the post with no login event logged.
     */
    @Override
    public void onShareClicked()
    {
        reportAnalytics(AnalyticsEventType.Share);
        SocialNetworkAsyncResponseListener loginListener = new SocialNetworkAsyncResponseListener()
        {
            @Override
            public void onError(SocialNetworkError error)
            {
                L.v("FbLogin: The following error occured: %s", error.toString());
                reportFacebookLoginAnalytics("failed");
            }

            @Override
            public void onComplete()
            {
                L.v("FbLogin: Completed");
                specificFacebookPost(); // this is the abstract part
                // Success is logged only after the subclass's post call has returned.
                reportFacebookLoginAnalytics("success");
            }

            @Override
            public void onCancel()
            {
                L.v("FbLogin: Cancelled");
                reportFacebookLoginAnalytics("canceled");
            }
        };
        // Log in first if needed; the post is made once login completes
        if (!mSocialNetwork.isLoggedIn())
        {
            mSocialNetwork.login(loginListener, false);
        }
        else
        {
            specificFacebookPost(); // this is the abstract part
        }
    }

    /**
     * The close listener gets false before the Next event is logged and before the next listener
     * runs. A listener that is null is skipped.
     */
    @Override
    public void onNextClicked() {
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(false);
		}
        reportAnalytics(AnalyticsEventType.Next);
		if(mNextButtonClickListener != null) {
			mNextButtonClickListener.onClick();
		}
	}

    /**
     * Back closes with true, the same value notifyNoMoreMessages sends, and logs no analytics
     * event.
     */
    @Override
    public void onBackClicked() {
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(true);
		}
	}

    /**
     * Sends one post with text, picture, link title and link target under the keys message,
     * picture, name and link. The outcome is only logged, so callers get no result back.
     */
    protected void postToFacebook(String fbPostText,
                                             String fbImageUrl,
                                             String fbLinkText,
                                             String fbLinkTarget)
    {
        SocialNetworkAsyncResponseListener postListener =
                new SocialNetworkAsyncResponseListener()
                {
                    @Override
                    public void onError(SocialNetworkError error)
                    {
                        L.e("FbPost: The following error occured: %s", error.toString());
                    }

                    @Override
                    public void onComplete()
                    {
                        L.e("FbPost: Completed");
                    }

                    @Override
                    public void onCancel()
                    {
                        L.e("FbPost: Cancelled");
                    }
                };
        // post to wall with a picture and a link
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("message", fbPostText);
        payload.put("picture", fbImageUrl);
        payload.put("name", fbLinkText);
        payload.put("link", fbLinkTarget);
        mSocialNetwork.post(payload, postListener, true);
    }
	
	public void setOnCloseListener(OnCloseListener onCloseListener) {
		mOnCloseListener = onCloseListener;
	}

	@Override
	public void setNextKeyClickListener(NextButtonClickListener listener) {
		mNextButtonClickListener  = listener;
	}
	
	/**
	 * Each constant's name is written as it stands into the event segment, for example
	 * event:Share.
	 */
	protected enum AnalyticsEventType {
		Display, Next, Share, Close
	}
	
	/**
	 * Example: context "success", dialog type "X" and the overlay flag set give
	 * "Facebook/Login/success/ref:Overlay_X". Without the flag the ref is just "X".
	 */
	protected void reportFacebookLoginAnalytics(String fbLoginContext){
        String refGroup = mAnalyticsDialogType;
        if (mIsLaunchEventOverlay){
            refGroup = "Overlay_"+refGroup;
        }
        mAnalytics.logAnalytics(
                AndroidUtils.usFormat("Facebook/Login/%s/ref:%s", fbLoginContext,
                        refGroup));
    }
	
	/**
	 * The balances are read at call time. Example: type "X", event Next, no overlay, 120 xp and 50
	 * coins give "dialog:X/event:Next/ref:NA/xp:120/coins:50".
	 */
	protected void reportAnalytics(AnalyticsEventType analyticsEventType) {
		String refGroup =  mIsLaunchEventOverlay ? "Overlay" : "NA";
		int coins = mAwardsManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID);
		int xp = mAwardsManager.getExperiencePoints();
		mAnalytics.logAnalytics(
                AndroidUtils.usFormat("dialog:%s/event:%s/ref:%s/xp:%d/coins:%d",
                        mAnalyticsDialogType, analyticsEventType, refGroup, xp, coins));
	}

	/**
	 * Closes through the listener with true, as back does, but logs nothing.
	 */
	public void notifyNoMoreMessages() {
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(true);
		}
		
	}

}
