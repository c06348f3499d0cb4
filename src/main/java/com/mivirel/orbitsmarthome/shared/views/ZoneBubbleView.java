/*
 * Draws a circular gauge: a bordered circle, a water fill clipped to the circle up to the stored
 * percentage, and the percentage text centred inside. setZonePercentage stores a value bounded to
 * 0..100 and requests a redraw, and onDraw sizes everything from the padded view bounds on every
 * pass.
 */
package com.mivirel.orbitsmarthome.shared.views;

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

/**
 * A round gauge filled from the bottom to the zone's moisture percentage.
 */
public class ZoneBubbleView extends View {

    private int mZonePercentage = 0;

    private Paint mBorderPaint;
    private Paint mFillPaint;
    private Paint mTextPaint;
    private Path mClipPath;

    public ZoneBubbleView(Context context) {
        super(context);
        init();
    }

    public ZoneBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.cup_water));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_white));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mClipPath = new Path();
    }

    public void setZonePercentage(int percentage) {
        // Out-of-range input is pinned, so -5 shows 0% and 140 shows 100%.
        mZonePercentage = (int) OrbitMath.clamp(percentage, 0, 100);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the stroke width comes off the radius so the border stroke stays inside the padded
        // area.
        float radius = (Math.min(width, height) - mBorderPaint.getStrokeWidth()) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;

        // Water level rises from the bottom of the circle.
        float waterTop = cy + radius - (2 * radius * mZonePercentage / 100f);
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // Saving and restoring the canvas limits the clip to the fill, so the border and text
        // drawn next are not cut to the circle.
        canvas.save();
        canvas.clipPath(mClipPath);
        canvas.drawRect(cx - radius, waterTop, cx + radius, cy + radius, mFillPaint);
        canvas.restore();

        canvas.drawCircle(cx, cy, radius, mBorderPaint);

        mTextPaint.setTextSize(radius / 2);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and puts the middle of the text on cy.
        canvas.drawText(mZonePercentage + "%", cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
