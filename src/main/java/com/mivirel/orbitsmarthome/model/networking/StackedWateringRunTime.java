/*
 * Pairs a watering program with the interval it runs over, the start it was first scheduled for,
 * and a historical flag. The constructors take the interval and start through toInterval and
 * toDateTime, so the fields always hold the concrete Joda Interval and DateTime types. The copy
 * constructor does the same for another instance's fields. Start and end times and the toString
 * text all come from the current run interval, not from the original start.
 */
package com.mivirel.orbitsmarthome.model.networking;

import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.Program;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Holds a watering run interval for a program, along with its original start.
 */
public class StackedWateringRunTime {

    /**
     * Declared as BaseProgram, but setProgram accepts only a Program, so getActiveLetter can fall
     * back to "d" only when a constructor was given some other BaseProgram.
     */
    private BaseProgram mProgram;
    private Interval mRunInterval;
    private DateTime mOriginalStart;
    /**
     * Set only by the constructors; the three-argument form passes false.
     */
    private boolean mIsHistorical;
    public StackedWateringRunTime(BaseProgram program, Interval runInterval, DateTime originalStart) {
        this(program, runInterval, originalStart, false);
    }

    /**
     * runInterval and originalStart must be non-null, because methods are called on both.
     */
    public StackedWateringRunTime(BaseProgram program, Interval runInterval, DateTime originalStart, boolean isHistorical) {
        this.mProgram = program;
        this.mRunInterval = runInterval.toInterval();
        this.mOriginalStart = originalStart.toDateTime();
        this.mIsHistorical = isHistorical;
    }

    /**
     * The program reference is shared with the source instance, not duplicated.
     */
    public StackedWateringRunTime(StackedWateringRunTime copy) {
        this.mProgram = copy.mProgram;
        this.mRunInterval = copy.mRunInterval.toInterval();
        this.mOriginalStart = copy.mOriginalStart.toDateTime();
        this.mIsHistorical = copy.mIsHistorical;
    }

    public BaseProgram getProgram() {
        return mProgram;
    }

    public void setProgram(Program runProgram) {
        this.mProgram = runProgram;
    }

    public Interval getRunInterval() {
        return mRunInterval;
    }

    public void setRunInterval(Interval runInterval) {
        this.mRunInterval = runInterval;
    }

    public DateTime getOriginalStart() {
        return mOriginalStart;
    }

    public DateTime getStartTime() {
        return this.mRunInterval.getStart();
    }

    public DateTime getEndTime() {
        return this.mRunInterval.getEnd();
    }

    /**
     * A Program supplies its own letter; any other BaseProgram gives "d".
     */
    public String getActiveLetter() {
        if(mProgram instanceof Program) {
            return ((Program) mProgram).getActiveLetter();
        }
        return "d";
    }

    public boolean isSmart() {
        return mProgram.getIsSmartProgram();
    }

    @Override
    public String toString() {
        // Only the calendar dates of the start and end are shown (pattern MM/dd/yyyy, joined by a
        // hyphen), so the times of day are dropped.
        return String.format("%s-%s", getStartTime().toString("MM/dd/yyyy"), getEndTime().toString("MM/dd/yyyy"));
    }
}
