/*
 * Compares Home's text with values the test derives itself. `summary` recomputes the three lite
 * summary lines from the server's program JSON: the watering interval, this month's budget, and
 * the day and time of the next start. The first test compares those lines with what Home shows. It
 * then clears the budgets and expects the do-not-water message on Home and on the Programs tab.
 * The second test checks that a connected timer's program fills the next-watering pager and hides
 * the no-programs message.
 */
package com.mivirel.orbitsmarthome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.remote.ConnectedTimers;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The summary lines of the program at the time given. */
    private static List<String> summary(HomeActivity home, JSONObject program, DateTime now) throws Exception {
        // Both arrays hold one entry per month, January first, so month m is read at index m - 1.
        JSONArray intervals = program.getJSONObject("frequency").getJSONArray("intervals");
        JSONArray budgets = program.getJSONArray("budgets");
        int interval = intervals.getInt(now.getMonthOfYear() - 1);
        // An interval of 1 uses the single-day phrase; any other value is placed into the
        // multiple-days phrase.
        String every = interval == 1 ? home.getString(R.string.lite_welcome_message_interval_single_day)
                : home.getString(R.string.lite_welcome_message_interval_multiple_days, interval);
        // the first start at or after now on a day of its month's interval, in a month with a budget
        DateTime next = now.withTime(LocalTime.parse(program.getJSONArray("start_times").getString(0)));
        // A day qualifies when (day - 1) is a multiple of its own month's interval, counted from
        // the 1st: an interval of 3 gives the 1st, 4th, 7th and so on. The loop moves one day at a
        // time and never stops if all twelve budgets are 0, so it needs a program with some
        // budget.
        while (next.isBefore(now) || (next.getDayOfMonth() - 1) % intervals.getInt(next.getMonthOfYear() - 1) != 0
                || budgets.getInt(next.getMonthOfYear() - 1) == 0) {
            next = next.plusDays(1);
        }
        // Only the first start time counts; the day name and the time, for example 6:00 AM, are
        // formatted in the default locale.
        return Arrays.asList(home.getString(R.string.lite_welcome_message_interval, every),
                home.getString(R.string.lite_welcome_message_budget, budgets.getInt(now.getMonthOfYear() - 1)),
                home.getString(R.string.lite_welcome_message_next_watering_text,
                        next.toString("EEEE", Locale.getDefault()), next.toString("h:mm a", Locale.getDefault())));
    }

    @Test
    public void liteSummaryOfTheServersProgram() throws Exception {
        ApiServer server = AppTests.freshInstall();
        // The clock is read on both sides of start-up, so if a start time or midnight passes while
        // Home loads, the assertion still accepts the summary for either moment.
        DateTime before = DateTime.now();
        HomeActivity home = HomeActivityTest.home("j9@example.com", null).get();
        DateTime after = DateTime.now();
        // The first program the server holds for the active timer is the one Home summarises.
        JSONObject program = server.programsOf(Model.getInstance().getActiveTimerId()).get(0);
        List<String> shown = Arrays.asList(text(home, R.id.lite_home_message_interval_text),
                text(home, R.id.lite_home_message_budget_text), text(home, R.id.lite_home_message_next_watering));
        assertTrue(shown.toString(), shown.equals(summary(home, program, before)) || shown.equals(summary(home, program, after)));

        // no budget this month: do not water, on Home and on the Programs tab
        ((LiteProgram) HomeActivityTest.program()).setWateringBudgets(new int[12]);
        home.updateUI();
        // Runs posted UI work before the visibility checks.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.findViewById(R.id.next_estimated_watering_text).getVisibility());
        assertEquals(home.getString(R.string.welcome_message_do_not_water), text(home, R.id.next_estimated_watering_text));
        // The Programs tab must show the same do-not-water text as Home.
        assertEquals(home.getString(R.string.welcome_message_do_not_water), text(home, R.id.no_programs_text));
    }

    @Test
    public void aConnectedTimersNextWateringsShowInsteadOfTheLiteSummary() {
        HomeActivity home = ConnectedTimers.home("next@example.com", "Lawn");
        // The program is added after Home is shown, so updateUI has to run before it can appear.
        ConnectedTimers.program("Morning", 0, 1, 5);
        home.updateUI();
        ShadowLooper.idleMainLooper();
        ViewPager next = home.findViewById(R.id.home_next_watering_view_pager);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.no_programs_message).getVisibility());
        // The first page of the pager names the program.
        assertTrue(((TextView) next.getChildAt(0)).getText().toString().contains("Morning"));
    }
}
