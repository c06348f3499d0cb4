/*
 * Draws one day as 24 hour rows, with a label column on the left and one coloured block per run,
 * and turns pinches into a new hour height and taps into click callbacks. The constructor fixes
 * the run list and keeps a parallel list of rectangles with one entry per run at the same index.
 * updateRunRects fills those rectangles during layout, onDraw paints from them and the tap handler
 * tests them, so drawing and hit testing always agree. A pinch changes mHourHeight and requests a
 * layout, onMeasure then resizes the view, and onLayout passes the gathered scale and focus to the
 * scale listener once the new size exists.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.OrbitMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A 24 hour timeline of one day with a block per watering run. Pinching changes the hour height
 * and tapping a block reports a click.
 */
public class CalendarDayView extends View {

    /**
     * Sizes are in dp and are converted to pixels once in init. A pinch keeps the hour height
     * between 28 and 240 dp, starting from 60 dp.
     */
    private static final float DEFAULT_HOUR_HEIGHT_DP = 60;
    private static final float MIN_HOUR_HEIGHT_DP = 28;
    private static final float MAX_HOUR_HEIGHT_DP = 240;
    private static final float LABEL_TEXT_SIZE_SP = 12;
    private static final float BLOCK_TEXT_SIZE_SP = 14;
    /**
     * 1440, the end minute given to a run whose end time reads earlier than its start.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;

    private final String[] mHourLabels;
    private final List<StackedWateringRunTime> mRunTimes;
    /**
     * Entry i is the block of mRunTimes entry i. This list is sized to runTimes.size() only once,
     * in the constructor, so the run list must not change size after construction.
     */
    private final List<RectF> mRunRects;

    /**
     * Height of one hour in pixels. Every vertical position derives from it, so any change needs a
     * new measure and layout.
     */
    private float mHourHeight;
    private float mMinHourHeight;
    private float mMaxHourHeight;
    private float mLabelWidth;
    private float mGap;
    private float mMinBlockHeight;

    private Paint mLabelPaint;
    private Paint mLinePaint;
    private Paint mBlockPaint;
    private Paint mBlockBorderPaint;
    private Paint mBlockTextPaint;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mTapDetector;

    // Scale gathered since the last layout, reported once the new height is laid out so the
    // scroll view can scroll into the taller content.
    private float mPendingScale = 1f;
    /**
     * Focus Y of the first scale step since the last layout. Later steps before that layout keep
     * this value.
     */
    private float mPendingFocusY;

    private OnScaleListener mOnScaleListener;
    private OnWateringDaySlotViewClickedListener mOnWateringDaySlotViewClickedListener;

    public CalendarDayView(Context context, String[] hourLabels, List<StackedWateringRunTime> runTimes) {
        super(context);
        mHourLabels = hourLabels;
        mRunTimes = runTimes;
        mRunRects = new ArrayList<>();
        // Placeholder rectangles that updateRunRects fills on each layout.
        for (int i = 0; i < runTimes.size(); i++) {
            mRunRects.add(new RectF());
        }
        init(context);
    }

    private void init(Context context) {
        mHourHeight = dpToPx(DEFAULT_HOUR_HEIGHT_DP);
        mMinHourHeight = dpToPx(MIN_HOUR_HEIGHT_DP);
        mMaxHourHeight = dpToPx(MAX_HOUR_HEIGHT_DP);
        // Spacing between the labels, the hour lines and the blocks. onMeasure asks for four of
        // these beyond the label column.
        mGap = dpToPx(8);
        // Gives a zero-length run a 4 dp block that can still be seen and tapped.
        mMinBlockHeight = dpToPx(4);

        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setColor(ContextCompat.getColor(context, R.color.text_white));
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.half_white));
        mLinePaint.setStrokeWidth(dpToPx(1));

        mBlockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlockPaint.setStyle(Paint.Style.FILL);

        mBlockBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlockBorderPaint.setStyle(Paint.Style.STROKE);
        mBlockBorderPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mBlockBorderPaint.setStrokeWidth(dpToPx(1));

        mBlockTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlockTextPaint.setColor(ContextCompat.getColor(context, R.color.text_white));
        mBlockTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, BLOCK_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));

        // The label column is as wide as the widest label, so right-aligned labels all end at the
        // same x.
        for (String label : mHourLabels) {
            mLabelWidth = Math.max(mLabelWidth, mLabelPaint.measureText(label));
        }

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: an hour height of 100 px with a factor of 1.5 becomes 150 px unless
                // that passes the max. scale is the ratio actually applied, so it is 1 once a
                // limit is reached.
                float hourHeight = OrbitMath.clamp(mHourHeight * detector.getScaleFactor(), mMinHourHeight, mMaxHourHeight);
                float scale = hourHeight / mHourHeight;
                // When the height is clamped at a limit, nothing is relaid out and no scale is
                // reported.
                if (scale != 1f) {
                    // A pending scale of 1 means nothing has happened since the last layout, so
                    // this is the gesture's first step.
                    if (mPendingScale == 1f) {
                        mPendingFocusY = detector.getFocusY();
                    }
                    // Steps multiply: 1.2 and then 1.25 before one layout give a pending scale of
                    // 1.5.
                    mPendingScale *= scale;
                    mHourHeight = hourHeight;
                    // requestLayout runs onMeasure again with the new height; invalidate repaints.
                    requestLayout();
                    invalidate();
                }
                return true;
            }
        });

        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here is required, or GestureDetector never reports onSingleTapUp.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The first rectangle that holds the tap wins. The callback carries no run, only
                // the fact that some run was tapped.
                for (RectF rect : mRunRects) {
                    if (rect.contains(e.getX(), e.getY())) {
                        if (mOnWateringDaySlotViewClickedListener != null) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                            mOnWateringDaySlotViewClickedListener.onWateringDaySlotViewClicked();
                        }
                        // A tap on a block is consumed even when no listener is set.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float getGridTop() {
        // Half a label line above the first hour line keeps the "12 AM" label inside the view.
        return getPaddingTop() + mLabelPaint.getTextSize() / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (getPaddingLeft() + mLabelWidth + mGap * 4 + getPaddingRight());
        // 24 rows plus half a label line above and below. At 60 dp and density 2, that is 2880 px
        // plus one text size and the padding.
        int desiredHeight = (int) (getGridTop() + 24 * mHourHeight + mLabelPaint.getTextSize() / 2 + getPaddingBottom());
        // resolveSize lets an exact or at-most spec from the parent override the desired size.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilt on every layout, because both the width and the hour height feed the rectangles.
        updateRunRects();
        if (mPendingScale != 1f) {
            float scale = mPendingScale;
            // Reset before calling out, so a layout that the listener triggers does not report the
            // same scale again.
            mPendingScale = 1f;
            if (mOnScaleListener != null) {
                mOnScaleListener.onScale(scale, mPendingFocusY, this);
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float gridTop = getGridTop();
        float lineLeft = getPaddingLeft() + mLabelWidth + mGap;
        float right = getWidth() - getPaddingRight();
        float labelX = getPaddingLeft() + mLabelWidth;
        // ascent is negative, so this moves the baseline down by half the text height and centres
        // each label on its line.
        float labelOffsetY = -(mLabelPaint.ascent() + mLabelPaint.descent()) / 2;

        // Hour lines with their labels, plus the closing line at midnight
        for (int hour = 0; hour <= 24; hour++) {
            float y = gridTop + hour * mHourHeight;
            canvas.drawLine(lineLeft, y, right, y, mLinePaint);
            // Only hours 0 to 23 get labels. The line at hour 24 closes the grid without one.
            if (hour < mHourLabels.length && hour < 24) {
                canvas.drawText(mHourLabels[hour], labelX, y + labelOffsetY, mLabelPaint);
            }
        }

        float textPadding = mGap / 2;
        for (int i = 0; i < mRunTimes.size(); i++) {
            StackedWateringRunTime runTime = mRunTimes.get(i);
            RectF rect = mRunRects.get(i);

            mBlockPaint.setColor(ContextCompat.getColor(getContext(), getColorId(runTime)));
            canvas.drawRect(rect, mBlockPaint);
            // The border is drawn after the fill so it stays on top.
            canvas.drawRect(rect, mBlockBorderPaint);

            canvas.save();
            // The clip keeps a title inside its block when the block is short or narrow.
            canvas.clipRect(rect);
            // Uses whichever baseline is higher. A tall block gets its title near the top; a block
            // shorter than the text gets a centred title that the clip trims.
            float baseline = Math.min(rect.top + textPadding - mBlockTextPaint.ascent(),
                    rect.centerY() - (mBlockTextPaint.ascent() + mBlockTextPaint.descent()) / 2);
            canvas.drawText(getRunTitle(runTime), rect.left + textPadding, baseline, mBlockTextPaint);
            canvas.restore();
        }
    }

    /**
     * Places one block per run; used for drawing and for finding the tapped run.
     */
    private void updateRunRects() {
        float gridTop = getGridTop();
        // Blocks start one gap to the right of where the hour lines begin, so the line stubs stay
        // visible beside each block.
        float blockLeft = getPaddingLeft() + mLabelWidth + mGap * 2;
        float right = getWidth() - getPaddingRight();
        for (int i = 0; i < mRunTimes.size(); i++) {
            StackedWateringRunTime runTime = mRunTimes.get(i);

            // Runs are already cropped to this day, so the wall clock times place them.
            float startMinute = runTime.getStartTime().getMillisOfDay() / 60000f;
            float endMinute = runTime.getEndTime().getMillisOfDay() / 60000f;
            if (endMinute < startMinute) {
                // A run ending at midnight reads 0, so it is stretched to the bottom line.
                endMinute = MINUTES_PER_DAY;
            }

            // A start of 390 min with 120 px hours gives gridTop + 6.5 × 120 = gridTop + 780.
            float top = gridTop + startMinute / 60f * mHourHeight;
            // Enforces mMinBlockHeight even when start equals end.
            float bottom = Math.max(gridTop + endMinute / 60f * mHourHeight, top + mMinBlockHeight);
            mRunRects.get(i).set(blockLeft, top, right, bottom);
        }
    }

    private String getRunTitle(StackedWateringRunTime runTime) {
        // The start time in the device locale, such as "6:30 AM".
        String time = runTime.getStartTime().toString("h:mm a", Locale.getDefault());
        String title;
        if (runTime.isSmart()) {
            title = getResources().getString(R.string.calendar_detail_header_smart);
        } else {
            String letter = runTime.getActiveLetter();
            // The header format gets the upper-cased letter, or the manual program text when there
            // is no letter, followed by the program name.
            title = String.format(getResources().getString(R.string.calendar_detail_header),
                    letter != null ? letter.toUpperCase(Locale.getDefault()) : getResources().getString(R.string.calendar_manual_program),
                    runTime.getProgram().getName());
        }
        // Two spaces separate the header from the time.
        return title + "  " + time;
    }

    // Same colours as the day detail headers and the month dots.
    private int getColorId(StackedWateringRunTime runTime) {
        // Smart runs are blue. Letters a to c have their own colours, d to f share blue, and any
        // other letter or no letter stays gray.
        if (runTime.isSmart()) {
            return R.color.blue_background;
        }
        String letter = runTime.getActiveLetter();
        int colorId = R.color.gray_background;
        if (letter != null) {
            // Lower-casing with Locale.US keeps the match independent of the device language.
            switch (letter.toLowerCase(Locale.US)) {
                case "a":
                    colorId = R.color.green_button_background;
                    break;
                case "b":
                    colorId = R.color.red_button_background;
                    break;
                case "c":
                    colorId = R.color.yellow_button_background;
                    break;
                case "d":
                case "e":
                case "f":
                    colorId = R.color.blue_background;
                    break;
            }
        }
        return colorId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // Keeps the scroll view and the pagers from taking over a pinch.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        return true;
    }

    public void setOnScaleListener(OnScaleListener onScaleListener) {
        // May be null; onLayout checks before calling.
        mOnScaleListener = onScaleListener;
    }

    public void setOnWateringDaySlotViewClickedListener(OnWateringDaySlotViewClickedListener onWateringDaySlotViewClickedListener) {
        mOnWateringDaySlotViewClickedListener = onWateringDaySlotViewClickedListener;
    }

    public interface OnScaleListener {
        /**
         * @param nonMatrixSpan the factor the hour height changed by
         * @param initialSpan   the pinch focus in this view's coordinates, before the change
         */
        void onScale(float nonMatrixSpan, float initialSpan, CalendarDayView calendarDayView);
    }

    public interface OnWateringDaySlotViewClickedListener {
        void onWateringDaySlotViewClicked();
    }
}
