/*
 * Backs the zone detail screen's list: a header row, an optional programmed-programs header, an
 * optional over-watering warning, one row per program that waters the zone, and a final moisture
 * bubble row. `getItemCount` recomputes the row counts from the zone and the active timer in
 * `Model`, and the view-type, bind and click methods all index rows from those cached counts, so
 * they depend on a count having been taken first. Tapping a custom program row either opens the
 * activity's duration picker or removes the zone from that program through the model, and the
 * network callback then tells the list which rows vanished. `zoneUpdated` lets the activity
 * refresh the row of one program after an edit.
 */
package com.mivirel.orbitsmarthome.zones.detail;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LandscapeDescription;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.ClickableViewHolder;
import com.mivirel.orbitsmarthome.shared.ZoneDurationViewHolder;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.ZoneBubbleView;

import java.lang.ref.WeakReference;
import java.util.List;

class ZoneDetailRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ZoneDurationViewHolder.OnItemClickListener, ClickableViewHolder.OnViewHolderClickedListener {
    private Zone mZone;
    /**
     * These counts are written by `getItemCount` and read by the type, bind and click methods;
     * `mProgrammedCount` includes the programmed header row, and `mHeaderCount` is the top header
     * plus the warning when present.
     */
    private int mOverWateringCount = 0;
    private int mHeaderCount = 0;
    private int mSmartProgramCount = 0;
    private int mItemCount = 0;
    private int mProgrammedCount = 0;

    private static final int PROGRAMMED_HEADER_TYPE = 2;
    private static final int PROGRAMMED_CELL_TYPE = 3;
    private static final int HEADER_TYPE = 4;
    private static final int WARNING_TYPE = 5;
    private static final int ZONE_BUBBLE_TYPE = 6;

    /**
     * Held weakly so the adapter does not keep the activity alive; every `get()` may return null
     * once the activity is gone.
     */
    private WeakReference<ZoneDetailActivity> mActivity;


    /**
     * The bubble row's view is hidden as soon as it is created, so the percentage it is bound with
     * does not show.
     */
    private class ZoneDetailBubbleViewHolder extends RecyclerView.ViewHolder {
        private ZoneBubbleView mBubble;

        ZoneDetailBubbleViewHolder(View itemView) {
            super(itemView);

            mBubble = (ZoneBubbleView) itemView.findViewById(R.id.zone_detail_bubble);
            itemView.setVisibility(View.GONE);
        }

        public void onBindView(int percentage) {
            mBubble.setZonePercentage(percentage);
        }
    }

    ZoneDetailRecyclerAdapter(Zone zone, ZoneDetailActivity activity) {
        mZone = zone;
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Example: an over-watering zone with one smart and two custom programs has 7 rows: 0 header,
     * 1 programmed header, 2 warning, 3 to 5 program cells, 6 bubble. `mItemCount` comes from the
     * latest `getItemCount` call.
     */
    @Override
    public int getItemViewType(int position) {
        int type;

        if (position == 0) {
            type = HEADER_TYPE;
        } else if (position == 1 && mProgrammedCount > 0) {
            type = PROGRAMMED_HEADER_TYPE;
        } else if (position == 2 && mOverWateringCount > 0) {
            type = WARNING_TYPE;
        } else if (position == mItemCount - 1) {
            type = ZONE_BUBBLE_TYPE;
        } else {
            type = PROGRAMMED_CELL_TYPE;
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case PROGRAMMED_HEADER_TYPE: {
                holder = new ProgrammedHeaderViewHolder(inflater.inflate(R.layout.view_holder_zone_detail_programmed_header, parent, false));
                break;
            }
            case HEADER_TYPE: {
                // The activity itself serves as the header's click listener.
                holder = new ZoneDetailHeaderViewHolder(inflater.inflate(R.layout.view_holder_zone_detail_header, parent, false), mActivity.get());
                break;
            }
            case WARNING_TYPE: {
                holder = new ClickableViewHolder(inflater.inflate(R.layout.view_holder_zone_detail_warning, parent, false), this);
                break;
            }
            case ZONE_BUBBLE_TYPE: {
                holder = new ZoneDetailBubbleViewHolder(inflater.inflate(R.layout.view_holder_bubble_detail_zone, parent, false));
                break;
            }
            case PROGRAMMED_CELL_TYPE:
            default: {
                holder = new ProgrammedCellViewHolder(inflater.inflate(R.layout.view_holder_zone_detail_programmed_cell, parent, false));
                ((ProgrammedCellViewHolder) holder).setOnItemClickListener(this);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case HEADER_TYPE: {
                ((ZoneDetailHeaderViewHolder) holder).onBindView(mZone);
                break;
            }
            case PROGRAMMED_CELL_TYPE: {
                // Cells are numbered from 0 after the top header, the warning and the programmed
                // header; in the example above, row 3 binds as 0.
                int initialItems = mHeaderCount + 1;
                int calculatedPosition = position - initialItems;
                ((ProgrammedCellViewHolder) holder).onBindView(calculatedPosition, mZone.getStation(), mZone.isSmart());
                break;
            }
            case ZONE_BUBBLE_TYPE: {
                Model model = Model.getInstance();
                int moisturePercent = 0;

                // Moisture is 0 when there is no active timer or the timer has no landscape
                // description for this station.
                if (model.hasActiveTimer()) {
                    BaseTimer timer = model.getActiveTimer();
                    LandscapeDescription landscapeDescription = timer.getLandscapeDescription(mZone.getStation());
                    moisturePercent = (landscapeDescription == null ? 0 : landscapeDescription.getMoisturePercent());
                }

                ((ZoneDetailBubbleViewHolder) holder).onBindView(moisturePercent);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the bubble row at the end.
        mItemCount = getHeaderCount() + getProgrammedItemCount() + 1;
        return mItemCount;
    }

    /**
     * The program rows plus their header; a lite timer's schedule has no program rows, so without
     * an active connected timer both counts become 0.
     */
    private synchronized int getProgrammedItemCount() {
        if (!Model.getInstance().hasActiveTimer() || !(Model.getInstance().getActiveTimer() instanceof Timer)) {
            mProgrammedCount = 0;
            mSmartProgramCount = 0;
        } else {
            Timer timer = (Timer) Model.getInstance().getActiveTimer();
            mSmartProgramCount = timer.getSmartProgramsWithZone(mZone.getStation()).size();
            int programCount = mSmartProgramCount + timer.getEnabledCustomPrograms(mZone.getStation()).size();
            mProgrammedCount = programCount > 0 ? programCount + 1 : 0;
        }

        return mProgrammedCount;
    }

    private synchronized int getHeaderCount() {
        // The warning row exists only while the zone reports over-watering.
        mOverWateringCount = mZone.isOverWatering() ? 1 : 0;

        mHeaderCount = 1 + mOverWateringCount;
        return mHeaderCount;
    }

    @Override
    public void onItemClick(final int position, boolean deleted, Context context) {
        final int zoneStation = mZone.getStation();
        // Smart program rows come first among the cells, so subtracting them as well makes the
        // first custom program 0; in the example above, row 3 (the smart program) gives -1, which
        // `getProgram` never matches, so taps on smart rows do nothing.
        final int programPosition = position - (mHeaderCount + 1 + mSmartProgramCount);
        final Program program = getProgram(programPosition, zoneStation);
        if (program != null && !program.getIsSmartProgram()) {
            // Changes are made to a copy, so the cached model program stays untouched until the
            // network request succeeds.
            final Program programCopy = new Program(program);
            if (deleted) {
                // Taking away a program's only zone removes the whole program, so that case asks
                // for confirmation first.
                if (programCopy.getRunTimes().size() == 1) {
                    OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(context, "zone", "confirmation", "remove_from_program");

                    builder.setTitleId(R.string.title_zone_delete_program);
                    builder.setMessage(context.getString(R.string.are_you_sure_delete_zone_from_program, programCopy.getName()));
                    builder.addButton(R.string.cancel, null);
                    builder.addButton(R.string.delete, R.color.red_button_background, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The program is looked up again when the delete button is pressed,
                            // and a fresh copy is made, so the change is based on the model as it
                            // is at that moment.
                            Program current = getProgram(programPosition, zoneStation);
                            if (current != null) {
                                deleteZone(position, zoneStation, new Program(current));
                            }
                        }
                    });
                    builder.show();
                } else {
                    deleteZone(position, zoneStation, programCopy);
                }
            } else {
                if (null != mActivity.get()) {
                    // Opens the picker on the program's id and this zone's current run time.
                    mActivity.get().onShowDurationPicker(programCopy.getProgramId(), programCopy.getRunTime(mZone.getStation()), false);
                }
            }
        }
    }

    @Override
    public void onViewHolderClicked(int position, View view) {
        // Only the warning row is built with this listener, so any click here shows the
        // over-watering help dialog.
        if (null != view) {
            Context context = view.getContext();

            if (null != context) {
                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(context, "zone", "help", "over_watering");
                builder.setTitleId(R.string.zone_potential_over_watering);
                builder.setMessageId(R.string.zone_potential_over_watering_message);
                builder.addButton(R.string.okay, null);
                builder.show();
            }
        }
    }

    /**
     * Removes the station from the copy, then deletes the program when no run times are left or
     * sends the updated program otherwise; `position` is the adapter row later reported as
     * removed.
     */
    private void deleteZone(final int position, final int zoneStation, Program programCopy) {
        Model.ModelNetworkCallback callback = new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean successful, @Nullable String message) {
                // With no active timer by the time the reply arrives, the callback does nothing at
                // all.
                if (Model.getInstance().hasActiveTimer()) {
                    if (successful) {
                        int customCount = ((Timer) Model.getInstance().getActiveTimer()).getEnabledCustomPrograms(mZone.getStation()).size();
                        int smartCount = ((Timer) Model.getInstance().getActiveTimer()).getSmartProgramsWithZone(mZone.getStation()).size();
                        if (customCount + smartCount == 0) {
                            // When no program for this zone remains, the programmed header row at
                            // position 1 goes too, after the cell itself.
                            notifyItemRemoved(position);
                            notifyItemRemoved(1);
                        } else {
                            notifyItemRemoved(position);
                        }

                        // The warning row goes when the zone has stopped over-watering but the
                        // warning was counted before.
                        if (!mZone.isOverWatering() && mOverWateringCount > 0) {
                            // The warning sits at row 2, or at row 1 once the programmed header
                            // has gone.
                            notifyItemRemoved(customCount + smartCount == 0 ? 1 : 2);
                        }
                    } else {
                        // Failures show the server's message if one came back, otherwise a generic
                        // error, and only while the activity still exists.
                        if (null != message && mActivity.get() != null) {
                            Toast.makeText(mActivity.get().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        } else if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get().getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        programCopy.removeZoneStation(zoneStation);
        if (programCopy.getRunTimes().size() == 0) {
            Model.getInstance().removeProgram(programCopy, callback);
        } else {
            Model.getInstance().updateProgram(programCopy, callback);
        }
    }

    /**
     * Returns the nth (counted from 0) enabled custom program that contains the station, or null
     * when the index is negative or past the end.
     */
    private Program getProgram(int programPosition, int station) {
        if (Model.getInstance().hasActiveTimer()) {
            List<Program> programs = ((Timer) Model.getInstance().getActiveTimer()).getEnabledCustomPrograms(mZone.getStation());
            for (Program program : programs) {
                if (program.containsZone(station)) {
                    if (programPosition != 0) {
                        programPosition--;
                    } else {
                        return program;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the edited program's index among the enabled custom programs for this station by
     * comparing object references, then refreshes its row. Example: with two header rows and one
     * smart program, index 1 becomes row 1 + 1 + 2 + 1 = 5.
     */
    void zoneUpdated(String programId) {
        if (Model.getInstance().hasActiveTimer()) {
            List<Program> programs = ((Timer) Model.getInstance().getActiveTimer()).getEnabledCustomPrograms(mZone.getStation());
            Program updatedProgram = ((Timer) Model.getInstance().getActiveTimer()).getProgram(programId);
            int programPosition = 0;

            int station = mZone.getStation();
            for (Program program : programs) {
                if (program.containsZone(station)) {
                    if (program != updatedProgram) {
                        programPosition++;
                    } else {
                        break;
                    }
                }
            }
            int normalizedPosition = 1 + programPosition + mHeaderCount + mSmartProgramCount;

            notifyItemChanged(normalizedPosition);
        }
    }
}
