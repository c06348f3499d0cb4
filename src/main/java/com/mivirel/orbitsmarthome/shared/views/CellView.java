/*
 * Draws a circular, optionally tappable cell: a stroked ring around clipped content (a fill color,
 * an optional image background, an optional tinted icon and optional text), with an optional label
 * line below it. Appearance comes from XML attributes or setters, and the color setters rebuild
 * all paints through initPaints, which picks colors from the current ACTIVE, INACTIVE or DISABLED
 * state, then ask for a redraw and relayout. onSizeChanged turns the view size into the ring
 * center and radius that drawing and touch hit-testing share, and rescales the icon or crops the
 * image background once a size is known. Touches highlight the circle while pressed and, when
 * toggling is allowed, flip between ACTIVE and INACTIVE on release before the click fires. The
 * state survives recreation through SavedState, which stores the enum ordinal.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivirel.orbitsmarthome.R;

/**
 * Size-dependent fields stay zero until the first onSizeChanged, so drawing and hit-testing before
 * layout work with a zero radius.
 */
public class CellView extends View
{
    /**
     * Per-instance flag read from the debug attribute; when true, onDraw lays a 5dp grid under the
     * cell.
     */
    private boolean DEBUG = false;
    /**
     * Set at the start of each onDraw so the draw helpers can share it without passing it along;
     * it only refers to a valid canvas during that call.
     */
    private Canvas mCanvas;

    private Paint mBorderPaint;
    private Paint mLabelPaint;
    private Paint mContentPaint;
    private Paint mContentBackgroundPaint;
    private Paint mContentHighlightPaint;
    private Paint mGridPaint;

    private Path mContentClipPath;
    private Rect mTextRect;

    private String mLabelText;
    private String mContentText;

    private float mLabelTopMargin;
    /**
     * Half the label height, added (halved again) to the label baseline in drawLabel.
     */
    private float mLabelTopMarginDefaultPadding;
    private float mContentPadding;
    private float mBorderStrokeWidth;

    private float mContentDrawableMarginBottom;

    private float mBorderHeight;
    private float mLabelHeight;
    private float mLabelWidth;
    private float mContentHeight;
    private float mContentWidth;

    private float mWidth;
    private float mHeight;

    private float mBorderRadius;
    private float mBorderCX;
    private float mBorderCY;

    /**
     * Horizontal and vertical padding sums, subtracted from the view size to get the drawable
     * area.
     */
    private float mXPad;
    private float mYPad;

    private float mLabelTextSize;
    private float mContentTextSize;

    private int mBorderColor;
    private int mLabelColor;
    private int mContentColor;
    private int mContentColorActive;
    private int mContentBackgroundColor;
    private int mContentBackgroundColorActive;
    private int mDisabledColor;
    private Drawable mContentDrawable;
    private Drawable mContentImageBackground;
    private boolean mShouldHighlightContent = true;
    private boolean mIsButton = true;
    private boolean mShrinkContent = false;
    /**
     * Set once onSizeChanged has rescaled the icon, so later size changes don't scale the already
     * padded bitmap a second time.
     */
    private boolean mContentPaddingApplied = false;

    private boolean mCanToggleState = false;
    private boolean mContentGravityBottom = false;

    private CellViewState mCellState = CellViewState.INACTIVE;
    /**
     * True while a press that started inside the circle is still inside the view; drives the
     * highlight overlay.
     */
    private boolean mIsTouching = false;
    /**
     * When true, onRestoreInstanceState keeps the current state instead of applying the saved one.
     */
    private boolean mIgnoreRestore = false;

    public enum CellViewState
    {
        ACTIVE,
        INACTIVE,
        DISABLED
    }

    /**
     * Code-only construction gets the defaults from init and no XML attributes, so the state
     * starts as INACTIVE.
     */
    public CellView(Context context)
    {
        super(context);
        init();
        initPaints();
    }

    /**
     * The attribute constructors go through parseAttributes, which calls init itself, so any
     * attribute left out falls back to the same defaults.
     */
    public CellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        parseAttributes(context, attrs);
        initPaints();
    }

    public CellView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        initPaints();
    }

    @TargetApi(21)
    public CellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(context, attrs);
        initPaints();
    }

    /**
     * Sets the code defaults that attributes can override: a 1dp border, 12sp label text, content
     * colors equal to the border color, a transparent content background, and a disabled mask.
     */
    private void init()
    {
        mTextRect = new Rect();

        mBorderColor = 0xff00ffff;
        mBorderStrokeWidth = convertToPx(1, TypedValue.COMPLEX_UNIT_DIP);

        mLabelColor = 0xff000000;
        mLabelTextSize = convertToPx(12, TypedValue.COMPLEX_UNIT_SP);

        mContentColor = mBorderColor;
        mContentColorActive = mBorderColor;
        mContentBackgroundColor = Color.TRANSPARENT;
        mContentBackgroundColorActive = mContentBackgroundColor;
        mContentTextSize = mLabelTextSize;

        mDisabledColor = 0x80FFFFFF;
    }

    /**
     * Reads the CellView styleable attributes over the init defaults; the TypedArray is recycled
     * in finally so it is returned even if a lookup throws.
     */
    protected void parseAttributes(Context context, AttributeSet attrs)
    {
        init();

        TypedArray typedArray = context.getTheme()
                                       .obtainStyledAttributes(attrs, R.styleable.CellView, 0, 0);
        try
        {
            mBorderColor = typedArray.getColor(R.styleable.CellView_borderColor, mBorderColor);
            mBorderStrokeWidth = typedArray.getDimension(R.styleable.CellView_borderWidth, mBorderStrokeWidth);

            mLabelText = typedArray.getString(R.styleable.CellView_labelText);
            mLabelColor = typedArray.getColor(R.styleable.CellView_labelColor, mLabelColor);
            mLabelTextSize = typedArray.getDimension(R.styleable.CellView_labelTextSize, mLabelTextSize);
            mLabelTopMargin = typedArray.getDimension(R.styleable.CellView_labelTopMargin, 0);


            // Without an explicit content color, content follows the XML-resolved border color,
            // not the init default.
            if (typedArray.hasValue(R.styleable.CellView_contentColor))
            {
                mContentColor = typedArray.getColor(R.styleable.CellView_contentColor, mContentColor);
            }
            else
            {
                mContentColor = mBorderColor;
            }

            // The active content color defaults to the content color just resolved, so a cell with
            // no active colors looks the same in both states.
            mContentColorActive = typedArray.getColor(R.styleable.CellView_contentColorActive, mContentColor);
            mContentBackgroundColor = typedArray.getColor(R.styleable.CellView_contentBackgroundColor, mContentBackgroundColor);
            mContentBackgroundColorActive = typedArray.getColor(R.styleable.CellView_contentBackgroundColorActive, mContentBackgroundColorActive);
            mContentText = typedArray.getString(R.styleable.CellView_contentText);
            mContentGravityBottom = typedArray.getBoolean(R.styleable.CellView_contentGravityBottom, mContentGravityBottom);
            mContentPadding = typedArray.getDimension(R.styleable.CellView_contentPadding, 0);
            mContentTextSize = typedArray.getDimension(R.styleable.CellView_contentTextSize, mContentTextSize);
            mContentDrawable = typedArray.getDrawable(R.styleable.CellView_contentDrawable);
            mContentImageBackground = typedArray.getDrawable(R.styleable.CellView_contentImageBackground);

            mIsButton = typedArray.getBoolean(R.styleable.CellView_isButton, mIsButton);
            mShrinkContent = typedArray.getBoolean(R.styleable.CellView_contentShouldShrinkWhenClicked, mShrinkContent);
            mContentDrawableMarginBottom = typedArray.getDimension(R.styleable.CellView_contentDrawableMarginBottom, mContentDrawableMarginBottom);
            // Runs right after the drawable is read so every later scaling step works on a square
            // bitmap.
            makeDrawableSquare();

            mDisabledColor = typedArray.getColor(R.styleable.CellView_disabledColor, mDisabledColor);
            // The cell starts DISABLED if the attribute asks for it or if the view is already
            // disabled.
            if (typedArray.getBoolean(R.styleable.CellView_isDisabled, false) || !isEnabled())
            {
                mCellState = CellViewState.DISABLED;
            }

            mShouldHighlightContent = typedArray.getBoolean(R.styleable.CellView_shouldHighlightContent, mShouldHighlightContent);
            mCanToggleState = typedArray.getBoolean(R.styleable.CellView_canToggleState, mCanToggleState);
            DEBUG = typedArray.getBoolean(R.styleable.CellView_debug, DEBUG);
        }
        finally
        {
            typedArray.recycle();
        }
    }

    /**
     * Rebuilds all paints from the base colors and the current state, so it must run again after
     * any change to color, size or state. DISABLED ANDs each color with mDisabledColor: with the
     * default 0x80FFFFFF, an opaque 0xFF00FFFF becomes 0x8000FFFF, keeping RGB and only the top
     * alpha bit. ACTIVE swaps in the active content and background colors, and the border and
     * label stay unchanged.
     */
    private void initPaints()
    {
        int borderColor = mBorderColor;
        int labelColor = mLabelColor;
        int contentColor = mContentColor;
        int contentBackgroundColor = mContentBackgroundColor;

        if (mCellState == CellViewState.DISABLED)
        {
            borderColor = borderColor & mDisabledColor;
            labelColor = labelColor & mDisabledColor;
            contentColor = contentColor & mDisabledColor;
            contentBackgroundColor = contentBackgroundColor & mDisabledColor;
        }
        else if (mCellState == CellViewState.ACTIVE)
        {
            contentBackgroundColor = mContentBackgroundColorActive;
            contentColor = mContentColorActive;
        }

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderStrokeWidth);

        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setColor(labelColor);
        mLabelPaint.setTextSize(mLabelTextSize);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        mContentPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mContentPaint.setAntiAlias(true);
        mContentPaint.setColor(contentColor);
        mContentPaint.setTextSize(mContentTextSize);
        mContentPaint.setTextAlign(Paint.Align.CENTER);

        mContentBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mContentBackgroundPaint.setAntiAlias(true);
        mContentBackgroundPaint.setColor(contentBackgroundColor);
        mContentBackgroundPaint.setStyle(Paint.Style.FILL);

        mContentHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mContentHighlightPaint.setAntiAlias(true);
        // The touch highlight is a fixed translucent white fill, whatever the state.
        mContentHighlightPaint.setColor(0x80FFFFFF);
        mContentHighlightPaint.setStyle(Paint.Style.FILL);

        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mGridPaint.setColor(Color.LTGRAY);

        // One reusable path, reset and refilled with the circle on each drawContent call.
        mContentClipPath = new Path();

        // Label bounds feed onMeasure, so they are measured here with the new label paint and not
        // only in onSizeChanged.
        if (hasLabel())
        {
            setLabelBounds();
        }
    }

    /**
     * Saves only the cell state, as its enum ordinal, on top of the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.stateToSave = mCellState.ordinal();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            if (!mIgnoreRestore)
            {
                mIgnoreRestore = false;

                // Reading back by ordinal means the CellViewState constants must keep their order,
                // or a saved state maps to a different value.
                mCellState = CellViewState.values()[ss.stateToSave];
                initPaints();
                invalidateRequest();
            }
        }
    }

    /**
     * Recomputes all geometry from the new size. Example with no padding, a 100x120 view, a 20px
     * label, a 0 top margin and a 2px stroke: mBorderHeight = 100, byWidth = 98, byHeight = 100 -
     * 2 - 20 = 78, radius = 39, center = (50, 0 + 39 + 22/2) = (50, 50).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        Rect bounds = new Rect();

        // Set up text size
        if (hasLabel())
        {
            mLabelPaint.getTextBounds(mLabelText, 0, mLabelText.length(), bounds);
            // Label height is taken as the text size, not the measured glyph height, so it doesn't
            // change with which letters the label uses.
            mLabelHeight = mLabelTextSize;
            mLabelWidth = bounds.width();
            mLabelTopMarginDefaultPadding = mLabelHeight / 2;
        }

        if (hasContentText())
        {
            mContentPaint.getTextBounds(mContentText, 0, mContentText.length(), bounds);
            mContentHeight = bounds.height();
            mContentWidth = bounds.width();
        }

        // Layout provided padding
        mXPad = (float) (getPaddingLeft() + getPaddingRight());
        mYPad = (float) (getPaddingTop() + getPaddingBottom());

        // Figure out width and height
        mWidth = getWidth() - mXPad;
        mHeight = getHeight() - mYPad;

        // Leave room for the label below the border
        float offsetForLabel = (hasLabel() ? mLabelTextSize : 0);
        mBorderHeight = mHeight - offsetForLabel - mLabelTopMargin;

        float byWidth = mWidth - mBorderStrokeWidth;
        float byHeight = mBorderHeight - mBorderStrokeWidth - offsetForLabel;
        mBorderRadius = (Math.min(byWidth, byHeight)) / 2;
        mBorderCX = mWidth / 2 + getPaddingLeft();
        mBorderCY = getPaddingTop() + mBorderRadius + (mBorderStrokeWidth + offsetForLabel) / 2;

        // The icon scale is (radius - padding) / radius: radius 40 with padding 10 gives 0.75, and
        // padding of 40 or more gives 0, which drops the icon entirely.
        if (hasContentDrawable() && mContentPadding != 0)
        {
            float radius = mBorderRadius;
            float xScaleFactor = ((radius - mContentPadding) * 2f / (2f * radius));

            float scaleFactor = (float) Math.max(xScaleFactor, 0.0);
            if (scaleFactor <= 0)
            {
                mContentDrawable = null;
            }
            else
            {
                if (!mContentPaddingApplied)
                {
                    mContentPaddingApplied = true;
                    // The layout preview passes the scale as a drawable level (0.75 becomes 7500
                    // of 10000) instead of rewriting the bitmap.
                    if (isInEditMode())
                    {
                        adjustContentDrawableEditMode(scaleFactor);
                    }
                    else
                    {
                        adjustContentDrawable(scaleFactor);
                    }
                }
            }
        }
        else if (hasContentImageBackground())
        {
            respectContentAspect();
        }
    }

    /**
     * Wanted size is a 44dp circle (17dp when not a button), at least as wide as the label, plus
     * padding and stroke; height adds the label height and top margin. EXACTLY uses the parent
     * size, AT_MOST caps the wanted size by it, and UNSPECIFIED takes the wanted size as is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredWidth = (int) Math.max(convertToPx(44, TypedValue.COMPLEX_UNIT_DIP), mLabelWidth) + getPaddingRight() + getPaddingLeft() + (int) mBorderStrokeWidth;
        int measuredHeight = (int) convertToPx(44, TypedValue.COMPLEX_UNIT_DIP) + getPaddingTop() + getPaddingBottom() + (int) mLabelHeight + (int) mLabelTopMargin + (int) mBorderStrokeWidth;

        if (!mIsButton)
        {
            measuredWidth = (int) Math.max(convertToPx(17, TypedValue.COMPLEX_UNIT_DIP), mLabelWidth) + getPaddingRight() + getPaddingLeft() + (int) mBorderStrokeWidth;
            measuredHeight = (int) convertToPx(17, TypedValue.COMPLEX_UNIT_DIP) + getPaddingTop() + getPaddingBottom() + (int) mLabelHeight + (int) mLabelTopMargin + (int) mBorderStrokeWidth;
        }

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (specWidthMode == MeasureSpec.EXACTLY)
        {
            width = specWidthSize;
        }
        else if (specWidthMode == MeasureSpec.AT_MOST)
        {
            width = Math.min(measuredWidth, specWidthSize);
        }
        else
        {
            width = measuredWidth;
        }

        if (specHeightMode == MeasureSpec.EXACTLY)
        {
            height = specHeightSize;
        }
        else if (specHeightMode == MeasureSpec.AT_MOST)
        {
            height = Math.min(measuredHeight, specHeightSize);
        }
        else
        {
            height = measuredHeight;
        }

        setMeasuredDimension(width, height);
    }


    /**
     * Measures the label with the current label paint; width is the measured text width, height is
     * the text size.
     */
    private void setLabelBounds()
    {
        Rect bounds = new Rect();
        mLabelPaint.getTextBounds(mLabelText, 0, mLabelText.length(), bounds);

        mLabelWidth = bounds.width();
        mLabelHeight = mLabelTextSize;
        mLabelTopMarginDefaultPadding = mLabelHeight / 2;
    }

    /**
     * Stores the measured content text size in pixels from the current content paint.
     */
    private void setContentBounds()
    {
        Rect bounds = new Rect();
        mContentPaint.getTextBounds(mContentText, 0, mContentText.length(), bounds);

        mContentHeight = bounds.height();
        mContentWidth = bounds.width();
    }

    /**
     * Order matters: the label first, then the content clipped to the circle, then the ring last
     * so its stroke sits over the clipped content edge.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        mCanvas = canvas;

        if (DEBUG)
        {
            drawGrid();
        }

        drawLabel();
        drawContent();
        drawBackgroundBorder();
    }

    private void drawGrid()
    {
        int increment = (int) convertToPx(5, TypedValue.COMPLEX_UNIT_DIP);
        int startY = getPaddingTop();
        int startX = getPaddingLeft();

        float maxX = startX + mWidth;
        float maxY = startY + mBorderHeight;

        int x = startX;
        int y = startY;

        while (x < maxX)
        {
            mCanvas.drawLine(x, startY, x, maxY, mGridPaint);
            x += increment;
        }

        while (y < maxY)
        {
            mCanvas.drawLine(startX, y, maxX, y, mGridPaint);
            y += increment;
        }
    }

    /**
     * Centers the label and cuts it with an ellipsis to the padded width. The baseline works out
     * to mHeight - labelHeight / 4 + top padding, e.g. 120 - 20 / 4 = 115 for a 20px label.
     */
    private void drawLabel()
    {
        if (hasLabel())
        {
            float x = mWidth / 2 + getPaddingLeft();
            float y = mHeight - mLabelHeight / 2 + mLabelTopMarginDefaultPadding / 2 + getPaddingTop();

            String textToDraw = (String) TextUtils.ellipsize(mLabelText, new TextPaint(mLabelPaint), mWidth, TextUtils.TruncateAt.END);
            mCanvas.drawText(textToDraw, x, y, mLabelPaint);
        }
    }

    private void drawBackgroundBorder()
    {
        mCanvas.drawCircle(mBorderCX, mBorderCY, mBorderRadius, mBorderPaint);
    }

    /**
     * Layers inside the circular clip: the background fill, then the image background, then the
     * icon, then the text, then the press highlight on top. save and restore keep the clip from
     * reaching the ring drawn next.
     */
    private void drawContent()
    {
        mContentClipPath.reset();
        mContentClipPath.addCircle(mBorderCX, mBorderCY, mBorderRadius, Path.Direction.CW);
        mCanvas.save();
        mCanvas.clipPath(mContentClipPath);

        drawContentBackground(mBorderRadius);

        if (hasContentImageBackground())
        {
            drawContentDrawableBackground(mBorderRadius);
        }

        if (hasContentDrawable())
        {
            drawContentDrawable(mBorderRadius);
        }

        if (hasContentText())
        {
            drawContentText(mBorderRadius);
        }

        if (mIsTouching && mShouldHighlightContent)
        {
            drawHighlight(mBorderRadius);
        }
        mCanvas.restore();
    }

    private void drawContentBackground(float radius)
    {
        mCanvas.drawCircle(mBorderCX, mBorderCY, radius, mContentBackgroundPaint);
    }

    private void drawHighlight(float radius)
    {
        mCanvas.drawCircle(mBorderCX, mBorderCY, radius, mContentHighlightPaint);
    }

    /**
     * Baseline offset puts the text's vertical center on the circle center: glyph bounds with top
     * -20 and height 24 give an offset of 20 - 12 = 8, so the baseline sits 8px below center. With
     * bottom gravity the same offset is taken from the circle's bottom edge.
     */
    private void drawContentText(float radius)
    {
        mTextRect.setEmpty();
        mContentPaint.getTextBounds(mContentText, 0, mContentText.length(), mTextRect);

        float textCenterVerticalBaselineOffset = -mTextRect.top - mTextRect.height() / 2;
        float vPosition;

        if (mContentGravityBottom)
        {
            vPosition = mBorderCY + radius - textCenterVerticalBaselineOffset;
        }
        else
        {
            vPosition = mBorderCY + textCenterVerticalBaselineOffset;
        }

        mCanvas.drawText(mContentText, mBorderCX, vPosition, mContentPaint);
    }

    /**
     * Picks an icon square by mode, all shifted up by the bottom margin. The default fills the
     * circle's bounding square (side 2r), shrink draws a centered square of side r, and bottom
     * gravity draws a side r/2 square whose top sits r/2 below the center.
     */
    private void drawContentDrawable(float radius)
    {
        if (isInEditMode())
        {
            // The preview shrinks by the padding here because it never gets the padded bitmap that
            // adjustContentDrawable makes at run time.
            radius -= mContentPadding;
        }

        float d = radius * 2;
        float left = mBorderCX;
        float top = mBorderCY - mContentDrawableMarginBottom;

        if (mContentGravityBottom)
        {
            d = radius / 2;
            left = left - d / 2;
            top = top + d;
        }
        else if (mShrinkContent)
        {
            d = radius;
            left = left - d / 2;
            top = top - d / 2;
        }
        else
        {
            top = top - radius;
            left = left - radius;
        }

        // SRC_ATOP paints the color over the icon's opaque pixels. ACTIVE uses SRC_OUT, which
        // paints the color only where the icon is transparent, so the glyph reads as a cut-out.
        // DISABLED multiplies by the masked content color.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        if (mCellState == CellViewState.ACTIVE)
        {
            mode = PorterDuff.Mode.SRC_OUT;
        }

        mContentDrawable.setBounds((int) left, (int) top, (int) (left + d), (int) (top + d));

        int color = mCellState == CellViewState.ACTIVE ? mContentColorActive : mContentColor;
        if (mCellState == CellViewState.DISABLED)
        {
            mode = PorterDuff.Mode.MULTIPLY;
            color = mContentColor & mDisabledColor;
        }

        // The layout preview always tints with SRC_ATOP
        if (isInEditMode())
        {
            mContentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            mContentDrawable.setColorFilter(color, mode);
        }

        mContentDrawable.draw(mCanvas);
    }

    /**
     * Stretches the image background over the circle's bounding square; the circular clip set in
     * drawContent trims the corners.
     */
    private void drawContentDrawableBackground(float radius)
    {
        float d = radius * 2;
        float left = mBorderCX - radius;
        float top = mBorderCY - radius;

        mContentImageBackground.setDither(true);
        mContentImageBackground.setBounds((int) left, (int) top, (int) (left + d), (int) (top + d));
        mContentImageBackground.draw(mCanvas);
    }

    /**
     * Requires the icon to be a BitmapDrawable; it replaces the icon with a same-size bitmap
     * holding a scaled copy centered on a transparent margin.
     */
    private void adjustContentDrawable(float scaleFactor)
    {
        BitmapDrawable imageDrawable = (BitmapDrawable) mContentDrawable;

        Bitmap srcImage = imageDrawable.getBitmap();
        int w = srcImage.getWidth();
        int h = srcImage.getHeight();
        Bitmap bitmap = makePaddedBitmap(srcImage, w, h, scaleFactor);

        mContentDrawable = new BitmapDrawable(getResources(), bitmap);
    }

    private void adjustContentDrawableEditMode(float scaleFactor)
    {
        mContentDrawable.setLevel((int) (10000 * scaleFactor));
    }

    /**
     * Centers a non-square bitmap icon on a transparent square whose side is the longer edge:
     * 80x40 becomes 80x80 with the image drawn 20px down. Requires a BitmapDrawable when the icon
     * is not square.
     */
    private void makeDrawableSquare()
    {
        // no need to resize if already square
        if (mContentDrawable != null && mContentDrawable.getIntrinsicWidth() != mContentDrawable.getIntrinsicHeight())
        {
            BitmapDrawable squareDrawable = (BitmapDrawable) mContentDrawable;

            Bitmap srcImage = squareDrawable.getBitmap();
            int w = srcImage.getWidth();
            int h = srcImage.getHeight();

            int side = Math.max(w, h);
            Bitmap bitmap = Bitmap.createBitmap(side, side, srcImage.getConfig());
            Canvas c = new Canvas(bitmap);
            Rect source = new Rect(0, 0, srcImage.getWidth(), srcImage.getHeight());
            Rect destination = new Rect(source);

            int dx = (side - source.width()) / 2;
            int dy = (side - source.height()) / 2;
            destination.offset(dx, dy);
            c.drawBitmap(srcImage, source, destination, null);

            mContentDrawable = new BitmapDrawable(getResources(), bitmap);
        }
    }

    /**
     * Scales down, then centers on a transparent canvas of the original size: 100x100 at 0.75
     * draws a 75x75 image at offset (12, 12). The scaled temporary is recycled once copied.
     */
    private Bitmap makePaddedBitmap(Bitmap src, int dstWidth, int dstHeight, float scaleFactor)
    {
        Bitmap srcScaled = Bitmap.createScaledBitmap(src, (int) (dstWidth * scaleFactor), (int) (dstHeight * scaleFactor), true);
        Bitmap paddedBitmap = Bitmap.createBitmap(dstWidth, dstHeight, srcScaled.getConfig());
        Canvas c = new Canvas(paddedBitmap);

        Rect source = new Rect(0, 0, srcScaled.getWidth(), srcScaled.getHeight());
        Rect destination = new Rect(source);

        int dx = (dstWidth - source.width()) / 2;
        int dy = (dstHeight - source.height()) / 2;
        destination.offset(dx, dy);
        c.drawBitmap(srcScaled, source, destination, null);

        srcScaled.recycle();

        return paddedBitmap;
    }

    /**
     * Center-crops the image background to its largest square and draws that into a new bitmap the
     * size of the circle's diameter. For a 200x100 image, side is 50 and the middle is (100, 50),
     * so the source is (50, 0, 150, 100).
     */
    private void respectContentAspect()
    {
        float by = mWidth - mBorderStrokeWidth;
        float bx = mBorderHeight - mBorderStrokeWidth;
        float radius = Math.min(by, bx) / 2;
        float d = radius * 2;

        mContentImageBackground.setDither(true);
        BitmapDrawable imageDrawable = (BitmapDrawable) mContentImageBackground;
        Bitmap srcImage = imageDrawable.getBitmap();

        Rect destination = new Rect(0, 0, (int) d, (int) d);

        int side = Math.min(srcImage.getWidth(), srcImage.getHeight()) / 2;
        int midX = srcImage.getWidth() / 2;
        int midY = srcImage.getHeight() / 2;

        Rect source = new Rect(midX - side, midY - side, midX + side, midY + side);

        // Before layout the diameter can be zero or negative, so the image is left uncropped and
        // onSizeChanged crops it later.
        if (d <= 0)
        {
            return;
        }

        Bitmap croppedBitmap = Bitmap.createBitmap((int) d, (int) d, srcImage.getConfig());
        Canvas destinationCanvas = new Canvas(croppedBitmap);

        destinationCanvas.drawBitmap(srcImage, source, destination, mBorderPaint);

        mContentImageBackground = new BitmapDrawable(getResources(), croppedBitmap);
    }

    /**
     * Applies the current padding to the icon, or the crop to the image background, using the last
     * computed radius, then redraws. Unlike onSizeChanged it does not check
     * mContentPaddingApplied, so each call rescales whatever icon is current.
     */
    private void updateDrawable()
    {
        if (hasContentDrawable() && mContentPadding != 0)
        {
            float radius = mBorderRadius;
            float xScaleFactor = ((radius - mContentPadding) * 2f / (2f * radius));

            float scaleFactor = (float) Math.max(xScaleFactor, 0.0);
            if (scaleFactor > 0)
            {
                mContentPaddingApplied = true;
                adjustContentDrawable(scaleFactor);
            }
        }
        else if (hasContentImageBackground() && mContentPadding != 0)
        {
            respectContentAspect();
        }

        invalidateRequest();
    }

    /**
     * Non-buttons, and views neither clickable nor toggleable, get default handling. DISABLED
     * cells report the event as unhandled. Otherwise the press state is tracked here and the click
     * is fired on a release that is still inside.
     */
    @Override
    public boolean onTouchEvent(@Nullable MotionEvent event)
    {
        if (event == null || !mIsButton || (!isClickable() && !mCanToggleState))
        {
            return super.onTouchEvent(event);
        }

        if (mCellState == CellViewState.DISABLED)
        {
            return false;
        }

        Rect viewRect = new Rect();
        Rect ellipseRect = new Rect();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the circle counts as touching
                float dx = event.getX() - mBorderCX;
                float dy = event.getY() - mBorderCY;
                float hyp = (dx * dx) + (dy * dy);

                mIsTouching = hyp < mBorderRadius * mBorderRadius;

                invalidateRequest();
                // Returning true on down is what keeps the move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsTouching)
                {
                    // During a drag, the press stays active only while the point is inside the
                    // view's own width-by-height rectangle in local coordinates, not the circle.
                    getHitRect(viewRect);
                    ellipseRect.right = viewRect.width();
                    ellipseRect.bottom = viewRect.height();
                    mIsTouching = ellipseRect.contains((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTouching)
                {
                    mIsTouching = false;

                    if (mCanToggleState)
                    {
                        // Toggling flips only ACTIVE and INACTIVE; DISABLED has already returned
                        // above.
                        switch (mCellState)
                        {
                            case ACTIVE:
                                mCellState = CellViewState.INACTIVE;
                                break;
                            case INACTIVE:
                                mCellState = CellViewState.ACTIVE;
                                break;
                            default:
                                break;
                        }
                    }
                    // Paints are rebuilt so the new state's colors show before the click listener
                    // runs.
                    initPaints();
                    invalidateRequest();
                    performClick();

                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouching = false;
                break;
        }

        invalidateRequest();
        return super.onTouchEvent(event);
    }

    /**
     * Converts a dp or sp value to pixels with the display metrics, e.g. 44dp at density 2 gives
     * 88px.
     */
    private float convertToPx(float dimensionValue, int unit)
    {
        Resources resources = getResources();
        return TypedValue.applyDimension(unit, dimensionValue, resources.getDisplayMetrics());
    }

    /**
     * Requests both a redraw and a new layout, since label or stroke changes alter the measured
     * size and the geometry set in onSizeChanged.
     */
    private void invalidateRequest()
    {
        invalidate();
        requestLayout();
    }

    public void setBorderColor(int borderColor)
    {
        mBorderColor = borderColor;
        initPaints();
        invalidateRequest();
    }

    public int getBorderColor()
    {
        return mBorderColor;
    }

    public void setBorderStrokeWidth(float width)
    {
        mBorderStrokeWidth = width;
        initPaints();
        invalidateRequest();
    }

    public boolean hasLabel()
    {
        return mLabelText != null;
    }

    /**
     * Re-measures the label so the next onMeasure sees its new width.
     */
    public void setLabelText(String text)
    {
        mLabelText = text;
        setLabelBounds();
        invalidateRequest();
    }

    public String getLabelText()
    {
        return mLabelText;
    }

    public void setLabelColor(int color)
    {
        mLabelColor = color;
        initPaints();
        invalidateRequest();
    }

    public int getLabelColor()
    {
        return mLabelColor;
    }

    /**
     * Takes sp and stores pixels, so getLabelTextSize returns pixels.
     */
    public void setLabelTextSize(int sp)
    {
        mLabelTextSize = convertToPx(sp, TypedValue.COMPLEX_UNIT_SP);
        initPaints();
        invalidateRequest();
    }

    public float getLabelTextSize()
    {
        return mLabelTextSize;
    }

    public boolean hasContentText()
    {
        return mContentText != null;
    }

    public void setContentText(String text)
    {
        mContentText = text;
        setContentBounds();
        invalidateRequest();
    }

    public String getContentText()
    {
        return mContentText;
    }

    public void setContentTextSizeAsSP(float sp)
    {
        float px = convertToPx(sp, TypedValue.COMPLEX_UNIT_SP);
        setContentTextSizeAsPX(px);
    }

    /**
     * Content bounds are only recomputed for non-empty text.
     */
    public void setContentTextSizeAsPX(float px)
    {
        mContentTextSize = px;
        if (mContentText != null && mContentText.length() > 0)
        {
            setContentBounds();
        }
        initPaints();
        invalidateRequest();
    }

    public float getContentTextSize()
    {
        return mContentTextSize;
    }

    public void setContentColor(int color)
    {
        mContentColor = color;
        initPaints();
        invalidateRequest();
    }

    public int getContentColor()
    {
        return mContentColor;
    }

    public boolean hasContentDrawable()
    {
        return mContentDrawable != null;
    }

    /**
     * Sets the content background image, cropped to a centered square; null clears it
     */
    public void setContentBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            mContentImageBackground = new BitmapDrawable(getResources(), bitmap);
            respectContentAspect();
        }
        else
        {
            mContentImageBackground = null;
        }
    }

    /**
     * @return true if a content image background has been set, false otherwise
     */
    public boolean hasContentImageBackground()
    {
        return mContentImageBackground != null;
    }

    /**
     * Squares the new icon, then applies any content padding right away with the current radius.
     */
    public void setContentDrawable(Drawable drawable)
    {
        mContentDrawable = drawable;
        makeDrawableSquare();
        updateDrawable();
    }

    /**
     * getCurrent returns the active child of a state-based drawable, or the drawable itself
     * otherwise.
     */
    public Drawable getContentDrawable()
    {
        return mContentDrawable.getCurrent();
    }

    /**
     * Changing the padding reapplies it to the current icon or image background at once.
     */
    public void setContentPadding(float padding)
    {
        mContentPadding = padding;
        updateDrawable();
    }

    public float getContentPadding()
    {
        return mContentPadding;
    }

    public void setContentBackgroundColor(int color)
    {
        mContentBackgroundColor = color;
        initPaints();
        invalidateRequest();
    }

    public int getContentBackgroundColor()
    {
        return mContentBackgroundColor;
    }

    /**
     * Read on each draw, so no repaint is requested here.
     */
    public void setHighlightOnTouch(boolean shouldHighlight)
    {
        mShouldHighlightContent = shouldHighlight;
    }

    public boolean getHighlightOnTouch()
    {
        return mShouldHighlightContent;
    }

    /**
     * Affects touch handling and the wanted size in onMeasure, but requests no new layout.
     */
    public void setIsButton(boolean isButton)
    {
        mIsButton = isButton;
    }

    public boolean getIsButton()
    {
        return mIsButton;
    }

    public void setActiveContentColor(int color)
    {
        mContentColorActive = color;
        initPaints();
        invalidateRequest();
    }

    public void setActiveBackgroundColor(int color)
    {
        mContentBackgroundColorActive = color;
        initPaints();
        invalidateRequest();
    }

    public void setCanToggleState(boolean canToggle)
    {
        mCanToggleState = canToggle;
    }

    /**
     * Rebuilds the paints so the new state's colors and tint mode take effect on the next draw.
     */
    public void setCellState(CellViewState cellState)
    {
        mCellState = cellState;
        initPaints();
        invalidateRequest();
    }

    /**
     * Call before the framework restores state to keep a state set in code over the saved one.
     */
    public void ignoreRestoreState()
    {
        mIgnoreRestore = true;
    }

    public CellViewState getCellState()
    {
        return mCellState;
    }

    /**
     * Parcels the superclass state followed by the cell state ordinal; the Parcel constructor must
     * read fields in the same order writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState
    {
        int stateToSave;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel source)
        {
            super(source);
            stateToSave = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(stateToSave);
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
