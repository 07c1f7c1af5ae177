/*
 * Stand-in for VoiceLineView (com.carlos.voiceline.mylibrary), which no registry serves.
 * A small replacement written from this app's calls, not the library's code: a View usable from
 * XML that draws a wave line whose amplitude follows the last volume given to setVolume.
 */
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {

    private static final int MAX_VOLUME = 100;

    private int volume = 0;
    private float phase = 0;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.rgb(0x3b, 0x9b, 0xf2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the volume (callers pass decibels, roughly 0..100; values outside are clamped) and redraws. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        // Each new volume moves the wave on, so a running recording or playback looks alive.
        phase += (float) (Math.PI / 3);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float centerY = getPaddingTop() + height / 2f;
        float amplitude = (height / 2f - linePaint.getStrokeWidth()) * volume / MAX_VOLUME;
        float waveLength = width / 3f;
        path.reset();
        for (int x = 0; x <= width; x += 2) {
            // Fade the wave out at both ends so the line meets the centre at the edges.
            float edge = (float) Math.sin(Math.PI * x / width);
            float y = centerY - amplitude * edge * (float) Math.sin(2 * Math.PI * x / waveLength + phase);
            if (x == 0) {
                path.moveTo(getPaddingLeft() + x, y);
            } else {
                path.lineTo(getPaddingLeft() + x, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
