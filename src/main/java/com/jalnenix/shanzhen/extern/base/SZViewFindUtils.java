/*
 * Looks up child views by id. hold caches each result in a SparseArray stored as the parent view's
 * tag, so repeated lookups skip findViewById.
 */
package com.jalnenix.shanzhen.extern.base;

import android.util.SparseArray;
import android.view.View;

public class SZViewFindUtils {
    @SuppressWarnings("unchecked")
    public static <T extends View> T hold(View view, int id) {
        // Any other object already in the tag makes this cast throw ClassCastException.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);
        // A failed lookup caches null, so an id that is not found is searched again on every call.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }

        return (T) childView;
    }

    /**
     * Unlike hold, this searches every time and does not touch the view's tag.
     */
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
