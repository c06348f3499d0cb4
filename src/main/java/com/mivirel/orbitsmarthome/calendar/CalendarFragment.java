/*
 * Runs the Calendar tab in three modes over one shared date range: a month list, a week pager
 * above a day pager, and a detail list that takes the day pager's place. loadData computes the
 * range, the positions of today's day and week, and the sorted runs, then builds fresh month, week
 * and day adapters. It runs at once or, when there is no view yet, from onViewCreated. selectDate
 * is the single place that moves both pagers and the title together, and mIgnorePageChanges
 * suppresses the page callbacks its own moves would trigger. Day pages count days from
 * mRangeStart, and week pages count weeks relative to the current week, offset by mWeeksAgo.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Interval;

/**
 * The Calendar tab: a month list first; a tapped day opens the week strip over a day timeline,
 * and a tapped watering opens that day's details (or its history for past days). Back from a day
 * returns to the month.
 */
public class CalendarFragment extends Fragment implements CalendarMonthAdapter.OnDayClickedListener,
        CalendarWeekPagerAdapter.OnSelectedWeekDayChangedListener,
        CalendarDayPagerAdapter.OnWateringDayPagerAdapterClickedListener,
        CalendarDayDetailAdapter.OnHistoryButtonClickedListener {

    /**
     * Month hides the day layout. Day shows the day pager under the week pager. Detail swaps the
     * day pager for the detail list.
     */
    private static final int MODE_MONTH = 0;
    private static final int MODE_DAY = 1;
    private static final int MODE_DETAIL = 2;
    /**
     * Joda pattern; gives titles such as "Tuesday, March 4".
     */
    private static final String DAY_TITLE_FORMAT = "EEEE, MMMM d";

    /**
     * Set when a load is asked for before the view exists, and cleared by loadData.
     */
    private boolean mLoadData = false;
    private int mMode = MODE_MONTH;
    // Set while the pagers are moved in code, so their callbacks do not move each other again.
    private boolean mIgnorePageChanges = false;

    /**
     * Captured once per load and given to every adapter, so they all share the same notion of now.
     * mToday is its midnight.
     */
    private DateTime mNow;
    private DateTime mToday;
    /**
     * First day of the month two months back; day page 0. The range ends before the month 19
     * months ahead, like the month list.
     */
    private DateTime mRangeStart;
    /**
     * Kept across reloads and across view recreation, and clamped into the range by loadData and
     * selectDate.
     */
    private DateTime mSelectedDate;
    /**
     * Number of day pages, counted from mRangeStart up to the range end, which is excluded.
     */
    private int mTotalDays;
    private int mPositionOfToday;
    /**
     * Whole weeks from the week of mRangeStart to the week of today. This is also the current
     * week's index in the week pager.
     */
    private int mWeeksAgo;

    private CalendarMonthAdapter mMonthAdapter;
    private CalendarWeekPagerAdapter mWeekAdapter;
    private CalendarDayPagerAdapter mDayAdapter;

    private Toolbar mToolbar;
    private RecyclerView mMonthRecycler;
    private View mDayLayout;
    private ViewPager mWeekPager;
    private ViewPager mDayPager;
    private RecyclerView mDetailRecycler;

    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar, container, false);
        // A new view always starts in month mode.
        mMode = MODE_MONTH;

        mToolbar = root.findViewById(R.id.calendar_toolbar);
        mToolbar.setNavigationIcon(R.drawable.toolbar_calendar);
        mToolbar.setTitleTextColor(ContextCompat.getColor(root.getContext(), R.color.text_white));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon acts as back. In month mode it does nothing.
                handleBackPress();
            }
        });

        mMonthRecycler = root.findViewById(R.id.calendar_month_recycler);
        mMonthRecycler.setLayoutManager(new LinearLayoutManager(root.getContext()));
        mMonthRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only the month title follows scrolling; the day title shows the selected date.
                if (mMode == MODE_MONTH) {
                    updateTitle();
                }
            }
        });

        mDayLayout = root.findViewById(R.id.calendar_day_layout);

        mWeekPager = root.findViewById(R.id.calendar_week_pager);
        mWeekPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // mSelectedDate is null until the first load.
                if (!mIgnorePageChanges && mSelectedDate != null) {
                    // Keeps the selected weekday while paging through weeks.
                    selectDate(Utilities.withDayOfWeek(getWeekStartOfPosition(position), mSelectedDate.getDayOfWeek()), true);
                }
            }
        });

        mDayPager = root.findViewById(R.id.calendar_day_pager);
        mDayPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!mIgnorePageChanges) {
                    // The week pager is moved to match inside selectDate.
                    selectDate(getDateOfPosition(position), true);
                }
            }
        });

        mDetailRecycler = root.findViewById(R.id.calendar_detail_recycler);
        mDetailRecycler.setLayoutManager(new LinearLayoutManager(root.getContext()));

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs a load that setLoadData asked for before the view existed.
        if (mLoadData) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views and adapters are dropped, and the next load rebuilds them. Methods reached from
        // clicks check getView or these fields for null.
        mToolbar = null;
        mMonthRecycler = null;
        mDayLayout = null;
        mWeekPager = null;
        mDayPager = null;
        mDetailRecycler = null;
        mMonthAdapter = null;
        mWeekAdapter = null;
        mDayAdapter = null;
    }

    /**
     * Loads the calendar now, or as soon as the view exists.
     */
    public void setLoadData(boolean loadData) {
        mLoadData = loadData;
        // Without a view the flag stays set, and onViewCreated picks it up.
        if (loadData && getView() != null) {
            loadData();
        }
    }

    /**
     * @return true when a day or detail view was closed back to the month list
     */
    public boolean handleBackPress() {
        // A null month adapter means nothing has loaded yet, so there is no month list to return
        // to.
        if (getView() != null && mMode != MODE_MONTH && mMonthAdapter != null) {
            showMonth();
            return true;
        }
        return false;
    }

    private void loadData() {
        // Cleared first so a deferred load runs only once.
        mLoadData = false;
        if (getView() == null) {
            return;
        }

        mNow = DateTime.now();
        mToday = mNow.withTimeAtStartOfDay();
        // With now at 15 May, the range runs from 1 March to 1 December of the next year, and that
        // end date is excluded.
        mRangeStart = mNow.minusMonths(2).withDayOfMonth(1).withTimeAtStartOfDay();
        DateTime rangeEnd = mNow.plusMonths(19).withDayOfMonth(1).withTimeAtStartOfDay();
        // Both counts use local dates, so the time of day and clock changes do not affect them.
        mTotalDays = daysBetween(mRangeStart, rangeEnd);
        mPositionOfToday = daysBetween(mRangeStart, mToday);
        DateTime currentWeekStart = getWeekStart(mToday);
        mWeeksAgo = daysBetween(getWeekStart(mRangeStart), currentWeekStart) / 7;
        // Weeks from the current week to the week of the last day, rangeEnd minus one. The +1
        // counts the current week itself.
        int weeksAfter = daysBetween(currentWeekStart, getWeekStart(rangeEnd.minusDays(1))) / 7 + 1;

        List<StackedWateringRunTime> runTimes = new ArrayList<>();
        // With no active timer, the calendar is still built, just with no runs.
        BaseTimer timer = Model.getInstance().hasActiveTimer() ? Model.getInstance().getActiveTimer() : null;
        if (timer != null) {
            runTimes.addAll(timer.getStackedPrograms(new Interval(mRangeStart, rangeEnd)));
        }
        // The month and day adapters stop scanning at the first run past a day, so the list must
        // be in start order.
        Collections.sort(runTimes, new Comparator<StackedWateringRunTime>() {
            @Override
            public int compare(StackedWateringRunTime lhs, StackedWateringRunTime rhs) {
                return lhs.getStartTime().compareTo(rhs.getStartTime());
            }
        });

        // Falls back to today on the first load, or when the range has moved past the old
        // selection.
        if (mSelectedDate == null || mSelectedDate.isBefore(mRangeStart) || !mSelectedDate.isBefore(rangeEnd)) {
            mSelectedDate = mToday;
        }

        // A reload keeps the month list where it was.
        LinearLayoutManager monthLayoutManager = (LinearLayoutManager) mMonthRecycler.getLayoutManager();
        // Only a previous adapter has a position worth keeping; the first load gets NO_POSITION.
        int monthPosition = mMonthAdapter != null ? monthLayoutManager.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;

        mMonthAdapter = new CalendarMonthAdapter(runTimes, mNow);
        mMonthAdapter.setOnDayClickedListener(this);
        mMonthRecycler.setAdapter(mMonthAdapter);
        if (monthPosition == RecyclerView.NO_POSITION) {
            // Starts on the current month's header.
            monthPosition = mMonthAdapter.getCurrentMonthPosition() - 1;
        }
        monthLayoutManager.scrollToPositionWithOffset(monthPosition, 0);

        // Any page changes caused by the new adapters must not reach selectDate while the adapters
        // are half built.
        mIgnorePageChanges = true;
        mWeekAdapter = new CalendarWeekPagerAdapter(mWeeksAgo, weeksAfter, mSelectedDate.getDayOfWeek(), mNow);
        mWeekAdapter.setOnSelectedWeekDayChanged(this);
        mWeekPager.setAdapter(mWeekAdapter);

        mDayAdapter = new CalendarDayPagerAdapter(mTotalDays, getContext(), runTimes, mPositionOfToday, mNow);
        mDayAdapter.setOnWateringDayPagerAdapterClickedListener(this);
        mDayPager.setAdapter(mDayAdapter);
        mIgnorePageChanges = false;

        if (mMode == MODE_MONTH) {
            updateTitle();
        } else {
            // Day and detail modes jump the pagers to the kept date without animation.
            selectDate(mSelectedDate, false);
        }

        if (timer != null) {
            // Fresh weather for the week strip.
            Model.getInstance().loadForecast(new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                    // The view and its adapters may be gone when the forecast arrives.
                    if (success && mWeekAdapter != null) {
                        mWeekAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void showMonth() {
        mMode = MODE_MONTH;
        mDayLayout.setVisibility(View.GONE);
        mMonthRecycler.setVisibility(View.VISIBLE);

        int position = mMonthAdapter.getPositionOfMonth(mSelectedDate);
        // A negative position means the month list has no entry for that month, so the list is
        // left where it is.
        if (position >= 0) {
            ((LinearLayoutManager) mMonthRecycler.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
        updateTitle();
    }

    private void showDay(DateTime date) {
        mMode = MODE_DAY;
        mMonthRecycler.setVisibility(View.GONE);
        mDayLayout.setVisibility(View.VISIBLE);
        // showDay always returns to the timeline, even when coming from the detail list.
        mDetailRecycler.setVisibility(View.GONE);
        mDayPager.setVisibility(View.VISIBLE);
        selectDate(date, false);
    }

    private void showDetail() {
        mMode = MODE_DETAIL;
        mDayPager.setVisibility(View.GONE);
        mDetailRecycler.setVisibility(View.VISIBLE);
        bindDetail(false);
    }

    private void bindDetail(boolean showHistory) {
        // That day's runs are taken from the day adapter by page index.
        List<StackedWateringRunTime> dayRunTimes = mDayAdapter.getDayWateringPrograms(getPositionOfDate(mSelectedDate));
        // Past days always show their history. The history button forces history for today and
        // later days.
        if (showHistory || mSelectedDate.isBefore(mToday)) {
            mDetailRecycler.setAdapter(new CalendarDayHistoryAdapter(mSelectedDate, dayRunTimes, mNow));
        } else {
            CalendarDayDetailAdapter detailAdapter = new CalendarDayDetailAdapter(dayRunTimes);
            detailAdapter.setOnHistoryButtonClickedListener(this);
            mDetailRecycler.setAdapter(detailAdapter);
        }
    }

    /**
     * Moves the week strip and the day pager to date, which is kept inside the calendar range.
     */
    private void selectDate(DateTime date, boolean smoothScroll) {
        DateTime lastDay = getDateOfPosition(mTotalDays - 1);
        // The time is dropped so that comparisons and page indices work on whole days.
        date = date.withTimeAtStartOfDay();
        if (date.isBefore(mRangeStart)) {
            date = mRangeStart;
        } else if (date.isAfter(lastDay)) {
            date = lastDay;
        }
        mSelectedDate = date;

        // Stops the pager listeners and onSelectedWeekDayChanged from calling back into selectDate
        // while the pagers are moved here.
        mIgnorePageChanges = true;
        mWeekPager.setCurrentItem(getWeekPositionOfDate(date), smoothScroll);
        mDayPager.setCurrentItem(getPositionOfDate(date), smoothScroll);
        mWeekAdapter.setSelectedDay(date.getDayOfWeek());
        mIgnorePageChanges = false;

        updateTitle();
        // In detail mode the detail list follows the date as the user pages.
        if (mMode == MODE_DETAIL) {
            bindDetail(false);
        }
    }

    private void updateTitle() {
        if (mToolbar == null || mMonthAdapter == null) {
            return;
        }
        if (mMode == MODE_MONTH) {
            int position = ((LinearLayoutManager) mMonthRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // Before the list has laid out, the title falls back to the current month.
                position = mMonthAdapter.getCurrentMonthPosition();
            }
            mToolbar.setTitle(mMonthAdapter.getMonthTitle(position));
        } else {
            mToolbar.setTitle(mSelectedDate.toString(DAY_TITLE_FORMAT, Locale.getDefault()));
        }
    }

    private static int daysBetween(DateTime from, DateTime to) {
        // Counts calendar dates, so 23:00 on Monday to 01:00 on Tuesday counts as 1.
        return Days.daysBetween(from.toLocalDate(), to.toLocalDate()).getDays();
    }

    /**
     * The Sunday that starts date's week.
     */
    private static DateTime getWeekStart(DateTime date) {
        // The result is set to the start of the day, so week starts compare by date alone.
        return Utilities.withDayOfWeek(date, DateTimeConstants.SUNDAY).toLocalDate().toDateTimeAtStartOfDay();
    }

    private DateTime getDateOfPosition(int position) {
        // Page 0 is mRangeStart, so page 3 is three days later.
        return mRangeStart.toLocalDate().plusDays(position).toDateTimeAtStartOfDay();
    }

    private int getPositionOfDate(DateTime date) {
        return daysBetween(mRangeStart, date);
    }

    private DateTime getWeekStartOfPosition(int position) {
        // With mWeeksAgo at 10, position 12 is the week two weeks after the current week.
        return getWeekStart(mToday).toLocalDate().plusWeeks(position - mWeeksAgo).toDateTimeAtStartOfDay();
    }

    private int getWeekPositionOfDate(DateTime date) {
        // Both dates are week starts, so the day difference divides exactly by 7.
        return mWeeksAgo + daysBetween(getWeekStart(mToday), getWeekStart(date)) / 7;
    }

    @Override
    public void onDayClicked(DateTime clickedDay) {
        showDay(clickedDay);
    }

    @Override
    public void onSelectedWeekDayChanged(int dayOfWeekSelected) {
        // Ignored while selectDate is running, and after the view is destroyed.
        if (mIgnorePageChanges || mWeekPager == null) {
            return;
        }
        // A tapped weekday always shows its timeline.
        if (mMode == MODE_DETAIL) {
            // A tapped weekday leaves the detail list for the timeline.
            mMode = MODE_DAY;
            mDetailRecycler.setVisibility(View.GONE);
            mDayPager.setVisibility(View.VISIBLE);
        }
        // The tapped weekday within the week currently shown.
        selectDate(Utilities.withDayOfWeek(getWeekStartOfPosition(mWeekPager.getCurrentItem()), dayOfWeekSelected), true);
    }

    @Override
    public void onWateringDayPagerAdapterClicked() {
        if (getView() != null) {
            showDetail();
        }
    }

    @Override
    public void onHistoryButtonClicked() {
        // History only replaces the detail list while that list is showing.
        if (getView() != null && mMode == MODE_DETAIL) {
            bindDetail(true);
        }
    }
}
