/*
 * Holds a timer's live state: run and water modes as int constants, rain delay, run time, the
 * current station, and the current program with its letter. The String setters map mode strings to
 * the constants and the string getters map them back, with anything unknown treated as off.
 * copyTimerStatus merges a newer status into this one and keeps the resolved Program unless the
 * letter changes. The time-left methods work out the remaining rain delay hours and remaining
 * station seconds from start times and the current moment.
 */
package com.mivirel.orbitsmarthome.model;

import android.content.Context;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

@SuppressWarnings("unused")
public class TimerStatus {
    /**
     * Source-only marker annotations placed on the mode fields and methods; they carry no members
     * and enforce nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RunMode {}

    public static final int RUN_MODE_AUTO = 0;
    public static final int RUN_MODE_MANUAL = 1;
    public static final int RUN_MODE_OFF = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface WaterSenseMode {}

    public static final int WATER_MODE_AUTO = 0;
    public static final int WATER_MODE_MANUAL = 1;
    public static final int WATER_MODE_OFF = 2;

    private int mRunTime;
    private int mRainDelay;

    private int mCurrentStation;
    private @RunMode int mRunMode;
    private @WaterSenseMode int mWaterMode;
    private DateTime mStartedRainDelay;
    private DateTime mStartedWateringTime;
    private String mCurrentProgramLetter;
    private ArrayList<Integer> mStations;
    /**
     * Six flags, all false at construction; copyTimerStatus replaces the array with the other
     * status's array.
     */
    private boolean[] mActivePrograms;
    private Program mCurrentProgram;

    public TimerStatus() {
        mStartedRainDelay = null;
        mStartedWateringTime = null;

        mRunTime = 0;
        mRainDelay = 0;
        mStations = new ArrayList<>();
        mActivePrograms = new boolean[6];

        // -1 means no station is set, and getCurrentStationTimeLeft returns -1 in that case.
        mCurrentStation = -1;
        mRunMode = RUN_MODE_OFF;
        mWaterMode = WATER_MODE_OFF;
        mCurrentProgramLetter = null;
        mCurrentProgram = null;
    }

    /**
     * other must be non-null, and timer must be too when the letter of other differs from this
     * one. With no letter on other, its Program object is taken and the letter derived from it.
     * With a new letter, the program is looked up on timer by that letter's index. With the same
     * letter, the existing program is kept.
     */
    public void copyTimerStatus(TimerStatus other, Timer timer) {
        // Set current program
        if (other.mCurrentProgramLetter == null) {
            mCurrentProgram = other.mCurrentProgram;

            // Set current program and letter
            if (mCurrentProgram != null) {
                mCurrentProgramLetter = mCurrentProgram.getActiveLetter();
            } else {
                mCurrentProgramLetter = null;
            }
        } else if (!other.mCurrentProgramLetter.equals(mCurrentProgramLetter)) {
            mCurrentProgramLetter = other.mCurrentProgramLetter;
            // Must follow the letter assignment, since the index comes from the new letter.
            mCurrentProgram = timer.getActiveProgram(getCurrentProgramLetterIndex());
        }

        // Copy parts of status
        mRunTime = other.mRunTime;
        mRunMode = other.mRunMode;
        // The station list and program flags are shared with other, not copied, so later changes
        // to that list or array show in both statuses.
        mStations = other.mStations;
        mWaterMode = other.mWaterMode;
        mRainDelay = other.mRainDelay;
        mActivePrograms = other.mActivePrograms;
        mCurrentStation = other.mCurrentStation;
        mStartedRainDelay = other.mStartedRainDelay;
        mStartedWateringTime = other.mStartedWateringTime;
    }

    public void setRainDelay(int delay) {
        mRainDelay = delay;
    }

    public int getRainDelay() {
        return mRainDelay;
    }

    public void setRainDelayStartTime(DateTime dateTime) {
        mStartedRainDelay = dateTime;
    }

    public DateTime getRainDelayStartTime() {
        return mStartedRainDelay;
    }

    /**
     * Subtracts the hours elapsed since the delay started from the delay and clamps at 0, e.g. a
     * 24 h delay started 10 h ago leaves 14. A start time in the future is ignored, and with no
     * start time the full delay is returned.
     */
    public float getHoursRainDelayLeft() {
        float hours = mRainDelay;

        if (mStartedRainDelay != null) {
            DateTime currentDateTime = Utilities.getNowAsterisk();
            float millis = currentDateTime.getMillis() - mStartedRainDelay.getMillis();
            float hoursFromStart = (((millis / 1000) / 60) / 60);

            if (hoursFromStart >= 0) {
                hours -= hoursFromStart;
            }
        }

        if (hours < 0) {
            hours = 0;
        }

        return hours;
    }

    public void setRunMode(@RunMode int mode) {
        mRunMode = mode;
    }

    /**
     * Maps auto and manual to their constants and every other value to off; mode must be non-null,
     * since a switch on a null String throws.
     */
    public void setRunMode(String mode) {
        switch (mode) {
            case "auto":
                mRunMode = RUN_MODE_AUTO;
                break;
            case "manual":
                mRunMode = RUN_MODE_MANUAL;
                break;
            default:
                mRunMode = RUN_MODE_OFF;
                break;
        }
    }

    public @RunMode int getRunMode() {
        return mRunMode;
    }

    /**
     * Returns an empty string when context is null.
     */
    public String getRunModeUIString(Context context) {
        String runMode = "";
        if (context != null) {
            switch (mRunMode) {
                case RUN_MODE_AUTO:
                    runMode = context.getString(R.string.device_status_auto);
                    break;
                case RUN_MODE_MANUAL:
                    runMode = context.getString(R.string.device_status_manual);
                    break;
                case RUN_MODE_OFF:
                    runMode = context.getString(R.string.device_status_off);
                    break;
            }
        }

        return runMode;
    }

    public void setWaterMode(@WaterSenseMode int mode) {
        mWaterMode = mode;
    }

    /**
     * Same mapping as setRunMode(String): unknown values become WATER_MODE_OFF.
     */
    public void setWaterMode(String mode) {
        switch (mode) {
            case "auto":
                mWaterMode = WATER_MODE_AUTO;
                break;
            case "manual":
                mWaterMode = WATER_MODE_MANUAL;
                break;
            default:
                mWaterMode = WATER_MODE_OFF;
                break;
        }
    }

    public int getWaterMode() {
        return mWaterMode;
    }

    public String getWaterModeString() {
        String waterMode;
        switch (mWaterMode) {
            case WATER_MODE_AUTO:
                waterMode = "auto";
                break;
            case WATER_MODE_MANUAL:
                waterMode = "manual";
                break;
            default:
                waterMode = "off";
                break;
        }

        return waterMode;
    }

    public void setCurrentProgramLetter(String programLetter) {
        mCurrentProgramLetter = programLetter;
    }

    @SuppressWarnings("WeakerAccess")
    public String getCurrentProgramLetter() {
        return mCurrentProgramLetter;
    }

    /**
     * Maps lower-case a to f to 0 to 5; null or any other letter, including upper case, gives -1.
     */
    public int getCurrentProgramLetterIndex() {
        int index = -1;
        if (mCurrentProgramLetter != null) {
            switch (mCurrentProgramLetter) {
                case "a":
                    index = 0;
                    break;
                case "b":
                    index = 1;
                    break;
                case "c":
                    index = 2;
                    break;
                case "d":
                    index = 3;
                    break;
                case "e":
                    index = 4;
                    break;
                case "f":
                    index = 5;
                    break;
            }
        }

        return index;
    }

    // Current Program
    public void setCurrentProgram(Program program) {
        mCurrentProgram = program;
    }

    public Program getCurrentProgram() {
        return mCurrentProgram;
    }

    // Run time
    public void setRunTime(int runTime) {
        // Clamps into 1 to 240, e.g. 0 becomes 1 and 300 becomes 240.
        if (runTime < 1) {
            mRunTime = 1;
        } else if (runTime > 240) {
            mRunTime = 240;
        } else {
            mRunTime = runTime;
        }
    }

    public int getRunTime() {
        return mRunTime;
    }

    // Current running station
    public void setCurrentStation(int station) {
        mCurrentStation = station;
    }

    public int getCurrentStation() {
        return mCurrentStation;
    }

    public void setStartedWateringTime(DateTime dateTime) {
        mStartedWateringTime = dateTime;
    }

    public DateTime getStartedWateringTime() {
        return mStartedWateringTime;
    }

    /**
     * Checks only A, B and C in that order and returns the first active one in lower case, or null
     * when there is no program or none of the three is active.
     */
    public String getActiveLetterString() {
        String letter = null;
        if (mCurrentProgram != null){
            if (mCurrentProgram.isActiveA()) {
                letter = "a";
            } else if (mCurrentProgram.isActiveB()) {
                letter = "b";
            } else if (mCurrentProgram.isActiveC()) {
                letter = "c";
            }
        }

        return letter;
    }

    public String getRunModeString() {
        String runMode;
        switch (mRunMode) {
            case RUN_MODE_AUTO:
                runMode = "auto";
                break;
            case RUN_MODE_MANUAL:
                runMode = "manual";
                break;
            default:
                runMode = "off";
                break;
        }

        return runMode;
    }

    /**
     * Returns the number of seconds left on the current station.
     */
    public int getCurrentStationTimeLeft() {
        // Reads the start time and program from the model's active timer but the station from this
        // status. Returns -1 when there are no timers, no program, no start time, no station or no
        // run-time entry for the station.
        int time = -1;

        if (Model.getInstance().getTimerCount() > 0) {
            // TODO: possibly add the timer ID in here, so we don't need to grab the current one
            Timer timer = (Timer) Model.getInstance().getActiveTimer();

            DateTime nowTime = DateTime.now();
            DateTime wateringTimeStarted = timer.getTimerStatus().getStartedWateringTime();
            int zoneNum = getCurrentStation();
            Program currentProgram = timer.getCurrentProgram();

            if (currentProgram != null && wateringTimeStarted != null && zoneNum != -1) {
                ZoneDurationItem zone = currentProgram.getRunTime(zoneNum);
                if (zone != null) {
                    // Treats duration as minutes scaled by the watering budget percentage, e.g. 10
                    // at a budget of 150 gives 15 minutes, 900 seconds, so 120 seconds after the
                    // start 780 remain. The result goes negative once elapsed time exceeds it.
                    int duration = (int)(zone.duration * (currentProgram.getWateringBudget(null) / 100.0f));
                    int durationInSeconds = duration * 60;

                    Seconds secondsLeft = Seconds.secondsBetween(wateringTimeStarted, nowTime);
                    time = durationInSeconds - secondsLeft.getSeconds();
                }
            }
        }

        return time;
    }

    /**
     * Returns a string of the number of seconds left on the current station to display to the user.
     */
    public String getCurrentStationTimeLeft(Context context) {
        String str;

        // Negative values, both the -1 no-data case and overrun time, produce an empty string.
        int timeLeft = getCurrentStationTimeLeft();
        if (timeLeft < 0) {
            str = "";
        } else {
            // E.g. 3725 s gives 1 h, 62 - 60 = 2 min and 5 s; 3605 s gives 1 h and 0 min, so the
            // hour-and-seconds string is used.
            int hours = (int)Math.floor(timeLeft / 3600.0f);
            int minutes = (int)Math.floor(timeLeft / 60.0f) - (hours * 60);
            int seconds = (int)(timeLeft % 60.0f);

            if (hours > 0) {
                if (minutes > 0) {
                    str = context.getString(R.string.home_hr_min_sec_left, hours, minutes, seconds);
                } else {
                    str = context.getString(R.string.home_hr_sec_left, hours, seconds);
                }
            } else if (minutes > 0) {
                str = context.getString(R.string.home_min_sec_left, minutes, seconds);
            } else {
                str = context.getString(R.string.home_sec_left, seconds);
            }
        }

        return str;
    }
}
