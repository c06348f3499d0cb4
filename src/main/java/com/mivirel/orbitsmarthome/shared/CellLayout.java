/*
 * Measures and places its children itself, as a fixed grid. onMeasure derives the content height
 * from the width and either the override or the number of rows, then clamps it to the parent's
 * limit. It gives every visible child the same exact cell size. onLayout places each child by its
 * index, using those measured sizes.
 */
package com.mivirel.orbitsmarthome.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out, in insertion order, as a grid of equal cells: a single child fills one
 * column, more children fill rows of three. The height follows the width: width x rowCount /
 * columns, where rowCount defaults to the number of rows needed (so cells are square) and
 * setRowCount overrides it, e.g. 0.5 for a lone cell spanning two grid columns.
 */
public class CellLayout extends ViewGroup {

    private static final int MAX_COLUMNS = 3;

    /**
     * 0 or less means use the number of rows needed; a positive value overrides it.
     */
    private float mRowCount = 0;

    public CellLayout(Context context) {
        super(context);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRowCount(float rowCount) {
        mRowCount = rowCount;
        requestLayout();
    }

    private int getColumnCount() {
        return getChildCount() <= 1 ? 1 : MAX_COLUMNS;
    }

    private int getRowSlots() {
        int columns = getColumnCount();
        // At least one row, so an empty layout never divides by zero rows. Example: 7 children in
        // 3 columns need 3 rows.
        return Math.max(1, (getChildCount() + columns - 1) / columns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int columns = getColumnCount();
        int rowSlots = getRowSlots();
        float rows = mRowCount > 0 ? mRowCount : rowSlots;

        // Example: with a 300 px inside width, 4 children (3 columns, 2 rows) give 200 px, and one
        // child with rowCount 0.5 gives 150 px.
        int innerHeight = (int) (innerWidth * rows / columns);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            // The grid keeps its own height inside a larger parent, and shrinks to fit a smaller one.
            innerHeight = Math.min(innerHeight, Math.max(0, heightSize - getPaddingTop() - getPaddingBottom()));
        }

        int cellWidth = innerWidth / columns;
        // The height is split evenly over the real rows, even when rowCount sets the total height.
        int cellHeight = innerHeight / rowSlots;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }

        // An exact parent height is used as given, even when the cells fill less of it.
        int measuredHeight = heightMode == MeasureSpec.EXACTLY
                ? heightSize
                : innerHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getColumnCount();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cellWidth = child.getMeasuredWidth();
            int cellHeight = child.getMeasuredHeight();
            // Positions come from the child's index among all children, so a GONE child leaves its
            // cell empty.
            int left = getPaddingLeft() + (i % columns) * cellWidth;
            int top = getPaddingTop() + (i / columns) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once instead of waiting to tell a tap from a
        // scroll.
        return false;
    }
}
