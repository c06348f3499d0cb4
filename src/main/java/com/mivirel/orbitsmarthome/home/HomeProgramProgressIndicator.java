/*
 * Draws a circular progress ring for a list of zone durations in minutes. The swept arc shows
 * elapsed time against their sum, with a tick and a numbered circle marking where each zone
 * starts. Inside the ring it shows the image of the zone that the elapsed time falls into, loaded
 * asynchronously. run() starts a loop every 100 ms that reads the model's active timer, advances
 * the shared mSweep while the active station is in the list, and reports the zone to the listener.
 * Zone items must be added before run() or setCurrentStation(), because mTotalTime is the divisor
 * for every angle.
 */
package com.mivirel.orbitsmarthome.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.List;

public class HomeProgramProgressIndicator extends View {
    /**
     * Static, so each init() call rewrites it for every instance: half the ring stroke plus 5 dp.
     */
    private static int PADDING;

    private Paint mPaint;
    private Paint mTextPaint;
    private int mPaintColor;
    private int mAccentPaintColor;
    private int mBorderPaintColor;
    private int mBackgroundPaintColor;

    private OnTimerUpdatedListener mOnTimerUpdatedListener;

    /**
     * Degrees of arc swept clockwise from the top. Progress in minutes is derived from it as
     * mSweep / 360 * mTotalTime.
     */
    private float mSweep = 0f;
    private Path mPath;
    private RectF mRect;
    private Rect mBounds;
    private Rect mImageBounds;
    private float mTextSize;

    private int mStrokeWidth;

    /**
     * Station whose image was last requested. It starts at 0, so a first zone with station 0 never
     * triggers a load.
     */
    private int mCurrentStation;
    private Bitmap mCurrentBitmap;
    /**
     * Stores whatever bitmap the load delivers and invalidates, so the next onDraw can paint it.
     */
    private FutureCallback<Bitmap> mBitmapCallback = new FutureCallback<Bitmap>() {
        @Override
        public void onCompleted(Exception e, Bitmap bitmap) {
            mCurrentBitmap = bitmap;
            invalidate();
        }
    };

    /**
     * Sum of the added durations in minutes: updateSweep multiplies it by 60 to get seconds, and
     * setCurrentStation divides seconds by 60.
     */
    private int mTotalTime;
    private List<ZoneDurationItem> mZoneList;

    private boolean mIsRunning = false;
    private Runnable mRun;
    private Paint mBorderPaint;
    private Paint mZoneCirclePaint;
    private float mZoneCircleRadius;

    /**
     * Uses the default colours only; the attribute constructors reach init() and initPaints()
     * through parseAttributes().
     */
    public HomeProgramProgressIndicator(Context context) {
        super(context);
        init();
        initPaints();
    }

    public HomeProgramProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public HomeProgramProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    @TargetApi(21)
    public HomeProgramProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(context, attrs);
    }

    private void init() {
        mPaintColor = 0xFF00FFFF;
        mBackgroundPaintColor = 0xFFCCCCCC;
        mAccentPaintColor = 0xFFFFFFFF;
        mBorderPaintColor = 0xFFFFFFFF;

        mStrokeWidth = (int) Utilities.convertToPx(getContext(), 30, 1);
        PADDING = (mStrokeWidth / 2) + (int) Utilities.convertToPx(getContext(), 5, 1);
        mTextSize = Utilities.convertToPx(getResources(), 6, 2);
        mZoneCircleRadius = Utilities.convertToPx(getResources(), 5, 1);

        mPath = new Path();
        mRect = new RectF();
        mBounds = new Rect();
        mImageBounds = new Rect();

        mZoneList = new ArrayList<>();
    }

    private void initPaints() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mPaintColor);
        mPaint.setStrokeWidth(mStrokeWidth);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(mBorderPaintColor);
        mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        mBorderPaint.setStrokeWidth(Utilities.convertToPx(getResources(), 2f, 1));

        mZoneCirclePaint = new Paint(mBorderPaint);
        mZoneCirclePaint.setStrokeWidth(Utilities.convertToPx(getResources(), 1f, 1));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(mBorderPaintColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * init() must run first so each getColor call has a default. initPaints() sits in finally so
     * the paints exist even if reading throws.
     */
    protected void parseAttributes(Context context, AttributeSet attrs) {
        init();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeSliderView, 0, 0);
        try {
            mPaintColor = a.getColor(1, mPaintColor);
            mBackgroundPaintColor = a.getColor(0, mBackgroundPaintColor);
            mAccentPaintColor = a.getColor(5, mAccentPaintColor);
            mBorderPaintColor = a.getColor(6, mBorderPaintColor);
        } finally {
            a.recycle();
            initPaints();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Square view sized by the smaller side, e.g. 400x300 specs ask for 300 on both axes
        // before resolveSizeAndState applies each spec.
        int size = Math.min(widthSize, heightSize);
        int w = resolveSizeAndState(size, widthMeasureSpec, 0);
        int h = resolveSizeAndState(size, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Assume square canvas for simplicity
        int cX = getMeasuredWidth() / 2;
        int cY = getMeasuredHeight() / 2;
        // Leaves room for the zone markers drawn outside the ring, e.g. cX 150, PADDING 20, border
        // 2, marker radius 5, marker stroke 1: 150-20-1-5-2 = 122.
        int radius = (int) (Math.min(cX, cY) - PADDING - (mBorderPaint.getStrokeWidth() / 2f) - mZoneCircleRadius - (mZoneCirclePaint.getStrokeWidth() * 2f));

        // Draw the zone image
        canvas.save();
        mPath.reset();
        // Clips to the ring's inner edge so the zone image fills only the disk inside it.
        mPath.addCircle(cX, cY, radius - mStrokeWidth / 2, Path.Direction.CW);
        canvas.clipPath(mPath);

        // Truncated to whole minutes, then each duration is subtracted until the value goes
        // negative. E.g. durations 10, 5 and progress 12: 12-10=2, then 2-5=-3 picks the second
        // zone. Progress at or past the total matches no zone and draws no image.
        int progressedTime = (int) getProgressedTime();
        // Find the zone the progressed time falls into
        for (ZoneDurationItem zoneDurationItem : mZoneList) {
            progressedTime -= zoneDurationItem.duration;

            if (progressedTime < 0) {
                if (mOnTimerUpdatedListener == null) break;
                int station = zoneDurationItem.zone.getStation();
                // A station change only starts the load; the image appears on a later frame, once
                // the callback has set the bitmap and the station is unchanged.
                if (station != mCurrentStation) {
                    mCurrentStation = station;
                    if (mCurrentBitmap != null) {
                        // The old bitmap is dropped before the reload so that the branch below
                        // never draws it. It is not recycled, since the loader's cache still
                        // hands it out.
                        mCurrentBitmap = null;
                    }
                    Ion.with(getContext())
                            .load(zoneDurationItem.zone.getImageUrl())
                            .asBitmap()
                            .setCallback(mBitmapCallback);
                } else {
                    int innerRadius = radius - mStrokeWidth / 2;
                    mBounds.set(cX - innerRadius, cY - innerRadius, cX + innerRadius, cY + innerRadius);
                    if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
                        // Centre-square crop, e.g. a 200x100 bitmap gives size 50, centre (100,50)
                        // and source rect (50,0,150,100), scaled into the inner disk.
                        int size = Math.min(mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight()) / 2;
                        int imageCenterX = mCurrentBitmap.getWidth() / 2;
                        int imageCenterY = mCurrentBitmap.getHeight() / 2;
                        mImageBounds.set(imageCenterX - size, imageCenterY - size, imageCenterX + size, imageCenterY + size);
                        canvas.drawBitmap(mCurrentBitmap, mImageBounds, mBounds, mZoneCirclePaint);
                    }
                }
                break;
            }
        }
        canvas.restore();

        // Draw the clean background
        mPaint.setColor(mBackgroundPaintColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cX, cY, radius, mPaint);

        // draw progress
        mRect.set(cX - radius, cY - radius, cX + radius, cY + radius);
        mPath.reset();
        // 270 degrees is the top of the circle; the arc runs clockwise by mSweep.
        mPath.arcTo(mRect, 270, mSweep);

        mPaint.setColor(mPaintColor);
        canvas.drawPath(mPath, mPaint);

        mBorderPaint.setColor(mBorderPaintColor);
        // Outlines the inner and outer edges of the ring's stroke.
        canvas.drawCircle(cX, cY, radius - mStrokeWidth / 2, mBorderPaint);
        canvas.drawCircle(cX, cY, radius + mStrokeWidth / 2, mBorderPaint);

        // Running sum of durations, so each marker sits at the start of its zone; the first is at
        // offset 0, the top.
        int offset = 0;
        for (ZoneDurationItem zoneDurationItem : mZoneList) {
            drawZones(canvas, cX, cY, radius, zoneDurationItem.zone.getStation() + "", offset);
            offset += zoneDurationItem.duration;
        }
    }

    private void drawZones(Canvas canvas, int cX, int cY, int radius, String zone, int offset) {
        // Subtracting 90 moves zero from the top to the canvas's 3 o'clock origin. E.g. offset 5
        // of total 20 gives 90, so 0 rad, and the marker sits at the right side.
        double angle = Math.toRadians(getAngle(offset) - 90);
        double angCos = Math.cos(angle);
        double angSin = Math.sin(angle);

        double translate = mStrokeWidth / 2;

        // Marker centre lies outside the ring by the marker radius plus twice its stroke, the same
        // reserve onDraw takes off the radius.
        float startX = (float) ((radius + translate + mZoneCircleRadius + (mZoneCirclePaint.getStrokeWidth() * 2f)) * angCos + cX);
        float startY = (float) ((radius + translate + mZoneCircleRadius + (mZoneCirclePaint.getStrokeWidth() * 2f)) * angSin + cY);
        float x1 = (float) (((radius - translate) * angCos) + cX);
        float y1 = (float) (((radius - translate) * angSin) + cY);
        float x2 = (float) (((radius + translate) * angCos) + cX);
        float y2 = (float) (((radius + translate) * angSin) + cY);

        mBorderPaint.setColor(mAccentPaintColor);
        // Tick spans the full width of the ring at the zone's start angle.
        canvas.drawLine(x1, y1, x2, y2, mZoneCirclePaint);
        canvas.drawCircle(startX, startY, mZoneCircleRadius, mZoneCirclePaint);

        mTextPaint.getTextBounds(zone, 0, zone.length(), mBounds);
        // The baseline drops by half the text height so the station number sits centred in its
        // circle. mBounds is reused here, and onDraw resets it before its next use.
        canvas.drawText(zone, 0, zone.length(), startX, startY + (mBounds.height() / 2), mTextPaint);
    }

    /**
     * Does nothing while already running. The loop body runs at once, then reposts itself.
     */
    public void run() {
        if (mIsRunning) return;
        mIsRunning = true;

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                float progressedTime = getProgressedTime();
                // Past the total the listener gets null once, and the loop ends.
                if (progressedTime > mTotalTime) {
                    //call the listener only once for stopping
                    if (mOnTimerUpdatedListener != null)
                        mOnTimerUpdatedListener.onTimerUpdated(null);
                    mIsRunning = false;
                    return;
                }

                int currentStation;
                try {
                    // A failed cast or lookup ends the loop, and so does a current station of -1.
                    Timer timer = (Timer) Model.getInstance().getActiveTimer();
                    currentStation = timer.getTimerStatus().getCurrentStation();
                } catch (RuntimeException ex) {
                    mIsRunning = false;
                    return;
                }

                if (currentStation == -1) {
                    mIsRunning = false;
                    return;
                }

                // The sweep advances only when the active station is in the list, and the listener
                // then gets that zone. With no listener set, the loop does not break, so each
                // entry for that station advances the sweep.
                for (ZoneDurationItem zoneDurationItem : mZoneList) {
                    // this means there's no active zone yet
                    // just count the time by minutes as normal
                    if (zoneDurationItem.zone.getStation() != currentStation) {
                        if (progressedTime - zoneDurationItem.duration >= 0) {
                            progressedTime -= zoneDurationItem.duration;
                        }
                        continue;
                    }

                    //else check for that zone item and update sweep
                    updateSweep();
                    if (mOnTimerUpdatedListener != null) {
                        mOnTimerUpdatedListener.onTimerUpdated(zoneDurationItem.zone);
                        break;
                    }
                }

                // Reposts only while running and visible; once hidden, the loop ends and run()
                // must be called again.
                if (mIsRunning && isShown()) {
                    postDelayed(this, 100); // 1/10 of a second
                } else {
                    mIsRunning = false;
                }
            }
        };
        mRun = run;

        // Let the run have the first shot for an instant update
        run.run();
    }

    /**
     * Clears the flag and drops any pending tick posted by run().
     */
    public void stop() {
        mIsRunning = false;
        removeCallbacks(mRun);
    }

    public void updateSweep() {
        // Each tick is 0.1 s out of mTotalTime*60 s, e.g. a 10-minute total gives 0.1/600*360 =
        // 0.06 degrees, so 6000 ticks fill the circle.
        mSweep += (0.1f / (mTotalTime * 60)) * 360;
        invalidate();
    }

    //Setting current station with the duration already elapsed in it
    public void setCurrentStation(int currentStation, int elapsedDuration) {
        // Sums the durations of zones before the station, plus its elapsed seconds in minutes.
        // E.g. durations 10, 5, the second station and 90 s give 11.5 of 15, which is 276 degrees.
        // An absent station sums to the total, which is 360 degrees. This method does not redraw.
        float progressTime = 0;
        for (ZoneDurationItem item : mZoneList) {
            if (item.zone.getStation() == currentStation) {
                progressTime += ((float) elapsedDuration / 60);
                break;
            }
            progressTime += item.duration;
        }
        mSweep = getAngle(progressTime);
    }

    public float getProgressedTime() {
        // Inverse of getAngle: 180 degrees of a 20-minute total is 10 minutes.
        return (mSweep / 360f) * mTotalTime;
    }

    public float getAngle(float minutes) {
        return (minutes / mTotalTime) * 360f;
    }

    public void clearEverything() {
        // Resets the sweep as well; clearZoneList alone keeps mSweep.
        mSweep = 0f;
        clearZoneList();
    }

    public void clearZoneList() {
        mTotalTime = 0;
        mZoneList.clear();
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    public boolean addZoneItem(ZoneDurationItem zoneItem) {
        // Each add grows the total, duplicates included.
        mTotalTime += zoneItem.duration;
        return mZoneList.add(zoneItem);
    }

    /**
     * The factor is a multiplier, not a percent. Each duration is scaled and truncated into a new
     * item, e.g. 15 * 0.5 gives 7.
     */
    public void addZoneItems(List<ZoneDurationItem> items, float budgetCapPercent) {
        for (ZoneDurationItem zoneDurationItem : items) {
            addZoneItem(new ZoneDurationItem(zoneDurationItem.zone, (int) (zoneDurationItem.duration * budgetCapPercent)));
        }
    }

    public void setOnTimerUpdatedListener(OnTimerUpdatedListener listener) {
        mOnTimerUpdatedListener = listener;
    }

    public interface OnTimerUpdatedListener {
        void onTimerUpdated(Zone zone);
    }

}
