/*
 * Lists the active timer's saved programs in a RecyclerView, followed by an empty trailing row.
 * Each program row shows the program's name and one small cell per zone it runs. Tapping a row
 * opens the program, the duplicate and delete views act on it, and the floating button starts a
 * new program; opening, duplicating and the floating button all go through showProgram to the
 * host's OnTimerDevicesClickListener. Deleting asks for confirmation, removes the program through
 * Model and, on success, calls updateProgramList to refresh the adapter. The adapter reads Model
 * on every count and bind, and getItemCount must run before getItemViewType because it stores the
 * row count used there.
 */
package com.mivirel.orbitsmarthome.timer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.MiniCellView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the full saved program listing.
 * View comes from {@link R.layout#fragment_programs_saved_list}
 */
public class SavedProgramsFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; showProgram skips the call while it
     * is null.
     */
    private TimerDevicesFragment.OnTimerDevicesClickListener mClickListener;

    public static SavedProgramsFragment newInstance() {
        // Empty arguments; the list comes from Model.
        Bundle args = new Bundle();
        SavedProgramsFragment fragment = new SavedProgramsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_programs_saved_list, container, false);

        // Setup toolbar with back arrow
        Toolbar toolbar = (Toolbar) returnView.findViewById(R.id.saved_programs_toolbar);
        toolbar.setTitle(R.string.programs_saved);
        // Navigation clicks land in the default branch of onClick, which goes back.
        toolbar.setNavigationOnClickListener(this);

        // Setup recyclerlistview
        RecyclerView recycler = (RecyclerView) returnView.findViewById(R.id.saved_programs_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps no data of its own besides the cached count and reads Model when
        // asked.
        recycler.setAdapter(new SavedProgramsRecyclerAdapter());

        // Add FAB to add new program
        returnView.findViewById(R.id.saved_programs_fab).setOnClickListener(this);

        return returnView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TimerDevicesFragment.OnTimerDevicesClickListener, or this cast
        // throws ClassCastException.
        mClickListener = (TimerDevicesFragment.OnTimerDevicesClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClickListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saved_programs_fab:
                // Starts a new program: no id, not a duplicate, and -1 for the active index.
                showProgram(false, null, -1);
                break;
            default:
                // Toolbar navigation: go back
                Activity activity = getActivity();
                // Back is sent only to a live activity while this fragment is still attached,
                // since the click can arrive while either is being torn down.
                if (activity != null && !activity.isDestroyed() && !this.isDetached()) {
                    activity.onBackPressed();
                }
        }
    }

    /**
     * Shows the program page. Pass a programId if the program is already saved
     *
     * @param duplicate Whether to duplicate the program.
     */
    private void showProgram(boolean duplicate, String programId, int activeIndex) {
        // The listener is null while detached, so clicks during that time are dropped.
        if (mClickListener != null) {
            mClickListener.onActiveProgramClicked(duplicate, programId, activeIndex);
        }
    }

    /**
     * Reloads the program list after a program has been added or removed
     */
    public void updateProgramList() {
        // With no view there is nothing to refresh; onCreateView builds the list fresh later.
        if (getView() != null) {
            RecyclerView recycler = (RecyclerView) getView().findViewById(R.id.saved_programs_recycler);
            // Skipped while the RecyclerView is computing a layout, since notifying then is not
            // allowed; stopScroll halts any fling before rows may vanish.
            if (!recycler.isComputingLayout()) {
                recycler.stopScroll();
                SavedProgramsRecyclerAdapter adapter = (SavedProgramsRecyclerAdapter) recycler.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adapter for the recyclerview
     */
    private class SavedProgramsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Program rows fill every position except the last one, which is BLANK_VIEW_HOLDER.
         */
        private final int PROGRAM_VIEW_HOLDER = 0;
        private final int BLANK_VIEW_HOLDER = 1;
        /**
         * Row count cached by getItemCount for getItemViewType.
         */
        private int mCount;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case PROGRAM_VIEW_HOLDER:
                    // Each program row is built with its zone cells already in place; binding only
                    // shows or hides them.
                    holder = new SavedProgramsViewHolder(getProgramRowView(parent));
                    break;
                case BLANK_VIEW_HOLDER:
                default:
                    // Empty row inflated from R.layout.fab_invisible; nothing is bound to it.
                    holder = new BlankFabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_invisible, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Model model = Model.getInstance();
            if (model.hasActiveTimer()) {
                // Programs are read in sorted order on each bind, so row order follows
                // getSortedPrograms.
                List<Program> programs = Program.convertToProgramList(model.getActiveTimer().getSortedPrograms());

                // The size check covers the trailing blank position and any list shorter than the
                // count; the instanceof check skips the blank holder.
                if (programs != null && programs.size() > position && holder instanceof SavedProgramsViewHolder) {
                    ((SavedProgramsViewHolder) holder).onBindView(programs.get(position));
                }
            }
        }

        @Override
        public int getItemCount() {
            Model model = Model.getInstance();
            // One row per program plus the trailing blank row, or no rows without an active timer;
            // e.g. 3 programs give an mCount of 4.
            mCount = model.hasActiveTimer() ? model.getActiveTimer().getPrograms().size() + 1 : 0;
            return mCount;
        }

        @Override
        public int getItemViewType(int position) {
            // With an mCount of 4, positions 0 to 2 are program rows and position 3 is blank.
            return position == mCount - 1 ? BLANK_VIEW_HOLDER : PROGRAM_VIEW_HOLDER;
        }

        private View getProgramRowView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_timer_devices_saved_program_cell, parent, false);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.timer_program_saved_zone_list);
            // One cell per station, e.g. 6 stations give 6 cells to show or hide; with no active
            // timer the row gets none.
            int stationCount = Model.getInstance().hasActiveTimer() ? Model.getInstance().getActiveTimer().getStationCount() : 0;
            for (int i = 0; i < stationCount; i++) {
                // attachToRoot is true, so each cell is added straight into the container.
                inflater.inflate(R.layout.view_holder_saved_programs, container, true);
            }
            return view;
        }
    }

    /**
     * Holder for a program
     */
    private class SavedProgramsViewHolder extends RecyclerView.ViewHolder {
        private TextView mProgramTitleTextView;
        private LinearLayout mProgramZoneList;
        private LinearLayout mRowContainer;
        private View mDuplicateView;
        private View mDeleteView;
        /**
         * Held weakly so the dialog's dismiss listener does not keep the row's view alive.
         */
        private WeakReference<SwipeLayout> mSwipeLayout;

        SavedProgramsViewHolder(View itemView) {
            super(itemView);
            mProgramTitleTextView = (TextView) itemView.findViewById(R.id.timer_program_saved_title);
            mProgramZoneList = (LinearLayout) itemView.findViewById(R.id.timer_program_saved_zone_list);
            mRowContainer = (LinearLayout) itemView.findViewById(R.id.timer_program_saved_container);
            mDuplicateView = itemView.findViewById(R.id.timer_program_saved_duplicate);
            mDeleteView = itemView.findViewById(R.id.timer_program_saved_delete);
            mSwipeLayout = new WeakReference<>((SwipeLayout) itemView.findViewById(R.id.timer_program_swipe_layout));
        }

        public void onBindView(final Program program) {
            // Zone cells are bound first, even for a null program, so leftover cells from a
            // recycled row get hidden.
            bindAllZoneViewsAtOnce(program);

            if (program == null) {
                mProgramTitleTextView.setText("");
            } else {
                // Create a new listener each load, because each has to reference a different program
                final String programId = program.getProgramId();

                // Bind our click listeners to each view
                mRowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the saved program for editing by its id.
                        showProgram(false, programId, -1);
                    }
                });
                // Each listener captures this bind's programId, so it acts on the program the row
                // currently shows.
                mDuplicateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same program id, with duplicate set to true.
                        showProgram(true, programId, -1);
                    }
                });
                mDeleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bring up a confirmation and then delete ...
                        if (Model.getInstance().hasActiveTimer()) {
                            // The three strings are passed to OrbitAlertDialogBuilder as given;
                            // the cancel button has no action.
                            new OrbitAlertDialogBuilder(itemView.getContext(), "program", "confirmation", "swipe_delete")
                                    .setTitleId(R.string.title_zone_delete_program)
                                    .setMessageId(R.string.programs_delete_are_you_sure)
                                    .addButton(R.string.cancel, null)
                                    .addButton(R.string.delete, R.color.background_dialog_red, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Looks up the program by id on the active timer, cast
                                            // to Timer, and removes it through Model; the list is
                                            // refreshed only if the request succeeds.
                                            Model.getInstance().removeProgram(((Timer) Model.getInstance().getActiveTimer()).getProgram(programId), new Model.ModelNetworkCallback() {
                                                @Override
                                                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                                                    if (success) {
                                                        updateProgramList();
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Runs on any dismiss, whether cancelled or deleted,
                                            // so the swiped row closes again; it is skipped if the
                                            // layout has been collected.
                                            if (mSwipeLayout.get() != null) {
                                                mSwipeLayout.get().close(true);
                                            }
                                        }
                                    })
                                    .show();
                        } // end-if
                    } // end-onClick
                }); // end-onClickListener

                // A missing or empty name shows the program id as a hint, with the text cleared so
                // that the hint is visible.
                if (program.getName() == null || program.getName().length() == 0) {
                    mProgramTitleTextView.setHint(program.getProgramId());
                    mProgramTitleTextView.setText("");
                } else {
                    mProgramTitleTextView.setText(program.getName());
                }
            } // end-else (program is nonnull)
        } // end-onBindView

        /**
         * Relies on getProgramRowView having inflated one cell per station.
         */
        private void bindAllZoneViewsAtOnce(Program program) {
            final int childCount = mProgramZoneList.getChildCount();
            List<ZoneDurationItem> zones;

            if (program == null) {
                zones = new ArrayList<>();
            } else {
                // getRunTimes gives the zones this program runs, each holding a zone with a
                // station number.
                zones = program.getRunTimes();
            }

            int i;
            for (i = 0; i < zones.size(); i++) {
                ZoneDurationItem zoneItem = zones.get(i);
                MiniCellView cell = (MiniCellView) mProgramZoneList.getChildAt(i);
                // If a program has more zones than there are cells, the extra zones are not drawn.
                if (cell != null) {
                    cell.setVisibility(View.VISIBLE);
                    cell.setContentText("" + zoneItem.zone.getStation());

                }
            }
            // i starts where the zones ended, so with 6 cells and 2 zones, cells 2 to 5 are
            // hidden.
            for (; i < childCount; i++) {
                mProgramZoneList.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the empty last row and has no fields.
     */
    private class BlankFabViewHolder extends RecyclerView.ViewHolder {
        BlankFabViewHolder(View itemView) {
            super(itemView);
        }
    }
}
