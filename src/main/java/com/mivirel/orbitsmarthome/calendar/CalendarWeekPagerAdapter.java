/*
 * Supplies a ViewPager with mTotalWeeks CalendarWeekView pages, each told its week offset from
 * mNow, and keeps one selected day of week shared by all pages. A day picked in any page, or set
 * through setSelectedDay, is stored and passed to the registered listener. It then reaches every
 * page, because notifyDataSetChanged combined with POSITION_NONE makes the pager rebuild its pages
 * with mSelectedDay.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

class CalendarWeekPagerAdapter extends PagerAdapter implements CalendarWeekView.OnCalendarWeekDayChangedListener {

    private int mSelectedDay;
    private int mWeeksAgo;
    private int mTotalWeeks;
    private DateTime mNow;
    private OnSelectedWeekDayChangedListener mOnSelectedWeekDayChanged;

    public CalendarWeekPagerAdapter(int weeksAgo, int weeksAfter, int defaultSelected, DateTime now){
        mWeeksAgo = weeksAgo;
        mSelectedDay = defaultSelected;
        mTotalWeeks = mWeeksAgo + weeksAfter;
        mNow = now;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mTotalWeeks;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        // When mNow is a Sunday, every page is shifted by one: page mWeeksAgo gets offset 1
        // instead of 0, and its tag shifts with it.
        if(mNow.getDayOfWeek() == DateTimeConstants.SUNDAY){
            position++;
        }
        CalendarWeekView calendarWeekView = new CalendarWeekView(context);
        calendarWeekView.setNow(mNow);
        calendarWeekView.setWeeksFromNow(position - mWeeksAgo);
        calendarWeekView.setTag("viewPagerTag" + position);
        calendarWeekView.setOnCalendarWeekDayChangedListener(this);
        calendarWeekView.setCurrentlyClickedDayOfWeek(mSelectedDay, false);
        container.addView(calendarWeekView);
        return calendarWeekView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public void onCalendarWeekDayChanged(int dayOfWeekSelected) {
        mSelectedDay = dayOfWeekSelected;
        // The listener is called without a null check, so setOnSelectedWeekDayChanged has to be
        // called before any day change, including one made through setSelectedDay.
        mOnSelectedWeekDayChanged.onSelectedWeekDayChanged(dayOfWeekSelected);
        notifyDataSetChanged();
    }

    void setOnSelectedWeekDayChanged(OnSelectedWeekDayChangedListener selectedWeekDayChanged) {
        mOnSelectedWeekDayChanged = selectedWeekDayChanged;
    }

    void setSelectedDay(int selectedDay) {
        onCalendarWeekDayChanged(selectedDay);
    }

    interface OnSelectedWeekDayChangedListener {
        void onSelectedWeekDayChanged(int dayOfWeekSelected);
    }
}
