/*
 * Shows the active timer's watering status, a smart-watering cell, three program slot rows and a
 * saved-programs row, plus a warning for non-smart zones that no scheduled program uses. All of
 * this data is read from the Model singleton. The fragment registers as a watering-event and
 * program-change watcher for its whole lifetime and refreshes the status text or the slot list
 * when the model reports changes. Slot taps open a dialog that can create, edit, pick or replace a
 * program. Navigation goes to the host activity through OnTimerDevicesClickListener, and slot
 * enable changes go through the model's network calls.
 */
package com.mivirel.orbitsmarthome.timer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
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
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimerDevicesFragment extends Fragment implements View.OnClickListener,
        Model.WateringEventWatcher, Model.ProgramChangedWatcher
{
    /**
     * Callbacks the host activity must implement, because onAttach casts the context to this type.
     * The fragment only forwards navigation requests here and never navigates itself.
     */
    public interface OnTimerDevicesClickListener
    {
        /**
         * The fragment always passes false for enabled. programId is null when a new program
         * should be created, and activeIndex is the slot offset 0 to 2.
         */
        void onActiveProgramClicked(boolean enabled, String programId, int activeIndex);
        void onSmartWateringClicked(int timerIndex);
        void onSavedProgramsClicked();
    }

    /**
     * Builds the fragment with an empty argument bundle, because every value the fragment shows is
     * read from the Model singleton.
     */
    public static TimerDevicesFragment newInstance()
    {
        Bundle args = new Bundle();

        TimerDevicesFragment fragment = new TimerDevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onAttach and cleared in onDetach, so each use checks it for null first. The slot view
     * holders read this same field, since they are inner classes.
     */
    private OnTimerDevicesClickListener mClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registration here is paired with removal in onDestroy. Callbacks can therefore arrive
        // while no view exists, which is why each handler checks getView().
        Model.getInstance().addWateringEventWatcher(this);
        Model.getInstance().addProgramChangedWatcher(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Model.getInstance().removeWateringEventWatcher(this);
        Model.getInstance().removeProgramChangedWatcher(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The slot adapter is created before updateWarning and the status lookups, so every widget
        // those steps look up already exists in the inflated view.
        View view = inflater.inflate(R.layout.fragment_devices_timer, container, false);

        final Toolbar toolbar = view.findViewById(R.id.timer_devices_toolbar);
        toolbar.setNavigationIcon(R.drawable.header_timer_icon);
        toolbar.setTitle(R.string.title_timer);

        final RecyclerView recycler = view.findViewById(R.id.timer_devices_slots_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(new TimerDevicesActiveSlotAdapter());

        updateWarning(view);

        final Model model = Model.getInstance();

        // The status TextView keeps its layout default when there is no active timer or the
        // run-mode string is null.
        String statusMode = null;
        if (model.hasActiveTimer())
        {
            Timer timer = (Timer) model.getActiveTimer();
            statusMode = timer.getTimerStatus().getRunModeUIString(getActivity());
        }
        if (statusMode != null)
        {
            ((TextView) view.findViewById(R.id.timer_devices_status)).setText(statusMode);
        }

        CellView timerSmartView = view.findViewById(R.id.timer_devices_smart_cell);
        final int bulbDrawable;
        if (!model.hasActiveTimer())
        {
            bulbDrawable = R.drawable.smart_bulb_off;
        }
        else
        {
            Timer timer = (Timer) model.getActiveTimer();
            // A water mode of 0 shows the lit bulb. Any other value, or no active timer, shows the
            // unlit bulb.
            if (timer.getTimerStatus().getWaterMode() == 0)
            {
                bulbDrawable = R.drawable.smart_bulb_on;
            }
            else
            {
                bulbDrawable = R.drawable.smart_bulb_off;
            }
        }
        timerSmartView.setContentDrawable(ContextCompat.getDrawable(getActivity(), bulbDrawable));

        // The fragment's onClick handles this cell and always requests smart watering for timer
        // index 0.
        timerSmartView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Program data is reloaded on every resume, and all slot rows are rebound when the request
        // finishes, whatever its result.
        Model.getInstance().loadPrograms(new Model.ModelNetworkCallback()
        {
            @Override
            public void onNetworkRequestFinished(boolean r, @Nullable String message)
            {
                View view = getView();
                // The callback can finish after the view is destroyed or hidden, so it only
                // touches the recycler while the fragment is still on screen.
                if (view == null || isDetached() || !isVisible())
                {
                    return;
                }
                RecyclerView recycler = view.findViewById(R.id.timer_devices_slots_recycler);
                if (recycler.isComputingLayout())
                {
                    // Skip the refresh while the recycler is computing its layout.
                    return;
                }
                // Any fling in progress is halted before all four rows are rebound from the
                // freshly loaded model data.
                recycler.stopScroll();
                recycler.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnTimerDevicesClickListener, so
        // every host must implement it.
        mClickListener = (OnTimerDevicesClickListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mClickListener = null;
    }

    @Override
    public void onClick(View v)
    {
        // Only the smart cell registers this fragment as its click listener. Any other id is
        // ignored.
        switch (v.getId())
        {
            case R.id.timer_devices_smart_cell:
                showZoneSmartWatering(0);
                break;
            default:
                break;
        }
    }

    /**
     * Supplies four rows. Positions 0 to 2 map to the active timer's program slots, and the last
     * position is the saved-programs entry.
     */
    public class TimerDevicesActiveSlotAdapter extends
            RecyclerView.Adapter<TimerDevicesActiveSlotViewHolder>
    {
        @Override
        public TimerDevicesActiveSlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_devices_timer, parent,false);
            TimerDevicesActiveSlotViewHolder holder = new TimerDevicesActiveSlotViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(TimerDevicesActiveSlotViewHolder holder, int position)
        {
            Model model = Model.getInstance();
            // The last row is checked first, so it always renders as the saved-programs entry even
            // when no timer is active.
            if (position == getItemCount() - 1)
            {
                holder.onBindView(null, true);
            }
            else if (!model.hasActiveTimer())
            {
                // Without an active timer, the three slot rows are bound with a null program,
                // which shows them as disabled with an empty name.
                holder.onBindView(null, false);
            }
            else
            {
                Timer activeTimer = (Timer) model.getActiveTimer();
                // getActiveProgram may return null for an empty slot, and onBindView then shows
                // that row as disabled.
                holder.onBindView(activeTimer.getActiveProgram(position), false);
            }
        }

        @Override
        public int getItemCount()
        {
            // Three program slots plus the saved programs row.
            return 4;
        }
    }

    /**
     * Binds one slot row, handles taps on the row, and reacts to its enable switch. Position 3 is
     * treated as the saved-programs row, which matches the adapter's last index.
     */
    public class TimerDevicesActiveSlotViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        private CellView mCellView;
        private TextView mProgramName;
        private Switch mActiveSwitch;

        TimerDevicesActiveSlotViewHolder(View itemView)
        {
            super(itemView);

            mCellView = itemView.findViewById(R.id.holder_timer_devices_cell);
            mProgramName = itemView.findViewById(R.id.holder_timer_devices_name);
            mActiveSwitch = itemView.findViewById(R.id.holder_timer_devices_switch);

            itemView.setOnClickListener(this);
            // This listener also fires when onBindView calls setChecked. onCheckedChanged ignores
            // those calls because the new state then equals the program's stored state.
            mActiveSwitch.setOnCheckedChangeListener(this);
        }

        public void onBindView(Program program, boolean savedProgramsRow)
        {
            if (savedProgramsRow)
            {
                // The saved-programs row has no letter, uses a fixed icon and background, and
                // hides the switch so toggle events cannot come from it.
                mProgramName.setText(getString(R.string.timer_devices_other_programs));
                mCellView.setContentBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.transparent_black_background));
                mCellView.setContentText("");
                mCellView.setContentDrawable(ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.other_programs_list));
                mCellView.setCellState(CellView.CellViewState.INACTIVE);
                mActiveSwitch.setVisibility(View.GONE);
            }
            else
            {
                boolean nullProgram = program == null;

                mProgramName.setText(nullProgram ? "" : program.getName());
                // Color and letter come from the adapter position: slot 0 gets A on green, 1 gets
                // B on red, 2 gets C on yellow.
                mCellView.setContentBackgroundColor(getProgramColor());
                mCellView.setContentText(getProgramLetter());
                mCellView.setContentDrawable(null);
                mCellView.setCellState(nullProgram ?
                        CellView.CellViewState.DISABLED :
                        CellView.CellViewState.INACTIVE);
                mActiveSwitch.setVisibility(View.VISIBLE);
                // The switch is re-enabled on every bind. This is what restores it after
                // switchClicked disabled it during a network toggle.
                mActiveSwitch.setEnabled(!nullProgram);
                // For an empty slot the checked state is left as it was. The switch is disabled,
                // so the user cannot change it.
                if(!nullProgram)
                {
                    mActiveSwitch.setChecked(program.isEnabled());
                }
            }
        }

        private int getProgramColor()
        {
            Context context = itemView.getContext();

            // Any position other than 0 to 2 falls back to the transparent background, including
            // the NO_POSITION value a holder reports once it is detached from the adapter.
            switch (getAdapterPosition())
            {
                case 0:
                    return ContextCompat.getColor(context, R.color.green_button_background);
                case 1:
                    return ContextCompat.getColor(context, R.color.red_button_background);
                case 2:
                    return  ContextCompat.getColor(context, R.color.yellow_button_background);
                default:
                    return  ContextCompat.getColor(context,
                            R.color.transparent_black_background);
            }
        }

        private String getProgramLetter()
        {
            switch (getAdapterPosition())
            {
                case 0:
                    return getString(R.string.program_a);
                case 1:
                    return getString(R.string.program_b);
                case 2:
                    return getString(R.string.program_c);
                default:
                    return "";
            }
        }

        @Override
        public void onClick(View v)
        {
            // The saved-programs row goes to the host. Any other row opens the slot action dialog
            // for its position.
            if (getAdapterPosition() == 3)
            {
                if (mClickListener != null)
                {
                    mClickListener.onSavedProgramsClicked();
                }
            }
            else
            {
                onActiveCellClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int position = getAdapterPosition();
            Model model = Model.getInstance();
            Program program = null;
            // The program is looked up again from the model at toggle time, not from the one used
            // when the row was bound.
            if (model.hasActiveTimer())
            {
                Timer timer = (Timer) model.getActiveTimer();
                program = timer.getActiveProgram(position);
            }
            // A toggle request is sent only when the new switch state differs from the stored
            // state. This filters out the setChecked calls made while binding and calls on empty
            // slots.
            if (program != null && program.isEnabled() != isChecked)
            {
                switchClicked(buttonView, position);
                // The over-watering notice appears only when a slot holding a smart zone is
                // switched on. It is shown right after the request starts, without waiting for the
                // result.
                if (isChecked && program.hasSmartZone() && itemView.getContext() != null)
                {
                    (new OrbitAlertDialogBuilder(itemView.getContext(),
                            "program", "help", "slot_enable_over_watering"))
                            .setTitleId(R.string.zone_potential_over_watering)
                            .setMessageId(R.string.zone_potential_over_watering_slot_message)
                            .addButton(R.string.okay,null)
                            .show();
                }
            }
        }

        private void switchClicked(View view, final int activeSlotPosition)
        {
            // The switch stays disabled until the rows are rebound after the request. That blocks
            // a second toggle while one is in flight.
            view.setEnabled(false);
            Model.getInstance().toggleEnabledProgramSlot(activeSlotPosition,
                    new Model.ModelNetworkCallback()
            {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message)
                {
                    Context context = itemView.getContext();
                    String slot;
                    // The slot letter is resolved only to name the slot in the failure toast.
                    // Positions outside 0 to 2 give an empty name.
                    switch(activeSlotPosition)
                    {
                        case 0:
                            slot = context.getString(R.string.program_a);
                            break;
                        case 1:
                            slot = context.getString(R.string.program_b);
                            break;
                        case 2:
                            slot = context.getString(R.string.program_c);
                            break;
                        default:
                            slot = "";
                            break;
                    }
                    if(!success)
                    {
                        Toast.makeText(context,
                                context.getString(R.string.programs_failed_active_slot, slot),
                                Toast.LENGTH_LONG).show();
                    }
                    // The UI is refreshed on both success and failure, so the switch snaps back to
                    // the model's enabled state. It is skipped when the activity is gone, and the
                    // switch then stays disabled.
                    if (!isDetached() && getActivity() != null &&
                            !getActivity().isDestroyed())
                    {
                        ((HomeActivity)getActivity()).updateUI();
                        updateProgramList();
                    }
                }
            });
        }
    }

    /**
     * Maps a slot offset 0 to 2 to its letter string. Any other offset gives an empty string.
     */
    private String getSlotLetter(int activeProgramOffset)
    {
        switch (activeProgramOffset)
        {
            case 0:
                return getString(R.string.program_a);
            case 1:
                return getString(R.string.program_b);
            case 2:
                return getString(R.string.program_c);
        }
        return "";
    }

    /**
     * Builds the slot prompt. Create is always offered, Edit only when the slot holds a program,
     * and Pick or Replace only when the timer has saved programs. Without saved programs, no
     * dialog is shown and the editor opens at once.
     */
    public void onActiveCellClicked(final int activeProgramOffset)
    {
        if (!Model.getInstance().hasActiveTimer())
        {
            return;
        }
        Timer timer = (Timer) Model.getInstance().getActiveTimer();
        Program program = timer.getActiveProgram(activeProgramOffset);
        // Whether the slot is empty decides the buttons. programId is null for an empty slot.
        final String programId = program != null ? program.getProgramId() : null;
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                "program", "prompt", "slot");
        builder.setTitleId(R.string.title_program_slot);
        builder.setMessage(String.format(getString(R.string.program_what_do),
                getSlotLetter(activeProgramOffset)));
        builder.setMessageGravity(Gravity.CENTER);
        builder.addButton(R.string.create, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showProgram(null, activeProgramOffset);
            }
        });
        if (programId != null)
        {
            builder.addButton(R.string.edit, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The Edit handler reads the slot again when clicked, so it opens whatever
                    // program occupies the slot at that moment. It does nothing when the model
                    // reports no timers.
                    if (Model.getInstance().getTimerCount() <= 0)
                    {
                        return;
                    }
                    Timer timer = (Timer) Model.getInstance().getActiveTimer();
                    Program program = timer.getActiveProgram(activeProgramOffset);
                    String programId = program != null ? program.getProgramId() : null;
                    showProgram(programId, activeProgramOffset);
                }
            });
        }
        if (timer.getPrograms().size() > 0)
        {
            // The same button reads Pick for an empty slot and Replace for a filled one, and both
            // open the picker list.
            builder.addButton(programId == null ? R.string.pick : R.string.replace,
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pickProgram(activeProgramOffset);
                }
            });
            builder.show();
        }
        else
        {
            // No saved programs to pick from; open the program editor instead.
            showProgram(programId, activeProgramOffset);
        }
    }

    /**
     * Opens a dialog listing the active timer's sorted programs. Choosing one assigns it to the
     * slot at activeIndex through Model.updateProgram. A progress dialog blocks input until the
     * request finishes, and on success the picker dialog itself is dismissed.
     */
    private void pickProgram(final int activeIndex)
    {
        final OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                "program", "prompt", "pick");
        // A weak reference lets the network callback dismiss the picker on success without keeping
        // the dialog alive if it has already gone.
        final WeakReference<OrbitAlertDialogBuilder> weakBuilder =
                new WeakReference<>(builder);
        builder.setTitleId(R.string.program_pick);
        builder.addButton(R.string.cancel, null);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        RecyclerView view = new RecyclerView(getActivity());
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View view = ViewGroup.inflate(getActivity(),
                        R.layout.view_holder_picker_program, null);
                return new ActiveProgramPickerViewHolder(view,
                        new ActiveProgramPickerViewHolder.OnItemClickedListener()
                {
                    @Override
                    public void onItemClicked(int position)
                    {
                        // A click after all timers have been removed is ignored, because the
                        // sorted list would be empty and the position would not index into it.
                        if (Model.getInstance().getTimerCount() <= 0)
                        {
                            return;
                        }
                        // The list is fetched again, so the click position indexes the same sorted
                        // order the rows were bound from. The chosen entry is wrapped in a new
                        // Program before its slot fields are changed.
                        Program program =
                                new Program((BaseProgram) getSortedPrograms().get(position));
                        // The over-watering notice is only informational. The assignment is sent
                        // to the server whether or not the notice could be shown.
                        if (program.hasSmartZone())
                        {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isDestroyed() && !isDetached())
                            {
                                (new OrbitAlertDialogBuilder(activity,
                                        "program", "help", "slot_over_watering"))
                                .setTitleId(R.string.zone_potential_over_watering)
                                .setMessageId(R.string.zone_potential_over_watering_pick_message)
                                .addButton(R.string.okay,null)
                                .show();
                            }
                        }
                        sendToServer(program);
                    }

                    private void sendToServer(Program program)
                    {
                        // The non-cancelable progress dialog blocks further input until the update
                        // callback dismisses it.
                        ProgressDialog dialog =
                                new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
                        dialog.setMessage(getString(R.string.saving));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                        dialog.show();
                        // The dialog and its activity are held weakly, so a slow response cannot
                        // keep a destroyed screen in memory. The dismissal is skipped if either is
                        // gone.
                        final WeakReference<ProgressDialog> dialogReference =
                                new WeakReference<>(dialog);
                        final WeakReference<Activity> dialogActivityReference =
                                new WeakReference<>(getActivity());
                        program.setActive(activeIndex, true);
                        Timer timer = (Timer) Model.getInstance().getActiveTimer();
                        Program oldProgram = timer.getActiveProgram(activeIndex);
                        // The enabled flag is forced on only when the slot was empty or held a
                        // different program id. Re-picking the program already in the slot keeps
                        // its current enabled state.
                        if (oldProgram == null ||
                                !oldProgram.getProgramId().equals(program.getProgramId()))
                        {
                            program.setEnabled(true);
                            /*
                              If we're replacing an existing program or adding a new one to the
                              active slot, make sure it's enabled.
                            */
                        }
                        Model.getInstance().updateProgram(program,
                                new Model.ModelNetworkCallback()
                        {
                            @Override
                            public void onNetworkRequestFinished(boolean success,
                                                                 @Nullable String message)
                            {
                                Activity dialogActivity = dialogActivityReference.get();
                                if (dialogReference.get() != null && dialogActivity != null &&
                                        !dialogActivity.isDestroyed())
                                {
                                    ProgressDialog dialog = dialogReference.get();
                                    if (dialog.isShowing())
                                    {
                                        dialog.dismiss();
                                    }
                                }
                                Activity activity = getActivity();
                                // Every refresh after the dismissal needs a HomeActivity host, so
                                // the callback stops if the fragment has no such activity.
                                if (activity == null ||
                                        !(activity instanceof HomeActivity))
                                {
                                    return;
                                }
                                // Success refreshes the slots, the warning and the host UI and
                                // closes the picker. Failure shows the server message, if there is
                                // one, and leaves the picker open for another choice.
                                if (success)
                                {
                                    updateProgramList();
                                    updateWarning(getView());
                                    ((HomeActivity) activity).updateUI();
                                    if (weakBuilder.get() != null)
                                    {
                                        OrbitAlertDialogBuilder builder =
                                                weakBuilder.get();
                                        builder.dismiss();
                                    }
                                }
                                else if (message != null)
                                {
                                    Toast.makeText(getActivity(), message,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                List<Program> programs = getSortedPrograms();
                // The size check guards against a position beyond the current list when the
                // programs change between counting and binding.
                if (programs.size() > position)
                {
                    ((ActiveProgramPickerViewHolder) holder).onBindView(
                            getSortedPrograms().get(position).getName());
                }
            }

            @Override
            public int getItemCount()
            {
                return getSortedPrograms().size();
            }

            // Returns an empty list when the model reports no timers, so the picker shows no rows
            // instead of touching a missing timer.
            private List<Program> getSortedPrograms()
            {
                return Model.getInstance().getTimerCount() <= 0 ? new ArrayList<Program>() :
                    Program.convertToProgramList(
                        Model.getInstance().getActiveTimer().getSortedPrograms());
            }
        });
        // The list is given a fixed height from a dimension resource, so the dialog stays bounded
        // however many programs exist.
        layout.addView(view,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int)getResources().
                                getDimension(R.dimen.orbit_dialog_recycler_height)));
        builder.setContentView(layout);
        builder.show();
    }

    /**
     * A plain row holding one program name. It reports its adapter position to the supplied
     * listener when the name text is tapped.
     */
    public static class ActiveProgramPickerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private TextView mText;

        interface OnItemClickedListener
        {
            void onItemClicked(int position);
        }
        private OnItemClickedListener mClickListener;

        ActiveProgramPickerViewHolder(View itemView, OnItemClickedListener listener)
        {
            super(itemView);

            mClickListener = listener;

            mText = itemView.findViewById(R.id.holder_picker_program_name);
            // Only the name TextView is clickable, so taps elsewhere in the row do nothing.
            mText.setOnClickListener(this);
        }

        public void onBindView(String programName)
        {
            mText.setText(programName);
        }

        @Override
        public void onClick(View v)
        {
            if (mClickListener != null)
            {
                mClickListener.onItemClicked(getAdapterPosition());
            }
        }
    }

    /**
     * Update the program slots RecyclerView
     */
    public void updateProgramList()
    {
        // Does nothing when the view does not exist yet or has been destroyed. Otherwise it
        // rebinds all four slot rows from the model.
        if (getView() != null)
        {
            RecyclerView recycler = getView().findViewById(R.id.timer_devices_slots_recycler);
            if (recycler.isComputingLayout())
            {
                // Skip the refresh while the recycler is computing its layout.
                return;
            }
            recycler.stopScroll();
            TimerDevicesActiveSlotAdapter adapter =
                    (TimerDevicesActiveSlotAdapter) recycler.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Update the warning with information about zones not used by any scheduled program.
     * @param view The root view of the fragment
     */
    public void updateWarning(View view)
    {
        // A null view is ignored, which lets callers pass getView() directly. When there is
        // nothing to warn about, the warning panel is hidden.
        if (view != null)
        {
            String warning = getWarning();
            View warningView = view.findViewById(R.id.timer_devices_warning);
            warningView.setVisibility(warning == null ? View.GONE : View.VISIBLE);
            if (warning != null)
            {
                ((TextView) view.findViewById(R.id.timer_devices_warning_text))
                        .setText(warning);
            }
        }
    }

    /**
     * @return Warning about zones not used by any scheduled program.
     */
    private String getWarning()
    {
        // Collects the station numbers of non-smart zones that no scheduled program contains.
        // Smart zones are never reported. The result is null when there is no active timer or no
        // such zone.
        String warning = null;
        Model model = Model.getInstance();
        if (model.hasActiveTimer())
        {
            Timer timer = (Timer) model.getActiveTimer();
            List<Zone> zones = timer.getZones();
            List<Program> programs = Program.convertToProgramList(
                    timer.getScheduledPrograms());
            List<Integer> unusedZones = new ArrayList<>();
            for (Zone zone : zones)
            {
                if (!zone.isSmart())
                {
                    boolean usedZone = false;
                    // The inner loop stops at the first scheduled program that contains the
                    // station, so each zone is added at most once.
                    for (Program program : programs)
                    {
                        if (program.containsZone(zone.getStation()))
                        {
                            usedZone = true;
                            break;
                        }
                    }
                    if (!usedZone)
                    {
                        unusedZones.add(zone.getStation());
                    }
                }
            }
            if (unusedZones.size() == 0)
            {
                // Every zone is used by a program, so there is nothing to warn about.
                warning = null;
            }
            else if (unusedZones.size() == 1)
            {
                // With one unused zone, for example station 4, the single-zone string is formatted
                // with 4.
                warning = getString(R.string.timer_devices_unused_zone,
                        unusedZones.get(0));
            }
            else
            {
                // For stations 2, 5 and 7, the separator string is formatted with 2 and then with
                // 5, and 7 is appended bare. The joined text fills the multi-zone string.
                String zonesLabel = "";
                for (int i = 0; i < unusedZones.size(); i++)
                {
                    if (i == unusedZones.size() - 1)
                    {
                        zonesLabel += String.format("%d", unusedZones.get(i));
                    }
                    else
                    {
                        zonesLabel += getString(R.string.timer_devices_unused_separator,
                                unusedZones.get(i));
                    }
                }
                warning = getString(R.string.timer_devices_unused_zones, zonesLabel);
            }
        }
        return warning;
    }

    /**
     * Always passes enabled as false. A null programId asks the host to create a new program for
     * the slot.
     */
    private void showProgram(String programId, int activeIndex)
    {
        if (mClickListener != null)
        {
            mClickListener.onActiveProgramClicked(false, programId, activeIndex);
        }
    }

    /**
     * The smart cell always passes index 0.
     */
    private void showZoneSmartWatering(int smartWateringIndex)
    {
        if (mClickListener != null)
        {
            mClickListener.onSmartWateringClicked(smartWateringIndex);
        }
    }

    @Override
    public void onWateringEvent(String wateringUnitID, boolean success)
    {
        Model model = Model.getInstance();
        // Events for any unit other than the active timer are ignored. Only the status text is
        // updated here, and the success flag is not used.
        if (model.hasActiveTimer() &&
                model.getActiveTimer().getId().equals(wateringUnitID))
        {
            if (getView() != null)
            {
                String statusMode = null;
                if (model.hasActiveTimer())
                {
                    Timer timer = (Timer) model.getActiveTimer();
                    statusMode = timer.getTimerStatus().getRunModeUIString(getActivity());
                }
                if (statusMode != null)
                {
                    ((TextView)getView().findViewById(R.id.timer_devices_status))
                            .setText(statusMode);
                }
            }
        }
    }

    /**
     * The changed program, the event type and the index are not read. Any change rebinds all slots
     * and recomputes the warning for the active timer.
     */
    @Override
    public void onProgramChanged(Program program, int event, int activeIndex)
    {
        View view = getView();
        // Program changes can arrive while the fragment is hidden or its view is gone, because it
        // stays registered until onDestroy.
        if (view == null || isDetached() || !isVisible())
        {
            return;
        }
        RecyclerView recycler = view.findViewById(R.id.timer_devices_slots_recycler);
        if (recycler.isComputingLayout())
        {
            // Skip the refresh while the recycler is computing its layout.
            return;
        }
        if (!Model.getInstance().hasActiveTimer())
        {
            return;
        }
        Timer timer = (Timer) Model.getInstance().getActiveTimer();
        if (timer != null)
        {
            recycler.stopScroll();
            TimerDevicesActiveSlotAdapter adapter =
                    (TimerDevicesActiveSlotAdapter) recycler.getAdapter();
            adapter.notifyDataSetChanged();
            updateWarning(view);
        }
    }
}
