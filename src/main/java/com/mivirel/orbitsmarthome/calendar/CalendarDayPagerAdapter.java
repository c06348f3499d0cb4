/*
 * Supplies a ViewPager with one page per day, each a CalendarDayView inside a ScrollView, showing
 * the watering runs that fall on that day. The constructor builds 24 hour labels once and keeps
 * the full run list. instantiateItem passes those labels and the result of getDayWateringPrograms
 * for the page to a new day view. getDayWateringPrograms turns the page position into a day offset
 * from today's page, clips each run to that day, and caches the list by offset until
 * notifyDataSetChanged clears it. Slot clicks from any day view go to the listener given to
 * setOnWateringDayPagerAdapterClickedListener, which has to be set before a click arrives.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

class CalendarDayPagerAdapter extends PagerAdapter implements CalendarDayView.OnScaleListener, CalendarDayView.OnWateringDaySlotViewClickedListener {

    private int mTotalDays;
    private String[] mDateArr;
    private List<StackedWateringRunTime> mStackedWateringRunTimes;
    /**
     * Per-day run lists keyed by day offset from today, so pages before today's page use negative
     * keys; entries are reused until notifyDataSetChanged clears them.
     */
    private SparseArray<ArrayList<StackedWateringRunTime>> mCache;
    /**
     * Page index that shows the day of mNow; every other page is that many days before or after
     * it.
     */
    private int mPositionOfToday;
    private DateTime mNow;
    private OnWateringDayPagerAdapterClickedListener mOnWateringDayPagerAdapterClickedListener;

    CalendarDayPagerAdapter(int totalDays, @NonNull Context context,
                            @NonNull List<StackedWateringRunTime> stackedWateringRunTimes,
                            int positionOfToday,
                            @NonNull DateTime now) {
        mTotalDays = totalDays;
        populateDateArray(context.getResources());
        mStackedWateringRunTimes = stackedWateringRunTimes;
        mPositionOfToday = positionOfToday;
        mNow = now;

        mCache = new SparseArray<>();
    }

    private void populateDateArray(@NonNull Resources resources) {

        // Each dateArr slot corresponds to the time (hour) of a slot in the day. 12 is 12AM, 1 is 1AM, 13 is 1PM - etc.
        mDateArr = new String[24];
        // Starting at 12 with isAM false makes the first pass hit the zero case and flip to AM, so
        // slot 0 reads as the 12 AM label.
        int rollingHour = 12, hourDesignation = 12;
        boolean isAM = false;
        String AMString = resources.getString(R.string.calendar_AM_hour),
                PMString = resources.getString(R.string.calendar_PM_hour);

        for (int i = 0; i < mDateArr.length; ++i) {

            // hourDesignation stays 12, so this walks 12, 1, ..., 11, 12, 1, ... Each time it
            // reaches 0 it shows 12 and flips the AM/PM flag. That gives slots 0 to 11 as 12 AM to
            // 11 AM and slots 12 to 23 as 12 PM to 11 PM, so an index equals the hour of the day.
            int runningTime = rollingHour % hourDesignation;

            if (runningTime == 0) {
                runningTime = hourDesignation;

                // Alternative between AM and PM hours.
                if (!isAM) {
                    isAM = true;
                } else {
                    isAM = false;
                }
            }

            mDateArr[i] = String.format(isAM ? AMString : PMString, runningTime);

            rollingHour++;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        Context context = collection.getContext();
        // Each page gets a new view built from the shared hour labels and the day's run list,
        // which may be the same list instance held in mCache.
        CalendarDayView calendarDayScrollView = new CalendarDayView(context, mDateArr, getDayWateringPrograms(position));
        calendarDayScrollView.setOnWateringDaySlotViewClickedListener(this);
        int pad = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        calendarDayScrollView.setPadding(pad, pad, pad, pad * 2);
        calendarDayScrollView.setOnScaleListener(this);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(calendarDayScrollView);
        scrollView.setFillViewport(true);

        scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());

        collection.addView(scrollView);
        // The ScrollView itself is the page key, which is why isViewFromObject compares by
        // identity and destroyItem removes it directly.
        return scrollView;
    }

    @Override
    public int getCount() {
        return mTotalDays;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    // Scrolls the scroll view up / down to maintain the focal point during zoom
    @Override
    public void onScale(float nonMatrixSpan, float initialSpan, CalendarDayView calendarDayView) {
        ScrollView scrollView = (ScrollView) calendarDayView.getParent();
        // The target is initialSpan scaled by nonMatrixSpan, minus the old gap (initialSpan -
        // scrollY). With nonMatrixSpan 2, initialSpan 300 and scrollY 100 it scrolls to 600 - 200
        // = 400, so the point at 600 sits 200 px below the top, as the point at 300 did. The cast
        // relies on the day view's parent being the ScrollView made in instantiateItem.
        scrollView.smoothScrollTo(0, (int) (nonMatrixSpan * initialSpan - (initialSpan - scrollView.getScrollY())));
    }

    @VisibleForTesting
    List<StackedWateringRunTime> getDayWateringPrograms(int pagerPosition) {
        // Offset 0 is today; results are cached under this offset, so a page position keeps
        // mapping to the same day for the adapter's fixed mPositionOfToday and mNow.
        int daysInTheFuture = pagerPosition - mPositionOfToday;
        ArrayList<StackedWateringRunTime> stackedWateringRunTimes = new ArrayList<>();

        if (mCache.get(daysInTheFuture) != null) {
            stackedWateringRunTimes = mCache.get(daysInTheFuture);
        } else if (mStackedWateringRunTimes.size() != 0) {
            // The day spans from its start of day to Utilities.withTimeAtEndOfDay of it, in mNow's
            // time zone.
            DateTime dayPlusX = mNow.plusDays(daysInTheFuture).withTimeAtStartOfDay();
            DateTime dayPlusXAtEndOfDay = Utilities.withTimeAtEndOfDay(dayPlusX);
            Interval interval = new Interval(dayPlusX, dayPlusXAtEndOfDay);

            for (StackedWateringRunTime runTime : mStackedWateringRunTimes) {

                // Works on a new object moved into the day's zone, so the cropping below sets the
                // interval on that object and not on the list entry.
                StackedWateringRunTime stackedWateringRunTime =
                        getRunTimeWithTimeZone(runTime, dayPlusX.getZone());

                // Skip any waterings before the start date
                if (stackedWateringRunTime.getRunInterval().isBefore(dayPlusX)) {
                    continue;
                }

                if (stackedWateringRunTime.getRunInterval().overlaps(interval)) {

                    // Crop overlapping waterings to start / end of day
                    if (stackedWateringRunTime.getStartTime().isBefore(dayPlusX)) {
                        // A run that started the previous day gets its start moved to the start of
                        // the day and its end capped at the end of the day; for example 23:30 to
                        // 00:20 becomes 00:00 to 00:20.
                        DateTime end = runTime.getEndTime().isAfter(dayPlusXAtEndOfDay) ?
                                dayPlusXAtEndOfDay : runTime.getEndTime();
                        stackedWateringRunTime.setRunInterval(new Interval(dayPlusX, end));

                    } else if (runTime.getEndTime().isAfter(dayPlusXAtEndOfDay)) {
                        stackedWateringRunTime.setRunInterval(new Interval(stackedWateringRunTime.getStartTime(), dayPlusXAtEndOfDay));
                    }

                    stackedWateringRunTimes.add(stackedWateringRunTime);

                } else if (runTime.getRunInterval().isAfter(interval.getEnd())) {
                    break;
                }
            }

            // Empty results are cached too, so a day with no runs is not filtered again.
            mCache.put(daysInTheFuture, stackedWateringRunTimes);
        }
        return stackedWateringRunTimes;
    }

    private StackedWateringRunTime getRunTimeWithTimeZone(StackedWateringRunTime stackedWateringRunTime,
                                                          DateTimeZone timeZone) {
        StackedWateringRunTime stackedWateringRunTimeWithZone =
                new StackedWateringRunTime(stackedWateringRunTime);
        stackedWateringRunTimeWithZone.setRunInterval(
                new Interval(stackedWateringRunTimeWithZone.getStartTime().withZone(timeZone),
                        stackedWateringRunTime.getEndTime().withZone(timeZone)));

        return stackedWateringRunTimeWithZone;
    }

    void setOnWateringDayPagerAdapterClickedListener(OnWateringDayPagerAdapterClickedListener onWateringDayPagerAdapterClickedListener) {
        mOnWateringDayPagerAdapterClickedListener = onWateringDayPagerAdapterClickedListener;
    }

    @Override
    public void onWateringDaySlotViewClicked() {
        // Calls the adapter's listener directly, so setOnWateringDayPagerAdapterClickedListener
        // has to run before any slot can be clicked.
        mOnWateringDayPagerAdapterClickedListener.onWateringDayPagerAdapterClicked();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Dropping the cache makes pages built after this recompute their runs from
        // mStackedWateringRunTimes.
        mCache.clear();
    }

    interface OnWateringDayPagerAdapterClickedListener {
        void onWateringDayPagerAdapterClicked();
    }
}
