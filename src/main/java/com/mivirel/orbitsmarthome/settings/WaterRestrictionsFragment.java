/*
 * Lets the user view and edit a timer's watering restrictions and, when a check button is
 * requested, save them to the active timer. onCreate builds a working Program for the given device
 * id and hands it to a RecyclerView adapter, which draws a master switch, day-selection toggles, a
 * weekday grid and a list of restricted start/end time pairs, and reports a replaced program back
 * through OnProgramChangedListener. Tapping a time row opens a TimePickerFragment, whose result
 * comes back over EventBus as a TimePickerFinishedEvent that onEvent applies by adapter position.
 * Row positions follow the program's flags, so the adapter, the time view holder and onEvent all
 * subtract the same offset: 5, plus one if weekdays are enabled, plus one if interval is enabled.
 */
package com.mivirel.orbitsmarthome.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.program.TimePickerFinishedEvent;
import com.mivirel.orbitsmarthome.shared.BlankViewHolder;
import com.mivirel.orbitsmarthome.shared.OrbitToggleViewHolder;
import com.mivirel.orbitsmarthome.shared.dialogs.TimePickerFragment;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.shared.views.OrbitStepperViewHolder;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Also serves as the click listener for the check view, which is wired up only when SHOW_CHECK_KEY
 * is true.
 */
public class WaterRestrictionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys for newInstance: the id used to look up the timer, and whether the check
     * button is shown and the host listener required.
     */
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String SHOW_CHECK_KEY = "check";
    /**
     * Fragment tag for the picker dialog. The start and end keys go into the picker so that
     * onEvent can tell from event.key which end of a pair was picked.
     */
    private static final String RESTRICTED_TIME_PICKER = "restricted_time_picker";
    private static final String RESTRICTED_START_PICKER = "restricted_start_picker";
    private static final String RESTRICTED_END_PICKER = "restricted_end_picker";
    /**
     * The program being edited. It is null when restrictions are off, and the adapter replaces it
     * with null or a new Program through onProgramChanged.
     */
    private BaseProgram mRestrictedProgram;
    /**
     * Set from the host activity in onAttach, and cleared in onDetach.
     */
    private OnWateringRestrictionsSetListener mOnWateringRestrictionsSetListener;

    /**
     * Implemented by a host that needs to know when the restrictions have been saved, which is
     * required when the fragment is created with showCheck true.
     */
    public interface OnWateringRestrictionsSetListener {
        void onWateringRestrictionsSet();
    }


    /**
     * Creates the fragment with the check button hidden, so the host does not have to implement
     * the listener.
     */
    public static WaterRestrictionsFragment newInstance(String deviceId) {
        return newInstance(deviceId, false);
    }

    // showCheck shows the check button and requires the host to implement the listener.
    public static WaterRestrictionsFragment newInstance(String deviceId, boolean showCheck) {
        // Both values go into the argument Bundle, so they are restored with the fragment and read
        // again in onAttach, onCreate, onCreateView and getRestrictedProgram.
        WaterRestrictionsFragment wrf = new WaterRestrictionsFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, deviceId);
        args.putBoolean(SHOW_CHECK_KEY, showCheck);
        wrf.setArguments(args);
        return wrf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is accepted unless the check button is
        // shown. In that case the cast failure is rethrown with a clearer message, because onClick
        // calls the listener.
        try {
            mOnWateringRestrictionsSetListener = (OnWateringRestrictionsSetListener) context;
        } catch (ClassCastException e) {
            // Only implement the listener if it's important that we know when this is finished.
            // Most of the time this will be handled by onBackPressed().
            if(getArguments() != null && getArguments().getBoolean(SHOW_CHECK_KEY, false)) {
                throw new ClassCastException(context.toString()
                        + " must implement OnWateringRestrictionsSetListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that the callback does not reach a host that is no longer attached.
        mOnWateringRestrictionsSetListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so time picker results are received for
        // the fragment's whole lifetime, including while its view is gone. onEvent checks
        // getView() for that reason.
        EventBus.getDefault().register(this);

        // If the device id is missing or no timer matches it, mRestrictedProgram stays null and
        // the list shows only the disabled header.
        String deviceId = getArguments().getString(DEVICE_ID_KEY);
        if (deviceId != null) {
            BaseTimer timer = Model.getInstance().getTimerById(deviceId);
            if (timer != null) {
                BaseProgram program = timer.getWaterRestrictions();
                // Edits are made to a new Program built from the timer's restrictions, and they
                // reach the timer only when onClick passes it to setWaterRestrictions.
                if (program == null) {
                    mRestrictedProgram = null;
                } else {
                    mRestrictedProgram = new Program(program);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_restrictions_water,
                container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.water_restrictions_toolbar);
        toolbar.setTitle(R.string.settings_water_restrictions);
        // Guards against back being pressed after the fragment has been detached or hidden, for
        // example from a click that was queued during a transaction.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null && !isDetached() && isVisible()) {
                    getActivity().onBackPressed();
                }
            }
        });

        /*
         * Set up the recycler view.
         */
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.water_restrictions_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cast works because onCreate only ever stores a Program or null. The adapter's
        // listener keeps this field pointing at the same object that the adapter edits, so
        // onEvent, onClick and getRestrictedProgram all see the user's changes.
        recyclerView.setAdapter(new WaterRestrictionsRecyclerAdapter((Program) mRestrictedProgram,
                getChildFragmentManager(), new WaterRestrictionsRecyclerAdapter.OnProgramChangedListener() {
            @Override
            public void onProgramChanged(BaseProgram restrictedProgram) {
                // Called with null when the master switch is turned off, and with a fresh all-days
                // Program when it is turned back on.
                mRestrictedProgram = restrictedProgram;
            }
        }));

        // If we want the result of the page
        if (getArguments() != null && getArguments().getBoolean(SHOW_CHECK_KEY, false)) {
            // The check view stays in whatever visibility the layout gives it unless the result is
            // wanted. This branch must agree with the rule in onAttach that a listener exists.
            View checkView = v.findViewById(R.id.water_restrictions_check);
            checkView.setVisibility(View.VISIBLE);
            checkView.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the shared ScreenActivityManager singleton which screen is now showing, each time
        // the fragment resumes.
        ScreenActivityManager.getInstance().startScreen(this);
    }

    /**
     * Returns the edited program, or null if restrictions are off. Before returning, it stamps the
     * program with the fragment's device id so that a caller can save it without knowing which
     * device it came from.
     */
    public BaseProgram getRestrictedProgram() {
        if (mRestrictedProgram != null) {
            String deviceId = getArguments().getString(DEVICE_ID_KEY);
            if (deviceId != null) {
                mRestrictedProgram.setDeviceId(deviceId);
            }
        }
        return mRestrictedProgram;
    }

    public void onEvent(TimePickerFinishedEvent event) {
        // An index of -1 means the picker was not opened from a list row. With no program there
        // are no time rows for the event to apply to.
        if (event.index == -1 || mRestrictedProgram == null) {
            return;
        }

        // The key tells whether the picked value is the start or the end of a pair. An event with
        // any other key changes neither list, but the row is still refreshed.
        boolean endTime = event.key.equals(RESTRICTED_END_PICKER);
        boolean startTime = event.key.equals(RESTRICTED_START_PICKER);
        // Converts the adapter position into a pair index using the same offset as
        // WaterRestrictionsTimeViewHolder. For example, with weekdays on and interval off the
        // offset is 6, so the row at position 8 is pair 2.
        int index = event.index - (5 +
                (mRestrictedProgram.isWeekdaysEnabled() ? 1 : 0) +
                (mRestrictedProgram.isIntervalEnabled() ? 1 : 0));
        if (event.deleted) {
            // The pair count is taken before the change so that the comparison below can tell
            // whether clearing this value removed the whole row or only emptied one side of it.
            int originalCount = mRestrictedProgram.getRestrictedTimesCount();
            // negative index has no bearing since we are just removing it.
            if (startTime) {
                mRestrictedProgram.setRestrictedStartTime(index, null);
            } else if (endTime) {
                mRestrictedProgram.setRestrictedEndTime(index, null);
            }
            if (getView() != null) {
                RecyclerView rv = (RecyclerView) getView().findViewById(R.id
                        .water_restrictions_recycler);
                RecyclerView.Adapter adapter = rv.getAdapter();
                // If the count dropped, the row is gone and later rows shift up; otherwise the row
                // is redrawn with one blank, red-flagged side.
                if (originalCount != mRestrictedProgram.getRestrictedTimesCount()) {
                    adapter.notifyItemRemoved(event.index);
                } else {
                    adapter.notifyItemChanged(event.index);
                }
            }
        } else {
            // Only the hour and minute from the picker are kept. The date is today's, and seconds
            // and milliseconds are zeroed.
            DateTime time = (new DateTime()).withTime(event.hourOfDay, event.minuteOfHour, 0, 0);
            if (startTime) {
                // An index at or beyond the current count means the trailing empty row was picked.
                // The value is appended as a new start, which leaves the matching end empty until
                // it is picked too.
                if (index >= mRestrictedProgram
                        .getRestrictedStartTimeCount()) {
                    mRestrictedProgram.addRestrictedStartTime(time);
                } else {
                    mRestrictedProgram.setRestrictedStartTime(index, time);
                }
            } else if (endTime) {
                // Mirrors the start-time branch. A value picked on the trailing empty row becomes
                // a new end time.
                if (index >= mRestrictedProgram.getRestrictedEndTimeCount()) {
                    mRestrictedProgram.addRestrictedEndTime(time);
                } else {
                    mRestrictedProgram.setRestrictedEndTime(index, time);
                }
            }


            // Only the edited row is redrawn. When a new pair is appended, the item count grows by
            // one but no insert is notified here.
            if (getView() != null) {
                RecyclerView rv = (RecyclerView) getView().findViewById(R.id
                        .water_restrictions_recycler);
                // No need to bind the header, as the restrictions haven't been wiped out.
                rv.getAdapter().notifyItemChanged(event.index);
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // The program is written to the model's active timer rather than looking the timer up
            // by DEVICE_ID_KEY. Any exception in this block sends the user to HomeActivity
            // instead.
            BaseTimer device = Model.getInstance().getActiveTimer();
            device.setWaterRestrictions(mRestrictedProgram);

            Model.getInstance().updateTimer(device, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                    // The callback can arrive after the user has left, so nothing is touched
                    // unless the activity is still alive and the fragment attached.
                    if (getActivity() != null && !getActivity().isDestroyed() && !isDetached()) {
                        // A failure that has no message is treated like success and still reports
                        // completion. Only a non-empty error message is shown, as a toast, and the
                        // screen stays open.
                        if (success || errorMsg == null || errorMsg.length() == 0) {
                            mOnWateringRestrictionsSetListener.onWateringRestrictionsSet();
                        } else {
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Should never happen
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Row holding one CellView per day of the week inside weekday_container. Child i is matched to
     * getWeekdays()[i], where 0 is Sunday and 6 is Saturday.
     */
    public static class WaterRestrictionsDayViewHolder extends
            RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Reassigned by the adapter on every bind, so a recycled row follows the current program.
         */
        private BaseProgram mRestrictedProgram;
        private LinearLayout mContainer;

        /**
         * Sets colours, labels and the click listener once per holder. Per-program state is
         * applied later, in onBindView.
         */
        WaterRestrictionsDayViewHolder(View view, BaseProgram program) {
            super(view);

            mRestrictedProgram = program;
            mContainer = (LinearLayout) view.findViewById(R.id.weekday_container);
            Context context = view.getContext();
            // Each child of weekday_container is cast to CellView, so the layout must contain only
            // CellViews, one per day.
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                CellView cellView = (CellView) mContainer.getChildAt(i);
                cellView.setOnClickListener(this);
                cellView.setContentText("");
                cellView.setContentColor(ContextCompat.getColor(context, R.color.white));
                cellView.setActiveContentColor(ContextCompat.getColor(context, R.color.red_button_background));
                cellView.setContentBackgroundColor(ContextCompat.getColor(context,
                        R.color.green_button_background));
                cellView.setActiveBackgroundColor(ContextCompat.getColor(context, R.color.white));
                cellView.setLabelText(view.getResources().getString(getStringId(i)));
            }
        }

        /**
         * Maps a child index to its day label. An index outside 0 to 6 falls back to Sunday.
         */
        private int getStringId(int index) {
            int id = R.string.sunday;
            switch (index) {
                case 0:
                    id = R.string.sunday;
                    break;
                case 1:
                    id = R.string.monday;
                    break;
                case 2:
                    id = R.string.tuesday;
                    break;
                case 3:
                    id = R.string.wednesday;
                    break;
                case 4:
                    id = R.string.thursday;
                    break;
                case 5:
                    id = R.string.friday;
                    break;
                case 6:
                    id = R.string.saturday;
                    break;
            }
            return id;
        }

        /**
         * An enabled day is drawn in the INACTIVE state with a check mark, and a disabled day in
         * the ACTIVE state with a cancel mark. With the colours set in the constructor, that gives
         * a green background for allowed days and a white one with red content for restricted
         * days.
         */
        public void onBindView() {
            if (mRestrictedProgram != null) {
                for (int i = 0; i < mContainer.getChildCount(); i++) {
                    // The weekdays array is read by the child's index, so it must have at least as
                    // many entries as the container has children.
                    boolean isEnabled = mRestrictedProgram.getWeekdays()[i];
                    CellView childView = (CellView) mContainer.getChildAt(i);
                    childView.setCellState(
                            (isEnabled ? CellView.CellViewState.INACTIVE
                                    : CellView.CellViewState.ACTIVE));
                    if (!isEnabled) {
                        childView.setContentDrawable(ContextCompat.getDrawable(itemView
                                .getContext(), R.drawable.cancel_x_large));
                    } else {
                        childView.setContentDrawable(ContextCompat.getDrawable(itemView
                                .getContext(), R.drawable.check_mark_large));
                    }
                }
            }
        }

        /**
         * Flips one day in place and changes only the tapped cell's icon, without a rebind. The
         * change is written into the array returned by getWeekdays().
         */
        @Override
        public void onClick(View view) {
            if (mRestrictedProgram != null) {
                // indexOfChild returns -1 for a view that is not a direct child of the container,
                // and such a click is ignored.
                int index = mContainer.indexOfChild(view);
                if (index != -1) {
                    boolean newValue = !mRestrictedProgram.getWeekdays()[index];
                    mRestrictedProgram.getWeekdays()[index] = newValue;
                    CellView cellView = (CellView) view;
                    if (!newValue) {
                        cellView.setContentDrawable(ContextCompat.getDrawable(itemView.getContext(),
                                R.drawable.cancel_x_large));
                    } else {
                        cellView.setContentDrawable(ContextCompat.getDrawable(itemView.getContext(),
                                R.drawable.check_mark_large));
                    }
                }
            }
        }
    }

    /**
     * One start/end pair per row. The row index comes from the adapter position, and each side
     * opens a time picker tagged with that position.
     */
    public static class WaterRestrictionsTimeViewHolder extends
            RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Held weakly so that a holder outliving the fragment does not keep its child
         * FragmentManager alive. onClick does nothing once it has been cleared.
         */
        private WeakReference<FragmentManager> mManager;
        private TextView mStartTime;
        private TextView mEndTime;
        /**
         * Reassigned by the adapter on every bind, like the day row's program.
         */
        private BaseProgram mProgram;

        WaterRestrictionsTimeViewHolder(View view, BaseProgram restrictedProgram, @NonNull
        FragmentManager
                fragmentManager) {
            super(view);
            mProgram = restrictedProgram;
            mEndTime = (TextView) view.findViewById(R.id.water_restrictions_time_end);
            mStartTime = (TextView) view.findViewById(R.id.water_restrictions_time_start);
            mEndTime.setOnClickListener(this);
            mStartTime.setOnClickListener(this);
            mManager = new WeakReference<>(fragmentManager);
        }

        public void onBindView() {
            if (mProgram != null) {
                DateTimeFormatter formatter = DateTimeFormat.shortTime();
                // Uses the same offset as onEvent and the adapter layout. For example, with
                // weekdays and interval both off the offset is 5, so adapter position 5 reads pair
                // 0.
                int index = getAdapterPosition() - (5 +
                        (mProgram.isWeekdaysEnabled() ? 1 : 0) +
                        (mProgram.isIntervalEnabled() ? 1 : 0));
                // The trailing row beyond the stored pairs shows both sides blank. This relies on
                // the program returning null for an index past the end.
                boolean nullStart = mProgram.getRestrictedStartTime(index) == null;
                boolean nullEnd = mProgram.getRestrictedEndTime(index) == null;
                if (!nullStart) {
                    mStartTime.setText(
                            formatter.print(mProgram.getRestrictedStartTime(index)));
                    // A start without an end is drawn in red to flag a half-filled pair. The end
                    // side below is treated the same way.
                    if (nullEnd) {
                        mStartTime.setTextColor(ContextCompat.getColor(itemView.getContext(),
                                R.color.red_button_background));
                    } else {
                        mStartTime.setTextColor(ContextCompat.getColor(itemView.getContext(),
                                R.color.text_white));
                    }
                } else {
                    mStartTime.setText("");
                }

                if (!nullEnd) {
                    mEndTime.setText(
                            formatter.print(mProgram.getRestrictedEndTime(index)));
                    if (nullStart) {
                        mEndTime.setTextColor(ContextCompat.getColor(itemView.getContext(),
                                R.color.red_button_background));
                    } else {
                        mEndTime.setTextColor(ContextCompat.getColor(itemView.getContext(),
                                R.color.text_white));
                    }
                } else {
                    mEndTime.setText("");
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The manager is read once up front. A picker is shown only if both it and the program
            // still exist.
            FragmentManager manager = mManager.get();
            if (manager != null && mProgram != null) {
                TimePickerFragment timePicker = null;
                int index = getAdapterPosition() - (5 +
                        (mProgram.isWeekdaysEnabled() ? 1 : 0) +
                        (mProgram.isIntervalEnabled() ? 1 : 0));
                DateTime time;
                if (mStartTime == v) {
                    time = mProgram.getRestrictedStartTime(index);
                    // The full adapter position is passed as the picker's index, not the pair
                    // index, so onEvent can both recompute the pair index and notify exactly this
                    // row.
                    timePicker = TimePickerFragment.newInstance(time, RESTRICTED_START_PICKER,
                            getAdapterPosition());
                } else if (mEndTime == v) {
                    time = mProgram.getRestrictedEndTime(index);
                    timePicker = TimePickerFragment.newInstance(time, RESTRICTED_END_PICKER,
                            getAdapterPosition());
                }
                if (timePicker != null) {
                    // Both pickers share one fragment tag. The start/end distinction travels in
                    // the key passed to newInstance.
                    timePicker.show(manager, RESTRICTED_TIME_PICKER);
                }
            }
        }
    }

    /**
     * Static section label above the time rows, with nothing to bind.
     */
    public static class WaterRestrictionsTimeHeaderViewHolder extends RecyclerView.ViewHolder {
        WaterRestrictionsTimeHeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * First row of the list. Its switch turns restrictions on or off as a whole, and the header
     * section shows only while restrictions are on.
     */
    public static class WaterRestrictionsHeaderViewHolder extends RecyclerView.ViewHolder {

        private Switch mEnabledSwitch;
        private View mHeaderHolder;

        /**
         * The listener is the adapter, whose onCheckedChanged creates or discards the program.
         */
        WaterRestrictionsHeaderViewHolder(View view, CompoundButton.OnCheckedChangeListener listener) {
            super(view);
            mHeaderHolder = view.findViewById(R.id.water_restrictions_header);
            mEnabledSwitch = (Switch) view.findViewById(R.id.water_restrictions_enable_switch);
            mEnabledSwitch.setOnCheckedChangeListener(listener);

            // Show the note at the top of the water restrictions
            View noteView = view.findViewById(R.id.smart_watering_note);
            noteView.setVisibility(View.VISIBLE);
        }

        public void onBindView(boolean isEnabled) {
            // Setting the switch to the state it already has does not call the listener. Even when
            // it does, the adapter acts only if the program's presence differs from the new state.
            mEnabledSwitch.setChecked(isEnabled);
            mHeaderHolder.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the list from the program's flags. With no program there is only the header row;
     * otherwise the rows are the header, the toggles, an optional day grid, a time header, one row
     * per stored pair, one empty row for adding a pair, and a blank last row.
     */
    public static class WaterRestrictionsRecyclerAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            OrbitToggleViewHolder.OnViewCheckChangedListener,
            CompoundButton.OnCheckedChangeListener {
        /**
         * View types, also used as item-id buckets. They are 100 apart so that a toggle's id
         * offset of 0 to 2 stays inside its own bucket.
         */
        private static final int HEADER = 100;
        private static final int TOGGLE = 200;
        private static final int DAYS = 300;
        private static final int STEPPER = 400;
        private static final int TIME_HEADER = 500;
        private static final int TIME = 600;
        private static final int BLANK = 700;

        /**
         * Shared by reference with the fragment and the view holders, so edits made in any of them
         * are seen by all.
         */
        private Program mRestrictedProgram;
        /**
         * The count from the last getItemCount call that had a program. getItemViewType uses it to
         * find the blank last row, and onCheckedChanged uses it to size the removed range.
         */
        private int mItemCount = 0;
        private OnProgramChangedListener mProgramChangedListener;
        /**
         * Held weakly, so a TIME holder created after the fragment's manager is gone receives
         * null. Its onClick then does nothing.
         */
        private WeakReference<FragmentManager> mManager;

        WaterRestrictionsRecyclerAdapter(Program restrictedProgram, FragmentManager
                fragmentManager, OnProgramChangedListener listener) {
            mRestrictedProgram = restrictedProgram;
            mManager = new WeakReference<>(fragmentManager);
            mProgramChangedListener = listener;
        }

        /**
         * The header and toggle holders report changes back to this adapter. The day, stepper and
         * time holders receive the current program directly.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case HEADER:
                    holder = new WaterRestrictionsHeaderViewHolder(inflater.inflate(R.layout
                            .view_holder_restrictions_water_header, parent, false), this);
                    break;
                case TOGGLE:
                    holder = new OrbitToggleViewHolder(inflater.inflate(R.layout
                            .view_holder_toggle_orbit, parent, false), this);
                    break;
                case DAYS:
                    holder = new WaterRestrictionsDayViewHolder(inflater.inflate(R.layout
                            .view_program_weekday, parent, false), mRestrictedProgram);
                    break;
                case STEPPER:
                    holder = new OrbitStepperViewHolder(inflater.inflate(R.layout
                            .view_stepper_orbit, parent, false), mRestrictedProgram);
                    break;
                case TIME_HEADER:
                    holder = new WaterRestrictionsTimeHeaderViewHolder(inflater.inflate(R.layout
                            .view_holder_restrictions_water_header_time, parent, false));
                    break;
                case TIME:
                    holder = new WaterRestrictionsTimeViewHolder(inflater.inflate(R.layout
                            .view_holder_restrictions_water_time, parent, false),
                            mRestrictedProgram, mManager.get());
                    break;
                case BLANK:
                    holder = new BlankViewHolder(inflater.inflate(R.layout
                            .view_holder_zone_smart_setup_blank, parent, false));
                    break;
            }
            return holder;
        }

        /**
         * Types without a case, such as the time header and blank rows, have nothing to bind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case HEADER:
                    ((WaterRestrictionsHeaderViewHolder) holder).onBindView(
                            mRestrictedProgram != null);
                    break;
                case TOGGLE:
                    ((OrbitToggleViewHolder) holder).onBindView(getTitleForToggle(position),
                            getEnabledForToggle(position));
                    break;
                case DAYS:
                    // A recycled row may hold the program from before restrictions were switched
                    // off and on again.
                    ((WaterRestrictionsDayViewHolder) holder).mRestrictedProgram = mRestrictedProgram;
                    ((WaterRestrictionsDayViewHolder) holder).onBindView();
                    break;
                case STEPPER:
                    ((OrbitStepperViewHolder) holder).onBindView();
                    break;
                case TIME:
                    ((WaterRestrictionsTimeViewHolder) holder).mProgram = mRestrictedProgram;
                    ((WaterRestrictionsTimeViewHolder) holder).onBindView();
                    break;
            }
        }

        /**
         * Worked example: with weekdays on, interval off and two stored pairs, the count is 5 + 1
         * + 2 + 1 + 1 = 10. That is the header, three toggles, the day grid, the time header, two
         * pair rows, the empty add row and the blank row.
         */
        @Override
        public int getItemCount() {
            // With restrictions off, only the header row is shown, and mItemCount keeps its
            // previous value.
            int count = 1;
            if (mRestrictedProgram != null) {
                count = 5;
                if (mRestrictedProgram.isWeekdaysEnabled()) {
                    count++;
                }
                if (mRestrictedProgram.isIntervalEnabled()) {
                    count++;
                }
                // This is so the last item is always blank for the drop down
                count = count + mRestrictedProgram.getRestrictedTimesCount() + 1 + 1;
                // This must run before getItemViewType is asked about positions, because the BLANK
                // check depends on it.
                mItemCount = count;
            }
            return count;
        }

        /**
         * Position 0 is always the header, and with no program every position reports HEADER. The
         * checks run in order, so the blank test comes before the toggle and time-header tests.
         */
        @Override
        public int getItemViewType(int position) {
            int type = HEADER;
            if (mRestrictedProgram != null) {
                boolean isWeekdays = mRestrictedProgram.isWeekdaysEnabled();
                boolean isInterval = mRestrictedProgram.isIntervalEnabled();
                // Worked example with weekdays on and interval off: position 1 is a toggle, 2 is
                // DAYS, 3 and 4 are toggles, 5 is TIME_HEADER, the rows after it up to mItemCount
                // - 2 are TIME, and the last row is BLANK.
                if (position == 0) {
                    type = HEADER;
                } else if (position == mItemCount - 1) {
                    // Last item is always blank.
                    type = BLANK;
                } else if (isTogglePosition(position)) {
                    type = TOGGLE;
                } else if ((position == 2 && isWeekdays)) {
                    type = DAYS;
                } else if ((position == 4 && !isWeekdays)
                        || (position == 5 && isWeekdays)
                        || (position == 6 && isWeekdays && isInterval)) {
                    type = TIME_HEADER;
                } else {
                    type = TIME;
                }
            }
            return type;
        }

        /**
         * Each row type gets its bucket constant, and toggles add their index, giving 200, 201 and
         * 202. All time rows share the id 600.
         */
        @Override
        public long getItemId(int position) {
            long id;

            // Strings and Booleans can be hashed. Long and ints cannot (hashcode = value).
            // To get around this, bucket all the ids.

            switch (getItemViewType(position)) {
                case HEADER:
                    id = HEADER;
                    break;
                case TOGGLE:
                    // With the adapter's own positions getToggleIndex is never -1 here, since this
                    // case is reached only when isTogglePosition is true.
                    id = TOGGLE + getToggleIndex(position);
                    break;
                case DAYS:
                    id = DAYS;
                    break;
                case STEPPER:
                    id = STEPPER;
                    break;
                case TIME_HEADER:
                    id = TIME_HEADER;
                    break;
                case BLANK:
                    id = BLANK;
                    break;
                // TIME
                default:
                    id = TIME;
                    break;
            }
            return id;
        }

        /**
         * Maps a position to the toggle it shows: 0 for weekdays, 1 for even, 2 for odd, and -1
         * for a row that is not one of these toggles. The even and odd positions move down by one
         * when the day grid is shown below the weekdays toggle.
         */
        private int getToggleIndex(int position) {
            int index = -1;
            if (mRestrictedProgram != null) {
                boolean isWeekdays = mRestrictedProgram.isWeekdaysEnabled();
                if (position == 1) {
                    index = 0; // Weekdays
                } else if ((position == 2 && !isWeekdays)
                        || (position == 3 && isWeekdays)) {
                    index = 1; // Even
                } else if ((position == 3 && !isWeekdays) ||
                        position == 4 && isWeekdays) {
                    index = 2; // Odd
                }
            }
            return index;
        }

        /**
         * Picks the toggle's label from its index, and falls back to the unexpected-error string
         * for any other index.
         */
        private int getTitleForToggle(int position) {
            int title;
            switch (getToggleIndex(position)) {
                case 0:
                    title = R.string.program_weekdays;
                    break;
                case 1:
                    title = R.string.program_even;
                    break;
                case 2:
                    title = R.string.program_odd;
                    break;
                case 3:
                    title = R.string.program_interval;
                    break;
                default:
                    title = R.string.unexpected_error;
                    break;
            }
            return title;
        }

        /**
         * Reads the flag behind the toggle at this position. It is false when there is no program
         * or the position maps to no flag.
         */
        private boolean getEnabledForToggle(int position) {
            boolean enabled = false;
            if (mRestrictedProgram != null) {
                switch (getToggleIndex(position)) {
                    case 0:
                        enabled = mRestrictedProgram.isWeekdaysEnabled();
                        break;
                    case 1:
                        enabled = mRestrictedProgram.isEvenEnabled();
                        break;
                    case 2:
                        enabled = mRestrictedProgram.isOddEnabled();
                        break;
                    case 3:
                        enabled = mRestrictedProgram.isIntervalEnabled();
                        break;
                }
            }
            return enabled;
        }

        /**
         * True only for the positions that getToggleIndex maps to weekdays, even or odd.
         */
        private boolean isTogglePosition(int position) {
            return getToggleIndex(position) != -1;
        }

        /**
         * Each flag is checked against its current value first, so a repeated or programmatic
         * check change does nothing. Turning a mode on turns off the first other mode found
         * enabled, and turning one off calls showWeekdays, so weekdays is switched back on.
         */
        @Override
        public void onViewCheckChanged(boolean isChecked, int position, Context context) {
            if (mRestrictedProgram != null) {
                boolean isWeekdays = mRestrictedProgram.isWeekdaysEnabled();
                // Since the first toggle only has two options, handle it separately
                if (position == 1) {
                    // The weekdays toggle already matches the requested state, so there is nothing
                    // to change.
                    if (isChecked == isWeekdays) {
                        // This should never happen
                        return;
                    }
                    mRestrictedProgram.setWeekdaysEnabled(isChecked);
                    // Switching weekdays on clears interval, even or odd, taking the first one
                    // found enabled in that order.
                    if (isChecked) {
                        if (mRestrictedProgram.isIntervalEnabled()) {
                            hideInterval();
                        } else if (mRestrictedProgram.isEvenEnabled()) {
                            hideEven();
                        } else if (mRestrictedProgram.isOddEnabled()) {
                            hideOdd();
                        }
                    } else {
                        showWeekdays(context);
                    }
                } else {

                    // These positions match the row after the odd toggle: 4 without the day grid,
                    // 5 with it.
                    if ((position == 4 && !isWeekdays)
                            || (position == 5 && isWeekdays)) {
                        if (isChecked == mRestrictedProgram.isIntervalEnabled()) {
                            return;
                        }
                        mRestrictedProgram.setIntervalEnabled(isChecked);
                        if (isChecked) {
                            if (mRestrictedProgram.isWeekdaysEnabled()) {
                                hideWeekdays();
                                // Hiding the weekdays removed the day-grid row above this one, so
                                // the position is moved back by one before the insert or remove
                                // below.
                                position--;
                            } else if (mRestrictedProgram.isEvenEnabled()) {
                                hideEven();
                            } else if (mRestrictedProgram.isOddEnabled()) {
                                hideOdd();
                            }
                        } else {
                            showWeekdays(context);
                        }
                    } else if ((position == 2 && !isWeekdays)
                            || (position == 3 && isWeekdays)) {
                        // Even and odd add or remove no rows of their own, so this branch returns
                        // before the insert and remove notifications below.
                        if (isChecked != mRestrictedProgram.isEvenEnabled()) {
                            mRestrictedProgram.setEvenEnabled(isChecked);
                            if (isChecked) {
                                if (mRestrictedProgram.isWeekdaysEnabled()) {
                                    hideWeekdays();
                                } else if (mRestrictedProgram.isOddEnabled()) {
                                    hideOdd();
                                } else if (mRestrictedProgram.isIntervalEnabled()) {
                                    hideInterval();
                                }
                            } else {
                                showWeekdays(context);
                            }
                        }
                        // Any rows that changed were already notified by hideWeekdays, hideOdd,
                        // hideInterval or showWeekdays.
                        return;
                    } else {
                        if (isChecked == mRestrictedProgram.isOddEnabled()) {
                            return;
                        }
                        mRestrictedProgram.setOddEnabled(isChecked);
                        if (isChecked) {
                            if (mRestrictedProgram.isWeekdaysEnabled()) {
                                hideWeekdays();
                            } else if (mRestrictedProgram.isEvenEnabled()) {
                                hideEven();
                            } else if (mRestrictedProgram.isIntervalEnabled()) {
                                hideInterval();
                            }
                        } else {
                            showWeekdays(context);
                        }
                        return;
                    }

                }
                // Reached only from the weekdays and interval branches. The row right after the
                // toggled one is inserted when the mode is turned on and removed when it is turned
                // off.
                if (isChecked) {
                    // We are adding, need to go forward.
                    notifyItemInserted(position + 1);
                } else {
                    // we are removing, need to go back.
                    notifyItemRemoved(position + 1);
                }
            }
        }

        /**
         * Restores weekdays as the active mode and inserts the day grid at position 2, just below
         * the weekdays toggle at position 1. A toast explains that one option must stay enabled.
         */
        private void showWeekdays(Context context) {
            if (mRestrictedProgram != null) {
                // If none are selected, the next section does not make sense.
                if (context != null) {
                    Toast.makeText(context, R.string.water_restrictions_one_enabled,
                            Toast.LENGTH_SHORT).show();
                }
                // Sets the flag before notifying, so that the RecyclerView sees the larger item
                // count and the DAYS type at position 2 when it rebinds.
                mRestrictedProgram.setWeekdaysEnabled(true);
                // This should always be called when something else will be hidden/redone.
                notifyItemChanged(1);
                notifyItemInserted(2);
            }
        }

        /**
         * Turns weekdays off and removes the day grid at position 2, and the toggles below it move
         * up by one.
         */
        private void hideWeekdays() {
            if (mRestrictedProgram != null) {
                mRestrictedProgram.setWeekdaysEnabled(false);
                notifyItemChanged(1);
                // Position 2 is where getItemViewType places DAYS while weekdays is on.
                notifyItemRemoved(2);
            }
        }

        /**
         * Turns even off and redraws position 2, where the even toggle sits while the day grid is
         * hidden. No row is removed, because even has no row of its own.
         */
        private void hideEven() {
            if (mRestrictedProgram != null) {
                mRestrictedProgram.setEvenEnabled(false);
                notifyItemChanged(2);
            }
        }

        /**
         * Turns odd off and redraws position 3, where the odd toggle sits while the day grid is
         * hidden.
         */
        private void hideOdd() {
            if (mRestrictedProgram != null) {
                mRestrictedProgram.setOddEnabled(false);
                notifyItemChanged(3);
            }
        }

        /**
         * Turns interval off, redraws position 4 and removes the row at position 5.
         */
        private void hideInterval() {
            if (mRestrictedProgram != null) {
                mRestrictedProgram.setIntervalEnabled(false);
                notifyItemChanged(4);
                notifyItemRemoved(5);
            }
        }

        /**
         * The program's presence is checked first, so a switch event that matches the current
         * state does nothing.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // onViewCheckChanged handles changing day's enabled, this handles turning the whole
            // thing on or off
            if (!isChecked) {
                // The program is cleared before the header is redrawn, because the header binds to
                // whether a program exists.
                if (mRestrictedProgram != null) {
                    mRestrictedProgram = null;
                    // Must do this first as the header contains an empty view holder based on the
                    // enabled/disabled state of the entire program.
                    notifyItemChanged(0);
                    // Uses the count cached before clearing. getItemCount now returns 1, so every
                    // row after the header is removed.
                    notifyItemRangeRemoved(1, mItemCount - 1);
                    if (mProgramChangedListener != null) {
                        mProgramChangedListener.onProgramChanged(mRestrictedProgram);
                    }
                }
            } else {
                if (mRestrictedProgram == null) {
                    // A re-enabled program starts in weekdays mode with all seven days allowed,
                    // and with no stored times.
                    mRestrictedProgram = new Program();
                    mRestrictedProgram.setWeekdaysEnabled(true);
                    mRestrictedProgram.setWeekdays(new boolean[]{
                            true, true, true, true,
                            true, true, true
                    });
                    // When re-enabling, default to enabled for every day.
                    notifyItemChanged(0);
                    // getItemCount() refreshes mItemCount for the new program.
                    notifyItemRangeInserted(1, getItemCount() - 1);
                    // The fragment's reference is updated, so onEvent, onClick and
                    // getRestrictedProgram work on the new program.
                    if (mProgramChangedListener != null) {
                        mProgramChangedListener.onProgramChanged(mRestrictedProgram);
                    }
                }
            }
        }

        /**
         * Tells the fragment whenever the adapter replaces its program object, with null when
         * restrictions are switched off.
         */
        interface OnProgramChangedListener {
            void onProgramChanged(BaseProgram restrictedProgram);
        }
    }
}
