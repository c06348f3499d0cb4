/*
 * Extends the cell view to draw a stroked camera outline over its content when asked to, as long
 * as no photo is set. setBitmap passes the photo to the base cell and records whether one exists,
 * drawCameraIcon turns the icon on or off, and both redraw. onDraw draws the base cell first, then
 * the icon on top.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A cell showing a zone photo, with a camera icon drawn over it while there is no photo.
 */
public class TestingViewCell extends CellView {

    private Paint mCameraPaint;
    private RectF mCameraRect;
    private boolean mDrawCameraIcon = false;
    /**
     * Tracks whether the last setBitmap call passed a non-null bitmap; setting null brings the
     * icon back if it is enabled.
     */
    private boolean mHasBitmap = false;

    public TestingViewCell(Context context) {
        super(context);
        init();
    }

    public TestingViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mCameraRect = new RectF();
        mCameraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCameraPaint.setStyle(Paint.Style.STROKE);
        mCameraPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
    }

    public void drawCameraIcon(boolean drawCameraIcon) {
        mDrawCameraIcon = drawCameraIcon;
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        mHasBitmap = bitmap != null;
        setContentBitmap(bitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawCameraIcon && !mHasBitmap) {
            // The label sits below the circle, so the icon is centred in the space above it.
            float labelSpace = hasLabel() ? getLabelTextSize() * 2 : 0;
            float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom() - labelSpace;
            // The icon spans 35% of the smaller content side: a 100 by 100 area gives size 35, and
            // a view too small for a positive size draws no icon.
            float size = Math.min(contentWidth, contentHeight) * 0.35f;
            if (size <= 0) {
                return;
            }
            float cx = getPaddingLeft() + contentWidth / 2;
            float cy = getPaddingTop() + contentHeight / 2;

            mCameraPaint.setColor(getBorderColor());

            // Body, viewfinder bump and lens
            mCameraRect.set(cx - size / 2, cy - size / 3, cx + size / 2, cy + size / 3);
            canvas.drawRoundRect(mCameraRect, size / 10, size / 10, mCameraPaint);
            mCameraRect.set(cx - size / 6, cy - size / 3 - size / 8, cx + size / 6, cy - size / 3);
            canvas.drawRect(mCameraRect, mCameraPaint);
            canvas.drawCircle(cx, cy, size / 5, mCameraPaint);
        }
    }
}
