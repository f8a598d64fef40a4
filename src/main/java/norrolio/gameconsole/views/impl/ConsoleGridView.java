/*
 * Shows the game catalog as a focusable grid whose items come from an AppsAdapter built in the
 * constructor with the ImageCache from the injector. The adapter is attached to the grid only once
 * a non-null controller is given through setController, so that call must come before the grid
 * shows items. D-pad left and right are passed to the controller as swipes on the selected tile's
 * GameCatalogView, while D-pad centre and item clicks activate the app at the selected position.
 * release detaches and frees the adapter and leaves the field null, so it should be the last call.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;

import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

public class ConsoleGridView extends GridView implements AdapterView.OnItemClickListener
{
        private CatalogController mController;
        private AppsAdapter mAdapter;
        private Boolean mAdapterSet = false;

        public ConsoleGridView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            // With a null context no adapter is built, so mAdapter stays null; release copes with
            // that through its null check.
            if(context == null)
                return;

            mAdapter = new AppsAdapter(context, this, MoDi.getInjector(context.getApplicationContext()).getInstance(ImageCache.class));

            // force the top view to be focused at start
            setFocusable(true);
            setFocusableInTouchMode(true);
            setOnItemClickListener(this);
        }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Ln.v("onKeyDown: %d; position: %d", keyCode, getSelectedItemPosition());

        int position = getSelectedItemPosition();
        // With no selection the key is left unhandled, so other handlers can take it.
        if(position == INVALID_POSITION)
            return false;

        // A position without a tile view is also left unhandled rather than passing null to the
        // controller.
        if(mAdapter.getPositionView(position) == null)
            return false;

        GameCatalogView view = mAdapter.getPositionView(position);
        // Left sends false and right sends true, the same direction flag GameCatalogView passes
        // for a right-to-left or left-to-right fling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mController.onSwipe(view, false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mController.onSwipe(view, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                try {
                    mController.appActivated(position);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }


    public ConsoleGridView(Context context) {
            this(context, null);
        }

        public void refreshAdapter() { mAdapter.notifyDataSetChanged(); }

        public void setController(CatalogController ctrl)
        {
            mController = ctrl;
            mAdapter.setController(mController);
            // setAdapter runs only for the first non-null controller; later calls just hand the
            // new controller to the adapter, which is already attached.
            if(!mAdapterSet && mController != null) {
                setAdapter(mAdapter);
                mAdapterSet = true;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            try {
                mController.appActivated(position);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void release()
        {
            if(mAdapter != null) {
                Ln.v("releasing adapter references and resources");
                // The grid lets go of the adapter before the adapter frees its own resources.
                this.setAdapter(null);
                mAdapter.release();
                mAdapter = null;
            }
        }
    }
