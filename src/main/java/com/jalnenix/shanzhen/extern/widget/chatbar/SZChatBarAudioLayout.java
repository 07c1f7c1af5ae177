/*
 * Builds its children from R.layout.view_chatbar_audio and routes both buttons' clicks to
 * whichever OnOperationListener was set last; clicks made while none is set are dropped.
 */
package com.jalnenix.shanzhen.extern.widget.chatbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnenix.shanzhen.R;

/**
 * Answer bar: a voice button (reports clickedAudioRecordButtonAction; the caller opens its
 * recorder), the text field and a send button that reports the typed text (blank text is not
 * sent).
 */
public class SZChatBarAudioLayout extends LinearLayout {

    public interface OnOperationListener {
        void clickedAudioRecordButtonAction();

        void clickedSendButtonAction(String textAnswer);
    }

    private EditText messageEditText;
    private OnOperationListener listener;

    public SZChatBarAudioLayout(Context context) {
        super(context);
        init(context);
    }

    public SZChatBarAudioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Inflating with attachToRoot true makes the layout's views children of this bar, so the
        // findViewById calls below find them here.
        LayoutInflater.from(context).inflate(R.layout.view_chatbar_audio, this, true);
        messageEditText = findViewById(R.id.et_sendmessage);

        findViewById(R.id.btn_chatbar_audio).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.clickedAudioRecordButtonAction();
                }
            }
        });
        findViewById(R.id.btn_chatbar_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                // Only the check trims: "  ok " is reported as it is. The field is not cleared
                // here, so the caller must clear it if needed.
                if (listener != null && text.trim().length() > 0) {
                    listener.clickedSendButtonAction(text);
                }
            }
        });
    }

    public void setOnOperationListener(OnOperationListener listener) {
        // A new listener affects later clicks only; null silences both buttons.
        this.listener = listener;
    }
}
