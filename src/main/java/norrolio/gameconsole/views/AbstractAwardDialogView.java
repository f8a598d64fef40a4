/*
 * Base class for award dialogs. It keeps the listener list and binds the title text and the share
 * and next buttons whenever setRootLayout is called. It then passes the root layout to subclasses
 * through initSpecificViews. Button clicks fan out to every registered listener. notifyBackClicked
 * is left for subclasses to trigger.
 */
package norrolio.gameconsole.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;

public abstract class AbstractAwardDialogView extends BaseView implements AwardDialogView {

	private final int mTitleResourceId;
	/**
	 * The copy-on-write list lets a listener remove itself during notification without a
	 * ConcurrentModificationException. The synchronized blocks also keep add and remove from
	 * overlapping a notification.
	 */
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	
	public AbstractAwardDialogView(Context context, int titleResourceId) {
		super(context);
		mTitleResourceId = titleResourceId;
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (mListeners) {
			// Removing first keeps each listener registered at most once and moves a re-added
			// listener to the end of the notification order.
			mListeners.remove(listener);
			if (Ln.isDebugEnabled()) {
				Ln.d("%s is adding listener: %s", getClass().getSimpleName(), listener.getClass().getSimpleName());
			}
			
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (mListeners) {
			if (Ln.isDebugEnabled()) {
				Ln.d("%s is removing listener: %s", getClass().getSimpleName(), listener.getClass().getSimpleName());
			}
			
			mListeners.remove(listener);
		}
	}

	protected void notifyShareClicked() {
		synchronized (mListeners) {
			// The lock is held while listeners run, so an add or remove from another thread waits
			// until the notification loop ends.
			for (Listener l : mListeners) {
				l.onShareClicked();
			}
		}
	}

	protected void notifyNextClicked() {
		synchronized (mListeners) {
			for (Listener l : mListeners) {
				l.onNextClicked();
			}
		}
	}
	
	protected void notifyBackClicked() {
		synchronized (mListeners) {
			for (Listener l : mListeners) {
				l.onBackClicked();
			}
		}
	}

	protected void initAllViews() {

		View rootLayout = getRootLayout();

		// The layout must contain title_text, share_button and next_button. A missing id gives a
		// NullPointerException here, and a wrong widget type gives a ClassCastException.
		TextView title = (TextView)rootLayout.findViewById(R.id.title_text);
		title.setText(mTitleResourceId);

		ImageButton shareButton = (ImageButton)rootLayout.findViewById(R.id.share_button);
		ImageButton nextButton = (ImageButton)rootLayout.findViewById(R.id.next_button);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyShareClicked();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyNextClicked();
			}
		});

		// Called last so subclasses find the shared views already set up.
		initSpecificViews(rootLayout);
	}
	
	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		// Views are bound again for every new root layout, so the click listeners always belong to
		// the current layout.
		initAllViews();
	}

	protected abstract void initSpecificViews(View rootLayout);

}
