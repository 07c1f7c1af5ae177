package com.jalnenix.shanzhen.extern.widget.chatbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnenix.shanzhen.R;

/**
 * Chat input bar: an image button, the text field and a send button. Send reports the typed
 * text (blank text is not sent); the caller clears messageEditText once the message went out.
 */
public class SZChatBarImageLayout extends LinearLayout {

    public interface OnOperationListener {
        void clickedImageButtonAction();

        void clickedSendButtonAction(String textAnswer);
    }

    public EditText messageEditText;
    private OnOperationListener listener;

    public SZChatBarImageLayout(Context context) {
        super(context);
        init(context);
    }

    public SZChatBarImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_chatbar_image, this, true);
        messageEditText = findViewById(R.id.et_sendmessage);

        findViewById(R.id.btn_chatbar_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.clickedImageButtonAction();
                }
            }
        });
        findViewById(R.id.btn_chatbar_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                if (listener != null && text.trim().length() > 0) {
                    listener.clickedSendButtonAction(text);
                }
            }
        });
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }
}
