/*
 * Fills and drives the mission-completed award dialog. setDialogContent stores the message and the
 * mission named in it, then pushes the mission icon, the coin split with its level bonus, the
 * description, the subtitle and the xp to the view. The stored message lets orientation changes
 * repaint the same content. The stored mission feeds specificFacebookPost, which looks up the
 * mission's game and posts a share through the base class.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.MissionCompletedDialogView;
import norrolio.gameconsole.views.OverlayManager;

public class MissionCompletedDialogControllerImpl extends AbstractAwardDialogController<MissionCompletedDialogView> implements MissionCompletedDialogController {

	private static final String ANALYTICS_DIALOG_TYPE = "Mission_completed";
	
	private final IAwardsManager mAwardsManager;
	private final ImageCache mImageCache;
	private final IAppRepository mAppRepository;
	private final Context mContext;
	
	private MissionCompletedDialogView mView;
	/**
	 * Compared by reference in setDialogContent, so Display is logged only for a new message
	 * object.
	 */
	private MissionCompletedMessage mCurrentMessage;
	/**
	 * Assigned by setDialogContent and read by specificFacebookPost, so content must be set before
	 * a share.
	 */
	private Mission mCurrentMission;
	
	@Inject
	public MissionCompletedDialogControllerImpl(Context context, OverlayManager overlayManager, IAwardsManager awardsManager, ImageCache imageCache, IAppRepository appRepository, IAnalytics analytics) {
	    super(context, overlayManager, awardsManager, ANALYTICS_DIALOG_TYPE, analytics);
		mContext = context;
		mAwardsManager = awardsManager;
		mImageCache = imageCache;
		mAppRepository = appRepository;
	}
	
	@Override
	public void setView(MissionCompletedDialogView view) {
		mView = view;
	}
	
	@Override
	public void onOrientationChanged() {
		if (null != mCurrentMessage) {
			setDialogContent(mCurrentMessage);
		}
	}
		
	@Override
	public void setDialogContent(MissionCompletedMessage message) {
		// Reapplying the same object on an orientation change does not log Display again.
		if (mCurrentMessage != message) {
			reportAnalytics(AnalyticsEventType.Display);
			
		}		
		mCurrentMessage = message;
		mCurrentMission = mAwardsManager.getMission(message.MissionId);
		Bitmap icon = null;
		byte[] iconData = mAwardsManager.getMissionIcon(mCurrentMission);
		if (iconData != null) {
			icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
			iconData = null;
			// A null decode result leaves whatever icon the view already shows.
			if (null != icon) {
				mView.setIcon(icon);
			}
		} else {
			// A missing icon is only logged; coins, text and xp are still set below.
			reportError(AndroidUtils.usFormat("Mission icon of mission %s is null!", mCurrentMission.toString()));
		}
		
		
		// coins
		int totalCoins = (int)Math.ceil(mCurrentMission.getCoins() * (1 + (message.BonusPercent / 100F)));
		// Passes the base coins, the bonus portion (8 in the 50-coin, 15-percent example) and the
		// current level.
		mView.setCoins(mCurrentMission.getCoins(), totalCoins - mCurrentMission.getCoins(), message.CurrentLevel);
		
		mView.setDescription(mCurrentMission.getAwardDialogDescription());
		mView.setSubTitle(mCurrentMission.getAwardDialogSubtitle());
		mView.setXp(mCurrentMission.getXp());
	}
	
	private void reportError(String msg) {
		Ln.e(AndroidUtils.usFormat("MissionCompletedError %s", msg));
	}
	
	
    @Override
	protected void specificFacebookPost() {
		
		// Requires setDialogContent to have run so that mCurrentMission is set.
		String missionTitle = mCurrentMission.getTitle();
		String gameId = mCurrentMission.getGameId();
		Application gameApp;
		try {
			gameApp = mAppRepository.getByExternalId(gameId);
		} catch (IOException ex) {
			L.e(ex, "MissionCompleted Game %s not found :/", gameId);
			// A repository failure logs the error and ends the share without posting.
			return;
		}
		Resources res = mContext.getResources();
		String gameTitle = gameApp.getName();
		String marketLink = AndroidUtils.usFormat(AndroidUtils.getMarketUrl(mContext, gameApp.getPackage(), "award_dialog"));
		// Every mission share uses the same generic badge image rather than the mission's own
		// icon.
		String genericBadgeIconUrl = mContext.getResources().getString(R.string.GenericBadgeIconUrl);
		String message = AndroidUtils.usFormat(res.getString(R.string.social_share_mission_completed), missionTitle, gameTitle);

		// The plain game title serves as the link text, whereas the level-up share formats its
		// link text from a string resource.
		this.postToFacebook(message, genericBadgeIconUrl, gameTitle, marketLink);
	}
	
	/* IController<MissionCompletedDialogView> */
	@Override
	public void onResume() {		
		mView.addListener(this);
	}

	@Override
	public void onPause() {
		mView.removeListener(this);
	}
}
