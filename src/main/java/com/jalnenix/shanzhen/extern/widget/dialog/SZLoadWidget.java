package com.jalnenix.shanzhen.extern.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.jalnenix.shanzhen.R;

/**
 * Loading dialog shown while a service call runs. One at a time: it belongs to the Activity that
 * showed it, and only a dismiss with that same context closes it.
 */
public class SZLoadWidget {
    private static Dialog loadDialog;
    private static Context loadContext;

    /**
     * Shows the loader over an Activity that is not finishing; any other context shows nothing.
     * Already showing for this Activity: nothing changes.
     */
    public static void show(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (loadDialog != null) {
            if (loadContext == context && loadDialog.isShowing()) {
                return;
            }
            dismiss(loadContext);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_load, null);
        Dialog dialog = new Dialog(context, R.style.AlertDialogStyle);
        // Back may close it; a tap beside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.show();
        loadDialog = dialog;
        loadContext = context;
    }

    /**
     * Closes the loader shown for context. Does nothing when none is shown for it, so any
     * context may be passed.
     */
    public static void dismiss(Context context) {
        if (loadDialog == null || context == null || context != loadContext) {
            return;
        }
        Dialog dialog = loadDialog;
        loadDialog = null;
        loadContext = null;
        // A destroyed Activity has already lost its window, and the dialog with it.
        if (dialog.isShowing() && !((Activity) context).isDestroyed()) {
            dialog.dismiss();
        }
    }
}
