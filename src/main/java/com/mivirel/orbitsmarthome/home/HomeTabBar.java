/*
 * Draws a bottom navigation bar with four icon buttons and a raised circular centre button. It
 * tracks which button is selected and which is being pressed, and reports taps to a listener.
 * onSizeChanged derives the bar and circle geometry from the view size. onDraw paints the
 * background, accent line and circle, then onDrawButtons lays out each icon in turn in one shared
 * Rect, tints the selected icon with the accent colour, and calls setupButton for the press
 * highlight and warning badge. onTouchEvent maps x to one of five equal slots, arms a slot on
 * ACTION_DOWN and fires handleClick on ACTION_UP in the same slot. The selected index survives
 * state save and restore through SavedState.
 */
package com.mivirel.orbitsmarthome.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HomeTabBar extends View {
    private static final boolean DEBUG = false;

    public static final int BUTTON_CALENDAR = 0;
    public static final int BUTTON_TIMER = 1;
    public static final int BUTTON_HOME = 2;
    public static final int BUTTON_ZONES = 3;
    public static final int BUTTON_SETTINGS = 4;
    public static final int BUTTON_REMOTE = 5;

    /**
     * Slot currently being pressed, or -1 when none; onDrawButtons reads it to paint the
     * highlight, and onTouchEvent requires it to match on ACTION_UP before a click fires.
     */
    private int mCurrentTouchIndex = -1;
    /**
     * Selected button, starting at BUTTON_HOME (2); its icon is tinted with the accent colour, and
     * it is the only field written to saved instance state.
     */
    private int mCurrentIndex = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_CALENDAR, BUTTON_TIMER, BUTTON_HOME, BUTTON_ZONES, BUTTON_SETTINGS, BUTTON_REMOTE})
    public @interface TabButton {}

    public interface OnButtonClickedListener {
        void onButtonClicked(@TabButton int index);
    }

    private Paint mWhiteAccentPaint;
    private Paint mBackgroundPaint;
    private Paint mHomeBackgroundPaint;
    private Paint mButtonHighlightPaint;
    @SuppressLint("FieldCanBeLocal")
    private Paint mCyanDebugPaint;

    /**
     * Geometry fields are filled in onSizeChanged and stay 0 until the first layout.
     */
    private float mBarTop;
    private float mHomeButtonCenterX;
    private float mHomeButtonCenterY;
    private float mHomeButtonRadius;

    /**
     * Scratch rect reused by every button section of onDrawButtons; later sections read the right,
     * top and bottom left by earlier ones, so the section order matters.
     */
    private Rect mButtonRect;
    private Rect mWarningRect;

    /**
     * Badge flags indexed by button constant; five entries, so indices 0 to 4.
     */
    private boolean[] mBadgeArray;

    private OnButtonClickedListener mOnButtonClickedListener;

    private Bitmap mTimerBitmap;
    private Bitmap mCalendarBitmap;
    private Bitmap mHomeBitmap;
    private Bitmap mZoneBitmap;
    private Bitmap mSettingsBitmap;
    private Bitmap mRemoteBitmap;

    private Drawable mWarningDrawable;


    /* BEGIN override constructors */

    public HomeTabBar(Context context) {
        super(context);
        init();
    }

    public HomeTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeTabBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /* END override constructors */

    /* BEGIN save and restore instance state */

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves only the selected index on top of the superclass state; press state and badges are
        // not kept.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.state = mCurrentIndex;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState ss = (SavedState) state;

        mCurrentIndex = ss.state;

        super.onRestoreInstanceState(ss.getSuperState());
    }

    /**
     * Parcel layout is the superclass fields followed by one int; the Parcel constructor must read
     * in the same order writeToParcel writes.
     */
    static class SavedState extends BaseSavedState {
        int state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /* END save and restore instance state */

    private void init() {
        // Shared setup run by every constructor, so paints, rects and bitmaps exist before the
        // first onSizeChanged or onDraw.
        mBadgeArray = new boolean[5];

        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
        initPaints();

        mButtonRect = new Rect();
        mWarningRect = new Rect();

        // Icons are decoded once here and rescaled to each button rect on every draw by
        // makePaddedBitmap.
        mCalendarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_calendar);
        mTimerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_timer);
        mHomeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_home);
        mZoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_zone);
        mSettingsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_settings);
        mRemoteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_remote);

        // Wrapped in a Drawable so setupButton can place the warning at arbitrary bounds with
        // setBounds.
        mWarningDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.yellow_filled_warning));
    }

    private void initPaints() {
        mBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mHomeBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mHomeBackgroundPaint.setAntiAlias(true);
        mHomeBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_background));
        mHomeBackgroundPaint.setStyle(Paint.Style.FILL);

        mWhiteAccentPaint = new Paint(Paint.DITHER_FLAG);
        mWhiteAccentPaint.setAntiAlias(true);
        mWhiteAccentPaint.setColor(Color.WHITE);
        mWhiteAccentPaint.setStyle(Paint.Style.STROKE);
        // The 1.5dp stroke width is also read in onSizeChanged to shrink the circle radius.
        mWhiteAccentPaint.setStrokeWidth(Utilities.convertToPx(getResources(), 1.5f, TypedValue.COMPLEX_UNIT_DIP));

        mButtonHighlightPaint = new Paint(Paint.DITHER_FLAG);
        mButtonHighlightPaint.setAntiAlias(true);
        mButtonHighlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.tab_button_highlight));
        mButtonHighlightPaint.setStyle(Paint.Style.FILL);

        mCyanDebugPaint = new Paint();
        mCyanDebugPaint.setAntiAlias(true);
        mCyanDebugPaint.setColor(Color.CYAN);
        mCyanDebugPaint.setStyle(Paint.Style.STROKE);
        mCyanDebugPaint.setStrokeWidth(Utilities.convertToPx(getResources(), 1, TypedValue.COMPLEX_UNIT_DIP));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Worked example with h = 110px: barHeight 80, homeButtonHeight 120, mBarTop 30, centre y
        // = 30 + (120 − 30) × 0.5 − 15 = 60, radius 60 minus half the stroke, so the circle rises
        // from near the top of the view above the bar.
        float barHeight = h * (40f / 55f);      // white line to bottom should be 40dp, 55dp is total height
        float homeButtonHeight = barHeight * 1.5f;

        mBarTop = h - barHeight;

        mHomeButtonCenterX = w * 0.5f;
        mHomeButtonCenterY = (mBarTop + ((homeButtonHeight - mBarTop) * 0.5f) - (homeButtonHeight * 0.125f));
        // Half the stroke is subtracted so the white ring's outer edge stays within the
        // homeButtonHeight diameter.
        mHomeButtonRadius = (homeButtonHeight / 2f) - (mWhiteAccentPaint.getStrokeWidth() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint order is background, line, circle fill, ring, then icons; because the circle comes
        // after the line, it covers the line where they overlap.
        final int maxWidth = getWidth();

        // draw background
        canvas.drawRect(0, mBarTop, maxWidth, getHeight(), mBackgroundPaint);
        // draw white line on top
        canvas.drawLine(0, mBarTop, maxWidth, mBarTop, mWhiteAccentPaint);
        // draw home button background
        canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mHomeBackgroundPaint);
        // draw white ring around home button
        canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mWhiteAccentPaint);

        onDrawButtons(canvas);
    }

    private void onDrawButtons(Canvas canvas) {
        Bitmap icon;
        Drawable iconDrawable;
        // Padding (5dp) and buffer (10dp) are converted to pixels on each draw.
        final int buttonIconPadding = (int) Utilities.convertToPx(getResources(), 5, TypedValue.COMPLEX_UNIT_DIP);
        final int buffer = (int) Utilities.convertToPx(getResources(), 10, TypedValue.COMPLEX_UNIT_DIP);

        /* BEGIN HOME */
        mButtonRect.left = (int) (mHomeButtonCenterX - mHomeButtonRadius) + (buttonIconPadding * 3);
        // The home icon sits in the circle's bounding box, inset by three paddings (15dp) on each
        // side.
        mButtonRect.top = (int) (mHomeButtonCenterY - mHomeButtonRadius) + (buttonIconPadding * 3);
        mButtonRect.right = (int) (mHomeButtonCenterX + mHomeButtonRadius) - (buttonIconPadding * 3);
        mButtonRect.bottom = (int) (mHomeButtonCenterY + mHomeButtonRadius) - (buttonIconPadding * 3);

        if (mCurrentIndex == BUTTON_HOME) {
        }


        // makePaddedBitmap fits the icon to the rect size; wrapping it in a BitmapDrawable lets
        // the tint and bounds be applied.
        icon = Utilities.makePaddedBitmap(mHomeBitmap, mButtonRect.width(), mButtonRect.height());
        iconDrawable = new BitmapDrawable(getResources(), icon);
        if (mCurrentIndex == BUTTON_HOME) {
            // SRC_ATOP recolours only the icon's opaque pixels with the accent colour, which marks
            // the selected tab.
            iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }
        iconDrawable.setBounds(mButtonRect);
        iconDrawable.draw(canvas);

        if (mCurrentTouchIndex == BUTTON_HOME) {
            // The pressed highlight is drawn as a filled circle over the icon, not behind it.
            canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mButtonHighlightPaint);
        }
        /* END HOME */

        /* BEGIN CALENDAR */
        mButtonRect.left = 0;
        // Example with width 1000 and the circle centred at 500 with radius 60: the calendar spans
        // x 0 to 220, which is half the space left of the circle, and y from mBarTop + buffer to
        // height − buffer.
        mButtonRect.top = (int) mBarTop + buffer;
        mButtonRect.right = (((int) (mHomeButtonCenterX - mHomeButtonRadius)) / 2);
        mButtonRect.bottom = getHeight() - buffer;

        icon = Utilities.makePaddedBitmap(mCalendarBitmap, mButtonRect.width(), mButtonRect.height());
        iconDrawable = new BitmapDrawable(getResources(), icon);
        if (mCurrentIndex == BUTTON_CALENDAR) {
            iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }
        iconDrawable.setBounds(mButtonRect);
        iconDrawable.draw(canvas);

        setupButton(BUTTON_CALENDAR, buffer, canvas);
        /* END CALENDAR */

        /* BEGIN LITE PROGRAM */
        mButtonRect.left = mButtonRect.right;
        mButtonRect.right = mButtonRect.right * 2;

        icon = Utilities.makePaddedBitmap(mTimerBitmap, mButtonRect.width(), mButtonRect.height());
        iconDrawable = new BitmapDrawable(getResources(), icon);
        if (mCurrentIndex == BUTTON_TIMER) {
            iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }
        iconDrawable.setBounds(mButtonRect);
        iconDrawable.draw(canvas);

        setupButton(BUTTON_TIMER, buffer, canvas);
        /* END LITE PROGRAM */

        /* BEGIN ZONES */
        mButtonRect.left = (int) (mHomeButtonCenterX + mHomeButtonRadius);
        mButtonRect.right = mButtonRect.left + ((getWidth() - mButtonRect.left) / 2);

        icon = Utilities.makePaddedBitmap(mZoneBitmap, mButtonRect.width(), mButtonRect.height());
        iconDrawable = new BitmapDrawable(getResources(), icon);
        if (mCurrentIndex == BUTTON_ZONES) {
            iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }
        iconDrawable.setBounds(mButtonRect);
        iconDrawable.draw(canvas);

        setupButton(BUTTON_ZONES, buffer, canvas);
        /* END ZONES */

        /* BEGIN SETTINGS */
        mButtonRect.left = mButtonRect.right;
        mButtonRect.right = getWidth();

        icon = Utilities.makePaddedBitmap(mSettingsBitmap, mButtonRect.width(), mButtonRect.height());
        iconDrawable = new BitmapDrawable(getResources(), icon);
        if (mCurrentIndex == BUTTON_SETTINGS) {
            iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }
        iconDrawable.setBounds(mButtonRect);
        iconDrawable.draw(canvas);

        setupButton(BUTTON_SETTINGS, buffer, canvas);
        /* END SETTINGS*/
    }

    /**
     * Reads the current mButtonRect and puts back any changes, so the next section's rect math is
     * unaffected.
     */
    private void setupButton(int tabButton, int buffer, Canvas canvas) {
        // expand the button rect if this is the current touched index
        if (mCurrentTouchIndex == tabButton) {
            // The highlight is grown by buffer above and below the icon rect, then shrunk back
            // right after.
            mButtonRect.top -= buffer;
            mButtonRect.bottom += buffer;
            canvas.drawRect(mButtonRect, mButtonHighlightPaint);
            mButtonRect.top += buffer;
            mButtonRect.bottom -= buffer;
        }
        if (mBadgeArray[tabButton]) {
            // add warning to top right corner
            buffer -= buffer / 4;
            mButtonRect.top -= buffer;
            mButtonRect.bottom += buffer;
            mWarningRect.set(mButtonRect);
            mButtonRect.top += buffer;
            mButtonRect.bottom -= buffer;
            final int width = mWarningRect.width();
            final int height = mWarningRect.height();
            // The badge is a square whose side is half the smaller dimension of the grown rect.
            // Its left edge is at the horizontal midpoint and its bottom at the vertical midpoint,
            // placing it in the upper-right quadrant. For example, a 220×100 rect gives a 50px
            // square.
            int offset = Math.min(width, height);
            mWarningRect.left += (width / 2);
            mWarningRect.right = mWarningRect.left + (offset / 2);
            mWarningRect.bottom -= (height / 2);
            mWarningRect.top = mWarningRect.bottom - (offset / 2);
            mWarningDrawable.setBounds(mWarningRect);
            mWarningDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        final float touchX = event.getX();
        final float touchY = event.getY();
        // Hit testing uses five equal slots whatever the drawn widths are. For example, width 1000
        // gives 200px slots, and x = 450 falls in slot 2 (home).
        final int rectWidth = getWidth() / 5;
        for (int index = 0; index < 5; index++) {
            if (touchX < (index + 1) * rectWidth) { // 5 equals number of buttons in the view
                // verify the touch is inside the bar, or on the home button
                if ((index == 2 || touchY >= mBarTop) && touchY >= 0) {
                    // A click needs ACTION_UP in the same slot armed by ACTION_DOWN; moving into a
                    // different slot clears the press.
                    if (event.getAction() == MotionEvent.ACTION_UP && index == mCurrentTouchIndex) {
                        // valid up action on the pressed index, send click
                        mCurrentTouchIndex = -1;
                        invalidate();
                        handleClick(index);
                        ret = true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mCurrentTouchIndex = index;
                        invalidate();
                        ret = true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE
                            && index != mCurrentTouchIndex) {
                        mCurrentTouchIndex = -1;
                        invalidate();
                    }
                } else {
                    // event is above top buffer
                    mCurrentTouchIndex = -1;
                    invalidate();
                }
                // Returns for the first matching slot. With integer division, x past 5 × rectWidth
                // (for example 1000 to 1002 when width is 1003) matches no slot and falls through
                // to the superclass.
                return ret;
            }
        }

        return super.onTouchEvent(event);
    }

    private void handleClick(int index) {
        // Without a listener, no sound or haptic feedback plays and the selection stays unchanged.
        if (mOnButtonClickedListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (index == BUTTON_HOME && mCurrentIndex == BUTTON_HOME) {
            }
            // BUTTON_REMOTE is reported to the listener but never becomes the selected index.
            if (index != BUTTON_REMOTE) {
                mCurrentIndex = index;
            }
            mOnButtonClickedListener.onButtonClicked(index);
        }
    }

    public void setSelectedIndex(int index) {
        // Changes the selection without notifying the listener; invalidate redraws the tint.
        mCurrentIndex = index;
        invalidate();
    }

    public void showBadge(int index, boolean showBadge) {
        // The index goes straight into the five-entry badge array, then the view is redrawn.
        mBadgeArray[index] = showBadge;
        invalidate();
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        mOnButtonClickedListener = onButtonClickedListener;
    }
}
