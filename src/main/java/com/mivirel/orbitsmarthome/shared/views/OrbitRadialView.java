/*
 * Draws a row of equal-width, tappable segments inside a rounded white outline, one text label per
 * segment, with the chosen segment filled in a highlight color. Labels come from a string-array
 * attribute or from setLabels, and the sizes and paints set in the init methods are reused by
 * onMeasure and onDraw. A touch picks a segment on down, is dropped if the finger slides onto
 * another segment, and is committed on up, which stores mLastClickedIndex, redraws and calls the
 * OnItemSelectedListener. The chosen index survives view recreation through SavedState.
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
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

public class OrbitRadialView extends View {

    /**
     * Receives the index of the segment a completed tap ended on.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Segment pressed by the current gesture, or -1 when no press is pending; only ACTION_UP turns
     * it into a selection.
     */
    private int mCurrentTouchIndex = -1;
    /**
     * Index of the highlighted segment; starts at the first label and is what getSelectedItem and
     * the saved state report.
     */
    private int mLastClickedIndex = 0;
    private OnItemSelectedListener mSelectedListener = null;

    private Paint mBorderPaint;
    private Paint mHighlightPaint;
    private Path mBorderPath;
    private float mBorderThickness;
    private float mBorderRadius;

    private Paint mLabelPaint;
    private float mLabelPadding;
    private String[] mLabels;

    public OrbitRadialView(Context context) {
        super(context);
        init();
    }

    public OrbitRadialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OrbitRadialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public OrbitRadialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    /**
     * Converts dp defaults to pixels, e.g. a 4dp corner radius is 8px at density 2. Marks the view
     * clickable because onTouchEvent ignores events otherwise.
     */
    private void init() {
        setClickable(true);
        mLabels = new String[0];
        mBorderPaint = new Paint(Paint.DITHER_FLAG);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint = new Paint(Paint.DITHER_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_background));
        mLabelPaint = new Paint(Paint.DITHER_FLAG);
        mLabelPaint.setStyle(Paint.Style.FILL);
        mLabelPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_white));
        mLabelPaint.setTextSize(getResources().getDimension(R.dimen.text_subtitle));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setAntiAlias(true);
        mBorderPath = new Path();
        mBorderThickness = Utilities.convertToPx(getResources(), 1.5f, TypedValue.COMPLEX_UNIT_DIP);
        mBorderRadius = Utilities.convertToPx(getResources(), 4, TypedValue.COMPLEX_UNIT_DIP);
        mLabelPadding = Utilities.convertToPx(getResources(), 10, TypedValue.COMPLEX_UNIT_DIP);
        initPaints();
    }

    /**
     * Runs the defaults first so any attribute left out of XML keeps its default, then calls
     * initPaints again so the border stroke uses the thickness read here.
     */
    private void init(Context context, AttributeSet attrs) {
        init();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrbitRadialView, 0, 0);
        try {
            // attribute indices within R.styleable.OrbitRadialView
            mBorderThickness = a.getFloat(1, mBorderThickness);
            mBorderRadius = a.getFloat(2, mBorderRadius);
            mLabelPadding = a.getFloat(3, mLabelPadding);

            // A label array given in XML replaces the empty default; 0 means no resource was set.
            int labelResId = a.getResourceId(0, 0);
            if (labelResId != 0) {
                mLabels = context.getResources().getStringArray(labelResId);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading a value throws.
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
        // Takes the larger of absolute and relative padding on each side.
        int xPadding = Math.max(getPaddingLeft(), getPaddingStart());
        xPadding += Math.max(getPaddingRight(), getPaddingEnd());
        float largestTextWidth = 0;
        int labelCount = mLabels.length;
        for (String label : mLabels) {
            float textWidth = mLabelPaint.measureText(label) + mLabelPadding;
            if (textWidth > largestTextWidth) {
                largestTextWidth = textWidth;
            }
        }
        int bestWidth = (int) Math.max(labelCount * largestTextWidth, Utilities.convertToPx(getResources(), labelCount * 48.0f, TypedValue.COMPLEX_UNIT_DIP));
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

        // EXACTLY forces the parent's size, AT_MOST caps the desired size at it, and UNSPECIFIED
        // uses the desired size as is.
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

    /**
     * Segments are drawn first and the outline last, so the border strokes sit on top of the
     * highlight fill.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int xStart = Math.max(getPaddingLeft(), getPaddingStart());
        int xPadding = xStart + Math.max(getPaddingRight(), getPaddingEnd());
        int width = getWidth() - xPadding;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int right = xStart + width;
        int yp = getPaddingTop();
        float ho = getPaddingTop() + height / 2;
        // Rewinding lets the one Path be reused on every frame.
        mBorderPath.rewind();

        // Traces the outline counterclockwise from the right edge, one radius below the top: each
        // rQuadTo rounds a corner with its control point at the corner itself, and each rLineTo
        // runs a straight side of length minus two radii. With width 200, height 96 and radius 8
        // the top edge is 184px and each side 80px.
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

        int labelCount = mLabels.length;
        // Each label gets an equal share of the inner width; startLoc walks along the segment
        // centers, where the centered text is drawn.
        float labelWidth = (float) width / labelCount;
        float startLoc = labelWidth / 2;
        for (int i = 0; i < labelCount; i++) {
            if (mLastClickedIndex == i) {
                // The highlight is inset by half the stroke width on both sides so it stops at the
                // middle of the neighbouring divider lines.
                canvas.drawRect((mBorderThickness / 2) + (startLoc - labelWidth / 2), getPaddingTop(), startLoc + labelWidth / 2 - (mBorderThickness / 2), getPaddingTop() + height, mHighlightPaint);
            }
            canvas.drawText(mLabels[i], startLoc, 1.25f * ho, mLabelPaint);
            // A divider goes at the right edge of each segment but the last, whose right edge is
            // the outline.
            if (i != labelCount - 1) {
                canvas.drawLine(startLoc + (labelWidth / 2), ho - height / 2f, startLoc + (labelWidth / 2), ho + height / 2f, mBorderPaint);

            }
            startLoc += labelWidth;
        }

        canvas.drawPath(mBorderPath, mBorderPaint);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mSelectedListener = listener;
    }

    /**
     * Moves the highlight and redraws without calling the listener.
     */
    public void setSelectedItem(int index) {
        mLastClickedIndex = index;
        invalidate();
    }

    /**
     * Returns the label of the highlighted segment, so mLastClickedIndex must index into mLabels.
     */
    public String getSelectedItem() {
        return mLabels[mLastClickedIndex];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null || !isClickable()) {
            return super.onTouchEvent(event);
        }
        // testRect starts as all zeros and each loop pass moves its left to the previous right, so
        // one rect steps across the slots.
        Rect hitRect = new Rect();
        Rect testRect = new Rect();
        getHitRect(hitRect);
        testRect.bottom = hitRect.height();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < mLabels.length; i++) {
                    testRect.left = testRect.right;
                    testRect.right = testRect.left + hitRect.width() / mLabels.length;
                    // A down outside every slot returns false, so the view does not take the rest
                    // of the gesture.
                    if (testRect.contains((int) event.getX(), (int) event.getY())) {
                        mCurrentTouchIndex = i;
                        invalidate();
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < mLabels.length; i++) {
                    testRect.left = testRect.right;
                    testRect.right = testRect.left + hitRect.width() / mLabels.length;
                    if (testRect.contains((int) event.getX(), (int) event.getY())) {
                        // Sliding onto a different slot drops the pending press, so lifting there
                        // selects nothing.
                        if (mCurrentTouchIndex != i) {
                            mCurrentTouchIndex = -1;
                            invalidate();
                            return false;
                        }
                        return true;
                    }
                }
                // Moving outside all slots keeps the pending press.
                return true;
            case MotionEvent.ACTION_CANCEL:
                mCurrentTouchIndex = -1;
                break;
            case MotionEvent.ACTION_UP:
                // Without a pending press, ACTION_UP falls through to the redraw and default
                // handling below.
                if (mCurrentTouchIndex != -1) {
                    mLastClickedIndex = mCurrentTouchIndex;
                    mCurrentTouchIndex = -1;
                    invalidate();
                    if (mSelectedListener != null) {
                        mSelectedListener.onItemSelected(mLastClickedIndex);
                    }
                    return true;
                }
        }
        // Cancel and the other unhandled actions end here, after a redraw, in View's default touch
        // handling.
        invalidate();
        return super.onTouchEvent(event);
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
     * The highlighted index is left unchanged, so it must still point at a label in the new array.
     */
    public void setLabels(String[] labels) {
        mLabels = labels;
        invalidate();
    }

    /**
     * Returns the array the view draws from, not a copy.
     */
    public String[] getLabels() {
        return mLabels;
    }

    /**
     * Parcelable holding the selected index next to the superclass state.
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

        /**
         * Writes the parent state before the int, the same order the Parcel constructor reads them
         * back.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        /**
         * Lets the platform rebuild SavedState from a Parcel during restore.
         */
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
