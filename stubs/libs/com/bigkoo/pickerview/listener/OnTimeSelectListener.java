/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves.
 * A small replacement written from this app's calls, not the library's code.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** Called with the picked date; v is the view the picker was shown for, or null. */
    void onTimeSelect(Date date, View v);
}
