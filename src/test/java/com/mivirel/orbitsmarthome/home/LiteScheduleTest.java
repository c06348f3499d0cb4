/*
 * Pins down how a lite program received as server JSON becomes watering runs. `timerWith` resets
 * the app, makes a LiteTimer with zone 1 the active timer, and gives it one program built from the
 * frequency and budgets passed in. `next` asks the timer for stacked runs in a window of about 64
 * days and takes the earliest. The tests cover monthly intervals and budgets, weekday and odd-day
 * frequencies, and which zones a timer keeps when it has fewer stations than zones.
 */
package com.mivirel.orbitsmarthome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the Home summary and the Programs tab read a lite program with. */
@RunWith(RobolectricTestRunner.class)
public class LiteScheduleTest {

    /** The active lite timer with zone 1 and the program the server sent for it. */
    private static LiteTimer timerWith(String frequency, String budgets) throws Exception {
        AppTests.freshInstall();
        LiteTimer timer = new LiteTimer(new JSONObject("{\"id\":\"t1\",\"num_stations\":2,\"zones\":[{\"station\":1,\"name\":\"Lawn\"}]}"));
        Model.getInstance().addLiteTimer(timer);
        Model.getInstance().setActiveTimerId(null, "t1");
        // The program runs station 1 for 20 minutes from one 06:00 start. Budgets and frequency
        // are spliced in as raw JSON text, so callers must pass a valid array and object.
        timer.addProgram(new LiteProgram(new JSONObject("{\"id\":\"p1\",\"device_id\":\"t1\",\"budgets\":" + budgets
                + ",\"frequency\":" + frequency + ",\"run_times\":[{\"station\":1,\"run_time\":20}],\"start_times\":[\"06:00\"]}")));
        return timer;
    }

    private static StackedWateringRunTime next(LiteTimer timer, DateTime from) {
        // The window ends at midnight 64 days after `from`, so its last day is whole. The result
        // is null when no run falls inside, which the all-zero-budget case relies on.
        List<StackedWateringRunTime> runs = timer.getStackedPrograms(new Interval(from, from.plusDays(64).withTimeAtStartOfDay()));
        return runs.isEmpty() ? null : runs.get(0);
    }

    @Test
    public void monthlyIntervalsAndBudgetsGiveTheNextWatering() throws Exception {
        LiteTimer timer = timerWith("{\"type\":\"interval\",\"intervals\":[4,2,1,3,1,1,1,1,1,1,1,1]}",
                "[40,50,0,50,100,100,100,100,100,100,100,100]");
        LiteProgram program = (LiteProgram) timer.getPrograms().get(0);
        // Index 2 of the budgets, March, is 0.
        assertEquals(0, program.getWateringBudget(new DateTime(2025, 3, 9, 0, 0)));
        // The intervals array is indexed from 0, so [1] is February's interval of 2.
        assertEquals(2, program.getWateringIntervals()[1]);

        // February waters every 2nd day from the 1st; a start already past today is skipped
        StackedWateringRunTime run = next(timer, new DateTime(2025, 2, 25, 7, 0));
        assertEquals(new DateTime(2025, 2, 27, 6, 0), run.getStartTime());
        assertEquals(10, run.getRunInterval().toDuration().getStandardMinutes());
        // no budget in March; April waters every 3rd day from the 1st at half the run time
        run = next(timer, new DateTime(2025, 2, 27, 7, 0));
        assertEquals(new DateTime(2025, 4, 1, 6, 0), run.getStartTime());
        assertEquals(10, run.getRunInterval().toDuration().getStandardMinutes());
        // Once 1 Apr 06:00 has passed, April's interval of 3 gives the 4th.
        assertEquals(new DateTime(2025, 4, 4, 6, 0), next(timer, new DateTime(2025, 4, 1, 6, 30)).getStartTime());
    }

    @Test
    public void restrictedFrequencies() throws Exception {
        // weekdays as the server sends them, Sunday first: Sunday and Saturday
        LiteTimer timer = timerWith("{\"type\":\"days\",\"days\":[0,6]}", "[100,100,100,100,100,100,100,100,100,100,100,100]");
        LiteProgram program = (LiteProgram) timer.getPrograms().get(0);
        // The weekday flags run from index 0 for Sunday to 6 for Saturday.
        assertTrue(program.isWeekdaysEnabled() && program.getWeekdays()[0] && program.getWeekdays()[6] && !program.getWeekdays()[1]);
        // 9 Jun 2025 is a Monday, so the first Sunday or Saturday is Saturday the 14th.
        assertEquals(new DateTime(2025, 6, 14, 6, 0), next(timer, new DateTime(2025, 6, 9, 12, 0)).getStartTime());

        // odd days: the 31st and the 1st follow each other
        timer = timerWith("{\"type\":\"odd\"}", "[100,100,100,100,100,100,100,100,100,100,100,100]");
        // The 29th's start has passed at noon and the 30th is even, so the run is on the 31st.
        assertEquals(new DateTime(2025, 1, 31, 6, 0), next(timer, new DateTime(2025, 1, 29, 12, 0)).getStartTime());
        // Parity is taken from the day of the month, so the 1st follows the 31st directly instead
        // of skipping to the 3rd.
        assertEquals(new DateTime(2025, 2, 1, 6, 0), next(timer, new DateTime(2025, 1, 31, 12, 0)).getStartTime());
        // With no budget in any month the window holds no run and next returns null.
        assertNull(next(timerWith("{\"type\":\"odd\"}", "[0,0,0,0,0,0,0,0,0,0,0,0]"), new DateTime(2025, 1, 1, 0, 0)));
    }

    @Test
    public void fewerStationsDropTheHighestZones() throws Exception {
        // Three zones arrive but num_stations is 2. Stations 1 and 3 are kept and 5 is dropped, so
        // the count limits the zones, not the station numbers.
        LiteTimer timer = new LiteTimer(new JSONObject("{\"id\":\"t2\",\"num_stations\":2,\"zones\":["
                + "{\"station\":1},{\"station\":3},{\"station\":5}]}"));
        assertEquals(2, timer.getZones().size());
        assertEquals(3, timer.getZones().get(1).getStation());
        timer.addZone(new Zone(2, "Beds"));
        timer.setStationCount(1);
        // After adding station 2 and cutting to one station, only the zone at station 1 remains.
        assertEquals(1, timer.getZones().size());
        assertEquals(1, timer.getZones().get(0).getStation());
    }
}
