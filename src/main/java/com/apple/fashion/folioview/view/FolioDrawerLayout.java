package com.apple.fashion.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

/**
 * Drawer layout of the reading screen: the folio view is its content and the table of contents
 * list is its drawer. While the drawer is closed, touches other than those starting at the left
 * edge (where they may drag the drawer open) are left to the reader's gesture detector, which
 * FolioActivity.onTouchEvent feeds.
 */
public class FolioDrawerLayout extends DrawerLayout {

    /** Told when a drawer is opened by a call and of every drawer state change. */
    public interface DpsDrawerListener {
        /**
         * Called when openDrawer is called, before the drawer starts to move.
         * @param edge The gravity of the drawer being opened, as given to openDrawer
         */
        void onDrawerOpening(int edge);

        /**
         * @param newState One of DrawerLayout's STATE_IDLE, STATE_DRAGGING or STATE_SETTLING
         */
        void onDrawerStateChanged(int newState);
    }

    /** DrawerLayout's edge, 20dp, from which a drag opens the drawer. */
    private static final int EDGE_SIZE_DP = 20;

    private DpsDrawerListener _dpsDrawerListener = null;

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (_dpsDrawerListener != null) {
                    _dpsDrawerListener.onDrawerStateChanged(newState);
                }
            }
        });
    }

    public void setDrawerListener(DpsDrawerListener listener) {
        _dpsDrawerListener = listener;
    }

    @Override
    public void openDrawer(int gravity) {
        if (_dpsDrawerListener != null) {
            _dpsDrawerListener.onDrawerOpening(gravity);
        }

        super.openDrawer(gravity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isDrawerVisible(Gravity.LEFT)) {
            return ev.getX() < EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
        }

        return handled;
    }
}
