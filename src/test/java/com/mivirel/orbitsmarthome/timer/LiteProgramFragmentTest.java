/*
 * Checks the Programs tab of a lite timer against the program the server stored. It checks the
 * start time, zone durations, weekday cells, monthly watering budget, and the calendar button that
 * returns the pager to its first page. The expected values are read from ApiServer's JSON instead
 * of from the local Program. row() scrolls each position into view so its holder exists before it
 * is inspected.
 */
package com.mivirel.orbitsmarthome.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.home.HomeActivityTest;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiteProgramFragmentTest {

    /**
     * RecyclerView only binds holders near the visible range, so it scrolls first and idles the
     * looper to run the layout. A position that is never bound gives a null holder and a
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void programsTabShowsTheServersProgram() throws Exception {
        ApiServer server = AppTests.freshInstall();
        Program weekdays = new Program();
        weekdays.setWeekdaysEnabled(true);
        // Day index 0 to 6, with days 1, 3 and 5 on. The loop further down compares these by index
        // with the cell children, in order.
        boolean[] days = {false, true, false, true, false, true, false};
        weekdays.setWeekdays(days);
        // Joda months run from 1 to 12, so subtracting 1 gives a 0-based index into the budgets
        // array; for example, March (3) becomes 2.
        int month = DateTime.now().getMonthOfYear() - 1;
        HomeActivity home = HomeActivityTest.home("j10@example.com", weekdays).get();
        // This takes the first program the server holds for the active timer, which is the one
        // built from weekdays.
        JSONObject program = server.programsOf(Model.getInstance().getActiveTimerId()).get(0);
        // Tab index 1 is the one holding lite_program_recycler.
        HomeActivityTest.tap(home, 1);
        RecyclerView list = home.findViewById(R.id.lite_program_recycler);

        // The server stores "06:00" in 24-hour form, and the row shows it as "6:00 AM".
        assertEquals("06:00", program.getJSONArray("start_times").getString(0));
        ViewGroup starts = row(list, 0).findViewById(R.id.program_start_times_layout);
        assertEquals(1, starts.getChildCount());
        assertEquals("6:00 AM", ((TextView) starts.getChildAt(0)).getText().toString());

        ViewGroup zones = row(list, 1).findViewById(R.id.program_start_times_layout);
        JSONArray runs = program.getJSONArray("run_times");
        assertEquals(3, zones.getChildCount());
        // Three zones are expected, named Bed 1 to Bed 3. Each duration is formatted from the same
        // zone's run_time in the server JSON.
        for (int i = 0; i < 3; i++) {
            assertEquals("Bed " + (i + 1), text(zones.getChildAt(i), R.id.zone_name_text));
            assertEquals(home.getString(R.string.program_lite_zone_duration, runs.getJSONObject(i).getInt("run_time")),
                    text(zones.getChildAt(i), R.id.zone_duration_text));
        }

        ViewGroup cells = row(list, 2).findViewById(R.id.program_weekdays_cells);
        assertEquals(View.VISIBLE, cells.getVisibility());
        for (int day = 0; day < 7; day++) {
            assertEquals(days[day] ? CellView.CellViewState.ACTIVE : CellView.CellViewState.INACTIVE,
                    ((CellView) cells.getChildAt(day)).getCellState());
        }
        // this month's budget (or the next month's, past midnight at a month's end)
        String budget = text(row(list, 3), R.id.even_odd_interval_layout);
        JSONArray budgets = program.getJSONArray("budgets");
        // (month + 1) % 12 wraps December, index 11, round to January, index 0. The failure
        // message is the budget text the screen actually shows.
        assertTrue(budget, budget.equals(home.getString(R.string.program_watering_budget_percent, budgets.getInt(month)))
                || budget.equals(home.getString(R.string.program_watering_budget_percent, budgets.getInt((month + 1) % 12))));

        // The calendar button sits in row 4, and after the click the pager must be back on item 0.
        row(list, 4).findViewById(R.id.calendar_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
    }
}
