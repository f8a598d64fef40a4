/*
 * Fills and drives the level-up award dialog. setDialogContent stores the LevelUpMessage and the
 * mission that caused the level-up. It then finds the experience level whose rank equals the
 * message's target level and pushes that level's icon, number, name and bonus percent to the view.
 * The stored message lets onOrientationChanged repaint the same content. The stored mission
 * supplies the game used by the social share in specificFacebookPost, while analytics logging and
 * the actual post come from AbstractAwardDialogController.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.OverlayManager;

public class LevelUpDialogControllerImpl extends AbstractAwardDialogController<LevelUpDialogView> implements LevelUpDialogController {

	private static final String ANALYTICS_DIALOG_TYPE = "Level_up";
	
	private final IAwardsManager mAwardsManager;
	private final ImageCache mImageCache;
	private final AppRepository mAppRepository;
	private final Context mContext;
	
	private LevelUpDialogView mView;
	/**
	 * Compared by reference in setDialogContent, so Display is logged only when a different
	 * message object arrives.
	 */
	private LevelUpMessage mCurrentMessage;
	/**
	 * Assigned on each setDialogContent call; specificFacebookPost reads it, so content must be
	 * set before a share.
	 */
	private Mission mMissionThatTriggeredLevelup;
	
	@Inject
	public LevelUpDialogControllerImpl(Context context, OverlayManager overlayManager, IAwardsManager awardsManager, ImageCache imageCache, AppRepository appRepository, IAnalytics analytics) {
	    super(context, overlayManager, awardsManager, ANALYTICS_DIALOG_TYPE, analytics);
		mContext = context;
		mAwardsManager = awardsManager;
		mImageCache = imageCache;
		mAppRepository = appRepository;
	}
	
	@Override
	public void setView(LevelUpDialogView view) {
		mView = view;
	}
	
	@Override
	public void onOrientationChanged() {
		if (null != mCurrentMessage) {
			setDialogContent(mCurrentMessage);
		}
	}
	
	private void reportError(String msg) {
		Ln.e(AndroidUtils.usFormat("LevelUpDialogError %s", msg));
	}

	@Override
	public void setDialogContent(LevelUpMessage message) {
		// Repainting the same object, as onOrientationChanged does, logs nothing, whereas an equal
		// but separate message object logs Display again.
		if (message != mCurrentMessage) {
			reportAnalytics(AnalyticsEventType.Display);			
		}
		mCurrentMessage = message;
		mMissionThatTriggeredLevelup = mAwardsManager.getMission(message.MissionIdThatTriggeredLevelUp);
		ExperienceLevel currentExperienceLevel = null;
		// Linear scan where the first level with a matching rank wins; with no match, only an
		// error is logged and the view is left untouched.
		for (ExperienceLevel xpLevel : mAwardsManager.getAllLevels()) {
			if (message.ToLevel == xpLevel.getRank()) {
				currentExperienceLevel = xpLevel;
				break;
			}
		}
		
		if (currentExperienceLevel != null) {
			//If Valid Icon set the icon
			byte[] iconData = mAwardsManager.getExperienceLevelIcon(currentExperienceLevel);
			Bitmap icon = null;
			// Missing icon bytes skip only the icon; level, name and bonus are still set below.
			if (null != iconData) {
				icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
				mView.setLevelIcon(icon);
			} else {
				reportError(AndroidUtils.usFormat("No icon file for level %d was found!", message.ToLevel));
			}
			mView.setLevel(message.ToLevel);
			mView.setLevelName(currentExperienceLevel.getName());
			// The message's bonus percent is passed to the view unchanged.
			mView.setBonusCoins(message.NewBonusPercent);
		} else {
			reportError("currentExperienceLevel is null!");
		}
	}
		
	@Override
	protected void specificFacebookPost() {

		
		String gameId = mMissionThatTriggeredLevelup.getGameId();
		Application gameApp;
		// The game comes from the triggering mission's game id, looked up by external id rather
		// than by package.
		try {
			gameApp = mAppRepository.getByExternalId(gameId);
		} catch (IOException ex) {
			L.e(ex, "LevelUp Game %s not found :/", gameId);
			// A repository failure logs the error and ends the share without posting.
			return;
		}
				
		String gameTitle = gameApp.getName();
		int level = mCurrentMessage.ToLevel;
		String marketLink = AndroidUtils.usFormat(AndroidUtils.getMarketUrl(mContext, gameApp.getPackage(), "award_dialog"));
		// The icon URL template takes only the level, while the share text below takes the level
		// first and then the game title.
		String levelUpUrl = AndroidUtils.usFormat( mContext.getString(R.string.LevelUpIconUrl), level);
		String message = AndroidUtils.usFormat(mContext.getString(R.string.social_share_levelup), level, gameTitle);
		String urlText = String.format(mContext.getString(R.string.social_share_play_game), gameTitle);

		// Arguments are passed in the order text, image URL, link text, link.
		this.postToFacebook(message, levelUpUrl, urlText, marketLink);
	}
	
	/* IController<LevelUpDialogView> */
	@Override
	public void onResume() {		
		// The view's listener is registered only while the dialog is resumed.
		mView.addListener(this);
	}

	@Override
	public void onPause() {
		mView.removeListener(this);
	}
}
