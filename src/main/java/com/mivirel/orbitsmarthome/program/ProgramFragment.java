/*
 * Edits one watering program through a working copy held in mTempProgram, which onCreate builds
 * from the arguments set by one of the two newInstance factories. Row views in
 * ProgramRecyclerAdapter report back through the listener methods and public setters here; each
 * one changes mTempProgram and then refreshes the matching adapter rows. Time picker results
 * arrive through EventBus, and changes made elsewhere arrive through the Model program-changed
 * watcher, which can open a dialog to exit, import or ignore. Save validates the copy and then
 * calls the Model to create or update the program. Delete asks for confirmation first.
 * mValidatedProgram decides whether leaving the screen asks about unsaved changes.
 */
package com.mivirel.orbitsmarthome.program;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.shared.views.OrbitStepperView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * {@link Fragment} subclass that edits a {@link Program}. It can create a new program, edit or
 * duplicate an existing one given its id, and place it in an active program slot.
 */
public class ProgramFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, DiscreteSlider.OnSliderValueChangedListener,
        Toolbar.OnMenuItemClickListener, Model.ProgramChangedWatcher {
    /**
     * Bundle keys. The first three are written by the edit/duplicate factory, the last two by the
     * zone-list factory, and onCreate reads all five.
     */
    private static final String PROGRAM_ID_KEY = "program";
    private static final String PROGRAM_ACTIVE_INDEX_KEY = "active";
    private static final String PROGRAM_DUPLICATE_KEY = "duplicate";
    private static final String PROGRAM_STATION_LIST_KEY = "stations";
    private static final String PROGRAM_DURATION_LIST_KEY = "durations";
    /**
     * Id of the stored program being edited; null means a new program. onItemSelected can replace
     * it after creation.
     */
    private String mProgramId = null;
    /**
     * Program slot this edit is placed in: 0, 1 or 2 (shown as A, B or C in the toolbar), or -1
     * when no slot was given.
     */
    private int mActiveProgramIndex = -1;
    /**
     * Last frequency switch the user turned on. uncheckLastCheckedSwitch uses it to turn that
     * switch off when another one is checked, so at most one frequency type stays on. A weak
     * reference, so the button can still be garbage collected.
     */
    private WeakReference<CompoundButton> mActiveSwitch;
    /**
     * Set by setupToolbar whenever there is no program id, and by choosing the "Not Selected"
     * entry. It is handed to the adapter and checked by isNoProgramSelected.
     */
    private boolean mMakingNewProgram = false;
    /**
     * When true, leaving the screen skips the discard-changes prompt. It is set after a successful
     * save, after a confirmed delete, and when the user chooses discard or exit.
     */
    private boolean mValidatedProgram = false;
    /**
     * Raised while a remote-change dialog is open, so onProgramChanged does not stack a second
     * dialog.
     */
    private boolean mShowingChangedDialog = false;
    /**
     * Working copy that every edit on this screen changes. It is sent to the server only through
     * sendProgramToServer.
     */
    private Program mTempProgram;

    public ProgramFragment() {
        // Required empty public constructor
    }

    /**
     * Factory for editing or duplicating the stored program with this id, optionally placed in a
     * slot. A null programId makes onCreate start a blank program instead.
     */
    public static ProgramFragment newInstance(boolean isDuplicate, String programId, int activeProgramIndex) {
        ProgramFragment fragment = new ProgramFragment();
        Bundle args = new Bundle();
        args.putString(PROGRAM_ID_KEY, programId);
        args.putInt(PROGRAM_ACTIVE_INDEX_KEY, activeProgramIndex);
        args.putBoolean(PROGRAM_DUPLICATE_KEY, isDuplicate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a new program prefilled with zones. The zone list is flattened into two parallel
     * lists so it fits in a Bundle. For example, items (station 3, 10) and (station 5, 20) give
     * stations [3, 5] and durations [10, 20]. No program id is stored, so onCreate takes the
     * new-program path.
     */
    public static ProgramFragment newInstance(List<ZoneDurationItem> zoneList) {
        ArrayList<Integer> stations = new ArrayList<>(zoneList.size());
        ArrayList<Integer> durations = new ArrayList<>(zoneList.size());
        for (ZoneDurationItem runTime : zoneList) {
            stations.add(runTime.zone.getStation());
            durations.add(runTime.duration);
        }
        ProgramFragment fragment = new ProgramFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(PROGRAM_STATION_LIST_KEY, stations);
        args.putIntegerArrayList(PROGRAM_DURATION_LIST_KEY, durations);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If we are given a program id, then set the correct program and active index.
        List<Integer> stationList = null;
        List<Integer> durationList = null;
        if (getArguments() != null) {
            // The current field values (null and -1) serve as defaults when a key is missing, as
            // with the zone-list factory.
            mProgramId = getArguments().getString(PROGRAM_ID_KEY, mProgramId);
            mActiveProgramIndex = getArguments().getInt(PROGRAM_ACTIVE_INDEX_KEY, mActiveProgramIndex);
            stationList = getArguments().getIntegerArrayList(PROGRAM_STATION_LIST_KEY);
            durationList = getArguments().getIntegerArrayList(PROGRAM_DURATION_LIST_KEY);
        }
        // New program. Weekday mode is switched on so a frequency type is set from the start, and
        // hasProgramChanged compares against this same default.
        if (mProgramId == null) {
            mTempProgram = new Program();
            mTempProgram.setWeekdaysEnabled(true);
            // Run times are rebuilt only when both lists exist and a timer is present. Station i
            // is paired with duration i, looked up as a zone on the active timer, so durationList
            // must be at least as long as stationList.
            if (stationList != null && durationList != null && Model.getInstance().getTimerCount() > 0) {
                int count = stationList.size();
                Timer t = (Timer) Model.getInstance().getActiveTimer();
                for (int i = 0; i < count; i++) {
                    mTempProgram.addRunTime(new ZoneDurationItem(t.getZone(stationList.get(i)), durationList.get(i)));
                }
            }
        } else {
            // getProgram falls back to an empty Program if the lookup throws.
            mTempProgram = new Program(getProgram(mProgramId));
            final boolean isDuplicate = getArguments() != null && getArguments().getBoolean(PROGRAM_DUPLICATE_KEY, false);
            // A duplicate starts disabled and out of all three slots, so it does not take over the
            // original's slots. sendProgramToServer then creates it as a new program instead of
            // updating.
            if (isDuplicate) {
                mTempProgram.setEnabled(false);
                mTempProgram.setActive(0, false);
                mTempProgram.setActive(1, false);
                mTempProgram.setActive(2, false);
            }
        }
        // Subscribes onEvent to time picker results. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The watcher lives from attach to detach. sendProgramToServer and delete also remove it
        // before sending, so the change this fragment sends is not reported back to
        // onProgramChanged.
        Model.getInstance().addProgramChangedWatcher(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Model.getInstance().removeProgramChangedWatcher(this);
        // Hides the soft keyboard on leaving, using the focused view's window token. Nothing is
        // done when no view has focus.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupToolbar must run before the adapter is built, because it sets mMakingNewProgram,
        // which the adapter receives as a constructor value.
        View view = inflater.inflate(R.layout.fragment_program, container, false);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.program_toolbar);
        setupToolbar(inflater, toolbar);

        RecyclerView recycler = (RecyclerView)view.findViewById(R.id.program_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recycler.setAdapter(new ProgramRecyclerAdapter(
                mTempProgram,
                mActiveProgramIndex,
                mProgramId,
                mMakingNewProgram,
                this,
                (HomeActivity)getActivity()));
        return view;
    }

    /**
     * Sets the cancel icon, whose clicks fall into the default branch of onClick. It adds a slot
     * badge, picks the title by whether a program id exists, and installs the save/delete menu.
     */
    private void setupToolbar(LayoutInflater inflater, Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.cancel_x_large);
        toolbar.setNavigationOnClickListener(this);
        // The slot badge is added only when a slot was given.
        if (mActiveProgramIndex >= 0) {
            setToolbarActiveProgram(inflater, toolbar);
        }
        if (mProgramId != null) {
            toolbar.setTitle(R.string.title_program);
        } else {
            mMakingNewProgram = true;
            toolbar.setTitle(R.string.title_program_new);
        }
        toolbar.inflateMenu(R.menu.menu_program);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_program_save:
                if (checkNetworkConnection()) {
                    save();
                }
                break;
            case R.id.action_program_delete:
                if (checkNetworkConnection()) {
                    delete();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Returns false without checking when there is no activity or the fragment is detached. When
     * there is no connection, the toast is posted to the UI thread so it works from any caller
     * thread.
     */
    private boolean checkNetworkConnection() {
        if (getActivity() != null && !isDetached()) {
            final boolean connected = Networker.isNetworkConnected(getActivity());
            if (!connected) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.no_network_connected, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return connected;
        }
        return false;
    }

    /**
     * Works out four "missing" flags, shows one alert naming what is incomplete, and returns true
     * only when nothing is missing.
     */
    private boolean isValidProgram() {
        boolean isValidated = false;
        boolean noProgramName = mTempProgram.getName() == null || mTempProgram.getName().length() == 0;
        boolean noStationSelected = mTempProgram.getRunTimes() == null || mTempProgram.getRunTimes().size() == 0;
        boolean noStartTime = mTempProgram.getStartTimes() == null || mTempProgram.getStartTimes().size() == 0;
        // Frequency counts as missing only in weekday mode with no day ticked. Even, odd and
        // interval modes always pass this check.
        boolean noFrequencyType = mTempProgram.isWeekdaysEnabled();
        if (noFrequencyType) {
            boolean isWeekdaySelected = false;
            for (int i = 0; i < mTempProgram.getWeekdays().length; i++) {
                if (mTempProgram.getWeekdays()[i]) {
                    isWeekdaySelected = true;
                    break;
                }
            }
            noFrequencyType = !isWeekdaySelected;
        }

        // 0 means "no message", so the alert is shown only when some branch below sets an id.
        int messageId = 0;
        // Order matters: the four-way case, then three-way, then two-way, then single flags. For
        // example, a missing name and start time with a zone and weekday chosen skips the
        // three-way checks and the name-and-station check. It then matches name-and-start-time,
        // giving program_complete_zone_type.
        if (noProgramName && noStationSelected && noStartTime && noFrequencyType) {
            messageId = R.string.program_incomplete_all;
        } else if (noProgramName && noStationSelected && noStartTime) {
            messageId = R.string.program_complete_type;
        } else if (noProgramName && noStationSelected && noFrequencyType) {
            messageId = R.string.program_complete_start;
        } else if (noProgramName && noStartTime && noFrequencyType) {
            messageId = R.string.program_complete_zone;
        } else if (noStationSelected && noStartTime && noFrequencyType) {
            messageId = R.string.program_complete_name;
        }
        else if (noProgramName && noStationSelected) {
            messageId = R.string.program_complete_start_type;
        } else if (noProgramName && noStartTime) {
            messageId = R.string.program_complete_zone_type;
        } else if (noProgramName && noFrequencyType) {
            messageId = R.string.program_complete_start_zone;
        } else if (noStartTime && noStationSelected) {
            messageId = R.string.program_complete_name_type;
        } else if (noStationSelected && noFrequencyType) {
            messageId = R.string.program_complete_name_start;
        } else if (noStartTime && noFrequencyType) {
            messageId = R.string.program_complete_name_zone;
        } else if (noProgramName) {
            messageId = R.string.program_incomplete_name;
        } else if (noStationSelected) {
            messageId = R.string.program_incomplete_zone;
        } else if (noStartTime){
            messageId = R.string.program_incomplete_start;
        } else if (noFrequencyType) {
            messageId = R.string.program_incomplete_type;
        }

        if (messageId != 0) {
            new OrbitAlertDialogBuilder(getActivity(), "program", "error", "validation")
                    .setTitleId(R.string.program_incomplete)
                    .setMessageId(messageId)
                    .addButton(R.string.okay, null)
                    .show();
        } else {
            isValidated = true;
        }
        return isValidated;
    }

    /**
     * Validates first; an invalid program only shows the alert. Otherwise the validated flag is
     * cleared and a non-cancelable progress dialog is shown while the Model request runs. On
     * success the callback marks the program validated and refreshes HomeActivity; on failure it
     * shows the server message if there is one.
     */
    public void save() {
        if (isValidProgram()) {
            mValidatedProgram = false;
            final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
            dialog.setMessage(getString(R.string.saving));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            // The callback reaches the dialog only through a weak reference, so a pending request
            // does not keep the dialog alive.
            final WeakReference<ProgressDialog> dialogReference = new WeakReference<>(dialog);
            final boolean isSaving = sendProgramToServer(new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String alertMessage) {
                    if (dialogReference.get() != null) {
                        ProgressDialog dialog = dialogReference.get();
                        dialog.dismiss();
                    }
                    Activity activity = getActivity();
                    if(activity != null) {
                        if (activity instanceof HomeActivity) {
                            if (success) {
                                mValidatedProgram = true;
                                ((HomeActivity) activity).updateTimerFragment();
                                ((HomeActivity) activity).updateUI();
                            } else if (alertMessage != null) {
                                Toast.makeText(getActivity(), alertMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
            // When no request was started, the callback was never handed to a Model call, so the
            // dialog has to be dismissed here.
            if (!isSaving && dialogReference.get() != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Asks for confirmation. Delete removes a stored program through the Model, or just goes back
     * for a program never saved. Nothing happens when there is no timer.
     */
    public void delete() {
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                "program", "confirmation", "program_delete");
        builder.setTitleId(R.string.are_you_sure_title)
                .setMessageId(R.string.programs_delete_are_you_sure)
                .addButton(R.string.cancel, null)
                .addButton(R.string.delete, R.color.background_dialog_red, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Model.getInstance().removeProgramChangedWatcher(ProgramFragment.this);
                        // Marks the program validated so that going back does not raise the
                        // discard prompt.
                        mValidatedProgram = true;
                        if (Model.getInstance().getTimerCount() > 0) {
                            if (mProgramId != null) {
                                Timer timer = (Timer) Model.getInstance().getActiveTimer();
                                Model.getInstance().removeProgram(timer.getProgram(mProgramId), new Model.ModelNetworkCallback() {
                                    @Override
                                    public void onNetworkRequestFinished(boolean success, @Nullable String alertMessage) {
                                        Activity activity = getActivity();
                                        if (activity != null && !isDetached()) {
                                            if (success) {
                                                ((HomeActivity)activity).updateTimerFragment();
                                                ((HomeActivity)activity).updateUI();
                                            } else {
                                                Toast.makeText(activity, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                                // The fragment stays open after a failure, so it
                                                // starts watching remote changes again.
                                                Model.getInstance().addProgramChangedWatcher(ProgramFragment.this);
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                // A program without an id was never stored, so there is nothing to
                                // remove and the screen just closes.
                                getActivity().onBackPressed();
                            }
                        }
                    }
                });
        builder.show();
    }

    /**
     * Adds a cell to the toolbar showing the slot: 0 is A on green, 1 is B on red, 2 is C on
     * yellow. Any other index still adds the cell with its default text and color.
     */
    private void setToolbarActiveProgram(LayoutInflater inflater, Toolbar toolbar) {
        CellView view = (CellView)inflater.inflate(R.layout.view_zone_holder, toolbar, false);
        view.setHighlightOnTouch(false);
        switch (mActiveProgramIndex) {
            case 0:
                view.setContentText(getString(R.string.program_a));
                view.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_button_background));
                break;
            case 1:
                view.setContentText(getString(R.string.program_b));
                view.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_button_background));
                break;
            case 2:
                view.setContentText(getString(R.string.program_c));
                view.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_button_background));
                break;
        }
        toolbar.addView(view);
    }

    /**
     * Sends a program, be it the current selected or the active selected, to the server.
     * The selected program will be enabled and marked active in the active slot, unless no
     * program was selected for the active slot, then the program in that slot is sent as inactive.
     * @return whether a web request is being made to send this updated program.
     */
    public boolean sendProgramToServer(Model.ModelNetworkCallback callback) {
        boolean makingNetworkRequest = false;
        if (mTempProgram != null) {
            // If a program type already exists in the active program spot, and this program we are about
            // to send contains no data, then that active program will be cleared.
            boolean shouldClearTempProgram = isNoProgramSelected();
            // The duplicate flag is read again from the arguments, because duplicates must be
            // created, not updated.
            boolean isDuplicateProgram = getArguments() != null && getArguments().getBoolean(PROGRAM_DUPLICATE_KEY, false);

            // Enabled and mark this program in the correct slot.
            if (mActiveProgramIndex != -1 && !shouldClearTempProgram && !isDuplicateProgram) {
                mTempProgram.setActive(mActiveProgramIndex, true);
                mTempProgram.setEnabled(true);
            }

            // The watcher is not added back in this method.
            Model.getInstance().removeProgramChangedWatcher(this);
            Model model = Model.getInstance();
            Timer activeTimer = null;
            // Any failure to get the active timer leaves it null, which then disables the clear
            // branch and the "unknown id" test below.
            try {
                activeTimer = (Timer)model.getActiveTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!shouldClearTempProgram) {
                makingNetworkRequest = true;

                // Update an existing program or create a new one.
                if (isDuplicateProgram || (activeTimer != null && activeTimer.getProgram(mProgramId) == null)) {
                    model.createProgram(mTempProgram, callback);
                } else {
                    model.updateProgram(mTempProgram, callback);
                }
            } else {
                if (activeTimer != null) {
                    // Clear the program from the active slot.
                    Program program = new Program(activeTimer.getActiveProgram(mActiveProgramIndex));
                    makingNetworkRequest = true;
                    program.setActive(mActiveProgramIndex, false);
                    model.updateProgram(program, callback);
                }
            }
        }
        return makingNetworkRequest;
    }

    public List<ZoneDurationItem> getProgramRunTimes() {
        return mTempProgram.getRunTimes();
    }

    /**
     * The adapter takes the program, slot, id and new-program flag at construction, so a fresh
     * adapter is swapped in after onItemSelected changes any of them.
     */
    private void setCurrentProgramViews(View current) {
        RecyclerView recycler = (RecyclerView) current.findViewById(R.id.program_recycler);
        recycler.swapAdapter(new ProgramRecyclerAdapter(
                mTempProgram,
                mActiveProgramIndex,
                mProgramId,
                mMakingNewProgram,
                this,
                (HomeActivity) getActivity()), false);
    }

    /**
     * Returns true if an active slot is given, no existing program was chosen, no new program is
     * being made and the edited program is still the default one.
     * If true, this means there has been no actual program selected.
     */
    public boolean isNoProgramSelected() {
        // All four conditions must hold. For example, slot 1, no id, mMakingNewProgram false and a
        // copy equal to a blank Program gives true. Note that setupToolbar sets mMakingNewProgram
        // whenever mProgramId is null.
        return mActiveProgramIndex != -1 && mProgramId == null
                && !mMakingNewProgram
                && mTempProgram.equals(new Program());
    }

    /**
     * Any RuntimeException from the cast or the lookup yields an empty Program. A null returned by
     * the lookup is passed through unchanged.
     */
    private Program getProgram(String programId) {
        Program program;
        try {
            program = ((Timer)Model.getInstance().getActiveTimer()).getProgram(programId);
        } catch (RuntimeException e) {
            program = new Program();
        }
        return program;
    }

    /**
     * Stores the name and redraws adapter position 0, if the view exists.
     */
    public void setProgramName(String name) {
        mTempProgram.setName(name);
        if (getView() != null) {
            RecyclerView recyclerView = ((RecyclerView)getView().findViewById(R.id.program_recycler));
            ((ProgramRecyclerAdapter)recyclerView.getAdapter()).notifyItemChanged(0);
        }
    }

    /**
     * Only forwards the zone to the adapter; mTempProgram is not changed here.
     */
    public void zoneUpdated(ZoneDurationItem newZone) {
        if (getView() != null) {
            RecyclerView recyclerView = ((RecyclerView)getView().findViewById(R.id.program_recycler));
            ((ProgramRecyclerAdapter)recyclerView.getAdapter()).zoneUpdated(newZone);
        }
    }

    /**
     * Replaces all run times with the given list, then redraws every row.
     */
    public void zonesChanged(List<ZoneDurationItem> newZones) {
        mTempProgram.clearRunTimes();
        mTempProgram.addRunTimes(newZones);

        if (getView() != null) {
            RecyclerView recyclerView = ((RecyclerView)getView().findViewById(R.id.program_recycler));
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Writes into the array returned by getWeekdays. weekday must be a valid index into it, and no
     * row is redrawn here.
     */
    public void modifyWeekday(int weekday, boolean value) {
        boolean[] weekdays = mTempProgram.getWeekdays();
        weekdays[weekday] = value;
    }

    /**
     * A null button is ignored, so the previously remembered switch stays.
     */
    public void setActiveSwitch(CompoundButton button) {
        if (button != null) {
            mActiveSwitch = new WeakReference<>(button);
        }
    }

    public void setProgramValidated(boolean validated) {
        mValidatedProgram = validated;
    }

    /**
     * Leaving needs no prompt if the program was saved or discarded, if no program was chosen for
     * the slot, or if nothing changed.
     */
    public boolean isProgramValidated() {
        return mValidatedProgram || isNoProgramSelected() || !hasProgramChanged();
    }

    /**
     * Compares the working copy with its starting point, so undoing an edit by hand counts as
     * unchanged.
     */
    public boolean hasProgramChanged() {
        Program oldProgram = null;
        if (mProgramId != null) {
            // Existing program change
            oldProgram = getProgram(mProgramId);
        } else {
            // A new program, as onCreate starts it
            oldProgram = new Program();
            oldProgram.setWeekdaysEnabled(true);
        }
        // An existing program is compared with the timer's copy, or with an empty Program if that
        // lookup fails. A new program is compared with a default Program in weekday mode.
        return oldProgram != null && !oldProgram.equals(mTempProgram);
    }

    /**
     * Handles time picker results keyed "time picker". Start time k sits at adapter index k + 1,
     * so the picked row maps to start time index activeIndex - 1, and index size + 1 is the "add"
     * row. With two start times, index 3 appends a third, and index 2 either deletes or replaces
     * start time 1. Times use today's date with seconds and milliseconds set to zero.
     */
    public void onEvent(TimePickerFinishedEvent event) {
        if (getView() != null && event.key.equals("time picker")) {
            RecyclerView recycler = (RecyclerView)getView().findViewById(R.id.program_recycler);
            ProgramRecyclerAdapter adapter = (ProgramRecyclerAdapter)recycler.getAdapter();
            int startTimesIndex = adapter.getActiveIndex();
            int startTimeIndex = startTimesIndex - 1;
            // The add row appends even when the event is flagged as deleted.
            if (startTimesIndex == mTempProgram.getStartTimes().size() + 1) {
                DateTime time = DateTime.now();
                time = time.withTime(event.hourOfDay, event.minuteOfHour, 0, 0);
                mTempProgram.addStartTime(time);
                adapter.notifyDataSetChanged();
            } else if (event.deleted) {
                mTempProgram.removeStartTime(startTimeIndex);
                adapter.notifyDataSetChanged();
            } else {
                mTempProgram.setStartTime(startTimeIndex, DateTime.now().withTime(event.hourOfDay, event.minuteOfHour, 0, 0));
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The stepper keeps the interval within 1..32. At a limit it shows a toast and keeps the
        // value, for example add at 32 stays 32. The middle row is redrawn in both cases.
        switch (v.getId()) {
            case R.id.program_stepper:
                OrbitStepperView stepper = (OrbitStepperView)v;
                boolean isAdd = stepper.wasLastClickedAdd();
                int interval = mTempProgram.getInterval();
                if (isAdd) {
                    if (interval < 32) {
                        interval++;
                    } else {
                        Toast.makeText(getActivity(), R.string.program_interval_too_high, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (interval > 1) {
                        interval--;
                    } else {
                        Toast.makeText(getActivity(), R.string.program_interval_too_low, Toast.LENGTH_LONG).show();
                    }
                }
                mTempProgram.setInterval(interval);
                if (getView() != null) {
                    RecyclerView recycler = (RecyclerView)getView().findViewById(R.id.program_recycler);
                    ProgramRecyclerAdapter adapter = (ProgramRecyclerAdapter)recycler.getAdapter();
                    adapter.notifyItemChanged(adapter.getMidIndex());
                }
                break;
            default:
                // The default branch handles the toolbar's cancel icon, since this fragment is the
                // navigation listener. Any other view using this listener also ends up here.
                if (isProgramValidated()) {
                    // The default cancel button
                    mValidatedProgram = true;
                    getActivity().onBackPressed();
                } else {
                    new OrbitAlertDialogBuilder(getActivity(), "program", "confirmation", "discard_changes")
                            .setTitleId(R.string.programs_discard_changes_title)
                            .setMessageId(R.string.programs_are_you_sure)
                            .addButton(R.string.no, null)
                            .addButton(R.string.save, R.color.background_dialog_green, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Saving from this dialog does not close the screen.
                                    save();
                                }
                            })
                            .addButton(R.string.programs_discard, R.color.background_dialog_red, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Marks the program validated so the back press is not
                                    // intercepted again.
                                    mValidatedProgram = true;
                                    getActivity().onBackPressed();
                                }
                            })
                            .show();
                }
        }
    }

    /**
     * Spinner position 0 is "Not Selected" and clears the copy. A position p of 1 or more maps to
     * sorted program p - 1, for example position 3 gives sortedPrograms[2]. Choosing the program
     * already shown returns early without rebuilding the adapter.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int count = 1;
        if (pos == 0) {
            // "Not Selected"
            mMakingNewProgram = true;
            mTempProgram.clear();
            mProgramId = null;
        } else if (Model.getInstance().getTimerCount() > 0){
            Timer timer = (Timer)Model.getInstance().getActiveTimer();
            // indexOf gives -1 when the current id has no program, so any real selection then goes
            // on.
            int selectedProgramIndex = timer.getSortedPrograms().indexOf(timer.getProgram(mProgramId));
            if (pos - count == selectedProgramIndex) {
                return;
            }
            mTempProgram = (Program) timer.getSortedPrograms().get(pos - count);
            mProgramId = mTempProgram.getProgramId();
            // The chosen program is marked active in this screen's slot, if one was given.
            if (mActiveProgramIndex != -1) {
                mTempProgram.setActive(mActiveProgramIndex, true);
            }
        }

        // Rebuilds the adapter so the rows show the new selection.
        View current = getView();
        if (current != null) {
            setCurrentProgramViews(current);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Weekdays, even, odd and interval act as mutually exclusive switches. The "!= isChecked"
     * guards skip callbacks that match the model already. For example, with weekdays on, checking
     * even enables even, then clicks the weekdays switch off. That fires this method again with
     * false, which disables weekdays without further unchecking. Turning off the last enabled type
     * makes showWeekdays force weekday mode back on.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.program_watering_restrictions:
                mTempProgram.setWateringRestrictionsEnabled(isChecked);
                break;
            case R.id.program_weekdays:
                if (mTempProgram.isWeekdaysEnabled() != isChecked) {
                    mTempProgram.setWeekdaysEnabled(isChecked);
                    uncheckLastCheckedSwitch(buttonView, isChecked);
                    if (!isFrequencyTypeValid()) {
                        showWeekdays();
                    }
                    if (getView() != null) {
                        // The weekday cells are shown only in weekday mode. The lookup can return
                        // null when those rows are not laid out.
                        View weekdaysInfo = getView().findViewById(R.id.program_weekdays_cells);
                        if (weekdaysInfo != null) {
                            weekdaysInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                break;
            case R.id.program_even:
                if (mTempProgram.isEvenEnabled() != isChecked) {
                    mTempProgram.setEvenEnabled(isChecked);
                    uncheckLastCheckedSwitch(buttonView, isChecked);
                    if (!isFrequencyTypeValid()) {
                        showWeekdays();
                    }
                }
                break;
            case R.id.program_odd:
                if (mTempProgram.isOddEnabled() != isChecked) {
                    mTempProgram.setOddEnabled(isChecked);
                    uncheckLastCheckedSwitch(buttonView, isChecked);
                    if (!isFrequencyTypeValid()) {
                        showWeekdays();
                    }
                }
                break;
            case R.id.program_interval:
                if (mTempProgram.isIntervalEnabled() != isChecked) {
                    mTempProgram.setIntervalEnabled(isChecked);
                    uncheckLastCheckedSwitch(buttonView, isChecked);
                    if (!isFrequencyTypeValid()) {
                        showWeekdays();
                    }
                    if (getView() != null) {
                        View intervalInfo = getView().findViewById(R.id.program_interval_info);
                        if (intervalInfo != null) {
                            intervalInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * True when at least one of the four frequency types is enabled.
     */
    private boolean isFrequencyTypeValid() {
        return mTempProgram.isWeekdaysEnabled() || mTempProgram.isEvenEnabled() ||
                mTempProgram.isOddEnabled() || mTempProgram.isIntervalEnabled();
    }

    /**
     * Forces weekday mode, redraws the middle row so the switches show it, and shows a toast
     * saying one type must stay enabled. mActiveSwitch is not changed here.
     */
    private void showWeekdays() {
        mTempProgram.setWeekdaysEnabled(true);
        if (getView() != null) {
            RecyclerView recycler = (RecyclerView)getView().findViewById(R.id.program_recycler);
            if (recycler != null && recycler.getAdapter() != null) {
                ProgramRecyclerAdapter adapter = (ProgramRecyclerAdapter)recycler.getAdapter();
                adapter.notifyItemChanged(adapter.getMidIndex());
            }
        }
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.water_restrictions_one_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only when a switch is turned on. The previously remembered switch, if still checked and
     * different, is clicked off, and the new one is remembered. Turning a switch off leaves the
     * remembered one as is.
     */
    private void uncheckLastCheckedSwitch(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mActiveSwitch != null) {
                CompoundButton checkedSwitch = mActiveSwitch.get();
                if (checkedSwitch != null && buttonView != checkedSwitch && checkedSwitch.isChecked()) {
                    // performClick toggles the button, which calls onCheckedChanged again for that
                    // switch with false.
                    checkedSwitch.performClick();
                }
            }
            mActiveSwitch = new WeakReference<>(buttonView);
        }
    }

    /**
     * Stores the watering budget from the slider and redraws every row.
     */
    @Override
    public void onDiscreteSliderChanged(int value) {
        mTempProgram.setWateringBudget(value);
        View current = getView();
        if (current != null) {
            RecyclerView recyclerView = (RecyclerView)current.findViewById(R.id.program_recycler);
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts only to changes of the program being edited, and only while no such dialog is already
     * open.
     */
    @Override
    public void onProgramChanged(Program program, int lifecycle, int index) {
        if (!mShowingChangedDialog && !isDetached()) {
            // mShowingChangedDialog is raised when a dialog is shown and cleared only by a dialog
            // button, so at most one remote-change dialog is shown at a time.
            if (mTempProgram.getProgramId().equals(program.getProgramId())) {
                // 1: updated remotely, 2: deleted remotely
                if (lifecycle == 1) {
                    mShowingChangedDialog = true;
                    showUpdateRemoteDialog();
                } else if (lifecycle == 2) {
                    mShowingChangedDialog = true;
                    showDeleteRemoteDialog();
                }
            }
        }
    }

    /**
     * Not cancelable, so one of the three buttons must clear mShowingChangedDialog. Exit leaves
     * without the discard prompt, Import loads the stored version into the copy, and Ignore keeps
     * the local edits.
     */
    private void showUpdateRemoteDialog() {
        new OrbitAlertDialogBuilder(getActivity(), "program", "prompt", "remote_update")
                .setTitleId(R.string.program_update_dialog_title)
                .setCancelable(false)
                .setMessageId(R.string.program_update_dialog_message)
                .addButton(R.string.program_exit, R.color.background_dialog_red, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && !isDetached()) {
                            mValidatedProgram = true;
                            getActivity().onBackPressed();
                        }
                        mShowingChangedDialog = false;
                    }
                })
                .addButton(R.string.program_import, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A failed import is only logged, and the rows are still redrawn
                            // below.
                            mTempProgram.copyProgram(Model.getInstance().getActiveTimer().getProgram(mTempProgram.getProgramId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getView() != null) {
                            RecyclerView recycler = (RecyclerView) getView().findViewById(R.id.program_recycler);
                            // Notifying a RecyclerView during a layout pass throws, so the redraw
                            // is skipped then. In that case the flag also stays raised.
                            if (recycler != null && !recycler.isComputingLayout()) {
                                ProgramRecyclerAdapter adapter = (ProgramRecyclerAdapter) recycler.getAdapter();
                                // The scroll is stopped first, so the rows are redrawn from a
                                // still position.
                                recycler.stopScroll();
                                adapter.notifyDataSetChanged();
                                mShowingChangedDialog = false;
                            }
                        }
                    }
                })
                .addButton(R.string.program_ignore, R.color.background_dialog_blue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShowingChangedDialog = false;
                    }
                })
                .show();
    }

    /**
     * Same pattern as the update dialog, without Import: Exit leaves without the discard prompt,
     * and Ignore keeps editing the local copy.
     */
    private void showDeleteRemoteDialog() {
        new OrbitAlertDialogBuilder(getActivity(), "program", "prompt", "remote_update")
                .setTitleId(R.string.program_delete_remote_dialog_title)
                .setCancelable(false)
                .setMessageId(R.string.program_delete_remote_dialog_message)
                .addButton(R.string.program_exit, R.color.background_dialog_red, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && !isDetached()) {
                            mValidatedProgram = true;
                            getActivity().onBackPressed();
                        }
                        mShowingChangedDialog = false;
                    }
                })
                .addButton(R.string.program_ignore, R.color.background_dialog_blue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShowingChangedDialog = false;
                    }
                })
                .show();
    }
}
