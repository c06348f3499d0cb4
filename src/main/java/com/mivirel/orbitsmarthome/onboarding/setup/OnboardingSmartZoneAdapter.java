/*
 * Lists the active timer's stations for lite setup in a RecyclerView: a header row, one cell per
 * station and a blank footer. Each cell shows the station number and the zone name or placeholder
 * text. Its background is green when the zone is set up for lite, and tapping it reports the
 * station to the listener. All row counts and zone data are read live from the Model singleton's
 * active timer, so the list follows whatever that timer holds at bind time.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;

import java.util.List;

class OnboardingSmartZoneAdapter extends RecyclerView.Adapter {

    /**
     * Index of the first zone without smart watering, as found by calculateIndex; starts at 0.
     */
    private int mNextIndex = 0;

    /**
     * Receives the station number of whichever cell is tapped.
     */
    private LiteZoneSummaryFragment.OnZoneSetupClickedListener mOnZoneSetupClickedListener;

    private static final int HEADER_TYPE = 0;
    private static final int FOOTER_TYPE = 1;
    private static final int CELL_TYPE = 2;


    OnboardingSmartZoneAdapter(LiteZoneSummaryFragment.OnZoneSetupClickedListener listener) {
        mOnZoneSetupClickedListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stays null only for a type outside the three constants, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case HEADER_TYPE:
                return new SmartZoneHeaderViewHolder(inflater.inflate(R.layout.view_holder_onboarding_smart_header, parent, false));
            case FOOTER_TYPE:
                return new SmartZoneFooterViewHolder(inflater.inflate(R.layout.view_holder_zone_smart_setup_blank, parent, false));
            case CELL_TYPE:
                return new SmartZoneCellViewHolder(inflater.inflate(R.layout.view_holder_onboarding_smart_cell, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header and footer need no binding because their content is fixed in their constructors.
        switch (getItemViewType(position)) {
            case CELL_TYPE:
                // The timer count check guards getActiveTimer, so with no timers the cell is left
                // unbound.
                if (Model.getInstance().getTimerCount() > 0) {
                    BaseTimer timer = Model.getInstance().getActiveTimer();
                    Zone zone = timer.getZone(position);
                    // If the zone is explicitly null, it's not set up
                    ((SmartZoneCellViewHolder) holder).onBindView(zone, false, zone != null && zone.isSetupForLite(), position);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 stations the count is 5: position 0 is the header, 4 is the footer and 1 to 3 are
        // cells; with no timer only the header and footer remain.
        return position == 0 ? HEADER_TYPE : position == getItemCount() - 1 ? FOOTER_TYPE : CELL_TYPE;
    }

    void calculateIndex() {
        // With no timers, or when every zone already has smart watering, mNextIndex keeps its
        // previous value.
        if (Model.getInstance().getTimerCount() > 0) {
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();

            for (int i = 0; i < zones.size(); i++) {
                Zone zone = zones.get(i);

                if (!zone.isSmartWateringSetup()) {
                    mNextIndex = i;
                    return;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The 2 extra rows are the header and footer, which show even when there is no timer.
        return Model.getInstance().getTimerCount() > 0 ? Model.getInstance().getActiveTimer().getStationCount() + 2 : 2;
    }

    private static class SmartZoneHeaderViewHolder extends RecyclerView.ViewHolder {
        SmartZoneHeaderViewHolder(View itemView) {
            super(itemView);

            // Reuses the onboarding header layout with the summary text, adds top padding equal to
            // the horizontal margin and hides the secondary label.
            TextView headerText = (TextView) itemView.findViewById(R.id.onboarding_lite_zone_selection);
            headerText.setText(R.string.zone_summary_header);
            headerText.setPadding(0, (int) itemView.getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);
            itemView.findViewById(R.id.onboarding_smart_header_label).setVisibility(View.GONE);
        }
    }

    private static class SmartZoneFooterViewHolder extends RecyclerView.ViewHolder {
        SmartZoneFooterViewHolder(View itemView) {
            super(itemView);
        }

    }

    private class SmartZoneCellViewHolder extends RecyclerView.ViewHolder {
        private CellView mCellView;
        private TextView mZoneName;
        private Switch mSmartSwitch;

        SmartZoneCellViewHolder(View itemView) {
            super(itemView);
            mCellView = (CellView) itemView.findViewById(R.id.onboarding_zone_smart_cell);
            mZoneName = (TextView) itemView.findViewById(R.id.onboarding_zone_smart_name);
            mSmartSwitch = (Switch) itemView.findViewById(R.id.onboarding_zone_smart_switch);
            // The cell layout carries a switch that this list does not show.
            mSmartSwitch.setVisibility(View.GONE);
        }

        public void onBindView(Zone zone, boolean checked, boolean setUp, final int position) {
            int station;

            if (zone == null) {
                // With no zone object the adapter position stands in as the station number.
                station = position;
                mZoneName.setText(R.string.zone_lite_setup);
            } else {
                station = zone.getStation();
                mZoneName.setText(zone.getName());
            }

            // Copied into a final local so the anonymous listener can capture it; the listener is
            // set again on every bind because holders are recycled across positions.
            final int i = station;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnZoneSetupClickedListener.onZoneSetupClicked(i);
                }
            });

            mCellView.setContentText("" + station);

            if (setUp) {
                // Green marks a zone set up for lite; otherwise the background is cleared to
                // transparent.
                mCellView.setContentBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.green_button_background));
            } else {
                mCellView.setContentBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
            }
        }

        private void launchSmartDetail(int station) {
            if (Model.getInstance().hasActiveTimer()) {
                Model.getInstance().getActiveTimer().getZone(station).setSmart(true);
            }
            Intent intent = new Intent(itemView.getContext(), ZoneDetailActivity.class);
            intent.putExtra("zone station", station);
            intent.putExtra("zone smart", true);
            itemView.getContext().startActivity(intent);
        }
    }
}
