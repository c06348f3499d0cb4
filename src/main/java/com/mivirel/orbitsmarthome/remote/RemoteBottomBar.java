/*
 * Draws a three-slot bottom bar for the remote screens and turns slot presses into button codes
 * for one listener. The left slot shows the clear label, the center circle shows a play or stop
 * icon, and the right slot shows either the save-program or the add-all label. The shared flag
 * mIsPlaying links drawing and click handling. While it is set, both side labels and their
 * highlights are hidden, and presses on the side slots are dropped. The center press toggles the
 * flag and is reported as play (1) or stop (3).
 */
package com.mivirel.orbitsmarthome.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.shared.views.CircleBottomBar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bottom bar for remote screens with the clear and save tabs
 */

public class RemoteBottomBar extends CircleBottomBar {
    private static final boolean DEBUG = false;

    private OnButtonClickedListener mOnButtonClickedListener;

    private Bitmap mButtonBitmap;
    private Rect mButtonRect;

    private Paint mCyanDebugPaint;

    private Bitmap mPlayBitmap;
    private Bitmap mStopBitmap;

    private Drawable mContentDrawable;

    private Paint mTextPaint;

    /**
     * Decides whether the center shows the play or the stop bitmap, and whether side slots are
     * drawn and accept presses.
     */
    private boolean mIsPlaying = false;
    /**
     * When false, the center circle is not drawn and the right slot reads add-all instead of
     * save-program.
     */
    private boolean mCanPlay = true; //Whether the play button should show

    public RemoteBottomBar(Context context) {
        super(context);
        init();
    }

    public RemoteBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoteBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RemoteBottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void init(){
        setWillNotDraw(false);

        // Set before initPaints because the white accent paint copies this stroke width when it is
        // created.
        mAccentStrokeWidth = Utilities.convertToPx(getResources(), 1.5f, TypedValue.COMPLEX_UNIT_DIP);

        initPaints();

        mButtonRect = new Rect();

        // Decoded once here. Each draw scales them to the current center rectangle.
        mPlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.small_play_button);
        mStopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop_button);
    }

    private void initPaints(){
        mBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(getColor(R.color.primary));
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mHomeBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mHomeBackgroundPaint.setAntiAlias(true);
        mHomeBackgroundPaint.setColor(getColor(R.color.blue_background));
        mHomeBackgroundPaint.setStyle(Paint.Style.FILL);

        mWhiteAccentPaint = new Paint(Paint.DITHER_FLAG);
        mWhiteAccentPaint.setAntiAlias(true);
        mWhiteAccentPaint.setColor(Color.WHITE);
        mWhiteAccentPaint.setStyle(Paint.Style.STROKE);
        mWhiteAccentPaint.setStrokeWidth(mAccentStrokeWidth);

        mButtonHighlightPaint = new Paint(Paint.DITHER_FLAG);
        mButtonHighlightPaint.setAntiAlias(true);
        mButtonHighlightPaint.setColor(getColor(R.color.tab_button_highlight));
        mButtonHighlightPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.DITHER_FLAG);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(getColor(R.color.text_white));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.text_title));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mCyanDebugPaint = new Paint();
        mCyanDebugPaint.setAntiAlias(true);
        mCyanDebugPaint.setColor(Color.CYAN);
        mCyanDebugPaint.setStyle(Paint.Style.STROKE);
        mCyanDebugPaint.setStrokeWidth(Utilities.convertToPx(getResources(), 1, TypedValue.COMPLEX_UNIT_DIP));

    }

    @Override
    protected int getButtonCount(){
        // Slot indexes 0, 1 and 2 are left, center and right, and they match BUTTON_CLEAR,
        // BUTTON_PLAY and BUTTON_SAVE.
        return 3;
    }

    @Override
    protected boolean shouldShowCircleButton(){
        return mCanPlay;
    }

    /**
     * Does not call invalidate, so the change shows only on the next redraw.
     */
    public void setCanPlay(boolean canPlay){
        mCanPlay = canPlay;
    }

    @Override
    protected void onDrawButtons(Canvas canvas){
        // Converted on every draw. At a density of 2 this gives 40px of inset between the circle's
        // bounding box and the icon.
        final int innerPadding = (int) Utilities.convertToPx(getResources(), 20, TypedValue.COMPLEX_UNIT_DIP);

        if(mCanPlay) {
            // Insets the circle's bounding square by the padding on every side. For example,
            // center (500, 100), radius 80 and padding 40 give left 460, top 60, right 540, bottom
            // 140, an 80px square.
            mButtonRect.left = (int) (mHomeButtonCenterX - mHomeButtonRadius) + innerPadding;
            mButtonRect.top = (int) (mHomeButtonCenterY - mHomeButtonRadius) + innerPadding;
            mButtonRect.right = (int) (mHomeButtonCenterX + mHomeButtonRadius) - innerPadding;
            mButtonRect.bottom = (int) (mHomeButtonCenterY + mHomeButtonRadius) - innerPadding;

            if (!mIsPlaying) {
                // A new padded bitmap and drawable are built on every draw. The field keeps only
                // the latest one so it can be recycled on detach.
                mButtonBitmap = Utilities.makePaddedBitmap(mPlayBitmap, mButtonRect.width(), mButtonRect.height());
            } else {
                mButtonBitmap = Utilities.makePaddedBitmap(mStopBitmap, mButtonRect.width(), mButtonRect.height());
            }

            mContentDrawable = new BitmapDrawable(getResources(), mButtonBitmap);
            mContentDrawable.setBounds(mButtonRect);

            mContentDrawable.draw(canvas);

            int currentTouchIndex = getCurrentTouchIndex();

            // Drawn after the icon, so the highlight circle lies on top of it.
            if (currentTouchIndex == 1) {
                canvas.drawCircle(mHomeButtonCenterX, mHomeButtonCenterY, mHomeButtonRadius, mButtonHighlightPaint);
            }
        }

        // The rectangle is reused, so all four edges are reset. The left slot runs from x 0 to the
        // circle's left edge and from the bar top to the view bottom.
        mButtonRect.left = 0;
        mButtonRect.top = (int)mBarTop;
        mButtonRect.right = (int)(mHomeButtonCenterX - mHomeButtonRadius);
        mButtonRect.bottom = getHeight();

        Rect temp = new Rect();

        String text = getContext().getString(R.string.remote_clear);
        mTextPaint.getTextBounds(text, 0, text.length(), temp);

        // Puts the baseline below the slot center by half the measured text height (integer
        // division), so the text looks vertically centered. The right label reuses this value
        // because both slots share top and bottom.
        float yCor = mButtonRect.exactCenterY() + temp.height() / 2;

        // Hidden while playing, which matches whoClick ignoring side presses in that state.
        if(!mIsPlaying)
            canvas.drawText(text, mButtonRect.centerX(), yCor, mTextPaint);

        if(getCurrentTouchIndex() == 0 && !mIsPlaying)
            canvas.drawRect(mButtonRect, mButtonHighlightPaint);

        // Only the horizontal edges change for the right slot. Top and bottom carry over from the
        // left slot.
        mButtonRect.left = (int)(mHomeButtonCenterX + mHomeButtonRadius);
        mButtonRect.right = getWidth();

        if (!mIsPlaying){
            if(mCanPlay)
                canvas.drawText(getContext().getString(R.string.remote_save_program), mButtonRect.centerX(), yCor, mTextPaint);
            else
                canvas.drawText(getContext().getString(R.string.remote_add_all), mButtonRect.centerX(), yCor, mTextPaint);
        }

        if(getCurrentTouchIndex() == 2 && !mIsPlaying)
            canvas.drawRect(mButtonRect, mButtonHighlightPaint);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // The padded bitmap is rebuilt on the next draw, so it can be freed once the view is
        // detached.
        if(mButtonBitmap != null)
            mButtonBitmap.recycle();
        mButtonBitmap = null;
    }

    @Override
    protected void whoClick(int position){
        // The center button toggles: pressing it while playing reports stop
        if(position == 1) {
            if(mIsPlaying) {
                // The position is rewritten to 3 (BUTTON_STOP), so the listener can tell stopping
                // from starting. Pressing the center once reports 1, and pressing it again reports
                // 3.
                position = 3;
                mIsPlaying = false;
            }
            else{
                mIsPlaying = true;
            }
        }
        else if(mIsPlaying)
            return;

        // Redraws so the icon and labels reflect the updated mIsPlaying before the listener runs.
        invalidate();

        if(mOnButtonClickedListener != null)
            mOnButtonClickedListener.onButtonClicked(position);
    }

    /**
     * Starts playback from code and reports BUTTON_PLAY directly, without the toggle in whoClick
     * and without checking mCanPlay.
     */
    public void clickPlayButton(){
        mIsPlaying = true;

        if(mOnButtonClickedListener != null)
            mOnButtonClickedListener.onButtonClicked(BUTTON_PLAY);

        invalidate();
    }

    /**
     * Changes state and redraws but does not notify the listener.
     */
    public void setIsPlaying(boolean isPlaying){
        mIsPlaying = isPlaying;
        invalidate();
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener){
        this.mOnButtonClickedListener = onButtonClickedListener;
    }

    /**
     * Marks the listener's int argument as one of the constants below. It is kept only in source,
     * so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RemoteTabButton {
    }

    public static final int BUTTON_CLEAR = 0;
    public static final int BUTTON_PLAY = 1;
    public static final int BUTTON_SAVE = 2;
    /**
     * Never a slot index. Only whoClick produces this value, when the center is pressed during
     * playback.
     */
    public static final int BUTTON_STOP = 3;

    /**
     * Only one listener is held. A new call to setOnButtonClickedListener replaces it, and null is
     * allowed because every call site checks for it.
     */
    public interface OnButtonClickedListener{
        void onButtonClicked(@RemoteTabButton int buttonClicked);
    }
}
