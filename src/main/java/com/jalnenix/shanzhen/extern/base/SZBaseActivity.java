package com.jalnenix.shanzhen.extern.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.jalnenix.shanzhen.R;

/**
 * Base of the app's screens. setContentView(int) puts the layout under a Toolbar and hands the
 * Toolbar to onCreateCustomToolBar before it returns, so subclasses can set up the toolbar views
 * there and use them straight after setContentView.
 */
public class SZBaseActivity extends AppCompatActivity {

    /**
     * A swipe to the right that starts this close to the left edge closes the screen.
     */
    private static final int GESTURE_EDGE_DP = 20;

    private boolean enableGesture = true;
    private boolean gestureFromEdge = false;
    private float gestureDownX;
    private float gestureDownY;

    @Override
    public void setContentView(int layoutResID) {
        SZToolBarHelper toolBarHelper = new SZToolBarHelper(this, layoutResID);
        super.setContentView(toolBarHelper.getContentView());
        onCreateCustomToolBar(toolBarHelper.getToolBar());
    }

    /**
     * Gives the toolbar its back arrow. Subclasses call this first, then add their own views
     * and the navigation click; without one the arrow does nothing.
     */
    public void onCreateCustomToolBar(Toolbar toolbar) {
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material));
    }

    public boolean getEnableGesture() {
        return enableGesture;
    }

    /**
     * false keeps the edge swipe from closing this screen.
     */
    public void setEnableGesture(boolean enableGesture) {
        this.enableGesture = enableGesture;
    }

    /**
     * The touch goes to the views as usual; when a swipe from the left edge ends more than a third
     * of the width to the right, mostly sideways, the screen finishes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (!enableGesture) {
            gestureFromEdge = false;
            return handled;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureDownX = ev.getRawX();
                gestureDownY = ev.getRawY();
                gestureFromEdge = gestureDownX <= GESTURE_EDGE_DP * getResources().getDisplayMetrics().density;
                break;
            case MotionEvent.ACTION_UP:
                if (gestureFromEdge) {
                    gestureFromEdge = false;
                    float dx = ev.getRawX() - gestureDownX;
                    float dy = Math.abs(ev.getRawY() - gestureDownY);
                    int width = getWindow().getDecorView().getWidth();
                    if (dx > width / 3f && dy < dx / 2) {
                        finish();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                gestureFromEdge = false;
                break;
            default:
                break;
        }
        return handled;
    }
}
