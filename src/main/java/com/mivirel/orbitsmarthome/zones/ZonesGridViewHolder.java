package com.mivirel.orbitsmarthome.zones;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.CellLayout;
import com.mivirel.orbitsmarthome.shared.views.CellView;

/**
 * The {@link RecyclerView} view holder for each card in the grid.
 */
class ZonesGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * A custom interface to make it easier to manage transitioning to control activities.
     */
    interface OnZoneClickListener {

        /**
         * Zone item click event
         *
         * @param station the station that was clicked
         * @param id      the id of the view that was clicked
         * @param context the context of the click
         */
        void onZoneClick(int station, int id, Context context);
    }

    // The cell view that does the heavy lifting for the view holder
    private CellView mCellView;
    /**
     * Overlay cell that shows the add button on empty slots and the delete button on zones in edit
     * mode.
     */
    private CellView mSetupCell;
    private CellLayout mLayout;
    private View mWarningView;
    private OnZoneClickListener mZoneClickListener;
    /**
     * Kept from the last bind so onClick can tell slot positions from list positions.
     */
    private boolean mInEdit;
    /**
     * The zone from the last bind, so a late image load can tell if the holder was reused.
     */
    private Zone mBoundZone;

    ZonesGridViewHolder(View itemView, OnZoneClickListener clickListener) {
        super(itemView);

        // Let's grab the views that will be used for the holder and set them up
        mLayout = itemView.findViewById(R.id.view_holder_zone_container);
        mWarningView = itemView.findViewById(R.id.view_holder_zone_setup_warning);
        mCellView = itemView.findViewById(R.id.view_holder_zone_cell);
        mSetupCell = itemView.findViewById(R.id.view_holder_zone_setup_cell);

        // Set the listener to attach later
        mZoneClickListener = clickListener;
    }

    /**
     * zone is null for an empty slot; zoneCount is the number of cells used to decide if this one
     * sits alone on the last row.
     */
    public void onBindView(Zone zone, int zoneCount, boolean inEdit) {

        // Copy whether or not we are in setup mode
        mInEdit = inEdit;
        mBoundZone = zone;

        // Grab the context for retrieving things like drawables
        // and other view resources
        Context context = itemView.getContext();

        // Well attach a generic listener to the setup card
        mSetupCell.setOnClickListener(this);

        // First, we assume that no zone exists at this position,
        // and this could be a blank position or one used for setup.
        if (zone == null) {
            // Empty slots are numbered by position, so position 2 shows "3".
            mWarningView.setVisibility(View.INVISIBLE);

            mCellView.setContentText(String.valueOf(getAdapterPosition() + 1));
            mCellView.setLabelText("");
            mCellView.setContentBitmap(null);
            // Empty slots cannot open a zone; only the setup cell reacts.
            mCellView.setClickable(false);

            mSetupCell.setVisibility(View.VISIBLE);
            mSetupCell.setContentDrawable(ContextCompat.getDrawable(context, R.drawable.add_button_small));
            mSetupCell.setContentBackgroundColor(ContextCompat.getColor(context, R.color.green_button_background));

        } else { // In this case, we have a valid zone

            // First, let's check for any overwatering
            // warnings for this particular zone.
            if (zone.isOverWatering()) {
                mWarningView.setVisibility(View.VISIBLE);
            } else {
                mWarningView.setVisibility(View.INVISIBLE);
            }

            // Now, let's show the delete button
            // if we are in editing mode.
            if (mInEdit) {
                mSetupCell.setVisibility(View.VISIBLE);
                mSetupCell.setContentDrawable(ContextCompat.getDrawable(context, R.drawable.cancel_x_large));
                mSetupCell.setContentBackgroundColor(ContextCompat.getColor(context, R.color.red_button_background));
            } else {
                // Outside edit mode the delete overlay is removed from layout and its drawable
                // dropped.
                mSetupCell.setVisibility(View.GONE);
                mSetupCell.setContentDrawable(null);
            }

            // Let's fill in our labels and our image.
            mCellView.setContentText(String.valueOf(zone.getStation()));
            mCellView.setLabelText(zone.getName());
            Bitmap bitmap = zone.getImage();
            if (bitmap != null) {
                mCellView.setContentBitmap(bitmap);
            } else if (zone.getImageUrl() != null) {
                // Loaded asynchronously; because holders are reused, the result is dropped if the
                // cell has since been rebound to another zone.
                final Zone loadingZone = zone;
                Ion.with(mCellView.getContext())
                        .load(zone.getImageUrl())
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (mBoundZone != loadingZone) {
                                    return;
                                }
                                mCellView.setContentBitmap(result);
                                mCellView.invalidate();
                            }
                        });
            } else {
                mCellView.setContentBitmap(null);
            }

            // Let's set it so that the user can launch a control activity
            mCellView.setClickable(true);
            mCellView.setOnClickListener(this);
        }

        // Now lets attempt to scale this view to be
        // visible when we are on its own row.
        if (getAdapterPosition() == zoneCount - 1 && zoneCount % 2 != 0) {
            // A lone last cell in an odd count, such as position 4 of 5, gets half the row count
            // to match its double width.
            mLayout.setRowCount(0.5f);
        } else {
            mLayout.setRowCount(1.0f);
        }
    }

    /**
     * Both the zone cell and the setup cell route here; the view id tells the adapter which one
     * was tapped.
     */
    @Override
    public void onClick(View v) {
        // If we have a valid custom click listener,
        // then we can actually resolve the station
        // we clicked on, and the view that was triggered.
        if (mZoneClickListener != null) {

            // If we are set up for a station
            // that isnt actually saved, we can fall back on
            // the blank adapter position.
            int station = getAdapterPosition() + 1;

            // If we are not editing the list
            // we will need to retrieve the adapter position and
            // resolve it to the station number instead.
            if (!mInEdit && Model.getInstance().getTimerCount() > 0) {
                // Outside edit mode positions follow the zone list, so position 0 maps to the
                // first zone's station rather than station 1.
                BaseTimer currentTimer = Model.getInstance().getActiveTimer();

                // Let's find the station number based on adapter position.
                station = currentTimer.getZones().get(station - 1).getStation();
            }

            mZoneClickListener.onZoneClick(station, v.getId(), itemView.getContext());
        }
    }
}
