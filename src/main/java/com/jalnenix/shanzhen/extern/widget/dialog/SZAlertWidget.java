package com.jalnenix.shanzhen.extern.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnenix.shanzhen.R;

/**
 * Alert with a title, a message and one or two buttons (negative left, positive right). Call
 * builder first; the setters fill the dialog it builds. A button closes the dialog, then calls its
 * listener with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class SZAlertWidget {
    private final Context context;
    private Dialog dialog;
    private TextView titleTextView;
    private TextView messageTextView;
    private TextView negativeButton;
    private TextView positiveButton;
    private View buttonDivider;

    public SZAlertWidget(Context context) {
        this.context = context;
    }

    public SZAlertWidget builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert, null);
        titleTextView = (TextView) view.findViewById(R.id.alert_title_textView);
        messageTextView = (TextView) view.findViewById(R.id.alert_message_textView);
        negativeButton = (TextView) view.findViewById(R.id.alert_negative_textView);
        positiveButton = (TextView) view.findViewById(R.id.alert_positive_textView);
        buttonDivider = view.findViewById(R.id.alert_button_divider);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        // Only the buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(view);

        // 80% of the display width, centred.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = point.x * 4 / 5;
        window.setAttributes(lp);
        return this;
    }

    /**
     * An empty title hides the title line.
     */
    public SZAlertWidget setTitle(String title) {
        titleTextView.setText(title);
        titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * An empty message hides the message line.
     */
    public SZAlertWidget setMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SZAlertWidget setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(positiveButton, text, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public SZAlertWidget setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(negativeButton, text, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    public void show() {
        boolean both = positiveButton.getVisibility() == View.VISIBLE && negativeButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    private void setButton(TextView button, String text, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
    }
}
