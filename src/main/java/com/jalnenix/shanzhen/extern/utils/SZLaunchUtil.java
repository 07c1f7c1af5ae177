package com.jalnenix.shanzhen.extern.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts screens. A null context or activity starts nothing.
 */
public class SZLaunchUtil {

    public static void launchActivity(Context context, Class<?> cls) {
        if (context == null) {
            return;
        }
        start(context, new Intent(context, cls));
    }

    /**
     * Starts cls with one String extra, e.g. ("orderCode", "A001").
     */
    public static void launchActivity(Context context, Class<?> cls, String key, String value) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        start(context, intent);
    }

    /**
     * The result comes back to the activity's onActivityResult with requestCode.
     */
    public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForResult(Activity activity, Class<?> cls, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    /**
     * A context that is not an Activity has no task to start into, so it gets a new one.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
