package com.mivirel.orbitsmarthome.program;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

public class DiscreteSlider extends View {
    private float mSliderStrokeWidth; //Width of the slider line
    private float mSliderY;          //The y location of the slider
    private float mSliderStartX;     //The starting x location of the slider, to calculate the slider line
    private float mSliderStopX;      //The ending x location of the slider, to calculate the slider line
    private float mCircleX;     //current x loc of the thumb
    private float mTickHeight;       //height of one y part of the tick marks
    private float mTickWidth;        //width of the tick marks
    private float mThumbCircleRadius;//Radius of the circle to use as the thumb
    private float mDefaultSidePadding;// Amount to pad the slider on the left and right

    private int mSliderBaseColor;
    private int mSliderFilledColor;
    private int mThumbCircleColor;
    private int mSliderValueTextColor;
    private int mSliderMinMaxTextColor;

    private int mTickCount; //Number of ticks to show (if 7, 6 "gaps")

    private int mMinSliderValue; //The lowest value allowed by the slider
    private int mMaxSliderValue; //The highest value allowed by the slider
    private float mCurrentSliderValue; //The current value set by the slider

    private float mSliderValueTextSize;
    private float mSliderMinMaxTextSize;

    private float mTouchHalfHeight; //Distance to expand the touchable area above and below the small grey line

    //For drawing text
    private String mNumberStringFormat;

    private Paint mStrokePaint; //Use this to draw the thin horizontal lines.
    private Paint mFillPaint; //Use this to draw the shapes and text.

    private OnSliderValueChangedListener mListener;

    public DiscreteSlider(Context context) {
        super(context);
        init();
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    public DiscreteSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttrs(context, attrs);
    }

    @TargetApi(21)
    public DiscreteSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        super(context, attrs, defStyleAttr, defStyle);
        parseAttrs(context, attrs);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        //Initialize standard values
        init();

        //Obtain the styled attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DiscreteSlider, 0, 0);
        try {
            //Read values from the XML attributes (by styleable index) and store to internal fields

            String numString = a.getString(15);
            if(numString != null) mNumberStringFormat = numString;
            mSliderBaseColor = a.getColor(0, mSliderBaseColor);
            mSliderFilledColor = a.getColor(1, mSliderFilledColor);
            mThumbCircleColor = a.getColor(2, mThumbCircleColor);
            mSliderValueTextColor = a.getColor(3, mSliderValueTextColor);
            mSliderMinMaxTextColor = a.getColor(4, mSliderMinMaxTextColor);
            mSliderValueTextSize = a.getDimension(5, mSliderValueTextSize);
            mSliderMinMaxTextSize = a.getDimension(6, mSliderMinMaxTextSize);
            mSliderStrokeWidth = a.getDimension(7, mSliderStrokeWidth);
            mTickWidth = a.getDimension(8, mTickWidth);
            mTickHeight = a.getDimension(9, mTickHeight);
            mThumbCircleRadius = a.getDimension(10, mThumbCircleRadius);
            // Min and max are read into locals and applied together through setMinMaxSliderValues,
            // so an XML range above the defaults (e.g. min 150, max 300) is not clamped against
            // the old max on the way in.
            int minSlider = a.getInteger(11, mMinSliderValue);
            int maxSlider = a.getInteger(12, mMaxSliderValue);
            int tickCount = a.getInteger(13, mTickCount);
            // The default is the value init() already set, so a missing attribute keeps the init()
            // value, snapped to a tick for the new range.
            int sliderValue = a.getInteger(14, getSliderValue());

            // Order matters: the range must be set before the tick count and value, since snapping
            // to a tick depends on both.
            setMinMaxSliderValues(minSlider, maxSlider);
            setTickCount(tickCount);
            setSliderValue(sliderValue);

        } finally {
            a.recycle();
        }
    }
    /**
     * Initialize properties of this class
     */
    private void init() {
        // Max is set before min: with both fields still 0, setting min 10 first would force it to
        // max - 1 = -1.
        setMaxSliderValue(100);
        setMinSliderValue(10);
        setTickCount(10);
        setSliderValue(50);
        mNumberStringFormat = "%d";
        mDefaultSidePadding = Utilities.convertToPx(getContext(), 15, TypedValue.COMPLEX_UNIT_DIP);
        mThumbCircleRadius = Utilities.convertToPx(getContext(), 5, TypedValue.COMPLEX_UNIT_DIP);
        mSliderStrokeWidth = Utilities.convertToPx(getContext(), 1, TypedValue.COMPLEX_UNIT_DIP);
        mTickWidth = mSliderStrokeWidth;
        mTickHeight = Utilities.convertToPx(getContext(), 6, TypedValue.COMPLEX_UNIT_DIP);
        mTouchHalfHeight = Utilities.convertToPx(getContext(), 24, TypedValue.COMPLEX_UNIT_DIP);

        // Text size is in SP so it follows the user's font scale, while the other sizes use DIP.
        mSliderMinMaxTextSize = mSliderValueTextSize = Utilities.convertToPx(getContext(), 15, TypedValue.COMPLEX_UNIT_SP);

        mSliderMinMaxTextColor = mSliderValueTextColor = Color.WHITE;
        mSliderFilledColor = mSliderBaseColor = mThumbCircleColor = Color.WHITE;

        mStrokePaint = new Paint();
        mStrokePaint.setColor(mSliderBaseColor);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mSliderStrokeWidth);

        mFillPaint = new Paint();
        mFillPaint.setColor(mThumbCircleColor);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setTextAlign(Paint.Align.CENTER);

        mFillPaint.setTextSize(mSliderValueTextSize);
    }

    public void setSliderValue(int value){
        // Kept so the listener fires only when the snapped value really changes; a drag within one
        // tick gap sends no callbacks.
        float oldValue = mCurrentSliderValue;
        //Handle bounds
        if(value < mMinSliderValue) {
            mCurrentSliderValue = mMinSliderValue;
        }else if(value > mMaxSliderValue){
            mCurrentSliderValue = mMaxSliderValue;
        }else{
            mCurrentSliderValue = value;
        }
        //Correct for to nearest mark on the slider
        mCurrentSliderValue = getNearestSliderValue((int)mCurrentSliderValue);
        if(mListener != null && mCurrentSliderValue != oldValue) {
            mListener.onDiscreteSliderChanged(getSliderValue());
        }

        //These will move the text and circle on the next draw()
        updateCircleXY();

        invalidate();//Make sure the text and circle are drawn in the proper location
    }

    /**
     *
     * @return the current value of the slider (to be used during draw() )
     */
    public int getSliderValue(){
        return Math.round(mCurrentSliderValue);
    }

    /**
     * Will return the value that is closest to a provided mark on the slider
     *
     * @param oldValue
     * @return the new value on the nearest mark on the slider
     */
    private int getNearestSliderValue(int oldValue){
        float valueRange = mMaxSliderValue - mMinSliderValue;
        // With the defaults (10..100, 10 ticks) the spacing is 90 / 9 = 10. A tick count of 1
        // divides by zero here.
        float tickSpacing = valueRange / (mTickCount-1);
        int adjustedValue = oldValue - mMinSliderValue;
        // The spacing is cut to an int, so a fractional spacing such as 90 / 7 ≈ 12.86 uses 12 for
        // the remainder and the whole steps.
        int adjustedPart = adjustedValue % (int)tickSpacing;

        float pct = adjustedPart / tickSpacing;
        int round = Math.round(pct);

        // Example with the defaults: 47 gives adjusted 37, whole steps 30, remainder 7, 7 / 10
        // rounds to 1, so 10 + 30 + 10 = 50.
        return mMinSliderValue + ((adjustedValue/(int)tickSpacing)*(int)tickSpacing) + (int)(round * tickSpacing);
    }

    /**
     * Set the maximum and minimum values allowed by the slider
     * @param min
     * @param max
     */
    public void setMinMaxSliderValues(int min, int max){
        // The bound that would clash is applied last, so the first setter does not clamp against a
        // value about to be replaced.
        if(min < mMaxSliderValue) {
            setMinSliderValue(min);
            setMaxSliderValue(max);
        }else{
            setMaxSliderValue(max);
            setMinSliderValue(min);
        }
    }

    /**
     * Set the highest value allowed by the slider
     *
     * @param max
     */
    public void setMaxSliderValue(int max){
        if(max <= mMinSliderValue){
            // Max always stays at least one above min, so the range divisor in updateCircleXY is
            // never zero.
            mMaxSliderValue = mMinSliderValue + 1;//This is the smallest allowed maximum
        }else {
            mMaxSliderValue = max;
        }
        //If value outside the new bounds, set slider to the appropriate end.
        if(mCurrentSliderValue > mMaxSliderValue){
            setSliderValue(mMaxSliderValue);
        }
        //Redraw circle
        updateCircleXY();
        invalidate();//Make sure the text and circle are drawn in the proper location
    }

    /**
     * Set the lowest value allowed by the slider
     *
     * @param min
     */
    public void setMinSliderValue(int min){
        if(min >=  mMaxSliderValue){
            // Min always stays at least one below max, matching the rule in setMaxSliderValue.
            mMinSliderValue = mMaxSliderValue - 1; //This is the largest allowed minimum
        }else {
            mMinSliderValue = min;
        }
        //If value outside the new bounds, set slider to the appropriate end.
        if(mCurrentSliderValue < mMinSliderValue){
            setSliderValue(mMinSliderValue);
        }
        //Redraw circle
        updateCircleXY();
        invalidate();
    }

    /**
     * Set how many tick marks will show on the slider
     *
     * @param count
     */
    public void setTickCount(int count){
        // Negative counts become 0, which draws no ticks. A count of 1 still makes the snapping
        // divide by zero.
        if(count < 0){
            mTickCount = 0;
        }else{
            mTickCount = count;
        }

        updateCircleXY();
        invalidate();

    }

    /**
     * Update the X value at which to draw the thumb.
     * Make sure to call this if the min/max value or the current value changes
     */
    private void updateCircleXY() {
        // Before the first onSizeChanged the start and stop are both 0, so the thumb sits at 0
        // until layout.
        float size = mSliderStopX - mSliderStartX;
        float percent = ((float)(getSliderValue() - mMinSliderValue)) / (float)(mMaxSliderValue - mMinSliderValue);
        mCircleX = mSliderStartX + (size * percent);
    }

    /**
     * Desired size is 150dp wide and tall enough for the texts and the thumb
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int)Utilities.convertToPx(getContext(), 150, TypedValue.COMPLEX_UNIT_DIP) + this.getPaddingRight() + this.getPaddingLeft();
        mFillPaint.setTextSize(mSliderValueTextSize);
        // Each text row is its glyph height (ascent is negative, so the sign flips) plus three
        // thumb radii of spacing.
        float tval1 = -(mFillPaint.ascent() + mFillPaint.descent()) + mThumbCircleRadius * 3;
        mFillPaint.setTextSize(mSliderMinMaxTextSize);
        float tval2 = -(mFillPaint.ascent() + mFillPaint.descent()) + mThumbCircleRadius * 3;
        int desiredHeight = (int)(tval1 + tval2) + (int)(6 * mThumbCircleRadius) + getPaddingTop() + getPaddingBottom(); //Desired size is text heights +thumb handle

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Take all the available width
            width = widthSize;
        } else {
            //Unlimited...
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = desiredHeight;
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST call this to store the measurements

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //Verify that the touch was near the line
                float down_x = event.getX();
                float down_y = event.getY();
                // A press only starts a drag inside the line's x span and within mTouchHalfHeight
                // above or below the line; other presses go to the default handling.
                if(down_x < mSliderStartX || down_x > mSliderStopX || down_y > mSliderY+mTouchHalfHeight || down_y < mSliderY - mTouchHalfHeight){
                    return super.onTouchEvent(event);
                }
                // Stops a scrolling parent from taking the gesture once the drag starts. The
                // missing break is on purpose, so the DOWN position also sets the value.
                getParent().requestDisallowInterceptTouchEvent(true);//Don't let the parent view guess our motives
            case MotionEvent.ACTION_MOVE://Update the setting using the touch event position
                float move_x = event.getX();
                int value = getValueFromX(move_x);
                setSliderValue(value);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if((w != oldw) || (h != oldh)){
            float height = h - this.getPaddingTop() - this.getPaddingBottom();
            mSliderStartX = this.getPaddingLeft() + mDefaultSidePadding;
            mSliderStopX = w - this.getPaddingRight() - mDefaultSidePadding;
            mSliderY = this.getPaddingTop() + (height / 2.0f);
            mFillPaint.setTextSize(mSliderValueTextSize);
            float tval1 = -(mFillPaint.ascent() + mFillPaint.descent()) + mThumbCircleRadius * 6;
            mFillPaint.setTextSize(mSliderMinMaxTextSize);
            float tval2 = -(mFillPaint.ascent() + mFillPaint.descent()) + mThumbCircleRadius * 6;

            // The line is moved off centre so that the taller of the two text rows gets more room;
            // each row uses six thumb radii here, twice the spacing used in onMeasure.
            if(mSliderValueTextSize > mSliderMinMaxTextSize){
                mSliderY += (tval1 + tval2) / 2.0f;
                mSliderY -= tval2;
            }else{
                mSliderY -= (tval1 + tval2) / 2.0f;
                mSliderY += tval1;
            }

            updateCircleXY();
        }
    }

    /**
     * Translate the X position of a touch event into a slider value to be set
     * @param x
     * @return value
     */
    private int getValueFromX(float x){
        // Casting to int cuts the fraction before setSliderValue snaps the result, so a drag
        // exactly between ticks can go to either one.
        return (int)((mMaxSliderValue - mMinSliderValue) * ((x - mSliderStartX) / (mSliderStopX - mSliderStartX))) + mMinSliderValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mStrokePaint.setColor(mSliderBaseColor);
        mStrokePaint.setStrokeWidth(mSliderStrokeWidth);
        canvas.drawLine(mSliderStartX, mSliderY, mSliderStopX, mSliderY, mStrokePaint);//Draw the large line that represents the seek bar, without the circle
        float size = mSliderStopX - mSliderStartX;//Space from one side of the slider line to the other
        //Draw a line for each tick mark
        mStrokePaint.setColor(mSliderBaseColor);
        mStrokePaint.setStrokeWidth(mTickWidth);
        for(int i = 0; i < mTickCount; i++){
            // With a single tick this divides 0 by 0, giving NaN, so that tick is not placed on
            // the line.
            float pct = (float)i/(float)(mTickCount-1);
            float thisX = (pct * size) + mSliderStartX;
            canvas.drawLine(thisX, mSliderY - (mTickHeight/2.0f), thisX, mSliderY + (mTickHeight/2.0f), mStrokePaint);
        }
        //Draw the circle(circleX, circleY), radius
        mFillPaint.setColor(mThumbCircleColor);
        canvas.drawCircle(mCircleX, mSliderY, mThumbCircleRadius, mFillPaint);

        //Draw the text for the above / below the circle
        String topSliderString = String.format(mNumberStringFormat, getSliderValue());
        mFillPaint.setTextAlign(Paint.Align.CENTER);
        mFillPaint.setColor(mSliderValueTextColor);
        mFillPaint.setTextSize(mSliderValueTextSize);
        // The value label sits three thumb radii above the line, centred on the thumb.
        float topStringY = mSliderY - 3*mThumbCircleRadius;
        canvas.drawText(topSliderString, mCircleX, topStringY, mFillPaint);

        String botStringLow = String.format(mNumberStringFormat, mMinSliderValue);
        String botStringHigh = String.format(mNumberStringFormat, mMaxSliderValue);
        mFillPaint.setTextAlign(Paint.Align.LEFT);
        mFillPaint.setTextSize(mSliderMinMaxTextSize);
        mFillPaint.setColor(mSliderMinMaxTextColor);
        // The min/max labels hang below the line: mSliderY plus the text height plus three radii
        // gives the baseline.
        float tval = mSliderY - (mFillPaint.ascent() + mFillPaint.descent()) + 3*mThumbCircleRadius;
        canvas.drawText(botStringLow, mSliderStartX, tval, mFillPaint);
        mFillPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(botStringHigh, mSliderStopX, tval, mFillPaint);
    }

    public void setOnSliderValueChangedListener(OnSliderValueChangedListener mListener) {
        this.mListener = mListener;
    }

    public int getSliderBaseColor() {
        return mSliderBaseColor;
    }

    public void setSliderBaseColor(int mSliderBaseColor) {
        this.mSliderBaseColor = mSliderBaseColor;
        invalidate();
    }

    public int getSliderFilledColor() {
        return mSliderFilledColor;
    }

    public void setSliderFilledColor(int mSliderFilledColor) {
        this.mSliderFilledColor = mSliderFilledColor;
        invalidate();
    }

    public int getThumbCircleColor() {
        return mThumbCircleColor;
    }

    public void setThumbCircleColor(int mThumbCircleColor) {
        this.mThumbCircleColor = mThumbCircleColor;
        invalidate();
    }

    public int getSliderValueTextColor() {
        return mSliderValueTextColor;
    }

    public void setSliderValueTextColor(int mSliderValueTextColor) {
        this.mSliderValueTextColor = mSliderValueTextColor;
        invalidate();
    }

    public int getSliderMinMaxTextColor() {
        return mSliderMinMaxTextColor;
    }

    public void setSliderMinMaxTextColor(int mSliderMinMaxTextColor) {
        this.mSliderMinMaxTextColor = mSliderMinMaxTextColor;
        invalidate();
    }

    public float getSliderValueTextSize() {
        return mSliderValueTextSize;
    }

    public void setSliderValueTextSize(float mSliderValueTextSize) {
        this.mSliderValueTextSize = mSliderValueTextSize;
        requestLayout();
        invalidate();
    }

    public float getSliderMinMaxTextSize() {
        return mSliderMinMaxTextSize;
    }

    public void setSliderMinMaxTextSize(float mSliderMinMaxTextSize) {
        this.mSliderMinMaxTextSize = mSliderMinMaxTextSize;
        requestLayout();
        invalidate();
    }

    public float getSliderStrokeWidth() {
        return mSliderStrokeWidth;
    }

    public void setSliderStrokeWidth(float mSliderStrokeWidth) {
        this.mSliderStrokeWidth = mSliderStrokeWidth;
        invalidate();
    }

    public float getTickWidth() {
        return mTickWidth;
    }

    public void setTickWidth(float mTickWidth) {
        this.mTickWidth = mTickWidth;
        invalidate();
    }

    public float getTickHeight() {
        return mTickHeight;
    }

    public void setTickHeight(float mTickHeight) {
        this.mTickHeight = mTickHeight;
        invalidate();
    }

    public float getThumbCircleRadius() {
        return mThumbCircleRadius;
    }

    public void setThumbCircleRadius(float mThumbCircleRadius) {
        this.mThumbCircleRadius = mThumbCircleRadius;
        requestLayout();
        invalidate();
    }

    public String getNumberStringFormat() {
        return mNumberStringFormat;
    }

    public void setNumberStringFormat(String numString) {
        // Only read at draw time, so the new format shows on the next redraw.
        mNumberStringFormat = numString;
    }

    public interface OnSliderValueChangedListener{
        void onDiscreteSliderChanged(int newValue);
    }
}
