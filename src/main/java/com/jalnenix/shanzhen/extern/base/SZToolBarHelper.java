/*
 * Builds a full-screen FrameLayout that holds a caller-supplied layout with a Toolbar laid over
 * it, for use as an activity's content. The constructor inflates the user layout first. It pushes
 * that layout down by the theme's action bar height unless the theme sets windowActionBarOverlay.
 * It then inflates the toolbar into the same frame, so the toolbar is drawn above the user view.
 * Callers take the frame from getContentView and the Toolbar from getToolBar.
 */
package com.jalnenix.shanzhen.extern.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnenix.shanzhen.R;

public class SZToolBarHelper {
    /**
     * Order matters: index 0 is read as the overlay flag and index 1 as the action bar size.
     */
    private static int[] ATTRS = {R.attr.windowActionBarOverlay, R.attr.actionBarSize};
    private Context mContext;
    private LayoutInflater mInflater;

    private FrameLayout mContentView;//AppCompatActivity 的 根布局
    private Toolbar mToolBar;
    private View mUserView;//用户布局

    /**
     * initContentView must run first, since both later steps add children to mContentView.
     */
    public SZToolBarHelper(Context context, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        initContentView();
        initUserView(layoutId);
        initToolBar();
    }

    /**
     * 初始化根布局
     */
    private void initContentView() {
        mContentView = new FrameLayout(mContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(params);
    }

    /**
     * 初始化ToolBar
     */
    private void initToolBar() {
        // Passing mContentView as root attaches the toolbar and returns the root, so findViewById
        // searches the whole frame.
        View toolbar = mInflater.inflate(R.layout.toolbar, mContentView);
        mToolBar = (Toolbar) toolbar.findViewById(R.id.id_tool_bar);
    }

    /**
     * 初始化用户定义的布局
     */
    private void initUserView(int layoutId) {
        mUserView = mInflater.inflate(layoutId, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(ATTRS);
        boolean overlay = typedArray.getBoolean(0, false);
        // When the theme has no actionBarSize, this falls back to the AppCompat default action bar
        // height.
        int actionBarSize = (int) typedArray.getDimension(1, (int) mContext.getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        typedArray.recycle();
        // For example, with no overlay and a 56dp action bar, the user view starts 56dp below the
        // top, just under the toolbar.
        params.topMargin = overlay ? 0 : actionBarSize;
        mContentView.addView(mUserView, params);
    }

    /**
     * 获取根布局
     */
    public FrameLayout getContentView() {
        return mContentView;
    }

    /**
     * 得到ToolBar
     */
    public Toolbar getToolBar() {
        return mToolBar;
    }
}
