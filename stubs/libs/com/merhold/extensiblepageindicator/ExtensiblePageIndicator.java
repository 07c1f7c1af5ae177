/*
 * Stand-in for ExtensiblePageIndicator (com.merhold.extensiblepageindicator), which no registry
 * serves. A small replacement written from this app's calls, not the library's code: a View usable
 * from XML that follows a ViewPager and draws one dot per page, the current one stretched wider.
 */
package com.merhold.extensiblepageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtensiblePageIndicator extends View {

    private ViewPager viewPager;
    private int position = 0;
    private float offset = 0;

    private final float dotSize;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ExtensiblePageIndicator.this.position = position;
            offset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            ExtensiblePageIndicator.this.position = position;
            offset = 0;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ExtensiblePageIndicator(Context context) {
        this(context, null);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotSize = 6 * context.getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
        currentPaint.setColor(Color.rgb(0x3b, 0x9b, 0xf2));
    }

    /** Follows the pager's page changes from now on (a previously followed pager is let go). */
    public void initViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        position = pager.getCurrentItem();
        offset = 0;
        pager.addOnPageChangeListener(pageListener);
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // count dots, one of them three dots wide, with a dot's width between them
        int width = count == 0 ? 0 : (int) (dotSize * (2 * count + 1)) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSize * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float total = dotSize * (2 * count + 1);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - dotSize) / 2;
        for (int i = 0; i < count; i++) {
            // While the pager slides, the current dot shrinks as the next one grows.
            float stretch = 0;
            if (i == position) {
                stretch = 1 - offset;
            } else if (i == position + 1) {
                stretch = offset;
            }
            float width = dotSize + 2 * dotSize * stretch;
            rect.set(x, top, x + width, top + dotSize);
            canvas.drawRoundRect(rect, dotSize / 2, dotSize / 2, stretch >= 0.5f ? currentPaint : dotPaint);
            x += width + dotSize;
        }
    }
}
