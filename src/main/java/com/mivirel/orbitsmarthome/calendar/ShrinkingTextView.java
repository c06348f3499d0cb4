/*
 * Keeps one line of text within the view's width by lowering the text size 1 px at a time,
 * starting from the size set at creation, until the text fits or reaches 8 sp. It refits whenever
 * the width or the text changes. Sizes are tried on a copy of the paint, so the view's own size is
 * set at most once per fit.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single line TextView that lowers its text size until the text fits its width.
 */
public class ShrinkingTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float mMaxTextSize;
    private float mMinTextSize;

    public ShrinkingTextView(Context context) {
        super(context);
        init();
    }

    public ShrinkingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShrinkingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The size from XML is the largest size used.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        setMaxLines(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone needs no refit.
        if (w != oldw) {
            fitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    private void fitText(int viewWidth) {
        // Runs from the super constructor too, before init has set the sizes.
        int availableWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // A width of 0 before layout is skipped, and onSizeChanged fits the text once a width
        // exists.
        if (mMaxTextSize <= 0 || availableWidth <= 0) {
            return;
        }

        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // Example: at 20 px, text 210 px wide in a 200 px space tries 19, then 18, and so on,
        // until it fits or reaches the minimum.
        while (size > mMinTextSize && paint.measureText(text) > availableWidth) {
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }

        // Every fit starts again from the max, so shorter text grows back. The size is only set
        // when it differs from the current one.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
