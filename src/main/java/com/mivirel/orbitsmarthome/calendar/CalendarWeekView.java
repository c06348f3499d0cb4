/*
 * Draws one row of a Sunday-to-Saturday calendar week. The host calls setNow with a reference
 * time. setWeeksFromNow then picks the week offset, fills each slot's header and day number, tints
 * today's number, and lays forecast weather over today and the days after it. Any day with stored
 * watering history then has its weather overwritten by that day's recorded values. The day slots
 * are looked up in the inflated layout and kept in fields, so setNow must come before
 * setWeeksFromNow, and setWeeksFromNow before any click or setCurrentlyClickedDayOfWeek call.
 * Clicking a slot moves the highlight background to it and reports its Joda day constant to the
 * registered listener.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.DeviceHistoryEntry;
import com.mivirel.orbitsmarthome.model.DeviceWateringHistory;
import com.mivirel.orbitsmarthome.model.HistoryWeatherForecast;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.WeatherForecast;
import com.mivirel.orbitsmarthome.shared.Utilities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

public class CalendarWeekView extends LinearLayout implements View.OnClickListener {

    /**
     * Reference moment that every week offset and today check is measured from; setWeeksFromNow
     * dereferences it, so setNow has to run first.
     */
    private DateTime mNow;
    /**
     * Slot views for the seven weekdays, found by setWeeksFromNow and null until it first runs;
     * every per-day switch below draws through these fields.
     */
    private View mSundayView;
    private View mMondayView;
    private View mTuesdayView;
    private View mWednesdayView;
    private View mThursdayView;
    private View mFridayView;
    private View mSaturdayView;
    /**
     * Stored on each selection so the view keeps the last chosen Joda day constant.
     */
    private int mCurrentlyClickedDayOfWeek;
    private OnCalendarWeekDayChangedListener mOnCalendarWeekDayChangedListener;

    public CalendarWeekView(Context context) {
        super(context);
        init(context);
    }

    public CalendarWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with this as root attaches the seven day slots as children, which is what lets
     * setWeeksFromNow find them by id.
     */
    private void init(Context context) {
        inflate(context, R.layout.calendar_week_header_view, this);

    }

    public void setNow(DateTime now){
        mNow = now;
    }

    /**
     * @param weeksFromNow Weeks to offset. 0 is current week
     */
    public void setWeeksFromNow(int weeksFromNow){
        // Any moment inside the target week works, because each slot below only snaps this value
        // to a weekday and reads its day of month.
        DateTime week =  mNow.plusWeeks(weeksFromNow);

        mSundayView = this.findViewById(R.id.calendar_week_view_sunday);
        ((TextView) mSundayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.sunday));
        // Joda weeks run Monday to Sunday, so withDayOfWeek(SUNDAY) lands on the Sunday after this
        // week's Monday; stepping back one week shows the Sunday before it, so the row reads
        // Sunday to Saturday. If Monday is the 8th, the ISO Sunday is the 14th and this slot shows
        // 7.
        setUpView(mSundayView, week.withDayOfWeek(DateTimeConstants.SUNDAY).minusWeeks(1).getDayOfMonth());

        mMondayView = this.findViewById(R.id.calendar_week_view_monday);
        ((TextView) mMondayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.monday));
        setUpView(mMondayView, week.withDayOfWeek(DateTimeConstants.MONDAY).getDayOfMonth());

        mTuesdayView = this.findViewById(R.id.calendar_week_view_tuesday);
        ((TextView) mTuesdayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.tuesday));
        setUpView(mTuesdayView, week.withDayOfWeek(DateTimeConstants.TUESDAY).getDayOfMonth());

        mWednesdayView = this.findViewById(R.id.calendar_week_view_wednesday);
        ((TextView) mWednesdayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.wednesday));
        setUpView(mWednesdayView, week.withDayOfWeek(DateTimeConstants.WEDNESDAY).getDayOfMonth());

        mThursdayView = this.findViewById(R.id.calendar_week_view_thursday);
        ((TextView) mThursdayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.thursday));
        setUpView(mThursdayView, week.withDayOfWeek(DateTimeConstants.THURSDAY).getDayOfMonth());

        mFridayView = this.findViewById(R.id.calendar_week_view_friday);
        ((TextView) mFridayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.friday));
        setUpView(mFridayView, week.withDayOfWeek(DateTimeConstants.FRIDAY).getDayOfMonth());

        mSaturdayView = this.findViewById(R.id.calendar_week_view_saturday);
        ((TextView) mSaturdayView.findViewById(R.id.week_day_header)).setText(getResources().getString(R.string.saturday));
        setUpView(mSaturdayView, week.withDayOfWeek(DateTimeConstants.SATURDAY).getDayOfMonth());

        //Go back a week if it is Sunday, because Sunday marks the first day of next week
        if(mNow.getDayOfWeek() == DateTimeConstants.SUNDAY){
            // When today is Sunday it is drawn as the first slot of the following row, so with
            // offset 1 week is moved back onto today and the same-week tests below match the row
            // that actually shows today.
            week = week.minusWeeks(1);
        }
        if(Utilities.areInSameWeek(week, mNow)){
            setCurrentDayText(mNow.getDayOfWeek());
        }
        // setWeather reaches at most six days past today, so only the row holding today and the
        // next row can contain forecast days.
        if(Utilities.areInSameWeek(week, mNow) || Utilities.areInSameWeek(week, mNow.plusWeeks(1))){
            setWeather(Utilities.withDayOfWeek(week, mNow.getDayOfWeek()));
        }
        // Runs after setWeather so that recorded history replaces forecast values for any day that
        // has a stored entry.
        setWeatherHistory(week);

    }

    private void setWeatherHistory(DateTime week){
        DeviceWateringHistory deviceWateringHistory;

        // i walks the Joda day constants 1 (Monday) to 7 (Sunday), which is the numbering
        // setWeatherForDay switches on.
        for(int i=1; i<=7; i++){
            deviceWateringHistory = DeviceHistoryEntry.readHistoryFromFile(getContext(),
                    Model.getInstance().getActiveTimerId(), Utilities.withDayOfWeek(week, i));

            // Days with no stored history keep whatever setWeather drew, or the layout's default
            // if no forecast covered them.
            if(deviceWateringHistory != null){
                HistoryWeatherForecast historyForecast = deviceWateringHistory.getForecast();
                setWeatherForDay(i,
                        Utilities.getWeatherConversion(historyForecast.getTempHigh()),
                        historyForecast.getWeatherDrawableId());
            }
        }
    }

    private void setWeather(DateTime week){
        if(Model.getInstance().getActiveTimer() != null) {
            WeatherForecast weatherForecast = Model.getInstance().getActiveTimer().getForecast();
            if (weatherForecast != null) {
                DateTime startDay;
                DateTime endDay;
                int weatherIndex;
                // In the current week, forecasting starts at today with index 0. If now is a
                // Wednesday, Wednesday gets index 0, Thursday 1, Friday 2 and Saturday 3. Saturday
                // is included because endDay is pushed to the end of that day.
                if (Utilities.areInSameWeek(week, mNow)) {
                    startDay = mNow;
                    endDay = Utilities.withTimeAtEndOfDay(Utilities.withDayOfWeek(mNow, 6));
                    weatherIndex = 0;
                } else {
                    startDay = Utilities.withDayOfWeek(mNow, 7).plusWeeks(1);
                    endDay = Utilities.withTimeAtEndOfDay(mNow.plusWeeks(1).minusDays(1));
                    // The start index is chosen so the loop ends at index 6 on endDay, the day
                    // before one week from now, which is six days after today. If startDay is two
                    // days before endDay, the slots get indices 4, 5 and 6.
                    weatherIndex = (
                            6 - Days.daysBetween(
                                    startDay.toLocalDate(),
                                    endDay.toLocalDate()
                            ).getDays()
                    );
                }
                // Each pass advances the date and the forecast index together. startDay keeps the
                // time of day of mNow, so on endDay's date it is still before the end-of-day bound
                // and that day is drawn.
                while (startDay.isBefore(endDay)) {
                    setWeatherForDay(
                            startDay.getDayOfWeek(),
                            weatherForecast.getTemperatureForDayOfWeek(weatherIndex),
                            weatherForecast.getWeatherDrawableForDay(weatherIndex)
                    );
                    startDay = startDay.plusDays(1);
                    weatherIndex++;
                }
            }
        }
    }

    private void setWeatherForDay(int dayOfWeek, int temperatureForDayOfWeek, int weatherDrawableForDay){
        // Values outside the seven Joda day constants match no case and leave every slot
        // untouched.
        switch (dayOfWeek){
            case DateTimeConstants.MONDAY:
                setWeatherForDay(mMondayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.TUESDAY:
                setWeatherForDay(mTuesdayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.WEDNESDAY:
                setWeatherForDay(mWednesdayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.THURSDAY:
                setWeatherForDay(mThursdayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.FRIDAY:
                setWeatherForDay(mFridayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.SATURDAY:
                setWeatherForDay(mSaturdayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
            case DateTimeConstants.SUNDAY:
                setWeatherForDay(mSundayView, temperatureForDayOfWeek, weatherDrawableForDay);
                break;
        }
    }

    private void setWeatherForDay(View dayView, int temperatureForDayOfWeek, int weatherDrawableForDay){
        TextView temp = (TextView) dayView.findViewById(R.id.calendar_week_slot_temperature);
        ImageView weather = (ImageView) dayView.findViewById(R.id.calendar_week_slot_weather_image);

        // The current_weather_header resource is used as a format pattern, with the temperature
        // filling its placeholder.
        temp.setText(String.format(
                temp.getContext().getString(R.string.current_weather_header),
                temperatureForDayOfWeek
        ));
        // The drawable id is resolved from the slot's own context, so callers pass a resource id
        // rather than a drawable.
        weather.setImageDrawable(ContextCompat.getDrawable(weather.getContext(), weatherDrawableForDay));
    }

    private void setCurrentDayText(int dayOfWeek){
        switch (dayOfWeek){
            case DateTimeConstants.MONDAY:
                setCurrentDay(mMondayView);
                break;
            case DateTimeConstants.TUESDAY:
                setCurrentDay(mTuesdayView);
                break;
            case DateTimeConstants.WEDNESDAY:
                setCurrentDay(mWednesdayView);
                break;
            case DateTimeConstants.THURSDAY:
                setCurrentDay(mThursdayView);
                break;
            case DateTimeConstants.FRIDAY:
                setCurrentDay(mFridayView);
                break;
            case DateTimeConstants.SATURDAY:
                setCurrentDay(mSaturdayView);
                break;
            case DateTimeConstants.SUNDAY:
                setCurrentDay(mSundayView);
                break;
        }
    }

    private void setCurrentDay(View day){
        TextView dayOfMonthText = day.findViewById(R.id.calendar_week_slot_day_of_month);
        // Only the text colour changes here; the selection background is handled separately by
        // changeBackgrounds, so today and the chosen day can differ.
        dayOfMonthText.setTextColor(ContextCompat.getColor(day.getContext(), R.color.accent));
    }

    private void setUpView(View view, int dayOfMonth){
        TextView dayOfMonthText = view.findViewById(R.id.calendar_week_slot_day_of_month);
        dayOfMonthText.setText(String.valueOf(dayOfMonth));
        // Called on every setWeeksFromNow, so this view is the single click handler for all seven
        // slots and onClick tells them apart by id.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Slot ids map back to Joda day constants, and the click goes through the notifying
        // overload so the listener hears about it.
        switch (v.getId()){
            case R.id.calendar_week_view_sunday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.SUNDAY);
                break;
            case R.id.calendar_week_view_monday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.MONDAY);
                break;
            case R.id.calendar_week_view_tuesday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.TUESDAY);
                break;
            case R.id.calendar_week_view_wednesday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.WEDNESDAY);
                break;
            case R.id.calendar_week_view_thursday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.THURSDAY);
                break;
            case R.id.calendar_week_view_friday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.FRIDAY);
                break;
            case R.id.calendar_week_view_saturday:
                setCurrentlyClickedDayOfWeek(DateTimeConstants.SATURDAY);
                break;
        }
    }

    private void changeBackgrounds(View clickedView){
        // Clearing all seven backgrounds before setting one keeps at most one slot highlighted at
        // a time.
        mSundayView.setBackground(null);
        mMondayView.setBackground(null);
        mTuesdayView.setBackground(null);
        mWednesdayView.setBackground(null);
        mThursdayView.setBackground(null);
        mFridayView.setBackground(null);
        mSaturdayView.setBackground(null);
        clickedView.setBackground(ContextCompat.getDrawable(clickedView.getContext(), R.drawable.calendar_curent_day_background));
    }

    private void changeBackgrounds(int currentlyClickedDay){
        switch (currentlyClickedDay){
            case DateTimeConstants.MONDAY:
                changeBackgrounds(mMondayView);
                break;
            case DateTimeConstants.TUESDAY:
                changeBackgrounds(mTuesdayView);
                break;
            case DateTimeConstants.WEDNESDAY:
                changeBackgrounds(mWednesdayView);
                break;
            case DateTimeConstants.THURSDAY:
                changeBackgrounds(mThursdayView);
                break;
            case DateTimeConstants.FRIDAY:
                changeBackgrounds(mFridayView);
                break;
            case DateTimeConstants.SATURDAY:
                changeBackgrounds(mSaturdayView);
                break;
            case DateTimeConstants.SUNDAY:
                changeBackgrounds(mSundayView);
                break;
        }
    }

    /**
     * User-driven path: always notifies, unlike the public overload used for programmatic
     * selection.
     */
    private void setCurrentlyClickedDayOfWeek(int currentlyClickedDay){
        setCurrentlyClickedDayOfWeek(currentlyClickedDay, true);
    }

    /**
     * The listener is called without a null check, so one must be registered before a click or any
     * call with notify true. Afterwards the value is stored and the highlight moves.
     */
    public void setCurrentlyClickedDayOfWeek(int currentlyClickedDay, boolean notify) {
        if(notify){//Only want to call this when the user clicks a day, not when we programmatically set the day
            mOnCalendarWeekDayChangedListener.onCalendarWeekDayChanged(currentlyClickedDay);
        }
        mCurrentlyClickedDayOfWeek = currentlyClickedDay;
        // An int outside the Joda day range is still stored, but it matches no case, so the
        // current highlight stays where it was.
        changeBackgrounds(currentlyClickedDay);
    }

    public void setOnCalendarWeekDayChangedListener(OnCalendarWeekDayChangedListener onCalendarWeekDayChangedListener){
        mOnCalendarWeekDayChangedListener = onCalendarWeekDayChangedListener;
    }

    /**
     * Callback for user selection of a day; dayOfWeek uses Joda numbering, 1 for Monday through 7
     * for Sunday.
     */
    public interface OnCalendarWeekDayChangedListener {
        void onCalendarWeekDayChanged(int dayOfWeek);
    }
}
