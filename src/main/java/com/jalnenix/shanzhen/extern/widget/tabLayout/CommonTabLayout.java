package com.jalnenix.shanzhen.extern.widget.tabLayout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.CustomTabEntity;
import com.jalnenix.shanzhen.extern.widget.tabLayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * Tab strip: one equally wide tab per entry, icon above title. The selected tab shows its
 * selected icon and the primary colour, the others their unselected icon and the sub colour.
 * Setting currentTab only changes the look; the listener hears taps only.
 */
public class CommonTabLayout extends LinearLayout {
    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private int currentTab = 0;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(ArrayList<CustomTabEntity> tabData) {
        tabEntities.clear();
        if (tabData != null) {
            tabEntities.addAll(tabData);
        }
        if (currentTab >= tabEntities.size()) {
            currentTab = 0;
        }
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tabEntities.size(); i++) {
            View tabView = inflater.inflate(R.layout.layout_common_tab, this, false);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != currentTab) {
                        setCurrentTab(position);
                        if (listener != null) {
                            listener.onTabSelect(position);
                        }
                    } else if (listener != null) {
                        listener.onTabReselect(position);
                    }
                }
            });
            addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabs();
    }

    public ArrayList<CustomTabEntity> getTabData() {
        return new ArrayList<>(tabEntities);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        if (currentTab < 0 || currentTab >= tabEntities.size()) {
            return;
        }
        this.currentTab = currentTab;
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void updateTabs() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.c1_colorPrimary);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.c3_colorSub);
        for (int i = 0; i < getChildCount() && i < tabEntities.size(); i++) {
            View tabView = getChildAt(i);
            CustomTabEntity entity = tabEntities.get(i);
            boolean selected = i == currentTab;
            ImageView iconView = tabView.findViewById(R.id.tab_iconView);
            TextView titleView = tabView.findViewById(R.id.tab_titleView);
            iconView.setImageResource(selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            titleView.setText(entity.getTabTitle());
            titleView.setTextColor(selected ? selectedColor : unselectedColor);
            tabView.setSelected(selected);
        }
    }
}
