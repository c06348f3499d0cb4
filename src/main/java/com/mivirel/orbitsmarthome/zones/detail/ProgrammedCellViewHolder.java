/*
 * Fills one row of a zone's program list from the model's active timer. The row index picks, in
 * order, a smart program or an enabled custom program that waters the given station. The row then
 * shows that program's name, its run duration for the station and its number of start times. Taps
 * on the row or its delete cell go to a listener set after construction, along with the adapter
 * position.
 */
package com.mivirel.orbitsmarthome.zones.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.ZoneDurationViewHolder;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.util.List;

class ProgrammedCellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mProgramName;
    private TextView mProgramDuration;
    private CellView mDeleteCell;
    private View mWarningView;

    private ZoneDurationViewHolder.OnItemClickListener mOnItemClickListener;

    ProgrammedCellViewHolder(View itemView) {
        super(itemView);
        mProgramName = itemView.findViewById(R.id.view_zone_detail_program_name);
        mProgramDuration = itemView.findViewById(R.id.view_zone_detail_program_duration);
        mDeleteCell = itemView.findViewById(R.id.view_zone_detail_delete);
        mWarningView = itemView.findViewById(R.id.view_zone_detail_program_warning);

        // The row and the delete cell share this handler, and onClick tells them apart by the
        // view's type.
        itemView.setOnClickListener(this);
        mDeleteCell.setOnClickListener(this);
    }

    /**
     * Index counts only programs that contain the station. If there is no active timer or the
     * index runs past the list, no view is changed, so a recycled row keeps its old content.
     */
    public void onBindView(int index, int zoneStation, boolean zoneStatus) {
        Model model = Model.getInstance();
        if (model.hasActiveTimer()) {
            Timer activeTimer = (Timer) model.getActiveTimer();
            List<Program> programList = activeTimer.getSmartProgramsWithZone(zoneStation);
            // Smart programs come first, so they take the lowest row indexes.
            programList.addAll(activeTimer.getEnabledCustomPrograms(zoneStation));
            for (Program program : programList) {
                if (program.containsZone(zoneStation)) {
                    if (index == 0) {
                        String programName = program.getName();
                        if (program.getIsSmartProgram()) {
                            programName = itemView.getContext().getString(R.string.title_smart_watering);
                            // INVISIBLE rather than GONE keeps the delete cell's space so the
                            // layout does not shift.
                            mDeleteCell.setVisibility(View.INVISIBLE);
                            mWarningView.setVisibility(View.GONE);
                        } else {
                            //custom programs show a warning when they are enabled and active
                            //for a zone that is flagged as smart
                            mDeleteCell.setVisibility(View.VISIBLE);
                            // zoneStatus marks the station as smart. A custom program warns only
                            // if it is enabled and at least one of A, B or C is active.
                            if (zoneStatus && (program.isActiveA() || program.isActiveB() || program.isActiveC()) && program.isEnabled()) {
                                mWarningView.setVisibility(View.VISIBLE);
                            } else {
                                mWarningView.setVisibility(View.GONE);
                            }
                        }

                        mProgramName.setText(programName);
                        setProgramDuration(program, zoneStation);

                        return;
                    } else {
                        // With [smart S, custom C] both holding the station, index 1 skips S
                        // (index becomes 0) and binds C.
                        index--;
                    }
                }
            }
        }
    }

    /**
     * Uses the first run time whose zone matches the station; if none matches, the duration text
     * is left as it was.
     */
    private void setProgramDuration(Program program, int zoneStation) {
        List<ZoneDurationItem> zoneDurationItems = program.getRunTimes();
        for (ZoneDurationItem zdi : zoneDurationItems) {
            if (zdi.zone.getStation() == zoneStation) {
                Context context = itemView.getContext();
                int startTimes = program.getStartTimes().size();
                mProgramDuration.setText(context.getString(R.string.zone_detail_duration, zdi.duration, startTimes));
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof CellView) {
            // true marks a delete request and false a plain row tap.
            mOnItemClickListener.onItemClick(getAdapterPosition(), true, itemView.getContext());
        } else {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getAdapterPosition(), false, itemView.getContext());
            }
        }
    }

    /**
     * Must be called before the delete cell can be tapped, since that path calls the listener
     * directly.
     */
    void setOnItemClickListener(ZoneDurationViewHolder.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
