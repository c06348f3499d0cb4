/*
 * Draws a two-part minus/plus button in a rounded white outline split by a vertical line, with a
 * translucent white fill over the half being pressed. onTouchEvent tracks which half is pressed
 * from down to up; on up it records minus as 0 or plus as 1 in mLastClickedIndex, clears the press
 * and calls performClick, so a click listener can then ask wasLastClickedAdd. Sizes and the stroke
 * set in the init methods feed onMeasure and onDraw, and the last pressed side is kept across
 * recreation by SavedState.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

public class OrbitStepperView extends View {

    /**
     * -1 before any click, 0 after a minus click, 1 after a plus click.
     */
    private int mLastClickedIndex = -1;

    /**
     * Press flags for the current gesture; onDraw highlights the half whose flag is set.
     */
    private boolean mIsTouchingMinus = false;
    private boolean mIsTouchingPlus = false;

    private Paint mBorderPaint;
    private Paint mHighlightPaint;
    private Path mBorderPath;
    private float mBorderThickness;
    private float mBorderRadius;


    public OrbitStepperView(Context context) {
        super(context);
        init();
    }

    public OrbitStepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OrbitStepperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public OrbitStepperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Converts dp defaults to pixels, e.g. a 1.5dp stroke is 3px at density 2. This does not mark
     * the view clickable; setting a click listener does, and onTouchEvent ignores touches until
     * then.
     */
    private void init() {
        mBorderPaint = new Paint(Paint.DITHER_FLAG);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint = new Paint(Paint.DITHER_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        // ARGB color: white with partial alpha.
        mHighlightPaint.setColor(0x8FFFFFFF);
        mBorderPath = new Path();
        mBorderThickness = Utilities.convertToPx(getResources(), 1.5f, TypedValue.COMPLEX_UNIT_DIP);
        mBorderRadius = Utilities.convertToPx(getResources(), 4, TypedValue.COMPLEX_UNIT_DIP);
        initPaints();
    }

    /**
     * Defaults are set first so attributes left out keep them, then initPaints reapplies the
     * stroke width read here.
     */
    private void init(Context context, AttributeSet attrs) {
        init();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CellView, 0, 0);
        try {
            // attribute indices within R.styleable.CellView
            mBorderThickness = a.getFloat(0, mBorderThickness);
            mBorderRadius = a.getFloat(1, mBorderRadius);


        } finally {
            a.recycle();
        }
        initPaints();
    }

    private void initPaints() {
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int xPadding = Math.max(getPaddingLeft(), getPaddingStart());
        xPadding += Math.max(getPaddingRight(), getPaddingEnd());
        int bestWidth = (int) Utilities.convertToPx(getResources(), 96, TypedValue.COMPLEX_UNIT_DIP);
        bestWidth += xPadding;
        int bestHeight = (int) Utilities.convertToPx(getResources(), 48, TypedValue.COMPLEX_UNIT_DIP);
        bestHeight += getPaddingTop() + getPaddingBottom();
        int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int dWidth; //Measured width
        int dHeight; //Measured height

        int cWidth = bestWidth; //Desired width
        int cHeight = bestHeight; //Desired height

        if (measuredWidthMode == MeasureSpec.EXACTLY) {
            dWidth = measuredWidth;
        } else if (measuredWidthMode == MeasureSpec.AT_MOST) {
            dWidth = Math.min(cWidth, measuredWidth);
        } else {
            dWidth = cWidth;
        }

        if (measuredHeightMode == MeasureSpec.EXACTLY) {
            dHeight = measuredHeight;
        } else if (measuredHeightMode == MeasureSpec.AT_MOST) {
            dHeight = Math.min(cHeight, measuredHeight);
        } else {
            dHeight = cHeight;
        }
        setMeasuredDimension(dWidth, dHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int xStart = Math.max(getPaddingLeft(), getPaddingStart());
        int xPadding = xStart + Math.max(getPaddingRight(), getPaddingEnd());
        int width = getWidth() - xPadding;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int right = xStart + width;
        int yp = getPaddingTop();
        // width / 2 is integer division, so for an odd width the center rounds down before xStart
        // is added.
        float centerX = width / 2 + xStart;

        float ho = getPaddingTop() + height / 2;

        mBorderPath.rewind();

        mBorderPath.moveTo(right, yp + mBorderRadius);
        mBorderPath.rQuadTo(0, -mBorderRadius, -mBorderRadius, -mBorderRadius);
        mBorderPath.rLineTo(-(width - 2 * mBorderRadius), 0);
        mBorderPath.rQuadTo(-mBorderRadius, 0, -mBorderRadius, mBorderRadius);
        mBorderPath.rLineTo(0, height - 2 * mBorderRadius);
        mBorderPath.rQuadTo(0, mBorderRadius, mBorderRadius, mBorderRadius);
        mBorderPath.rLineTo(width - 2 * mBorderRadius, 0);
        mBorderPath.rQuadTo(mBorderRadius, 0, mBorderRadius, -mBorderRadius);
        mBorderPath.rLineTo(0, -(height - 2 * mBorderRadius));

        mBorderPath.close();

        // The signs are centered at one quarter and three quarters of the inner width.
        float minusQuadrant = centerX - width / 4;
        float plusQuadrant = centerX + width / 4;
        // Half-length of each sign stroke, the smaller of an eighth of the width and a quarter of
        // the height in integer math; for width 192 and height 96 both give 24, so each stroke is
        // 48px long.
        float lineLength = Math.min(width / 4 - width / 8, height / 2 - height / 4);
        if (mIsTouchingMinus) {
            canvas.drawRect(xStart, getPaddingTop(), centerX, getPaddingTop() + height, mHighlightPaint);
        }
        // Minus is one horizontal stroke; plus adds a vertical stroke through plusQuadrant.
        canvas.drawLine(minusQuadrant - lineLength, ho, minusQuadrant + lineLength, ho, mBorderPaint);


        if (mIsTouchingPlus) {
            canvas.drawRect(centerX, getPaddingTop(), xStart + width, getPaddingTop() + height, mHighlightPaint);
        }
        canvas.drawLine(plusQuadrant - lineLength, ho, plusQuadrant + lineLength, ho, mBorderPaint);
        canvas.drawLine(plusQuadrant, ho - lineLength, plusQuadrant, ho + lineLength, mBorderPaint);


        // The outline and center divider are drawn after the highlight so they stay visible over
        // it.
        canvas.drawPath(mBorderPath, mBorderPaint);

        canvas.drawLine(centerX, ho - height / 2, centerX, ho + height / 2, mBorderPaint);
    }

    /**
     * The halves are tested from x = 0: minus covers [0, w/2) and plus [w/2, w) for hit width w,
     * both reaching down to the hit height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null || !isClickable()) {
            return super.onTouchEvent(event);
        }
        Rect hitRect = new Rect();
        Rect minusRect = new Rect();
        Rect plusRect = new Rect();
        getHitRect(hitRect);
        minusRect.right = hitRect.width() / 2;
        minusRect.bottom = hitRect.height();
        plusRect.right = hitRect.width();
        plusRect.left = hitRect.width() / 2;
        plusRect.bottom = hitRect.height();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down always consumes the gesture, even when the point is in neither half, so
                // move and up events keep arriving.
                mIsTouchingMinus = minusRect.contains((int) event.getX(), (int) event.getY());
                mIsTouchingPlus = plusRect.contains((int) event.getX(), (int) event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Move can only clear a flag: once the finger leaves the pressed half, coming back
                // does not press it again.
                if (mIsTouchingMinus) {
                    mIsTouchingMinus = minusRect.contains((int) event.getX(), (int) event.getY());
                } else if (mIsTouchingPlus) {
                    mIsTouchingPlus = plusRect.contains((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouchingMinus = false;
                mIsTouchingPlus = false;
                break;
            case MotionEvent.ACTION_UP:
                // The index is stored before performClick so a listener reading wasLastClickedAdd
                // sees this tap. With no half still pressed, up falls through to the default
                // handling.
                if (mIsTouchingMinus || mIsTouchingPlus) {
                    if (mIsTouchingMinus) {
                        mLastClickedIndex = 0;
                    }
                    if (mIsTouchingPlus) {
                        mLastClickedIndex = 1;
                    }
                    mIsTouchingMinus = false;
                    mIsTouchingPlus = false;
                    invalidate();
                    performClick();
                    return true;
                }
        }
        // Cancel, move and an up with nothing pressed redraw here so a cleared highlight
        // disappears.
        invalidate();
        return super.onTouchEvent(event);
    }

    /**
     * True only when the latest completed tap was on the plus half.
     */
    public boolean wasLastClickedAdd() {
        return mLastClickedIndex == 1;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.state = mLastClickedIndex;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        mLastClickedIndex = savedState.state;
        super.onRestoreInstanceState(savedState.getSuperState());

    }

    /**
     * Parcelable holding the last pressed side with the superclass state.
     */
    static class SavedState extends BaseSavedState {
        int state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
