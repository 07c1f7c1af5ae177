/*
 * Stand-in for BadgeButton (ezy.ui.view), which no registry serves.
 * A small replacement written from this app's calls, not the library's code: a Button usable from
 * XML that draws a small filled circle with a badge text at its top-right corner.
 */
package ezy.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class BadgeButton extends Button {

    private CharSequence badgeText;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public BadgeButton(Context context) {
        this(context, null);
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public BadgeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);
        badgeTextPaint.setColor(Color.WHITE);
        badgeTextPaint.setTextSize(10 * density);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the text (usually a count) in the badge; null or empty hides the badge. */
    public void setBadgeText(CharSequence text) {
        badgeText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(badgeText)) {
            return;
        }
        String text = badgeText.toString();
        float radius = Math.max(8 * density, badgeTextPaint.measureText(text) / 2 + 3 * density);
        float cx = getWidth() - radius;
        float cy = radius;
        canvas.drawCircle(cx, cy, radius, badgePaint);
        Paint.FontMetrics metrics = badgeTextPaint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, badgeTextPaint);
    }
}
