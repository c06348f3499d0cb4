/*
 * Checks how a timer turns its stored programs into a week of runs. Each test builds a two-zone
 * timer, adds programs through the `program` and `add` helpers, and compares `week`, a printed
 * list of the runs from `getStackedPrograms` over seven days starting at `SUNDAY`. The first test
 * covers frequency rules and slot membership. The second covers stacking of overlapping runs and
 * watering-budget scaling. Programs stay live objects after they are added, so later setter calls
 * show up in the next `week` call.
 */
package com.mivirel.orbitsmarthome.program;

import static org.junit.Assert.assertEquals;

import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The schedule rules the program screens rest on, over the week of Sunday 2 June 2030. */
@RunWith(RobolectricTestRunner.class)
public class ProgramRulesTest {
    private static final DateTime SUNDAY = new DateTime(2030, 6, 2, 0, 0);

    @Test
    public void frequencyPicksTheDaysAndOnlyEnabledSlotProgramsCount() {
        Timer timer = timer();
        // Weekday indexes start at Sunday = 0, so indexes 1 and 4 put this 06:00 program on Monday
        // and Thursday.
        Program weekdays = program(timer, 0, "06:00", 1, 10);
        weekdays.getWeekdays()[1] = true;
        weekdays.getWeekdays()[4] = true;
        // Even days of this week are 2, 4, 6 and 8 June, which gives the Sun, Tue, Thu and Sat
        // runs at 12:00 in the expectation.
        Program even = program(timer, 1, "12:00", 2, 10);
        even.setWeekdaysEnabled(false);
        even.setEvenEnabled(true);
        // Every third day from 2 June lands on 2, 5 and 8 June, which gives the Sun, Wed and Sat
        // runs at 18:00.
        Program interval = program(timer, 2, "18:00", 1, 10);
        interval.setWeekdaysEnabled(false);
        interval.setIntervalEnabled(true);
        interval.setInterval(3);
        interval.setIntervalStart(new DateTime(2030, 6, 2, 0, 0, DateTimeZone.UTC));
        add(timer, weekdays, even, interval);
        // enabled but in no slot, and in a slot but disabled: neither is scheduled
        Program loose = program(timer, -1, "09:00", 1, 10);
        loose.setWeekdaysEnabled(false);
        loose.setOddEnabled(true);
        Program off = program(timer, -1, "21:00", 1, 10);
        off.setWeekdaysEnabled(false);
        off.setOddEnabled(true);
        add(timer, loose);

        // Runs come back in time order across the week and each lasts the program's 10 minutes,
        // and `loose` adds nothing.
        assertEquals("[Sun 12:00-12:10, Sun 18:00-18:10, Mon 06:00-06:10, Tue 12:00-12:10, Wed 18:00-18:10, "
                + "Thu 06:00-06:10, Thu 12:00-12:10, Sat 12:00-12:10, Sat 18:00-18:10]", week(timer));
        // Putting the disabled `off` into slot 1 removes the even program's 12:00 runs from the
        // next result, so slot 1 shows only one program, and a disabled program there adds no
        // runs.
        off.setActive(1, true);
        off.setEnabled(false);
        add(timer, off);
        assertEquals("[Sun 18:00-18:10, Mon 06:00-06:10, Wed 18:00-18:10, Thu 06:00-06:10, Sat 18:00-18:10]", week(timer));
    }

    @Test
    public void overlappingRunsAreStackedAndBudgetScalesRunTimes() {
        Timer timer = timer();
        // With the 5 minutes on zone 2 added, program a runs 10 + 5 = 15 minutes from 06:00.
        Program a = program(timer, 0, "06:00", 1, 10);
        a.addRunTime(new ZoneDurationItem(timer.getZone(2), 5));
        a.getWeekdays()[1] = true;
        Program b = program(timer, 1, "06:10", 2, 10);
        b.getWeekdays()[1] = true;
        add(timer, a, b);
        // Program b is due at 06:10 while a is still running, so it is pushed to 06:15, the moment
        // a ends, and keeps its 10 minutes.
        assertEquals("[Mon 06:00-06:15, Mon 06:15-06:25]", week(timer));

        // A 50 budget halves a's run times to 5 and 2.5 minutes, which ends a at 06:08 in the
        // expectation, so b no longer overlaps and starts on time at 06:10.
        a.setWateringBudget(50);
        assertEquals("[Mon 06:00-06:08, Mon 06:10-06:20]", week(timer));
    }

    private static Timer timer() {
        Timer timer = new Timer();
        timer.addZone(new Zone(1, "Lawn"));
        timer.addZone(new Zone(2, "Roses"));
        return timer;
    }

    private static Program program(Timer timer, int slot, String start, int station, int minutes) {
        Program program = new Program();
        program.setEnabled(true);
        program.setWeekdaysEnabled(true);
        // `start` must be "HH:mm": the first two characters give the hour and everything after the
        // colon gives the minute, all on the `SUNDAY` date.
        program.addStartTime(SUNDAY.withTime(Integer.parseInt(start.substring(0, 2)), Integer.parseInt(start.substring(3)), 0, 0));
        program.addRunTime(new ZoneDurationItem(timer.getZone(station), minutes));
        // A negative slot leaves the program enabled but in no slot.
        if (slot >= 0) {
            program.setActive(slot, true);
        }
        return program;
    }

    private static void add(Timer timer, Program... programs) {
        for (Program program : programs) {
            timer.addProgram(program);
        }
    }

    private static String week(Timer timer) {
        List<String> runs = new ArrayList<>();
        // A Joda `Interval` excludes its end, so a run starting at midnight on the next Sunday
        // would not be listed.
        for (StackedWateringRunTime run : timer.getStackedPrograms(new Interval(SUNDAY, SUNDAY.plusDays(7)))) {
            runs.add(run.getStartTime().toString("EEE HH:mm", Locale.US) + "-" + run.getEndTime().toString("HH:mm"));
        }
        return runs.toString();
    }
}
