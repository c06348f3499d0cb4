/*
 * Draws one calendar cell: the day-of-month number in the content area and, below it, a centered
 * row of filled circles with a white outline, one per watering program code. The constructor reads
 * the day, text color and text size from XML attributes before building the paints, because
 * initPaints reads mTextColor and mTextSize. Circle size and positions depend on the content size
 * and on how many programs are set, so they are recomputed in both onSizeChanged and
 * setWateringProgram. setDayOfMonth with 0 also clears the programs, and a day below 1 draws no
 * number.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CalendarDaySlotView extends View {

    /**
     * Program codes accepted by setWateringProgram; each one selects a circle color in
     * getWateringProgramPaint.
     */
    public static final int PROGRAM_A = 0, PROGRAM_B = 1, PROGRAM_C = 2, PROGRAM_SMART = 3;
    @IntDef({PROGRAM_A, PROGRAM_B, PROGRAM_C, PROGRAM_SMART})
    @Retention(RetentionPolicy.SOURCE)
    @interface WateringProgram {
    }

    private float mTextSize;
    /**
     * A day of 0 is the empty-cell value: no number is drawn, and setDayOfMonth(0) also clears the
     * circles.
     */
    private int mDayOfMonth = 0, mTextColor;
    private float mWidth, mHeight, mXPad, mYPad;
    private float mStrokeWidth, mCircleRadius, mCircleCenterX, mCircleCenterY, mCircleWidthWithPadding;
    private Paint mTextPaint, mACirclePaint, mBCirclePaint, mCCirclePaint, mStrokePaint, mSmartCirclePaint;
    @WateringProgram
    private int[] mWateringPrograms = new int[0];

    public CalendarDaySlotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load attributes
        parseAttributes(context, attrs);

        // Init non inflatable values
        init();

        initPaints(context);
    }

    private void init() {
        // Read once here and used only for spacing and radius in
        // calculateProgramWateringCircleValues.
        mStrokeWidth = getContext().getResources().getDimension(R.dimen.program_watering_circle_stroke);
    }

    private void initPaints(Context context) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mACirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mACirclePaint.setStyle(Paint.Style.FILL);
        mACirclePaint.setColor(ContextCompat.getColor(context, R.color.green_button_background));

        mBCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBCirclePaint.setStyle(Paint.Style.FILL);
        mBCirclePaint.setColor(ContextCompat.getColor(context, R.color.red_button_background));

        mCCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCCirclePaint.setStyle(Paint.Style.FILL);
        mCCirclePaint.setColor(ContextCompat.getColor(context, R.color.yellow_button_background));

        mSmartCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmartCirclePaint.setStyle(Paint.Style.FILL);
        mSmartCirclePaint.setColor(ContextCompat.getColor(context, R.color.blue_background));

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(ContextCompat.getColor(context, R.color.white));
    }

    protected void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CalendarDaySlotView, 0, 0);

        try {
            // Styleable indices: day of month, text color, text size
            mDayOfMonth = a.getInt(0, mDayOfMonth);
            mTextColor = a.getColor(1, mTextColor);
            mTextSize = a.getDimension(2, mTextSize);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Draw day text
        canvas.drawText(getDateString(), getPaddingLeft() + mWidth / 2, getPaddingTop() + mHeight / 2, mTextPaint);

        // Draw watering circles
        float runningCircleCenterX = mCircleCenterX;
        // Circles start at mCircleCenterX and step right by one diameter plus two stroke widths.
        // Each one is filled with its program color, then outlined with the white stroke paint at
        // the same center and radius.
        for (int wateringProgram : mWateringPrograms) {
            canvas.drawCircle(runningCircleCenterX, mCircleCenterY, mCircleRadius, getWateringProgramPaint(wateringProgram));
            canvas.drawCircle(runningCircleCenterX, mCircleCenterY, mCircleRadius, mStrokePaint);
            runningCircleCenterX += mCircleWidthWithPadding;
        }
    }

    // This switch is used as an easy method to validate watering program input
    private Paint getWateringProgramPaint(@WateringProgram int wateringProgram) {
        // Any code other than the four constants falls through to a new default Paint, so it is
        // drawn in Paint's default color rather than failing.
        Paint paint;

        switch (wateringProgram) {
            case PROGRAM_A:
                paint = mACirclePaint;
                break;
            case PROGRAM_B:
                paint = mBCirclePaint;
                break;
            case PROGRAM_C:
                paint = mCCirclePaint;
                break;
            case PROGRAM_SMART:
                paint = mSmartCirclePaint;
                break;
            default:
                paint = new Paint();
                break;
        }

        return paint;
    }

    // Setup values which depend on the view having a width / height
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Total horizontal and vertical padding, kept so onMeasure can add it to the minimum size.
        mXPad = (float) (getPaddingLeft() + getPaddingRight());
        mYPad = (float) (getPaddingTop() + getPaddingBottom());
        // mWidth and mHeight are the content area inside the padding; every drawing position is
        // derived from them.
        mWidth = getWidth() - mXPad;
        mHeight = getHeight() - mYPad;

        calculateProgramWateringCircleValues();
    }

    /**
     * The radius is the smaller of two values: an eighth of the width left after eight stroke
     * widths, and a quarter of the height. With mWidth 160, stroke 2 and mHeight 100 it is min(18,
     * 25) = 18.
     */
    private void calculateProgramWateringCircleValues() {
        // Divide the available width into 8 sections, leaving room for the stroke
        mCircleRadius = Math.min((mWidth - mStrokeWidth * 8) / 8, mHeight / 4);
        // In that example each step is 18 * 2 + 2 * 2 = 40. The first center is a quarter of the
        // width minus one radius-plus-stroke, shifted right by one radius-plus-stroke for each
        // program fewer than four. Four programs give centers 20, 60, 100, 140 and two give 60,
        // 100; both groups are centered on 80, the middle of 160.
        mCircleWidthWithPadding = mCircleRadius * 2 + mStrokeWidth * 2;
        // For each missing watering program we must add an additional opening so the entire group of
        // watering circles remains centered
        mCircleCenterX = getPaddingLeft() + (mWidth / 4 - (mCircleRadius + mStrokeWidth)
                + (4 - mWateringPrograms.length) * (mCircleRadius + mStrokeWidth));
        // Circles sit on the line three quarters down the content height, below the day number;
        // capping the radius at a quarter of the height keeps each circle above the bottom of the
        // content.
        mCircleCenterY = getPaddingTop() + (mHeight / 2 + mHeight / 4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 44dp is the minimum recommended size for a touch target
        // We give 2.25 lines of padding so the text is not flush with the side
        int minh = (int) Math.max(Utilities.convertToPx(getResources(), 44, TypedValue.COMPLEX_UNIT_DIP), 2.25 * getTextSize() + mYPad);
        // Each minimum is the larger of 44dp and 2.25 times the text size plus padding. mXPad and
        // mYPad stay zero until the first onSizeChanged, so the first measure counts no padding.
        int minw = (int) Math.max(Utilities.convertToPx(getResources(), 44, TypedValue.COMPLEX_UNIT_DIP), 2.25 * getTextSize() + mXPad);
        // resolveSizeAndState uses the minimum when the spec is unspecified, caps it at an at-most
        // size, and takes an exact size as given.
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);
        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    private String getDateString() {
        // Days below 1 give an empty string, so 0 or a negative day draws a blank cell.
        return mDayOfMonth < 1 ? "" : String.valueOf(mDayOfMonth);
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        mDayOfMonth = dayOfMonth;
        // Clearing to day 0 also empties the circles through the no-argument varargs call, which
        // recomputes the centering for zero programs; other days keep their programs.
        if (dayOfMonth == 0) {
            setWateringProgram();
        }
        invalidate();
    }

    public float getTextSize() {
        // Reads from the paint, which is the value that drawing and onMeasure use.
        return mTextPaint.getTextSize();
    }

    public void setTextSize(float textSize) {
        // mTextSize is kept in step with the paint because setTextColor rebuilds every paint from
        // the fields.
        mTextSize = textSize;
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        // Rebuilding all paints picks up the new color, and the text size survives because it is
        // read back from mTextSize.
        initPaints(getContext());
        invalidate();
    }

    public void setWateringProgram(@WateringProgram int... wateringPrograms) {
        // The varargs array is stored as passed. Circle values are recomputed because centering
        // depends on the count; before the first layout mWidth and mHeight are still zero, so
        // onSizeChanged sets these values again.
        mWateringPrograms = wateringPrograms;
        calculateProgramWateringCircleValues();
        invalidate();
    }
}
