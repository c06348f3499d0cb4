/*
 * Sets up the shared cell view as a small non-button cell with white border and content colours
 * and 11 sp content text; both constructors run the same setup after the base constructor.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.mivirel.orbitsmarthome.R;

/**
 * A small, non-button cell showing a station number.
 */
public class MiniCellView extends CellView {

    private static final float CONTENT_TEXT_SIZE_SP = 11f;

    public MiniCellView(Context context) {
        super(context);
        init();
    }

    public MiniCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setIsButton(false);
        int white = ContextCompat.getColor(getContext(), R.color.white);
        setBorderColor(white);
        setContentColor(white);
        setContentTextSizeAsSP(CONTENT_TEXT_SIZE_SP);
    }
}
