/*
 * Drives the calendar tab end to end in one test. It signs up with a two-zone timer, creates a
 * lite program and cold-starts through the splash into Home. The watering days the app shows are
 * checked against the frequency intervals the ApiServer stored for that program. The test then
 * opens a day, swipes the day pager, pinches the timeline, and taps a run to see its zone details.
 * It uses the week strip, and it taps a past run to see its history, whose weather and balances
 * must match the day file the sync saved. The helpers reach view internals through
 * ReflectionHelpers and identify the current pager page by object identity. They dispatch
 * synthetic touch events and settle the main looper after every gesture.
 */
package com.mivirel.orbitsmarthome.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A fixed 360x900 dp screen keeps the tab bar and the month grid at the sizes the touch
 * coordinates and the whole-month count assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CalendarTabTest {

    /**
     * Slot ids in Monday-to-Sunday order, the order in which they are walked for each week row.
     */
    private static final int[] WEEK_SLOTS = {R.id.monday_day_slot, R.id.tuesday_day_slot, R.id.wednesday_day_slot,
            R.id.thursday_day_slot, R.id.friday_day_slot, R.id.saturday_day_slot, R.id.sunday_day_slot};
    /**
     * Indexed by Joda's getDayOfWeek() - 1, where Monday is 1, so Monday maps to index 0 and
     * Sunday (7) to index 6.
     */
    private static final int[] STRIP_DAYS = {R.id.calendar_week_view_monday, R.id.calendar_week_view_tuesday,
            R.id.calendar_week_view_wednesday, R.id.calendar_week_view_thursday, R.id.calendar_week_view_friday,
            R.id.calendar_week_view_saturday, R.id.calendar_week_view_sunday};

    @Test
    public void calendarTabShowsProgramDaysWeekStripTimelineDetailsAndHistory() throws Exception {
        ApiServer server = AppTests.freshInstall();
        LiteTimer timer = new LiteTimer();
        timer.setName("Back yard");
        timer.setAddress(new TimerAddress());
        timer.addZone(new Zone(1, "Lawn"));
        timer.addZone(new Zone(2, "Roses"));
        timer.setStationCount(2);
        AppTests.signUp("calendar-tab@example.com", timer);
        boolean[] created = new boolean[1];
        Model.getInstance().createProgram(new LiteProgram(), (success, error) -> created[0] = success);
        AppTests.waitUntil("lite program created", () -> created[0]);
        String deviceId = Model.getInstance().getActiveTimerId();

        // A cold start makes Home load the user, timer and program the way a new launch of the app
        // would.
        AppTests.coldStart();
        HomeActivity home = AppTests.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), HomeActivity.class);
        View tabBar = home.findViewById(R.id.home_tab_bar);
        // A tap near the left end of the tab bar, just above its bottom edge. It must land on the
        // calendar tab, which the last assertion shows is pager item 0.
        touch(tabBar, tabBar.getWidth() / 10f, tabBar.getHeight() - 2);
        CalendarFragment calendar = null;
        // The visible CalendarFragment is taken, since the manager can hold fragments that are not
        // shown.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarFragment && fragment.isVisible()) {
                calendar = (CalendarFragment) fragment;
            }
        }
        assertNotNull(calendar);
        View root = calendar.getView();
        RecyclerView months = root.findViewById(R.id.calendar_month_recycler);
        // The month grid fills asynchronously after the data loads, so the rows are polled for.
        AppTests.waitUntil("the month grid", () -> months.getChildCount() > 0);
        settle();

        // the stand-in's program waters every n-th day of a month, n by month
        JSONArray intervals = server.programsOf(deviceId).get(0).getJSONObject("frequency").getJSONArray("intervals");
        LocalDate today = LocalDate.now();
        String monthTitle = today.toString("MMMM YYYY", Locale.getDefault());
        assertEquals(monthTitle, title(root));
        CalendarMonthAdapter monthAdapter = (CalendarMonthAdapter) months.getAdapter();
        int shownDays = 0;
        CalendarDaySlotView todaySlot = null;
        for (int i = 0; i < months.getChildCount(); i++) {
            View row = months.getChildAt(i);
            int position = months.getChildAdapterPosition(row);
            // Rows that are not week rows, or that belong to another month, are skipped.
            if (row.findViewById(R.id.calendar_week_layout) == null || !monthTitle.equals(monthAdapter.getMonthTitle(position))) {
                continue;
            }
            for (int slotId : WEEK_SLOTS) {
                CalendarDaySlotView slot = row.findViewById(slotId);
                // A day of 0 marks a blank slot outside the month.
                if (slot.getDayOfMonth() == 0) {
                    continue;
                }
                shownDays++;
                LocalDate day = today.withDayOfMonth(slot.getDayOfMonth());
                int[] dots = ReflectionHelpers.getField(slot, "mWateringPrograms");
                // A day has dots exactly when the program waters on it.
                assertEquals("dots on " + day, waters(intervals, day), dots.length > 0);
                if (day.equals(today)) {
                    todaySlot = slot;
                } else {
                    // Only today's slot has a background.
                    assertNull(slot.getBackground());
                }
            }
        }
        // Every day of the month must be on screen exactly once, which the tall screen makes
        // possible.
        assertEquals(today.dayOfMonth().getMaximumValue(), shownDays);
        assertNotNull(todaySlot.getBackground());

        // a day tap opens that day; a tap on the next run opens its details: zones, start times, durations
        todaySlot.performClick();
        settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.calendar_day_layout).getVisibility());
        ViewPager dayPager = root.findViewById(R.id.calendar_day_pager);
        ViewPager weekPager = root.findViewById(R.id.calendar_week_pager);
        RecyclerView details = root.findViewById(R.id.calendar_detail_recycler);
        // The first watering day from today on, today included. With an interval of 3, days 1, 4,
        // 7 and so on water, and day 1 of the next month always does, so the loop ends.
        LocalDate next = today;
        while (!waters(intervals, next)) {
            next = next.plusDays(1);
        }
        // The day pager has one page per day, so moving it by the day difference lands on the
        // target day.
        swipeTo(dayPager, today, next);
        assertEquals(next.toString("EEEE, MMMM d", Locale.getDefault()), title(root));
        // pinching out makes the hours taller and keeps the run under the fingers
        RectF before = block(dayPager);
        View scroller = (View) currentDay(dayPager).getParent();
        // The timeline's vertical scroll before the pinch, used to find where the run sat on
        // screen.
        int scrolledBefore = scroller.getScrollY();
        pinchOut(currentDay(dayPager), before.centerX(), before.centerY());
        RectF after = block(dayPager);
        assertTrue(after.height() > before.height() * 1.5f);
        // The OverScroller's final position is read because the scroll may still be animating
        // toward it.
        int scrollTarget = ((android.widget.OverScroller) ReflectionHelpers.getField(scroller, "mScroller")).getFinalY();
        // The run's on-screen center must stay within 40 px. For example, a center at 500 with
        // scroll 100 sits at 400; after the pinch, a center at 1100 with a scroll target of 700
        // still sits at 400.
        assertEquals(before.centerY() - scrolledBefore, after.centerY() - scrollTarget, 40);
        tapRun(dayPager);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getAdapter() instanceof CalendarDayDetailAdapter);
        JSONObject program = server.programsOf(deviceId).get(0);
        LocalTime start = LocalTime.parse(program.getJSONArray("start_times").getString(0));
        // Row 0 is the header with the smart icon, and the zone rows follow from row 1.
        assertEquals(home.getString(R.string.calendar_detail_header_smart), text(details.getChildAt(0), R.id.calendar_detail_header_text));
        assertEquals(View.VISIBLE, details.getChildAt(0).findViewById(R.id.calendar_detail_smart_icon).getVisibility());
        // Zones run one after another: each start time is the previous start plus the previous
        // zone's run_time. A 6:00 start with 10 minutes on the first zone puts the second zone at
        // 6:10.
        for (int i = 0; i < 2; i++) {
            JSONObject run = program.getJSONArray("run_times").getJSONObject(i);
            View row = details.getChildAt(1 + i);
            assertEquals(String.format(home.getString(R.string.calendar_detail_view_header), i + 1, i == 0 ? "Lawn" : "Roses"), text(row, R.id.day_detail_zone_text));
            assertEquals(String.format(home.getString(R.string.calendar_detail_view_duration), start.toString("h:mm a", Locale.getDefault()), run.getInt("run_time")),
                    text(row, R.id.day_detail_time_text));
            start = start.plusMinutes(run.getInt("run_time"));
        }

        // a tap in the week strip goes back to that day's timeline; the day pages move to a past watering day
        stripDay(weekPager, next).performClick();
        settle();
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.VISIBLE, dayPager.getVisibility());
        // The most recent watering day strictly before today, whose history the sync has already
        // saved.
        LocalDate past = today.minusDays(1);
        while (!waters(intervals, past)) {
            past = past.minusDays(1);
        }
        swipeTo(dayPager, next, past);
        assertEquals(past.toString("EEEE, MMMM d", Locale.getDefault()), title(root));

        // the week strip boxes the day and shows its weather from the stand-in's day file
        JSONObject dayFile = new JSONObject(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                deviceId + "/" + past + ".txt").toPath())));
        View stripDay = stripDay(weekPager, past);
        assertNotNull(stripDay.getBackground());
        // The strip shows the forecast high, passed through getWeatherConversion and the weather
        // header format.
        assertEquals(String.format(home.getString(R.string.current_weather_header),
                Utilities.getWeatherConversion(dayFile.getJSONObject("weather_forecast").getInt("high"))),
                text(stripDay, R.id.calendar_week_slot_temperature));

        // a tap on the past day's run opens its history: each zone with its moisture balance
        tapRun(dayPager);
        assertTrue(details.getAdapter() instanceof CalendarDayHistoryAdapter);
        JSONArray reports = dayFile.getJSONArray("zone_reports");
        // Two zone rows plus one more item. Here the zone rows start at index 0, unlike the detail
        // list above.
        assertEquals(2 + 1, details.getAdapter().getItemCount());
        for (int station = 1; station <= 2; station++) {
            View row = details.getChildAt(station - 1);
            // The zone label lives in a private field of the zone image view, so it is read
            // through reflection.
            assertEquals(station == 1 ? "Lawn" : "Roses", ReflectionHelpers.getField(row.findViewById(R.id.calendar_history_zone_image), "mLabelText"));
            assertEquals(String.format(home.getString(R.string.calendar_balance_format), reports.getJSONObject(station - 1).getDouble("mbo_raw")),
                    text(row.findViewById(R.id.calendar_history_begin_bal_view), R.id.right_text));
        }

        // back returns to the month view, at the day's month
        home.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, months.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.calendar_day_layout).getVisibility());
        // The month view comes back at the month of the day last shown, not the current month.
        assertEquals(past.toString("MMMM YYYY", Locale.getDefault()), title(root));
        // Home stays on pager item 0, the calendar tab.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
    }

    private static boolean waters(JSONArray intervals, LocalDate day) {
        // A day waters when its day of month minus 1 is a multiple of that month's interval. With
        // interval 3, day 7 gives 6 % 3 == 0 and waters, while day 8 gives 7 % 3 == 1 and does
        // not.
        return (day.getDayOfMonth() - 1) % intervals.optInt(day.getMonthOfYear() - 1) == 0;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String title(View root) {
        return ((Toolbar) root.findViewById(R.id.calendar_toolbar)).getTitle().toString();
    }

    private static void swipeTo(ViewPager dayPager, LocalDate from, LocalDate to) {
        // Moves the pager by whole days, from the day it is on to the target, then lets the scroll
        // finish.
        dayPager.setCurrentItem(dayPager.getCurrentItem() + Days.daysBetween(from, to).getDays());
        settle();
    }

    /** The date's day in the week strip: the page that shows its day of month in its weekday's place. */
    private static View stripDay(ViewPager weekPager, LocalDate date) {
        // The pager keeps several pages, so each one is searched for the date's weekday slot
        // showing its day of month.
        for (int i = 0; i < weekPager.getChildCount(); i++) {
            View day = weekPager.getChildAt(i).findViewById(STRIP_DAYS[date.getDayOfWeek() - 1]);
            if (text(day, R.id.calendar_week_slot_day_of_month).equals(String.valueOf(date.getDayOfMonth()))) {
                return day;
            }
        }
        throw new AssertionError("no week strip page shows " + date);
    }

    private static CalendarDayView currentDay(ViewPager dayPager) {
        // Pager children are not in adapter order. The current page is the one whose run list is
        // the same object as the adapter's list for the current item.
        Object runs = ((CalendarDayPagerAdapter) dayPager.getAdapter()).getDayWateringPrograms(dayPager.getCurrentItem());
        for (int i = 0; i < dayPager.getChildCount(); i++) {
            View page = ((ViewGroup) dayPager.getChildAt(i)).getChildAt(0);
            if (ReflectionHelpers.getField(page, "mRunTimes") == runs) {
                return (CalendarDayView) page;
            }
        }
        throw new AssertionError("no page for the current day");
    }

    /** The one run on the current day's timeline. */
    private static RectF block(ViewPager dayPager) {
        // The rectangles are the run blocks as drawn. The test expects exactly one run on the day.
        List<RectF> blocks = ReflectionHelpers.getField(currentDay(dayPager), "mRunRects");
        assertEquals(1, blocks.size());
        // A copy, so a later layout pass cannot change the rectangle the caller compares.
        return new RectF(blocks.get(0));
    }

    private static void tapRun(ViewPager dayPager) {
        RectF block = block(dayPager);
        // Taps the center of the day's only run.
        touch(currentDay(dayPager), block.centerX(), block.centerY());
    }

    /** Two fingers around (x, y) moving apart vertically from 200 to 600 px. */
    private static void pinchOut(View view, float x, float y) {
        // Both pointers share the x coordinate, so the pinch is purely vertical.
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x;
        }
        at[0].y = y;
        // Only the first pointer goes down, at y. obtain reads only the first pointerCount entries
        // of the arrays.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 0; step <= 4; step++) {
            at[0].y = y - 100 - 50 * step;
            at[1].y = y + 100 + 50 * step;
            // The second pointer (index 1) goes down at step 0, with the fingers 100 px above and
            // below y, 200 apart. Each step adds 50 px on each side, so step 4 leaves them 600
            // apart. The events are 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second pointer lifts first, then the first pointer ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        settle();
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static void settle() {
        // Runs the main looper across two seconds of looper time, so pager scrolls and view
        // animations finish before the next check.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
