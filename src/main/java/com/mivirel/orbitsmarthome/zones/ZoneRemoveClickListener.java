package com.mivirel.orbitsmarthome.zones;

import android.view.View;

import com.mivirel.orbitsmarthome.model.Model;

/**
 * A click listener for removing a zone from Model
 */
class ZoneRemoveClickListener implements View.OnClickListener {

    /**
     * index is the adapter position refreshed after removal and is passed separately from station.
     */
    final ZonesRecyclerAdapter adapter;
    final int station;
    final int index;

    ZoneRemoveClickListener(ZonesRecyclerAdapter adapter, int station, int index) {
        this.adapter = adapter;
        this.station = station;
        this.index = index;
    }

    @Override
    public void onClick(View v) {

        // Remove the zone at the given station from the active timer.
        Model.getInstance().removeActiveTimerZone(station);

        // Now let's update the deleted zone
        adapter.notifyItemChanged(index);
    }
}
