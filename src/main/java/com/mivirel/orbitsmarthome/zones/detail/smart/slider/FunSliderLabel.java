/*
 * Draws a row of text labels under a FunSlider, spread evenly between the slider's bar positions
 * at 0 and 1. Each label has a vertical tick running from above its text to the top of this view.
 * Nothing is drawn until both setFunSlider and setStrings have been called, and each of them
 * triggers a redraw.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.OrbitMath;

import java.util.Arrays;

public class FunSliderLabel extends View
{
    private Paint paint;
    private FunSlider slider;
    private String[] strings;
    private Context context;

    public FunSliderLabel(Context context)
    {
        super(context);
        init(context);
    }

    public FunSliderLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FunSliderLabel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        strings = null;
        slider = null;
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setARGB(255, 255, 255, 255);
    }

    public FunSlider getFunSlider()
    {
        return slider;
    }

    public void setFunSlider(FunSlider slider)
    {
        this.slider = slider;
        invalidate();
    }

    public void setStrings(String[] strings)
    {
        // A copy is kept, so later changes to the caller's array do not change the labels.
        this.strings = Arrays.copyOf(strings, strings.length);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        if (strings == null || slider == null)
            return;

        float height = getHeight();
        float width = getWidth();
        float leftBarX = slider.getLeftBarX();
        float rightBarX = slider.getRightBarX();
        int stringCount = strings.length;

        float desiredTextHeight = context.getResources().getDimension(R.dimen.slider_label);

        paint.setTextSize(desiredTextHeight);

        // drawText treats this y as the baseline, which sits half a text height above the bottom
        // edge.
        float centerLineY = height - desiredTextHeight * 0.5f;

        for (int stringIndex = 0; stringIndex < stringCount; stringIndex++)
        {


            float stringWidth = paint.measureText(strings[stringIndex]);
            // Dividing the index by count minus one spreads the labels from the first bar position
            // to the last; with four strings the fractions are 0, 1/3, 2/3 and 1.
            float stringAlpha = ((float) stringIndex) / (stringCount - 1);
            float stringCenterX = OrbitMath.lerp(stringAlpha, leftBarX, rightBarX);
            // Only the text is pulled inward so it is not cut off at the view edges. The tick
            // below still uses the unclamped x, so it stays aligned with the slider position.
            float stringCenterXClamped =
                    OrbitMath.clamp(stringCenterX, 0.5f * stringWidth, width - 0.5f * stringWidth);

            canvas.drawText(strings[stringIndex], stringCenterXClamped, centerLineY, paint);
            canvas.drawLine(stringCenterX,centerLineY - desiredTextHeight,stringCenterX,0,paint);
        }
    }
}
