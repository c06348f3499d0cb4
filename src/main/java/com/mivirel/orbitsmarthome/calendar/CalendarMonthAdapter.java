/*
 * Builds a vertically scrolling month calendar as one flat list of rows. For each month from two
 * months before mNow through eighteen months after, there is a header row with the month title,
 * then one row per Sunday-first week, and a single footer row closes the list. getItemCount lays
 * out that list once and records each header's position in mMonthPositions. The other methods turn
 * a position back into a month by walking back to the nearest header: that header's index minus 2
 * is the month offset from mNow. Week rows take their day numbers and program markers from
 * calculateDaysInMonth, cached per month, and a tap on a day goes from the week holder through
 * onDayClicked to the registered listener.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Months;

class CalendarMonthAdapter extends RecyclerView.Adapter {
    private static final String MONTH_YEAR_FORMAT = "MMMM YYYY";
    private static final int HEADER_TYPE = 0;
    private static final int WEEK_TYPE = 1;
    private static final int FOOTER_TYPE = 2;

    /**
     * Scanned day by day in calculateDaysInMonth. The scan stops at the first run that starts
     * after the day ends, so later entries are not checked for that day, and only a list ordered
     * by start time gives each day all its runs.
     */
    private List<StackedWateringRunTime> mStackedWateringRunTimes;
    /**
     * Day numbers per month, with 0 for blank padding slots. Both this cache and the program cache
     * below are keyed by the position just before that month's header row, and both are filled
     * together the first time a week of that month is bound.
     */
    private SparseArray<ArrayList<Integer>> mMonthCache;
    private SparseArray<ArrayList<int[]>> mWateringProgramCache;
    private DateTime mNow;
    /**
     * Total rows including the footer. It stays 0 until getItemCount first lays out the months;
     * after that the layout is never recomputed.
     */
    private int mItemCount;

    private OnDayClickedListener mOnDayClickedListener;
    /**
     * Adapter position of each month header, in month order. Index 2 is mNow's own month.
     */
    private List<Integer> mMonthPositions;

    public CalendarMonthAdapter(List<StackedWateringRunTime> stackedWateringRunTimes, DateTime now) {
        mStackedWateringRunTimes = stackedWateringRunTimes;
        mMonthPositions = new ArrayList<>();
        mMonthCache = new SparseArray<>();
        mWateringProgramCache = new SparseArray<>();
        mNow = now;
        mOnDayClickedListener = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        // viewType comes from getItemViewType; any value other than the three constants leaves
        // holder null.
        switch (viewType) {
            case HEADER_TYPE:
                holder = new CalendarMonthHeaderViewHolder(inflater.inflate(R.layout.view_calendar_header, parent, false));
                break;
            case WEEK_TYPE:
                holder = new CalendarWeekViewHolder(inflater.inflate(R.layout.view_week_view, parent, false));
                break;
            case FOOTER_TYPE:
                holder = new CalendarFooterViewHolder(inflater.inflate(R.layout.view_holder_calendar_footer, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case WEEK_TYPE:
                // Walk back from this row to the month header, counting the week rows passed.
                // monthFrontIndex ends as this row's week number within the month, 0 for the row
                // right after the header. Because of the post-decrement, position ends one below
                // the header.
                int monthFrontIndex = -1;
                while (!mMonthPositions.contains(position--)) {
                    monthFrontIndex++;
                }
                // The header's index minus 2 is the month offset from mNow. For example, the third
                // header (index 2) gives 0, mNow's own month, and the first header gives -2.
                int monthOffset = mMonthPositions.indexOf(position + 1) - 2;
                DateTime dateOfCurrentFirstDayOfMonth = mNow.plusMonths(monthOffset).withDayOfMonth(1);
                ArrayList<Integer> daysInMonth;
                ArrayList<int[]> wateringProgramsInMonth;
                // Check if month is in cache
                if(mMonthCache.get(position) == null){
                    daysInMonth = new ArrayList<>();
                    wateringProgramsInMonth = new ArrayList<>();
                    // Builds the whole month once; later week rows of the same month read the
                    // cached lists.
                    calculateDaysInMonth(dateOfCurrentFirstDayOfMonth, daysInMonth, wateringProgramsInMonth);
                    mMonthCache.put(position, daysInMonth);
                    mWateringProgramCache.put(position, wateringProgramsInMonth);
                } else {
                    daysInMonth = mMonthCache.get(position);
                    wateringProgramsInMonth = mWateringProgramCache.get(position);
                }

                // Each week row takes the next seven slots. For example, the third week row
                // (monthFrontIndex 2) reads slots 14 to 20.
                int startPosition = monthFrontIndex * 7;

                // Now find out if today is in our week
                DateTime currentStartDate = dateOfCurrentFirstDayOfMonth.plusWeeks(monthFrontIndex);
                // The first week row starts on the 1st; later rows are moved to their Sunday
                // before the same-week test.
                if(monthFrontIndex > 0){
                    currentStartDate = Utilities.withDayOfWeek(currentStartDate, DateTimeConstants.SUNDAY);
                }
                int todayDayOfWeek = 0;
                // The month check keeps today from being marked in the neighbouring month's row
                // that covers the same week. A nonzero result is Joda's day of week, Monday 1
                // through Sunday 7, which onBindView matches against DateTimeConstants.
                if(Utilities.areInSameWeek(mNow, currentStartDate) && (mNow.getMonthOfYear() == currentStartDate.getMonthOfYear())){
                    todayDayOfWeek = mNow.getDayOfWeek();
                }


                // Slots are Sunday-first, so week[0] is Sunday, and entries of 0 are blank days.
                int[] week = new int[]{
                        daysInMonth.get(startPosition),
                        daysInMonth.get(startPosition + 1),
                        daysInMonth.get(startPosition + 2),
                        daysInMonth.get(startPosition + 3),
                        daysInMonth.get(startPosition + 4),
                        daysInMonth.get(startPosition + 5),
                        daysInMonth.get(startPosition + 6)
                };
                int[][] wateringProgramsForWeek = new int[][]{
                        wateringProgramsInMonth.get(startPosition),
                        wateringProgramsInMonth.get(startPosition + 1),
                        wateringProgramsInMonth.get(startPosition + 2),
                        wateringProgramsInMonth.get(startPosition + 3),
                        wateringProgramsInMonth.get(startPosition + 4),
                        wateringProgramsInMonth.get(startPosition + 5),
                        wateringProgramsInMonth.get(startPosition + 6)
                };
                ((CalendarWeekViewHolder)holder).onBindView(week, wateringProgramsForWeek, todayDayOfWeek);
                break;
            case HEADER_TYPE:
                // Same offset rule as for week rows, applied directly because this row is the
                // header.
                int offsetMonth = mMonthPositions.indexOf(position) - 2;
                ((CalendarMonthHeaderViewHolder)holder).onBindView(mNow.plusMonths(offsetMonth).toString(MONTH_YEAR_FORMAT, Locale.getDefault()));
                break;
            case FOOTER_TYPE:
                break;
        }
    }

    /**
     * Fills the two parallel lists with one entry per slot of a Sunday-first grid: leading blanks,
     * days 1 to the last day, then trailing blanks to finish the week, so both lists grow by a
     * multiple of seven. For example, a 31-day month starting on Wednesday gets 3 leading blanks,
     * 31 days and 1 trailing blank because the 31st is a Friday, which makes 35 slots or five
     * weeks.
     */
    private void calculateDaysInMonth(DateTime dateOfCurrentFirstDayOfMonth, ArrayList<Integer> daysInMonth, ArrayList<int[]> wateringProgramsInMonth) {
        int currentDay = dateOfCurrentFirstDayOfMonth.getDayOfWeek();
        int index = 0;
        // Joda numbers Monday 1 to Sunday 7. A month starting on Wednesday (3) therefore needs
        // three blanks for Sunday to Tuesday, and a month starting on Sunday needs none.
        while (index < currentDay && currentDay != DateTimeConstants.SUNDAY) {
            daysInMonth.add(0);
            wateringProgramsInMonth.add(new int[0]);
            index++;
        }

        DateTime dateOfCurrentLastDayOfMonth = dateOfCurrentFirstDayOfMonth.plusMonths(1).minusDays(1);
        DateTime dateOfDay = dateOfCurrentFirstDayOfMonth.withTimeAtStartOfDay();
        for (int i = 1; i <= dateOfCurrentLastDayOfMonth.getDayOfMonth(); i++) {
            dateOfDay = dateOfDay.withDayOfMonth(i);
            daysInMonth.add(i);
            ArrayList<Integer> currentListOfProgramsForDay = new ArrayList<>();
            for (StackedWateringRunTime wateringRunTime : mStackedWateringRunTimes) {
                // Stops at the first run starting after this day's last millisecond. A run counts
                // for the day only when it starts no earlier than the day's first millisecond.
                if(dateOfDay.withMillisOfDay(DateTimeConstants.MILLIS_PER_DAY - 1).isBefore(wateringRunTime.getStartTime())){
                    break;
                } else if(!dateOfDay.withTimeAtStartOfDay().isAfter(wateringRunTime.getStartTime())){
                    BaseProgram program = wateringRunTime.getProgram();
                    String currentProgram;
                    boolean isSmart = true;
                    // A Program supplies its active letter and smart flag. Any other BaseProgram
                    // is treated as letter d with isSmart left true, which addProgramLetter maps
                    // to index 3.
                    if(program instanceof Program){
                        String programLetter = ((Program) program).getActiveLetter();
                        isSmart = ((Program) program).getIsSmartProgram();
                        currentProgram = programLetter;
                    } else{
                        currentProgram = "d";
                    }
                    addProgramLetter(currentProgram, isSmart, currentListOfProgramsForDay);
                }
            }
            // Sorted here, so the markers appear in index order whatever order the runs came in.
            wateringProgramsInMonth.add(toIntArray(currentListOfProgramsForDay));
        }

        // A month ending on Sunday fills the rest of that row, Monday to Saturday, with six
        // blanks. Otherwise 6 minus the day number is added: ending on Wednesday (3) adds three
        // blanks for Thursday to Saturday, and ending on Saturday adds none.
        if (dateOfCurrentLastDayOfMonth.getDayOfWeek() == DateTimeConstants.SUNDAY) {
            for (int i = 0; i < 6; i++) {
                daysInMonth.add(0);
                wateringProgramsInMonth.add(new int[0]);
            }
        } else {
            for (int i = 0; i < (DateTimeConstants.SUNDAY - (dateOfCurrentLastDayOfMonth.getDayOfWeek() + 1)); i++) {
                daysInMonth.add(0);
                wateringProgramsInMonth.add(new int[0]);
            }
        }
    }

    /**
     * Converts an Array list to an int array. Also sorts it so that indexes for program A come
     * before b or c.
     */
    private int[] toIntArray(ArrayList<Integer> currentListOfProgramsForDay) {
        Collections.sort(currentListOfProgramsForDay);
        int[] programIntArray = new int[currentListOfProgramsForDay.size()];
        for (int i = 0; i < currentListOfProgramsForDay.size(); i++) {
            programIntArray[i] = currentListOfProgramsForDay.get(i);
        }
        return programIntArray;
    }

    private void addProgramLetter(String currentProgram, boolean isSmart, ArrayList<Integer> currentListOfProgramsForDay) {
        // Program A = 0
        // Program B = 1
        // Program C = 2
        // Smart Program = 3
        if(currentProgram != null){
            if(currentProgram.equalsIgnoreCase("a") && !currentListOfProgramsForDay.contains(0)){
                currentListOfProgramsForDay.add(0);
            } else if(currentProgram.equalsIgnoreCase("b") && !currentListOfProgramsForDay.contains(1)){
                currentListOfProgramsForDay.add(1);
            } else if(currentProgram.equalsIgnoreCase("c") && !currentListOfProgramsForDay.contains(2)){
                currentListOfProgramsForDay.add(2);
            } else if(isSmart && !currentListOfProgramsForDay.contains(3)){
                currentListOfProgramsForDay.add(3);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the layout built in getItemCount: the last row is the footer, header positions are
        // headers and every other row is a week.
        return (mItemCount - 1 == position)
                ? FOOTER_TYPE : (mMonthPositions.contains(position))
                ? HEADER_TYPE : WEEK_TYPE;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        // The layout is computed only on the first call; later calls return the stored count.
        if(mItemCount > 0){
            itemCount = mItemCount;
        } else {
            mMonthPositions.clear();
            int position = 0;
            DateTime startDate = getStartDate();
            DateTime endDate = getEndDate();
            DateTime runningDate = startDate;
            // Each month takes one header row plus its week rows. For example, a first month of
            // five weeks puts headers at 0 and 6.
            while (runningDate.isBefore(endDate)) {
                mMonthPositions.add(position);
                position++;
                position += getNumberOfWeeksInMonth(runningDate);
                runningDate = runningDate.plusMonths(1);
            }
            // The extra row is the footer.
            itemCount = mItemCount = position + 1;
        }
        return itemCount;
    }

    private DateTime getEndDate() {
        // One millisecond before the first of the month 19 months ahead. The loop in getItemCount
        // therefore stops after the month 18 months ahead, which gives 21 months counting from the
        // start date.
        return mNow.plusMonths(19).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
    }

    private DateTime getStartDate() {
        return mNow.minusMonths(2).withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * Pads the month's day count with the blank slots before the 1st and after the last day, then
     * divides by seven. The result has to match the slot count calculateDaysInMonth builds,
     * because onBindViewHolder reads seven slots for each week row counted here.
     */
    private int getNumberOfWeeksInMonth(DateTime date) {
        DateTime endOfMonth = date.plusMonths(1).withDayOfMonth(1).minusDays(1);
        int daysInMonth = endOfMonth.getDayOfMonth();
        int sharedDaysPrior = Utilities.getDayOfWeek(date.withDayOfMonth(1)) - 1;
        int sharedDaysPost = 7 - Utilities.getDayOfWeek(endOfMonth);

        return (daysInMonth + sharedDaysPrior + sharedDaysPost) / 7;
    }

    int getCurrentMonthPosition() {
        // Lays out the months first if needed. Index 2 is mNow's month, and the +1 skips its
        // header to reach its first week row.
        if(mMonthPositions.size() == 0){
            getItemCount();
        }
        return mMonthPositions.get(2) + 1;
    }

    String getMonthTitle(int position) {
            // Walks back to the row's header, so any row of a month, including the header itself,
            // yields that month's title.
            while (!mMonthPositions.contains(position)) {
                position--;
            }
            int monthOffset = mMonthPositions.indexOf(position) - 2;
            return mNow.plusMonths(monthOffset).toString(MONTH_YEAR_FORMAT, Locale.getDefault());
    }

    private void onDayClicked(int dayOfMonth, int adapterPosition) {
        if(dayOfMonth != 0){
            int monthFrontIndex = adapterPosition;
            // Same walk as in onBindViewHolder; it ends one below the header, hence the +1.
            while (!mMonthPositions.contains(monthFrontIndex--)) {/* Intentional Blank */}
            int monthOffset = mMonthPositions.indexOf(monthFrontIndex + 1) - 2;
            DateTime selectedDate = mNow.plusMonths(monthOffset).withDayOfMonth(dayOfMonth);
            // The listener starts null, so setOnDayClickedListener has to be called before any day
            // with a number can be clicked.
            mOnDayClickedListener.onDayClicked(selectedDate);
        }
        // Else ignore since the user clicked on a blank day
    }

    void setOnDayClickedListener(OnDayClickedListener onDayClickedListener) {
        mOnDayClickedListener = onDayClickedListener;
    }

    int getPositionOfMonth(DateTime selectedDate) {
        // Months from selectedDate's month to mNow's month, counted between their first days
        int monthDiff = Months.monthsBetween(selectedDate.toLocalDate().withDayOfMonth(1), mNow.toLocalDate().withDayOfMonth(1)).getMonths();

        // monthDiff is positive for months before mNow's month. For example, a date one month back
        // gives index 1, and a date in mNow's month gives 2.
        int indexOfMonth = 2 - monthDiff;
        // Just clamp the values... it's easier
        indexOfMonth = (indexOfMonth >= mMonthPositions.size()) ? mMonthPositions.size() - 1 : indexOfMonth;
        // Months past the last laid-out month map to the last header. Months before the first one
        // give -1, and so does an empty layout.
        return (mMonthPositions.size() > indexOfMonth && indexOfMonth >= 0) ? mMonthPositions.get(indexOfMonth) : -1;
    }

    static class CalendarFooterViewHolder extends RecyclerView.ViewHolder {

        CalendarFooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Binds seven day slots, Sunday first, and forwards a tap on any slot to onDayClicked together
     * with this row's adapter position.
     */
    private class CalendarWeekViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CalendarDaySlotView mSunday;
        private CalendarDaySlotView mMonday;
        private CalendarDaySlotView mTuesday;
        private CalendarDaySlotView mWednesday;
        private CalendarDaySlotView mThursday;
        private CalendarDaySlotView mFriday;
        private CalendarDaySlotView mSaturday;
        private LinearLayout mWeekLayout;

        private CalendarWeekViewHolder(View itemView) {
            super(itemView);
            mSunday = itemView.findViewById(R.id.sunday_day_slot);
            mMonday = itemView.findViewById(R.id.monday_day_slot);
            mTuesday = itemView.findViewById(R.id.tuesday_day_slot);
            mWednesday = itemView.findViewById(R.id.wednesday_day_slot);
            mThursday = itemView.findViewById(R.id.thursday_day_slot);
            mFriday = itemView.findViewById(R.id.friday_day_slot);
            mSaturday = itemView.findViewById(R.id.saturday_day_slot);
            mWeekLayout = itemView.findViewById(R.id.calendar_week_layout);

            mSunday.setOnClickListener(this);
            mMonday.setOnClickListener(this);
            mTuesday.setOnClickListener(this);
            mWednesday.setOnClickListener(this);
            mThursday.setOnClickListener(this);
            mFriday.setOnClickListener(this);
            mSaturday.setOnClickListener(this);
        }

        public void onBindView(int[] week, int[][] wateringPrograms, int dayOfWeek) {
            // 0 means today isn't in this week
            if (dayOfWeek > 0) {
                mWeekLayout.setBackground(ContextCompat.getDrawable(mWeekLayout.getContext(), R.drawable.current_week_background));
                // Holders are recycled, so every day background is cleared before today's is set.
                // The else branch also clears the week background.
                turnOffDayBackgrounds();
                switch (dayOfWeek) {
                    case DateTimeConstants.SUNDAY:
                        mSunday.setBackground(ContextCompat.getDrawable(mSunday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.MONDAY:
                        mMonday.setBackground(ContextCompat.getDrawable(mMonday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.TUESDAY:
                        mTuesday.setBackground(ContextCompat.getDrawable(mTuesday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.WEDNESDAY:
                        mWednesday.setBackground(ContextCompat.getDrawable(mWednesday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.THURSDAY:
                        mThursday.setBackground(ContextCompat.getDrawable(mThursday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.FRIDAY:
                        mFriday.setBackground(ContextCompat.getDrawable(mFriday.getContext(), R.drawable.current_day_background));
                        break;
                    case DateTimeConstants.SATURDAY:
                        mSaturday.setBackground(ContextCompat.getDrawable(mSaturday.getContext(), R.drawable.current_day_background));
                        break;
                }
            } else {
                turnOffAllBackgrounds();
            }
            mSunday.setDayOfMonth(week[0]);
            mMonday.setDayOfMonth(week[1]);
            mTuesday.setDayOfMonth(week[2]);
            mWednesday.setDayOfMonth(week[3]);
            mThursday.setDayOfMonth(week[4]);
            mFriday.setDayOfMonth(week[5]);
            mSaturday.setDayOfMonth(week[6]);

            mSunday.setWateringProgram(wateringPrograms[0]);
            mMonday.setWateringProgram(wateringPrograms[1]);
            mTuesday.setWateringProgram(wateringPrograms[2]);
            mWednesday.setWateringProgram(wateringPrograms[3]);
            mThursday.setWateringProgram(wateringPrograms[4]);
            mFriday.setWateringProgram(wateringPrograms[5]);
            mSaturday.setWateringProgram(wateringPrograms[6]);
        }

        private void turnOffAllBackgrounds() {
            turnOffWeekBackground();
            turnOffDayBackgrounds();
        }

        private void turnOffDayBackgrounds() {
            mSunday.setBackground(null);
            mMonday.setBackground(null);
            mTuesday.setBackground(null);
            mWednesday.setBackground(null);
            mThursday.setBackground(null);
            mFriday.setBackground(null);
            mSaturday.setBackground(null);
        }

        private void turnOffWeekBackground() {
            mWeekLayout.setBackground(null);
        }

        @Override
        public void onClick(View v) {
            CalendarDaySlotView dayClicked = (CalendarDaySlotView) v;
            // The adapter position lets onDayClicked find the month by walking back to its header.
            onDayClicked(dayClicked.getDayOfMonth(), getAdapterPosition());
        }
    }

    private static class CalendarMonthHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mMonthText;

        private CalendarMonthHeaderViewHolder(View itemView) {
            super(itemView);
            mMonthText = itemView.findViewById(R.id.week_calendar_month_header);
        }

        public void onBindView(String month) {
            mMonthText.setText(month);
        }
    }

    interface OnDayClickedListener {
        void onDayClicked(DateTime clickedDay);
    }
}
