/*
 * Wires the market-redirect dialog layout to listeners. The cancel button calls onCancel on each
 * listener, while the OK button and, when present, the rating stars call onOk. setRootLayout also
 * applies the special typeface to an optional text view and swaps the dialog text for one
 * particular install origin.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IRedirectToMarketView;

public class RedirectToMarketViewImpl extends BaseView implements IRedirectToMarketView
{
	/**
	 * Read only in setRootLayout, so setSpecialTypeface must be called first for the font to
	 * apply.
	 */
	private Typeface mTypeface;

	@Inject
	public RedirectToMarketViewImpl( Context context ) {
		super(context);
	}

    /**
     * Listeners are called in the order they were added.
     */
    private List<IRedirectToMarketView.Listener> mListeners = new ArrayList<IRedirectToMarketView.Listener>();

    @Override
    public void setRootLayout( View rootLayout )
    {
        super.setRootLayout(rootLayout);
        Button cancelButton = (Button) rootLayout.findViewById(R.id.redirect_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                for ( IRedirectToMarketView.Listener l : mListeners )
                {
                    l.onCancel();
                }
            }
        });
        
        // One click listener is shared by the OK button and the stars, so both produce the same
        // onOk calls.
        View.OnClickListener onOkClickListener = new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                for (IRedirectToMarketView.Listener l : mListeners) {
                    l.onOk();
                }
            }
        };
        
        Button redirectOkButton = (Button) rootLayout.findViewById(R.id.redirect_ok_button);
        redirectOkButton.setOnClickListener(onOkClickListener);

        ImageView rateUsStars = (ImageView) rootLayout.findViewById(R.id.rate_us_stars);
        // The stars and the special text view may be absent from the layout; the null checks let
        // such layouts work.
        if (rateUsStars != null)
            rateUsStars.setOnClickListener(onOkClickListener);
        
        TextView specialFont = (TextView) rootLayout.findViewById(R.id.rate_us_special_text);
        if (specialFont != null) {
            specialFont.setTypeface(mTypeface);
        }
        
        TextView content = (TextView) rootLayout.findViewById(R.id.redirect_dialog_content);
        // When the package-origin lookup reports the origin checked here, the store-specific
        // string replaces the layout text. Any other origin keeps the layout's default content.
        if (AndroidUtils.getPackageOrigin(mContext, mContext.getPackageName()).getOrigin() == AndroidUtils.PackageOrigin.Origin.Amazon) {
            content.setText(R.string.redirect_dialog_text_amazon);
        }
    }

	@Override
	public void addListener( Listener listener )
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener( Listener listener )
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Takes effect only on the next setRootLayout call.
	 */
	@Override
	public void setSpecialTypeface(Typeface tf) {
	    mTypeface = tf;
	}

}
