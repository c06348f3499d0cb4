/*
 * Draws a filled right triangle whose height follows a fill amount, as a picture of ground slope.
 * setFillAmount takes any value for live feedback. snapAmount rounds the amount to one of four
 * levels (0, 1/3, 2/3, 1) and notifies the snap listener. setSlopeGrade and getSlopeGrade
 * translate between the grades 0, 4, 7 and 13 and fill amounts.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.slope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.OrbitMath;
import com.mivirel.orbitsmarthome.shared.Utilities;

/**
 * A view that displays a slope and can be manipulated
 * <p>
 * that is, you can effectively "fill" the triangle with one of four levels of fill
 */
public class SlopeChanger extends View
{

    public interface OnSnapListener
    {
        void onSnap(SlopeChanger slopeChanger, float fillAmount);
    }

    private float mFillAmount;
    private Path mToFill;
    private Paint mFillPaint;
    private OnSnapListener mOnSnapListener;

    /**
     * Number of steps between empty and full, giving four levels in all.
     */
    private static final float SNAP_AMOUNT = 3;

    public SlopeChanger(Context context)
    {
        super(context);
        init(context);
    }

    public SlopeChanger(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SlopeChanger(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        mFillAmount = 1;
        mToFill = new Path();
        mFillPaint = new Paint();
        mFillPaint.setColor(ContextCompat.getColor(context, R.color.slope_yellow));
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public float getFillAmount()
    {
        return mFillAmount;
    }

    public void setFillAmount(float amount)
    {
        // Stored as given, with no snapping or clamping; this is what lets a drag show continuous
        // feedback.
        mFillAmount = amount;
        invalidate();
    }

    public void setOnSnapListener(OnSnapListener onSnapListener)
    {
        mOnSnapListener = onSnapListener;
    }

    public void snapAmount(float amount)
    {
        // Rounds to the nearest third: 0.6 * 3 = 1.8 rounds to 2, giving 0.667.
        mFillAmount = (float) Math.round(amount * SNAP_AMOUNT) / SNAP_AMOUNT;

        // The listener sees the snapped value, not the raw argument.
        if (mOnSnapListener != null)
            mOnSnapListener.onSnap(this, mFillAmount);

        invalidate();
    }

    public void setSlopeGrade(int grade)
    {
        // Grade -1 shows an empty triangle, and any grade other than 0, 4, 7 or 13 is shown as
        // full. 0.33 and 0.66 still read back as 4 and 7, because 0.99 and 1.98 round to 1 and 2.
        if (grade != -1)
        {
            switch (grade)
            {
                case 0:
                    mFillAmount = 0.0f;
                    break;
                case 4:
                    mFillAmount = 0.33f;
                    break;
                case 7:
                    mFillAmount = 0.66f;
                    break;
                case 13:
                    mFillAmount = 1.0f;
                    break;
                default:
                    mFillAmount = 1.0f;
            }
        } else
        {
            mFillAmount = 0.0f;
            invalidate();
        }
    }

    public int getSlopeGrade()
    {
        // Reads the nearest level, so an unsnapped value still gives a grade: 0.45 * 3 = 1.35
        // rounds to 1, which is grade 4. Amounts that round outside 0..3, such as 1.2, give -1.
        int slopeType = Math.round(mFillAmount * SNAP_AMOUNT);

        int slopeGrade;

        switch (slopeType)
        {
            case 0:
                slopeGrade = 0;
                break;
            case 1:
                slopeGrade = 4;
                break;
            case 2:
                slopeGrade = 7;
                break;
            case 3:
                slopeGrade = 13;
                break;
            default:
                slopeGrade = -1;
        }
        return slopeGrade;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float width = getWidth();
        float height = getHeight();

        // The outline is 2 dp wide, and every point is inset by half of it so the FILL_AND_STROKE
        // edge is not clipped at the view bounds.
        float strokeDesired = Utilities.convertToPx(getResources(), 2, TypedValue.COMPLEX_UNIT_DIP);
        float stroke = strokeDesired * 0.5f;

        mFillPaint.setStrokeWidth(strokeDesired);

        // Draw triangle
        float localWidth = width - stroke;
        float localHeight = height - stroke;

        mToFill.reset();
        // The apex sits on the right edge, with its y interpolated by mFillAmount between the
        // bottom (localHeight) and the top inset (stroke). With the other corners at bottom-right
        // and bottom-left, the slope rises toward the right.
        mToFill.moveTo(localWidth, OrbitMath.lerp(mFillAmount, localHeight, stroke));
        mToFill.lineTo(localWidth, localHeight);
        mToFill.lineTo(stroke, localHeight);
        mToFill.close();
        canvas.drawPath(mToFill, mFillPaint);
    }
}
