package com.jalnenix.shanzhen.extern.widget.tabLayout.listener;

/**
 * One tab of CommonTabLayout: its title and the icon shown when it is selected or not.
 */
public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
