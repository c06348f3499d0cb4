/*
 * Draws a horizontal slider whose value runs from 0 to 1. The slider is a thin rounded track
 * painted in two colors, split at the value, with a stroked circular handle on top. Touch input
 * maps the finger's x through normalizedFromX into setSliderValue, which clamps the value, redraws
 * and notifies the change listener. The release listener fires only on ACTION_UP. xFromNormalized
 * is the one mapping used by drawing and by getLeftBarX/getRightBarX, so the handle centre, the
 * color split and anything placed from the bar positions line up.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.shared.OrbitMath;

/**
 * A view that displays a slider
 * <p>
 * The slider has two halves (a left and an right half)
 * The handle to drag is a circle
 * <p>
 */
public class FunSlider extends View
{

    public interface OnFunSliderChangeListener
    {
        void onValueChanged(FunSlider funSlider, float sliderValue, boolean fromUser);
    }

    public interface OnFunSliderReleasedListener
    {
        void onReleased(FunSlider funSlider, float sliderValue);
    }

    private Paint mSliderPaint; // shared paint for the track and the handle

    private Path mTrackPath;
    private RectF mTrackRectF;

    /**
     * Set only in init (to 0) and in setSliderValue, which passes it through OrbitMath.clamp with
     * bounds 0 and 1.
     */
    private float mSliderValue;
    private OnFunSliderChangeListener mOnFunSliderChangeListener;
    private OnFunSliderReleasedListener mOnFunSliderReleasedListener;

    private int mLeftBarColor;
    private int mRightBarColor;
    private int mSliderFillColor;
    private int mSliderStrokeColor;

    public FunSlider(Context context)
    {
        super(context);
        init();
    }

    public FunSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FunSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mTrackPath = new Path();
        mTrackRectF = new RectF();

        mSliderPaint = new Paint();
        mSliderPaint.setAntiAlias(true); // No jagged edges

        mSliderValue = 0;
        mOnFunSliderChangeListener = null;
        mLeftBarColor = 0xFFFF00FF;
        mRightBarColor = 0xFFFF00FF;
        mSliderFillColor = 0xFF191900;
        mSliderStrokeColor = 0xFFE6E6FF;
    }

    public float getSliderValue()
    {
        return mSliderValue;
    }

    /**
     * Entry point for code-driven updates: the listener is told fromUser is false, so it can tell
     * these apart from drags.
     */
    public void setSliderValue(float sliderValue)
    {
        setSliderValue(sliderValue, false);
    }

    /**
     * Every call notifies the change listener, even when the value did not change. The listener
     * gets the clamped value, not the argument, so 1.4 is stored and reported as 1.
     */
    private void setSliderValue(float sliderValue, boolean fromUser)
    {
        mSliderValue = OrbitMath.clamp(sliderValue, 0, 1);
        invalidate();
        if (mOnFunSliderChangeListener != null)
            mOnFunSliderChangeListener.onValueChanged(this, mSliderValue, fromUser);
    }

    public int getLeftBarColor()
    {
        return mLeftBarColor;
    }

    public void setLeftBarColor(int leftBarColor)
    {
        mLeftBarColor = leftBarColor;
        invalidate();
    }

    public int getRightBarColor()
    {
        return mRightBarColor;
    }

    public void setRightBarColor(int rightBarColor)
    {
        mRightBarColor = rightBarColor;
        invalidate();
    }

    public int getSliderFillColor()
    {
        return mSliderFillColor;
    }

    public void setSliderFillColor(int sliderFillColor)
    {
        mSliderFillColor = sliderFillColor;
        invalidate();
    }

    public int getSliderStrokeColor()
    {
        return mSliderStrokeColor;
    }

    public void setSliderStrokeColor(int sliderStrokeColor)
    {
        mSliderStrokeColor = sliderStrokeColor;
        invalidate();
    }

    public void setOnFunSliderChangeListener(OnFunSliderChangeListener listener)
    {
        mOnFunSliderChangeListener = listener;
    }

    public void setOnFunSliderReleasedListener(OnFunSliderReleasedListener onFunSliderReleasedListener)
    {
        mOnFunSliderReleasedListener = onFunSliderReleasedListener;
    }

    /**
     * Coordinate math util
     */
    public float getLeftBarX()
    {
        // The x of the handle centre at value 0, which is half the view height in from the left
        // edge; FunSliderLabel uses this and getRightBarX to place its ticks.
        return xFromNormalized(0);
    }

    public float getRightBarX()
    {
        return xFromNormalized(1);
    }

    /**
     * Inverse of xFromNormalized. Only width minus height is travel, because the handle's radius
     * is half the height and its centre stays that far from each side. For a 300x50 view, x = 175
     * gives (175 - 25) / 250 = 0.6; positions past either end give values outside 0..1 that
     * setSliderValue clamps.
     */
    private float normalizedFromX(float x)
    {
        float width = getWidth();
        float height = getHeight();

        float consideredWidth = width - height;

        return (x - 0.5f * height) / consideredWidth;
    }

    /**
     * Maps 0 to height/2 and 1 to width - height/2; for 300x50, 0.6 gives 25 + 250 * 0.6 = 175.
     */
    private float xFromNormalized(float normalized)
    {
        float width = getWidth();
        float height = getHeight();

        float consideredWidth = width - height;

        return 0.5f * height + consideredWidth * normalized;
    }

    // ---- Input Events -------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch action, including the first press, moves the value straight to the finger,
        // so a tap anywhere jumps the handle there without needing a grab on it.
        float newX = event.getX();

        setSliderValue(normalizedFromX(newX), true);

        // Runs after setSliderValue, so the release listener gets the clamped value of the final
        // position.
        if (event.getAction() == MotionEvent.ACTION_UP && mOnFunSliderReleasedListener != null)
            mOnFunSliderReleasedListener.onReleased(this, mSliderValue);

        // Returning true claims the gesture, so the move and up events after the press keep coming
        // to this view.
        return true;
    }

    // ---- Drawing -------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas)
    {
        float width = getWidth();
        float height = getHeight();

        // All sizes come from the height: the handle radius is height/2 and the track band is a
        // tenth of the height. For height 50 that is radius 25 and a 5 px band from y = 22.5 to
        // 27.5, centred on the handle.
        float sliderRadius = xFromNormalized(0);
        float sliderStrokeWidth = sliderRadius * 0.2f;

        float trackOverdraw = sliderRadius;
        float sliderOffset = trackOverdraw - 0.5f * sliderStrokeWidth;

        float sliderTypicalPadding = 0;
        float sliderVOffset = sliderTypicalPadding + sliderOffset;
        float sliderHOffset = sliderOffset;

        // Background track: a path of two straight edges joined by arcs at both ends

        mTrackPath.reset();

        // The top edge runs from height/2 to width - height/2, the same span as the handle's
        // travel, so the track ends sit under the handle centre at 0 and 1.
        mTrackPath.moveTo(sliderHOffset + 0.5f * sliderStrokeWidth, sliderVOffset);
        mTrackPath.lineTo(width - sliderHOffset - 0.5f * sliderStrokeWidth, sliderVOffset);

        mTrackRectF.left = width - sliderHOffset - sliderStrokeWidth;
        mTrackRectF.right = width - sliderHOffset - 0.5f * sliderStrokeWidth;
        mTrackRectF.top = sliderVOffset;
        mTrackRectF.bottom = sliderVOffset + sliderStrokeWidth;
        // Rounds the right end before the path returns along the bottom edge, then the left arc
        // closes the band into one outline.
        mTrackPath.arcTo(mTrackRectF, 270, 180);

        mTrackPath.lineTo(sliderHOffset + 0.5f * sliderStrokeWidth, sliderVOffset + sliderStrokeWidth);

        mTrackRectF.left = sliderHOffset + 0.5f * sliderStrokeWidth;
        mTrackRectF.right = sliderHOffset + sliderStrokeWidth;
        mTrackRectF.top = sliderVOffset;
        mTrackRectF.bottom = sliderVOffset + sliderStrokeWidth;
        mTrackPath.arcTo(mTrackRectF, 90, 180);

        mTrackPath.close();

        // Draw the passive section of the fill
        mSliderPaint.setColor(mRightBarColor);
        // The style must be reset here because the shared paint is left as STROKE by the previous
        // frame's handle outline.
        mSliderPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mTrackPath, mSliderPaint);

        // Draw the active section of the fill
        canvas.save();
        // Redrawing the same path clipped at the value's x paints the left color exactly up to
        // xFromNormalized(mSliderValue), where the handle centre sits.
        canvas.clipRect(0, 0, xFromNormalized(mSliderValue), height);
        mSliderPaint.setColor(mLeftBarColor);
        canvas.drawPath(mTrackPath, mSliderPaint);
        canvas.restore();

        // Draw the handle on top of the bar
        float handleTravel = width - sliderRadius;
        float handleStroke = sliderStrokeWidth * 0.5f;
        // The radius is pulled in by half the outline width so the stroke stays inside the view:
        // for height 50, radius 23.75 plus half of a 2.5 stroke reaches 25.
        float handleSizeHalved = sliderRadius - 0.5f * handleStroke;
        // Equals xFromNormalized(mSliderValue): v(w - h/2) + (1 - v)h/2 = h/2 + v(w - h). For
        // 300x50 and 0.6, that is 0.6 * 275 + 0.4 * 25 = 175.
        float trueHandleStartPoint = mSliderValue * handleTravel + (1 - mSliderValue) * sliderRadius;

        mSliderPaint.setColor(mSliderFillColor);
        mSliderPaint.setStyle(Paint.Style.FILL);
        // The fill is drawn first and the outline over it, with the same centre and radius.
        canvas.drawCircle(trueHandleStartPoint, 0 + sliderRadius, handleSizeHalved, mSliderPaint); // slider handle

        mSliderPaint.setColor(mSliderStrokeColor);
        mSliderPaint.setStyle(Paint.Style.STROKE);
        mSliderPaint.setStrokeWidth(handleStroke);
        canvas.drawCircle(trueHandleStartPoint, 0 + sliderRadius, handleSizeHalved, mSliderPaint); // slider handle

    }


}
