package com.jalnenix.shanzhen.extern.widget.tabLayout.listener;

/**
 * Told when the user taps a tab of CommonTabLayout: onTabSelect for another tab, onTabReselect
 * for the tab already selected.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
