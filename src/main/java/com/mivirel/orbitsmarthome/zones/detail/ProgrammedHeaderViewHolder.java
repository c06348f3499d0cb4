/*
 * Holds a header row of the zone program list and binds no data.
 */
package com.mivirel.orbitsmarthome.zones.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class ProgrammedHeaderViewHolder extends RecyclerView.ViewHolder {
    ProgrammedHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
