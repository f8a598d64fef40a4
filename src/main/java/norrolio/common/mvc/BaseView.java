/*
 * Gives concrete views shared behaviour: short status toasts, message boxes shown through
 * MessageBox on the owner activity's UI thread, and keeping and detaching a root layout.
 */
package norrolio.common.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.dalrodex.utils.Inject;

import java.util.ArrayList;

import norrolio.gameconsole.common.MessageBox;

/**
 * This class implements IView common methods.
 */
public class BaseView implements IView
{
	// private members:
	// ----------------
    private View mRootLayout;
    
    // protected members:
    // ------------------
    protected final Context mContext;
	
	/**
	 * ctor, context required
	 */
	@Inject
	public BaseView(Context context)
	{
		mContext = context;
	}
	
	public void closeWithResult(int result) 
	{
		throw new UnsupportedOperationException("Not Implemented");
	}
	
	public void close() 
	{
		throw new UnsupportedOperationException("Not Implemented");
	}

	@Override
	public void setStatusText(int strResourceId) 
	{
		// These toasts are made on the calling thread, unlike the message methods below, so the
		// caller must already be on a thread that can show a Toast.
		Toast.makeText(mContext, strResourceId, Toast.LENGTH_SHORT).show();			
	}

	@Override
	public void setStatusText(String text) 
	{
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	} 

	@Override
	public void showMessage(final Activity owner, final String title, final String text, final boolean cancelable) 
	{
		// runOnUiThread runs the box at once when already on the UI thread and posts it otherwise;
		// the parameters are final so the anonymous Runnable can capture them.
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.OK,cancelable);
			}
		});
	}
	@Override
	public void showMessage(final Activity owner, final String title, final String text, 
			final DialogInterface.OnClickListener onButton1, final boolean cancelable) 
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.OK, onButton1, cancelable);
			}
		});
	}

	@Override
	public void showYesNoMessage(final Activity owner, final String title,	final String text, 
				final DialogInterface.OnClickListener onYes, final DialogInterface.OnClickListener onNo, 
				final boolean cancelable) 
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.YES_NO, onYes, onNo, cancelable);				
			}
		});
	}
	
	@Override
	public void showCustomMessage(final Activity owner, final String title,	final String text, 
									final ArrayList<String> buttons,final DialogInterface.OnClickListener onButton1,
									final DialogInterface.OnClickListener onButton2, final boolean cancelable) 
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Button labels come from the buttons list, while only two click listeners are
				// passed, for the first and second button.
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.CUSTOM,buttons, onButton1, onButton2, cancelable);				
			}
		});
	}

	@Override
	public void setRootLayout(View rootView) 
	{
		// A null root is allowed and makes removeFromParent do nothing.
		this.mRootLayout = rootView;
	}

	@Override
	public View getRootLayout() 
	{
		return mRootLayout;
	}

	/**
	 * Does nothing when there is no root layout or when its parent is not a ViewGroup, since only
	 * a ViewGroup offers removeView.
	 */
	@Override
	public void removeFromParent() 
	{
		// in order to remove self from any parent, get our parent:
		// --------------------------------------------------------
		final View thisLayout = mRootLayout;
		ViewParent thisParent = (mRootLayout != null ? mRootLayout.getParent() : null);

		// in case parent is a viewgroup, remove us from it:
		// -------------------------------------------------
		if ((thisParent) instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup)thisParent;
			parent.removeView(thisLayout);
		}
	}
}
