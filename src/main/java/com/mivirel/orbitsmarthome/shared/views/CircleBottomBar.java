/*
 * Draws a bottom bar split into equal touch columns, with an optional raised circle over the
 * middle column, and turns touches into column clicks. onSizeChanged computes the bar top and the
 * circle geometry. onDraw paints the bar, its top accent line and the circle, then hands the
 * canvas to onDrawButtons. onTouchEvent tracks which column is pressed. Subclasses supply the
 * column count, the button drawing and whoClick, and getCurrentTouchIndex lets them highlight the
 * pressed column.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bottom bar with equal button columns and a raised circle button in the middle. Subclasses
 * create the paints in init(), which they call from their own constructors, and draw the buttons.
 */
public abstract class CircleBottomBar extends View {

    /**
     * Read by onSizeChanged to shrink the circle radius, so a subclass must set it before the view
     * is first sized.
     */
    protected float mAccentStrokeWidth;
    protected float mBarTop;
    protected float mHomeButtonCenterX;
    protected float mHomeButtonCenterY;
    protected float mHomeButtonRadius;

    protected Paint mBackgroundPaint;
    protected Paint mHomeBackgroundPaint;
    protected Paint mWhiteAccentPaint;
    protected Paint mButtonHighlightPaint;

    /**
     * Column under a press that has not yet ended, or -1 when nothing is pressed.
     */
    private int mCurrentTouchIndex = -1;

    public CircleBottomBar(Context context) {
        super(context);
    }

    public CircleBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleBottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init() {
    }

    protected int getColor(@ColorRes int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    protected abstract int getButtonCount();

    protected boolean shouldShowCircleButton() {
        return true;
    }

    protected abstract void onDrawButtons(Canvas canvas);

    protected abstract void whoClick(int position);

    protected int getCurrentTouchIndex() {
        return mCurrentTouchIndex;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Same geometry as the home tab bar: a 40/55 bar with the circle raised above it.
        float barHeight = h * (40f / 55f);
        // Worked for h = 55: bar height 40, circle height 60, bar top 15, centre y = 15 + 22.5 -
        // 7.5 = 30, and radius 30 minus half the accent stroke.
        float circleHeight = barHeight * 1.5f;

        mBarTop = h - barHeight;
        mHomeButtonCenterX = w * 0.5f;
        mHomeButtonCenterY = (mBarTop + ((circleHeight - mBarTop) * 0.5f) - (circleHeight * 0.125f));
        mHomeButtonRadius = (circleHeight / 2f) - (mAccentStrokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int maxWidth = getWidth();

        canvas.drawRect(0, mBarTop, maxWidth, getHeight(), mBackgroundPaint);
        // The accent line is drawn after the background so it stays visible on the bar's top edge.
        canvas.drawLine(0, mBarTop, maxWidth, mBarTop, mWhiteAccentPaint);

        if (shouldShowCircleButton()) {
            canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mHomeBackgroundPaint);
            // The fill goes first, then the same circle again with the accent paint as its
            // outline.
            canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mWhiteAccentPaint);
        }

        onDrawButtons(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int buttonCount = getButtonCount();
        if (buttonCount <= 0 || getWidth() <= 0) {
            return super.onTouchEvent(event);
        }

        final float touchX = event.getX();
        final float touchY = event.getY();
        // With an even count the middle index is the right of the two centre columns: 4 buttons
        // give index 2.
        final int middleIndex = buttonCount / 2;
        final boolean showCircle = shouldShowCircleButton();

        // Columns are equal slices of the width: with width 300 and 5 buttons each is 60 wide, so
        // x = 150 falls in column 2.
        int index = (int) (touchX / ((float) getWidth() / buttonCount));
        if (index < 0 || index >= buttonCount) {
            return super.onTouchEvent(event);
        }

        boolean ret = false;
        // The middle column reaches above the bar for the raised circle, and is dead while the
        // circle is hidden.
        boolean insideButton = (index != middleIndex || showCircle)
                && touchY >= 0
                && (touchY >= mBarTop || (index == middleIndex && showCircle));

        if (insideButton) {
            // A click needs the release in the same column as the press; whoClick runs after the
            // highlight is cleared.
            if (event.getAction() == MotionEvent.ACTION_UP && index == mCurrentTouchIndex) {
                mCurrentTouchIndex = -1;
                invalidate();
                whoClick(index);
                ret = true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCurrentTouchIndex = index;
                invalidate();
                ret = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && index != mCurrentTouchIndex) {
                mCurrentTouchIndex = -1;
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                ret = true;
            }
        } else if (mCurrentTouchIndex != -1) {
            mCurrentTouchIndex = -1;
            invalidate();
        }

        // A cancelled gesture clears any press still held.
        if (event.getAction() == MotionEvent.ACTION_CANCEL && mCurrentTouchIndex != -1) {
            mCurrentTouchIndex = -1;
            invalidate();
        }

        return ret;
    }
}
