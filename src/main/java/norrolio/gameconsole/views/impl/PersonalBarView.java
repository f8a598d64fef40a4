/*
 * Binds the personal bar layout to setters that format and show the coin balance, experience
 * value, rank and a clip-drawable progress bar. It also passes a touch-down on the bar container
 * to registered listeners. setRootLayout must run before any setter, since it looks up the child
 * views the setters write to.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IPersonalBarView;

public class PersonalBarView extends BaseView implements IPersonalBarView, View.OnTouchListener
{
    private View           mRootLayout;
    /**
     * Background drawable of the progress ImageView; its level controls how much of it is drawn.
     */
    private Drawable       mProgressClip;
    private TextView       mCoinsTextView;
    private TextView       mExperienceLevelTextView;
    private TextView       mExperienceLevelRankTextView;
    private View           mPersonalBarContainer;

    @Inject
    public PersonalBarView(Context context)
    {
        super(context);
    }

    /**
     * Order of registration matters: onTouch hands a touch-down only to the first listener.
     */
    protected List<IPersonalBarView.Listener> mListeners = new ArrayList<IPersonalBarView.Listener>();

    /**
     * Caches the child views of the root layout and makes this object the container's touch
     * listener.
     */
    private void initView()
    {
        mProgressClip = ((ImageView) mRootLayout.findViewById(R.id.pb_ProgressBar)).getBackground();
        mCoinsTextView = (TextView) mRootLayout.findViewById(R.id.pb_coinsValueTextView);
        mExperienceLevelTextView = (TextView) mRootLayout.findViewById(R.id.pb_xpValueTextView);
        mExperienceLevelRankTextView = (TextView) mRootLayout.findViewById(R.id.pb_rankTextView);
        mPersonalBarContainer = mRootLayout.findViewById(R.id.PersonalBarContainer);
        mPersonalBarContainer.setOnTouchListener(this);
    }

    public void setExperienceLevelName( String experienceLevelName )
    {
    }

    public void setExperienceLevelRank( int experienceLevelRank )
    {
        Ln.d("Try to set experience level rank to: %d", experienceLevelRank);
        // The rank is shown as a plain integer, without the digit grouping used for coins and
        // experience.
        mExperienceLevelRankTextView.setText(Integer.toString(experienceLevelRank));
    }

    public void setCurrentCoinBalance( int coinBalance )
    {
        // NumberFormat.getInstance() uses the default locale, so 12345 shows as 12,345 under an
        // English locale.
        mCoinsTextView.setText(NumberFormat.getInstance().format(coinBalance));
    }

    public void setCurrentExperienceLevelValue( int experienceLevelValue )
    {
        Ln.d("Try to set the current experience level value to: %d", experienceLevelValue);
        mExperienceLevelTextView.setText(NumberFormat.getInstance().format(experienceLevelValue));
    }

    /**
     * A clip drawable takes levels from 0 to 10000, so a percentage from 0 to 100 covers the full
     * range: 45 becomes level 4500, which draws 45% of the bar.
     */
    public void setProgressPercentage( int progressPercentage )
    {
        Ln.d("Try to set the progress percentage to: %d", progressPercentage);
        //multiply the progress percentage with 100
        //because exp bar clip drawable is an "image clip drawable"
        mProgressClip.setLevel(progressPercentage * 100);
    }

    @Override
    public void setRootLayout( View rootLayout )
    {
        // The base root is stored first; initView then looks up children on mRootLayout.
        super.setRootLayout(rootLayout);
        mRootLayout = rootLayout;
        initView();
    }

    @Override
    public synchronized void addListener( Listener listener )
    {
        mListeners.add(listener);
        AndroidUtils.printCollection("adding personal bar listeners: ", mListeners);
    }

    @Override
    public synchronized void removeListener( Listener listener )
    {
        mListeners.remove(listener);
        AndroidUtils.printCollection("removing personal bar listeners: ", mListeners);
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        int action = event.getAction();

        // Only a press on the bar container is handled; moves, releases and other views return
        // false.
        if(action == MotionEvent.ACTION_DOWN && v.equals(mPersonalBarContainer))
        {
            // With no listeners the loop does nothing and false is returned, so the touch is not
            // consumed.
            synchronized (mListeners) {
                // only the first listener handles the touch
                for (Listener listener : mListeners) {
                    return listener.onTouchDownAction();
                }
            }
        }
        return false;
    }
}
