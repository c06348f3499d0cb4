/*
 * Draws a cup made of two stacked truncated cones over a rounded base, fills it with water to a
 * volume clamped to 0–200, and lets touches set that volume. onMeasure keeps a fixed
 * height-to-width ratio. onSizeChanged turns the size into one base measurement, and from it
 * derives every corner, width, cone volume and cached marker height; onDraw paints only from those
 * fields, so the geometry is valid only after a size change. Volumes 0–100 fill the lower cone and
 * 100–200 the upper one, and volumeToY and yToVolume convert between volume and Y with cone-volume
 * formulas. mVolume changes only through setWaterVolume, which also notifies the listener.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

public class CupView extends View {

    /**
     * Height gained per unit of radius along the lower cone's side: 0.828 / ((0.485 − 0.18) / 2) ≈
     * 5.4295. The lower cone's tip therefore sits (bottom radius × this) below the bottom.
     */
    private static final float mBottomToMidSlope = 5.429508f;
    /**
     * Each ...Scalar is a fraction of mBaseMeasurement, the rim width. With base 1 the rim is 1.0
     * wide, the waist 0.485 and the bottom 0.18, and the upper and lower cones are 0.34 and 0.828
     * tall.
     */
    private static final float mTopEllipseHeightScalar = 0.01875f;
    private static final float mMarkerWidthScalar = 0.4f;
    private static final float mFixedMarkerWidthScalar = 0.35f;
    private static final float mBottomToMidScalar = 0.828f;
    private static final float mTopWidthScalar = 1.0f;
    private static final float mMidWidthScalar = 0.485f;
    private static final float mBottomWidthScalar = 0.18f;
    private static final float mMidToTopScalar = 0.34f;
    /**
     * Same ratio for the upper cone: 0.34 / ((1.0 − 0.485) / 2) ≈ 1.3204.
     */
    private static final float mMidToTopSlope = 1.3203884f;
    /**
     * Rim width in pixels; every length below is a multiple of it.
     */
    private float mBaseMeasurement;
    private RectF mRectF;
    private Path mPath;
    private Paint mBorderPaint, mWaterPaint, mTextPaint;
    private float mBottomWidth, mMidWidth, mTopWidth;
    /**
     * Fill level in 0–200; fractional while dragging.
     */
    private float mVolume;
    private float mBottomX;
    private float mBottomY;
    private float mMidX;
    private float mMidY;
    private float mTopX;
    private float mTopY;
    private float mCenterX;
    private float mTopEllipseHeight;
    private float mFixedMarkerWidth;
    private float mFixedMarkerX;
    private float mMarkerThickness;
    private float mDefaultPadding;
    private float mWaterPadding;
    private float mTextPadding;
    /**
     * Y of the water surface; onDraw clips the water to everything below it.
     */
    private float mWaterHeight;
    private int mBorderColor;
    private int mWaterColor;
    private int mMarkerColor;
    /**
     * Floored volume last reported, so the listener fires only when the whole number changes.
     */
    private int mLastVolume;
    /**
     * Volume in cubic pixels per unit, chosen in onSizeChanged so the lower cone holds exactly 100
     * units.
     */
    private float mVolumeScalar;
    private float mBottomToMid;
    /**
     * Volumes of the cone tips cut off below the bottom and below the waist. The formulas work on
     * whole cones and subtract these.
     */
    private float mBottomSubConeVolume;
    private float mTopSubConeVolume;
    /**
     * Y of the 200 level, the highest the surface can reach.
     */
    private float mTop200Y;

    private float mBorderWidth;
    /**
     * Scaled markers get labels and a width that follows the cup's width. The fixed numbered ones
     * are short labeled ticks, and the last list gives short unlabeled ticks.
     */
    private int[] mScaledLineNumList = new int[]{200, 175, 150, 125, 100, 75, 50, 25};
    private int[] mFixedLineNumList = new int[]{20, 15, 10, 5};
    private int[] mFixedLineList = new int[]{95, 90, 85, 80, 70, 65, 60, 55, 45, 40, 35, 30};
    /**
     * Marker Y per volume, filled in onSizeChanged for every entry of the three lists and read by
     * onDraw.
     */
    private SparseArray<Float> mMarkerHeights;
    private boolean mIsEditable;

    private CupGravity mGravity;
    private OnVolumeChangedListener mVolumeChangedListener;

    /**
     * Without attributes the volume stays 0, whereas inflation from XML defaults to 150.
     */
    public CupView(Context context) {
        super(context);
        init();
        initPaints();
    }

    public CupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // parseAttributes runs init itself, so the paints below are built from the attribute
        // values.
        parseAttributes(context, attrs);
        initPaints();
    }

    public CupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(context, attrs);
        initPaints();
    }

    /**
     * Clamps the volume to 0–200, moves the surface and redraws. Dragging from 150.2 to 150.9
     * reports nothing; reaching 151.0 reports 151.
     */
    public void setWaterVolume(float vol) {
        if (vol >= 200) {
            mVolume = 200;
        } else if (vol <= 0) {
            mVolume = 0;
        } else {
            mVolume = vol;
        }

        // Before the first layout this Y comes from zeroed geometry; onSizeChanged recomputes it.
        mWaterHeight = volumeToY(mVolume);
        invalidate();

        if (mVolumeChangedListener != null && mLastVolume != getWaterVolume()) {
            mVolumeChangedListener.onChanged(getWaterVolume());
        }
        mLastVolume = getWaterVolume();
    }

    /**
     * mVolume is never negative, so the cast and floor agree.
     */
    public int getWaterVolume() {
        return (int) Math.floor(mVolume);
    }

    /**
     * Defaults shared by every constructor: left gravity and editable unless attributes override
     * them.
     */
    private void init() {

        mBaseMeasurement = 1.0f;
        mDefaultPadding = Utilities.convertToPx(this.getResources(), 10, TypedValue.COMPLEX_UNIT_DIP);
        mPath = new Path();
        mRectF = new RectF();
        mMarkerHeights = new SparseArray<>();
        mBorderColor = ContextCompat.getColor(getContext(), R.color.white);
        mMarkerColor = ContextCompat.getColor(getContext(), R.color.cup_marker);
        mWaterColor = ContextCompat.getColor(getContext(), R.color.cup_water);
        mBorderWidth = Utilities.convertToPx(getContext(), 1.0f, TypedValue.COMPLEX_UNIT_DIP);
        mMarkerThickness = Utilities.convertToPx(getContext(), 1.0f, TypedValue.COMPLEX_UNIT_DIP);
        mGravity = CupGravity.left;
        mIsEditable = true;
    }

    protected void parseAttributes(Context context, AttributeSet attrs) {

        // Runs first so every attribute lookup below falls back to these defaults.
        init();
        // Parse attributes
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CupView, 0, 0);
        try {
            //Style attributes
            mIsEditable = a.getBoolean(R.styleable.CupView_cup_editable, mIsEditable);
            mBorderColor = a.getColor(R.styleable.CupView_cup_border_color, mBorderColor);
            mWaterColor = a.getColor(R.styleable.CupView_cup_water_color, mWaterColor);
            mMarkerColor = a.getColor(R.styleable.CupView_cup_marker_color, mMarkerColor);
            mBorderWidth = a.getDimension(R.styleable.CupView_cup_border_width, mBorderWidth);
            mMarkerThickness = a.getDimension(R.styleable.CupView_cup_marker_thickness, mMarkerThickness);
            // setWaterVolume runs here before any listener can be attached, so nothing is
            // notified.
            float waterVolume = a.getFloat(R.styleable.CupView_cup_water_volume, 150);
            setWaterVolume(waterVolume);
            int gravityInt = a.getInt(R.styleable.CupView_cup_gravity, 0);
            // The attribute integer indexes CupGravity by declaration order; values out of range
            // keep left.
            if (gravityInt >= 0 && gravityInt < CupGravity.values().length) {
                mGravity = CupGravity.values()[gravityInt];
            }
        } finally {
            //Cleanup TypedArray
            a.recycle();
        }
    }

    /**
     * Rebuilds all three paints from the current color and width fields; every setter calls this
     * so the change shows on the next draw.
     */
    protected void initPaints() {

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(mBorderColor);
        mWaterPaint = new Paint();
        mWaterPaint.setAntiAlias(true);
        mWaterPaint.setStyle(Paint.Style.FILL);
        mWaterPaint.setColor(mWaterColor);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mMarkerColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press counts only inside the cup outline. The first check is a bounding box from the
        // rim line to the base arc's lowest point. Next come the side lines via getCupWidthAtY,
        // then the base circle. Every move event sets the volume from the finger's Y, even outside
        // the outline, where yToVolume clamps to 0 or 200.
        if (mIsEditable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float y = event.getY();
                    float x = event.getX();
                    boolean result;
                    if (x < mTopX ||
                            x > mTopX + mTopWidth ||
                            y < mTopY ||
                            y > mBottomY + mBottomWidth / 2) {

                        result = super.onTouchEvent(event);
                    } else if (y < mBottomY &&
                            (x < mCenterX - (getCupWidthAtY(y) / 2) ||
                                    x > mCenterX + (getCupWidthAtY(y) / 2))) {

                        result = super.onTouchEvent(event);
                    } else if (y >= mBottomY && y <= mBottomY + mBottomWidth / 2 &&
                            Math.sqrt(Math.pow((double) (mCenterX - x), 2) + Math.pow((double) (mBottomY - y), 2)) > mBottomWidth / 2) {

                        result = super.onTouchEvent(event);
                    } else {

                        setWaterVolume(yToVolume(event.getY()));
                        result = true;
                    }
                    return result;
                case MotionEvent.ACTION_MOVE:
                    setWaterVolume(yToVolume(event.getY()));
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Total cup height (including half the bottom arc and half the top ellipse) over its width
        float heightOverWidthRatio = 1.2673751f / mTopWidthScalar;
        // 1.2673751 = 0.34 + 0.828 + 0.18/2 + 0.01875/2, the total height in base units. With no
        // constraints the view asks for 100dp wide by about 126.7dp tall.
        int desiredWidth = (int) Utilities.convertToPx(getContext(), 100, TypedValue.COMPLEX_UNIT_DIP);
        int desiredHeight = (int) (desiredWidth * heightOverWidthRatio);

        // Measure Width
        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Each mode pair either takes the given sizes or derives the free side from the ratio.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
            height = heightSize;
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            if (widthSize <= heightSize / heightOverWidthRatio) {

                // E.g. width EXACTLY 200 and height AT_MOST 300: 200 ≤ 300/1.267 ≈ 236.7, so the
                // height becomes 253.
                width = widthSize;
                height = (int) (width * heightOverWidthRatio);
            } else {

                // Height is the tighter limit; both given sizes are kept and onSizeChanged fits
                // the cup inside them.
                width = widthSize;
                height = heightSize;
            }
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
            //Can be whatever height you want
            width = widthSize;
            height = (int) (width * heightOverWidthRatio);
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY) {
            //Can't be bigger than...
            if (widthSize <= heightSize / heightOverWidthRatio) {

                width = widthSize;
                height = heightSize;
            } else {

                height = heightSize;
                width = (int) (height / heightOverWidthRatio);
            }
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            if (widthSize <= heightSize / heightOverWidthRatio) {
                width = widthSize;
                height = (int) (width * heightOverWidthRatio);
            } else {
                height = heightSize;
                width = (int) (height / heightOverWidthRatio);
            }
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED) {
            //Can't be bigger than...
            width = widthSize;
            height = (int) (width * heightOverWidthRatio);
        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.EXACTLY) {
            //Can be whatever width you want
            height = heightSize;
            width = (int) (height / heightOverWidthRatio);
        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = heightSize;
            width = (int) (height / heightOverWidthRatio);
        } else {
            //Be whatever you want
            width = desiredWidth;
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Geometry is recomputed only on a real size change.
        if (w != oldw || h != oldh) {

            // Usable area after the view's padding and mDefaultPadding on each side.
            int availableWidth = w - this.getPaddingLeft() - this.getPaddingRight() - (int) (2 * mDefaultPadding);
            int availableHeight = h - this.getPaddingBottom() - this.getPaddingTop() - (int) (2 * mDefaultPadding);
            // The base is the largest rim width that fits both limits. E.g. 200×300 usable gives
            // 200 ≤ 236.7, so the width decides and the base is 200.
            if (availableWidth <= availableHeight / 1.2673751f) {

                mBaseMeasurement = availableWidth;
            } else {

                mBaseMeasurement = availableHeight / 1.2673751f;
            }

            // Gravity takes 0, 1 or 2 halves of the leftover space: 0 keeps the cup at the start
            // edge, 1 centers it, and 2 pushes it to the far edge.
            float scaleX = 0.0f;
            float scaleY = 0.0f;
            switch (mGravity) {

                case left:
                    break;
                case right:
                    scaleX = 2.0f;
                    break;
                case top:
                    break;
                case bottom:
                    scaleY = 2.0f;
                    break;
                case center_horizontal:
                    scaleX = 1.0f;
                    break;
                case center_vertical:
                    scaleY = 1.0f;
                    break;
                case center:
                    scaleX = 1.0f;
                    scaleY = 1.0f;
                    break;
            }

            mBottomToMid = mBaseMeasurement * mBottomToMidScalar;
            float midToTop = mBaseMeasurement * mMidToTopScalar;
            mTopWidth = mBaseMeasurement * mTopWidthScalar;
            mMidWidth = mBaseMeasurement * mMidWidthScalar;
            mBottomWidth = mBaseMeasurement * mBottomWidthScalar;
            mTopEllipseHeight = mBaseMeasurement * mTopEllipseHeightScalar;
            mFixedMarkerWidth = mBottomWidth * mFixedMarkerWidthScalar;

            float cupHeight = mBaseMeasurement * 1.2673751f;
            // mTopY is the rim line, set half the rim ellipse below the padding so the ellipse's
            // top edge starts at the padding.
            mTopX = this.getPaddingLeft() + mDefaultPadding + (availableWidth - mTopWidth) * scaleX / 2;
            mCenterX = mTopX + (mTopWidth / 2);
            mTopY = this.getPaddingTop() + mDefaultPadding + (mTopEllipseHeight / 2) + (availableHeight - cupHeight) * scaleY / 2;
            // 0.2575 and 0.41 are (1 − 0.485)/2 and (1 − 0.18)/2, so the waist and bottom are
            // centered on mCenterX like the rim.
            mMidX = mTopX + mBaseMeasurement * 0.2575f;
            mMidY = mTopY + midToTop;
            mBottomX = mTopX + mBaseMeasurement * 0.41f;
            mBottomY = mMidY + mBottomToMid;
            mFixedMarkerX = mTopX + (mTopWidth * 0.5f) - (mFixedMarkerWidth * 0.5f);
            // Tip volume π r³·slope/3 is π r²·h/3 with tip height h = r·slope.
            mBottomSubConeVolume = (float) Math.PI * (float) Math.pow((mBottomWidth / 2), 3) * mBottomToMidSlope / 3.0f;
            mTopSubConeVolume = (float) Math.PI * (float) Math.pow((mMidWidth / 2), 3) * mMidToTopSlope / 3.0f;
            // The whole lower cone has height H = mBottomToMid + r·slope and volume π
            // H³/(3·slope²). Subtracting the tip leaves the frustum, and dividing by 100 makes it
            // 100 units.
            mVolumeScalar = (float) (Math.PI * Math.pow(mBottomToMid + (mBottomWidth / 2) * mBottomToMidSlope, 3) / 88.438675f - mBottomSubConeVolume) / 100.0f;
            // With base 1 the 200 level sits about 0.224 above the waist, below the rim at 0.34.
            mTop200Y = mMidY - getTopConeHeight(200);
            mWaterPadding = mMidWidth * 0.055f;
            mTextPadding = mMidWidth * 0.055f;

            // Marker Ys are cached only after all the geometry above is set, since volumeToY reads
            // it.
            for (int vol : mFixedLineList) {
                mMarkerHeights.put(vol, volumeToY(vol));
            }

            for (int vol : mFixedLineNumList) {
                mMarkerHeights.put(vol, volumeToY(vol));
            }

            for (int vol : mScaledLineNumList) {
                mMarkerHeights.put(vol, volumeToY(vol));
            }

            // Replaces the water Y that setWaterVolume may have computed before any size was
            // known.
            mWaterHeight = volumeToY(mVolume);

            mTextPaint.setTextSize(Utilities.convertToPx(this.getResources(), mTextPadding * 0.25f, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Water, clipped to the current water level
        canvas.save();
        // The clip keeps only the part of the water path below mWaterHeight, so the path can
        // always trace the whole cup. The clip's bottom is the base arc's lowest point.
        canvas.clipRect(mTopX, mWaterHeight, mTopX + mTopWidth, mBottomY + mBottomWidth / 2);
        mPath.reset();
        // The water outline is the cup outline pulled in by mWaterPadding at the sides and on the
        // base circle, leaving a gap inside the border stroke.
        mPath.moveTo(mTopX + mWaterPadding, mTopY);
        mPath.lineTo(mTopX + mTopWidth - mWaterPadding, mTopY);
        mPath.lineTo(mMidX + mMidWidth - mWaterPadding, mMidY);
        mRectF.set(mBottomX + mWaterPadding,
                mBottomY - mBottomWidth * 0.5f + mWaterPadding,
                mBottomX + mBottomWidth - mWaterPadding,
                mBottomY + mBottomWidth * 0.5f - mWaterPadding);
        // Sweeping 160° clockwise from 10° traces the lower part of the base circle from its right
        // side to its left.
        mPath.arcTo(mRectF, 10.0f, 160.0f);
        mPath.lineTo(mMidX + mWaterPadding, mMidY);
        mPath.lineTo(mTopX + mWaterPadding, mTopY);
        canvas.drawPath(mPath, mWaterPaint);
        canvas.restore();


        // Cup outline
        mPath.reset();
        // The rim ellipse is added as its own closed contour; the right side, base arc and left
        // side are then traced back to the rim's left end.
        mPath.moveTo(mTopX + mTopWidth, mTopY);
        mRectF.set(mTopX, mTopY - (mTopEllipseHeight * 0.5f), mTopX + mTopWidth, mTopY + (mTopEllipseHeight * 0.5f));
        mPath.addOval(mRectF, Path.Direction.CW);
        mPath.lineTo(mMidX + mMidWidth, mMidY);
        mRectF.set(mBottomX, mBottomY - (mBottomWidth * 0.5f), mBottomX + mBottomWidth, mBottomY + (mBottomWidth * 0.5f));
        mPath.arcTo(mRectF, 10.0f, 160.0f);
        mPath.lineTo(mMidX, mMidY);
        mPath.lineTo(mTopX, mTopY);
        // mBorderPaint is reused for the markers below, so the border color and width are set
        // again on every draw.
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        canvas.drawPath(mPath, mBorderPaint);

        mBorderPaint.setColor(mMarkerColor);
        mBorderPaint.setStrokeWidth(mMarkerThickness);

        // Fixed ticks share one x and width, centered on the cup.
        for (int vol : mFixedLineList) {
            float lineY = mMarkerHeights.get(vol);
            canvas.drawLine(mFixedMarkerX, lineY, mFixedMarkerX + mFixedMarkerWidth, lineY, mBorderPaint);
        }

        for (int vol : mFixedLineNumList) {
            float lineY = mMarkerHeights.get(vol);
            canvas.drawLine(mFixedMarkerX, lineY, mFixedMarkerX + mFixedMarkerWidth, lineY, mBorderPaint);
            // Half of ascent + descent is negative; subtracting it centers the label vertically on
            // the tick.
            float textY = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            canvas.drawText("" + vol, (mFixedMarkerX + mFixedMarkerWidth + mTextPadding), lineY - textY, mTextPaint);
        }

        for (int vol : mScaledLineNumList) {
            float lineY = mMarkerHeights.get(vol);
            // Scaled ticks span 40% of the cup's width at their height and stay centered.
            float scaledWidth = getCupWidthAtY(lineY) * mMarkerWidthScalar;
            float scaledX = mTopX + (mTopWidth * 0.5f) - (scaledWidth * 0.5f);
            canvas.drawLine(scaledX, lineY, scaledX + scaledWidth, lineY, mBorderPaint);
            float textY = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            canvas.drawText("" + vol, (scaledX + scaledWidth + mTextPadding), lineY - textY, mTextPaint);
        }
    }

    /**
     * Above 100, the surface rises from the waist by the upper cone's height; from 0 to 100, it
     * rises from the bottom by the lower cone's height. The result is clamped at 0 and 200.
     * Exactly 100 lands on the waist.
     */
    private float volumeToY(float volume) {

        float y;

        if (volume >= 200) {
            y = mTop200Y;
        } else if (volume > 100) {

            y = mMidY - getTopConeHeight(volume);
        } else if (volume == 100) {
            y = mMidY;
        } else if (volume > 0) {

            y = mBottomY - getBottomConeHeight(volume);
        } else {
            y = mBottomY;
        }
        return y;
    }

    /**
     * Height above the waist that holds (volume − 100) units. The tip volume is added to get a
     * whole cone, V = π h³/(3·slope²) is inverted, and the tip height is subtracted. Volumes up to
     * 100 give 0, and volumes above 200 give the 200 height.
     */
    private float getTopConeHeight(float volume) {
        float h;

        if(volume > 200) {

            h = getTopConeHeight(200);
        } else if (volume <= 100) {

            h = 0.0f;
        } else {

            float vol = getScaledVolume(volume - 100) + mTopSubConeVolume;
            // 1.66484... = 3 * mMidToTopSlope^2 / PI
            h = (float) Math.cbrt(1.6648488961437884 * vol) - (mMidWidth / 2) * mMidToTopSlope;
        }

        return h;
    }

    /**
     * Same inversion for the lower cone. At 100 the formula would give the full frustum height,
     * since mVolumeScalar was chosen that way; that case and anything above it return mBottomToMid
     * directly.
     */
    private float getBottomConeHeight(float volume) {

        float h;
        if (volume >= 100) {

            h = mBottomToMid;
        } else if (volume <= 0) {

            h = 0.0f;
        } else {
            float vol = getScaledVolume(volume) + mBottomSubConeVolume;
            // 28.15090... = 3 * mBottomToMidSlope^2 / PI
            h = (float) Math.cbrt(28.150904550181544 * vol) - (mBottomWidth / 2) * mBottomToMidSlope;
        }

        return h;
    }

    /**
     * Converts units to cubic pixels; getVolumeFromScaled undoes it.
     */
    private float getScaledVolume(float volume) {

        return volume * mVolumeScalar;
    }

    /**
     * Inverse of volumeToY: any Y at or above the 200 level gives 200, and any Y at or below the
     * bottom gives 0.
     */
    private float yToVolume(float y) {

        float tempVol;

        if (y <= mTop200Y) {
            tempVol = 200;
        } else if (y < mMidY) {
            tempVol = getTopConeVolume(y);
        } else if (y == mMidY) {
            tempVol = 100;
        } else if (y < mBottomY) {
            tempVol = getBottomConeVolume(y);
        } else {
            tempVol = 0;
        }
        return tempVol;
    }

    /**
     * Height above the waist plus the tip height gives a whole cone. Its volume minus the tip, in
     * units, is added to 100.
     */
    private float getTopConeVolume(float y) {
        float volume;
        if (y <= mTop200Y) {
            volume = 200;
        } else if (y >= mMidY) {
            volume = 100;
        } else {
            float val = (float) (mMidY - y + (mMidWidth / 2) * mMidToTopSlope);
            // 5.230277 = 3 * mMidToTopSlope^2
            volume = 100 + getVolumeFromScaled(((float) (Math.PI * Math.pow(val, 3)) / 5.230277f) - mTopSubConeVolume);
        }
        return volume;
    }


    /**
     * Same as getTopConeVolume for the lower cone, measured up from mBottomY and starting from 0.
     */
    private float getBottomConeVolume(float y) {
        float volume;
        if (y <= mMidY) {
            volume = 100;
        } else if (y >= mBottomY) {
            volume = 0;
        } else {
            float val = (float) (mBottomY - y + (mBottomWidth / 2) * mBottomToMidSlope);
            // 88.438675 = 3 * mBottomToMidSlope^2
            volume = getVolumeFromScaled(((float) (Math.PI * Math.pow(val, 3)) / 88.438675f) - mBottomSubConeVolume);
        }
        return volume;
    }

    private float getVolumeFromScaled(float vol) {
        return vol / mVolumeScalar;
    }

    /**
     * Gets the width of the cup at a given Y value
     *
     * @param y Y value
     * @return The width of the cup
     */
    private float getCupWidthAtY(float y) {
        // Interpolates linearly along each side. E.g. halfway from rim to waist the width is (1 +
        // 0.485)/2 of the base. Above the rim and below mBottomY it returns 0, so the base arc is
        // not covered.
        float width = 0.0f;

        if (y < mTopY) {
            //out of bounds
        } else if (y == mTopY) {
            width = mTopWidth;
        } else if (y < mMidY) {
            width = mTopWidth - (mTopWidth - mMidWidth) * ((y - mTopY) / (mMidY - mTopY));
        } else if (y == mMidY) {
            width = mMidWidth;
        } else if (y < mBottomY) {
            width = mMidWidth - (mMidWidth - mBottomWidth) * ((y - mMidY) / (mBottomY - mMidY));
        } else if (y == mBottomY) {
            width = mBottomWidth;
        }
        return width;
    }

    public void setEditable(boolean edit) {
        // Read on every touch event, so a change applies from the next event.
        mIsEditable = edit;
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    public void setWaterColor(int color) {
        mWaterColor = color;
        initPaints();
        invalidate();
    }

    public int getWaterColor() {
        return mWaterColor;
    }

    public void setCupBorderColor(int color) {
        mBorderColor = color;
        initPaints();
        invalidate();
    }

    public int getCupBorderColor() {
        return mBorderColor;
    }

    public void setMarkerColor(int color) {
        mMarkerColor = color;
        initPaints();
        invalidate();
    }

    public int getMarkerColor() {
        return mMarkerColor;
    }

    public void setCupBorderWidth(float width) {
        mBorderWidth = width;
        initPaints();
        invalidate();
    }

    public float getCupBorderWidth() {
        return mBorderWidth;
    }

    public void setCupMarkerThickness(float thickness) {
        mMarkerThickness = thickness;
        initPaints();
        invalidate();
    }

    public float getCupMarkerThickness() {
        return mMarkerThickness;
    }

    /**
     * Receives the floored volume from setWaterVolume.
     */
    public void setOnVolumeChangedListener(OnVolumeChangedListener listener) {

        mVolumeChangedListener = listener;
    }

    /**
     * parseAttributes maps the cup_gravity attribute's integer to these constants by declaration
     * order.
     */
    private enum CupGravity {
        left,
        right,
        top,
        bottom,
        center_horizontal,
        center_vertical,
        center
    }

    public interface OnVolumeChangedListener {
        void onChanged(int newVolume);
    }
}
