/*
 * Draws a filled sun circle ringed by alternating long and short rays, all scaled by a sun amount
 * from 0 to 1 that stands for a share of 24 hours. onSizeChanged fixes the centre and the radius
 * range from the view's smaller side. setSunAmount and setHoursSun change the amount, and onDraw
 * recomputes the ray lengths and positions on each frame. snapAmount rounds the amount to halves,
 * and getIntSunAmount turns it back into whole hours.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.sun;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

public class SunView extends View {

    private Paint mSunPaint;
    private Paint mRayPaint;
    /**
     * Current circle radius, interpolated between mMinSunRadius and mMaxSunRadius by the amount;
     * only setSunRadius writes it.
     */
    private float mSunRadius;
    private float mMaxSunRadius;
    private float mMinSunRadius;
    /**
     * Share of a full day of sun; setHoursSun clamps it to 0..1, while setSunAmount stores
     * whatever it is given.
     */
    private float mSunAmount;
    private float mSunVerticalOffset;
    private float mSunHorizontalOffset;
    /**
     * Gap in pixels between the circle's edge and the point where every ray starts.
     */
    private float mStartRayOffset;

    /**
     * The ray count is split into two sets that are drawn alternately around the circle; see
     * setRayCount.
     */
    private int mShortRays;
    private int mLongRays;

    /**
     * Snap steps per unit of amount: 2 gives the positions 0, 0.5 and 1.
     */
    private static final float SNAP_AMOUNT = 2;

    /**
     * Each constructor runs init so that the paints and ray counts exist before the first draw.
     */
    public SunView(Context context) {
        super(context);
        init();
    }

    public SunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SunView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 32 rays split into 16 long and 16 short.
        setRayCount(32);
        mSunAmount = 1f;

        mSunPaint = new Paint();
        mSunPaint.setStyle(Paint.Style.FILL);
        mSunPaint.setAntiAlias(true);
        mSunPaint.setColor(ContextCompat.getColor(getContext(), R.color.sun_yellow));

        mRayPaint = new Paint();
        mRayPaint.setStyle(Paint.Style.STROKE);
        mRayPaint.setAntiAlias(true);
        mRayPaint.setColor(ContextCompat.getColor(getContext(), R.color.sun_yellow));
        mRayPaint.setStrokeWidth(
                Utilities.convertToPx(getContext(), 3, TypedValue.COMPLEX_UNIT_DIP));

        mStartRayOffset = Utilities.convertToPx(getResources(), 7, TypedValue.COMPLEX_UNIT_DIP);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SunView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Updates the radius immediately, unlike setHoursSun and snapAmount, which change only the
     * amount.
     */
    public void setSunAmount(float sunAmount) {
        mSunAmount = sunAmount;
        setSunRadius(sunAmount);
        invalidate();
    }

    private void setRayCount(int rayCount) {
        // An odd count gives the extra ray to the short set, e.g. 33 rays become 17 short and 16
        // long.
        mShortRays = rayCount % 2 == 1 ? rayCount / 2 + 1 : rayCount / 2;
        mLongRays = rayCount / 2;
    }

    /**
     * Floors to whole hours, e.g. 0.5 gives 12 and 0.99 gives 23; only exactly 1 reaches 24.
     */
    public int getIntSunAmount() {
        return (int) Math.floor(mSunAmount * 24);
    }

    public float getSunAmount() {
        return mSunAmount;
    }

    /**
     * Clamps to 0..1 and snaps partial days to halves, e.g. 6 hours gives 0.25, which rounds to
     * 0.5; the radius is not recomputed here, so it changes on the next onSizeChanged or
     * setSunAmount.
     */
    public void setHoursSun(int hoursSun) {
        if (hoursSun <= 0)
            mSunAmount = 0f;
        else if (hoursSun >= 24)
            mSunAmount = 1f;
        else
            mSunAmount = snapAmount((float) hoursSun / 24f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius range comes from the smaller side, e.g. a 400 by 300 view gives a minimum of
        // 34.5 px and a maximum of 75 px (diameters of 23% and 50% of 300), centred at (200, 150).
        float minDimension = Math.min(w, h);
        mMinSunRadius = minDimension * 0.23f * 0.5f;
        mMaxSunRadius = minDimension * 0.50f * 0.5f;
        setSunRadius(mSunAmount);
        mSunVerticalOffset = h / 2f;
        mSunHorizontalOffset = w / 2f;
    }

    private void setSunRadius(float sunAmount) {
        mSunRadius = mMinSunRadius + (mMaxSunRadius - mMinSunRadius) * sunAmount;
    }

    public float snapAmount(float amount) {
        // Math.round returns an int, so dividing by the float constant gives multiples of 0.5: 0.3
        // rounds to 0.5 and 0.2 to 0.
        mSunAmount = Math.round(amount * SNAP_AMOUNT) / SNAP_AMOUNT;
        invalidate();
        return mSunAmount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mSunHorizontalOffset, mSunVerticalOffset,
                mSunRadius, mSunPaint);

        // Rays grow with the amount: each has a base of a quarter of the minimum radius, plus 1.5
        // dp per hour for long rays and 0.5 dp per hour for short ones, so a full day adds 36 dp
        // and 12 dp.
        float longRayLength = 0.25f * mMinSunRadius
                + Utilities.convertToPx(getResources(), 1.5f, TypedValue.COMPLEX_UNIT_DIP)
                * ((mSunAmount) * 24);
        float shortRayLength = 0.25f * mMinSunRadius
                + Utilities.convertToPx(getResources(), 0.5f, TypedValue.COMPLEX_UNIT_DIP)
                * ((mSunAmount) * 24);

        // All rays start at the same distance outside the circle, so their inner ends move outward
        // as the sun grows.
        float startPointLength = mSunRadius + mStartRayOffset;
        float endPointLength = startPointLength + longRayLength;

        for (int over = 0; over < mLongRays; over++) {
            // Long rays are evenly spaced, starting at angle 0, which points right of the centre.
            float rayOrientation = (float) (2 * Math.PI * over / mLongRays);
            float startPointX = mSunHorizontalOffset + (float) Math.cos(rayOrientation) * startPointLength;
            float startPointY = mSunVerticalOffset + (float) Math.sin(rayOrientation) * startPointLength;
            float endPointX = mSunHorizontalOffset + (float) Math.cos(rayOrientation) * endPointLength;
            float endPointY = mSunVerticalOffset + (float) Math.sin(rayOrientation) * endPointLength;

            canvas.drawLine(startPointX, startPointY, endPointX, endPointY, mRayPaint);
        }

        // draw short rays
        endPointLength = startPointLength + shortRayLength;
        for (int over = 0; over < mShortRays; over++) {
            float rayOrientation = (float) (2 * Math.PI * over / mShortRays -
                    Math.PI / mShortRays); // offset short rays by half the spacing between rays
            float startPointX = mSunHorizontalOffset + (float) Math.cos(rayOrientation) * startPointLength;
            float startPointY = mSunVerticalOffset + (float) Math.sin(rayOrientation) * startPointLength;
            float endPointX = mSunHorizontalOffset + (float) Math.cos(rayOrientation) * endPointLength;
            float endPointY = mSunVerticalOffset + (float) Math.sin(rayOrientation) * endPointLength;

            canvas.drawLine(startPointX, startPointY, endPointX, endPointY, mRayPaint);
        }
    }
}
