/*
 * Checks calendar rules that need no screen. The first test covers which month
 * CalendarMonthAdapter finds for a selected day, given the current time. The second covers
 * Utilities.areInSameWeek with Sunday-to-Saturday weeks across a year change. The third covers the
 * watering-history sync: Model's loadActiveTimerExtraThings writes a day file, DeviceHistoryEntry
 * reads it back, and the values are compared with the same day fetched straight from the
 * ApiServer. It also shows that a sync after the files are deleted downloads them again.
 */
package com.mivirel.orbitsmarthome.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.model.DeviceHistoryEntry;
import com.mivirel.orbitsmarthome.model.DeviceWateringHistory;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Robolectric supplies the Android application Context and the files directory that the history
 * test reads and writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    @Test
    public void monthPositionsFindTheMonthOnEveryDayOfIt() {
        // {now, selected day, month shown}
        String[][] cases = {
                {"2026-05-31", "2026-04-20", "April 2026"},
                {"2026-05-31", "2026-05-01", "May 2026"},
                {"2026-12-31", "2026-10-31", "October 2026"},
                {"2026-03-30", "2026-02-28", "February 2026"},
                {"2027-01-31", "2027-02-15", "February 2027"},
                {"2026-01-15", "2027-07-31", "July 2027"},
                // past the last month the list clamps to it
                {"2026-01-15", "2029-01-01", "July 2027"},
        };
        for (String[] c : cases) {
            // Each adapter gets no programs and an evening current time. The selected days below
            // use the morning, so the lookup has to go by month, not by the exact instant.
            CalendarMonthAdapter adapter = new CalendarMonthAdapter(Collections.emptyList(), DateTime.parse(c[0] + "T18:00"));
            // The count is asked for first, as a RecyclerView would before asking for any
            // position.
            adapter.getItemCount();
            // The message names the current and selected days, so a failing case can be
            // identified.
            assertEquals(c[0] + " / " + c[1], c[2], adapter.getMonthTitle(adapter.getPositionOfMonth(DateTime.parse(c[1] + "T08:00"))));
        }
        // With the current time in May, April is found by the first case, but February two months
        // before is not in the list at all.
        CalendarMonthAdapter adapter = new CalendarMonthAdapter(Collections.emptyList(), DateTime.parse("2026-05-31T18:00"));
        adapter.getItemCount();
        // A month outside the list gives -1 instead of being clamped, unlike a month after the
        // end.
        assertEquals(-1, adapter.getPositionOfMonth(DateTime.parse("2026-02-28T08:00")));
    }

    @Test
    public void weeksRunSundayToSaturdayAcrossNewYear() {
        // A Sunday and the Thursday after it share a week, even when the year changes between
        // them.
        assertTrue(Utilities.areInSameWeek(day("2025-12-28"), day("2026-01-01")));
        assertTrue(Utilities.areInSameWeek(day("2025-12-29"), day("2026-01-03")));
        assertTrue(Utilities.areInSameWeek(day("2026-12-27"), day("2027-01-01")));
        assertTrue(Utilities.areInSameWeek(day("2027-01-02"), day("2026-12-31")));
        // A Saturday and the next day are in different weeks, because weeks start on Sunday.
        assertFalse(Utilities.areInSameWeek(day("2025-12-27"), day("2025-12-28")));
        assertFalse(Utilities.areInSameWeek(day("2026-01-03"), day("2026-01-04")));
        // Days almost a year apart are never in the same week.
        assertFalse(Utilities.areInSameWeek(day("2026-12-14"), day("2027-12-13")));
    }

    @Test
    public void historySyncWritesDayFilesReadBackAndFetchesAgainAfterACheckWithNothingNew() throws Exception {
        ApiServer server = AppTests.freshInstall();
        LiteTimer timer = new LiteTimer();
        timer.setName("Side yard");
        timer.setAddress(new TimerAddress());
        timer.addZone(new Zone(1, "Hedge"));
        timer.setStationCount(1);
        AppTests.signUp("calendar-history@example.com", timer);
        // The active timer's id is taken after signUp has created it.
        String deviceId = Model.getInstance().getActiveTimerId();
        Context context = RuntimeEnvironment.getApplication();
        // Yesterday at 15:30. The time of day is kept so the assertion on getDate can show that
        // the entry carries exactly the DateTime it was read with.
        DateTime yesterday = DateTime.now().minusDays(1).withTime(15, 30, 0, 0);

        // The first sync must write yesterday's day file.
        sync();
        // The id is upper-cased here but passed unchanged on the later reads, and both find the
        // file, so lookup does not depend on the case of the id.
        DeviceWateringHistory history = DeviceHistoryEntry.readHistoryFromFile(context, deviceId.toUpperCase(Locale.US), yesterday);
        assertNotNull(history);
        // The same day is fetched straight from the ApiServer over HTTP, as the reference for the
        // read-back values.
        JSONObject dayFile = new JSONObject(fetch(server.baseUrl() + "/device_history/" + deviceId + "/" + yesterday.toLocalDate() + ".json"));
        JSONObject report = dayFile.getJSONArray("zone_reports").getJSONObject(0);
        // The server's mbo_raw and mbf_raw become the zone's beginning and ending balance.
        assertEquals(report.getDouble("mbo_raw"), history.getZoneReport(1).getBeginningBalance(), 1e-9);
        assertEquals(report.getDouble("mbf_raw"), history.getZoneReport(1).getEndingBalance(), 1e-9);
        assertEquals(dayFile.getJSONObject("weather_forecast").getInt("high"), history.getForecast().getTempHigh());
        assertEquals(yesterday, history.getDate());
        // no day file for today
        assertNull(DeviceHistoryEntry.readHistoryFromFile(context, deviceId, DateTime.now()));

        // The second sync finds nothing new. After the files are deleted, the third sync must
        // fetch yesterday again instead of relying on that earlier check.
        sync();
        DeviceHistoryEntry.deleteAllHistoryFiles(context, deviceId);
        assertNull(DeviceHistoryEntry.readHistoryFromFile(context, deviceId, yesterday));
        sync();
        assertNotNull(DeviceHistoryEntry.readHistoryFromFile(context, deviceId, yesterday));
    }

    private static void sync() {
        boolean[] done = new boolean[1];
        // done is set whatever the outcome, so this waits only for completion. A failed sync shows
        // up in the later file assertions.
        Model.getInstance().loadActiveTimerExtraThings((success, error) -> done[0] = true);
        AppTests.waitUntil("the history sync", () -> done[0]);
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static DateTime day(String date) {
        // Noon keeps each parsed instant well inside its calendar day.
        return DateTime.parse(date + "T12:00");
    }
}
