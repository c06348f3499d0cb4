/*
 * Backs a RecyclerView of zone-and-duration lineup items, kept in a private list and matched by
 * station number. Taps on a row become EventBus events. The delete control posts
 * RemoteZoneDeleteEvent with the zone's station, which RemoteZoneFragment handles, and a plain tap
 * posts RemoteZoneSelectedEvent with the position and item. The package-private mutators keep the
 * list and the row notifications in step.
 */
package com.mivirel.orbitsmarthome.remote;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.ZoneDurationViewHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RemoteZoneLineupAdapter extends RecyclerView.Adapter<ZoneDurationViewHolder> {

    private List<ZoneDurationItem> mLineup;
    private boolean mIsRemoteControl;

    /**
     * The incoming list is copied into a new ArrayList, so later adds or removes on the caller's
     * list do not change the adapter; null gives an empty lineup.
     */
    RemoteZoneLineupAdapter(List<ZoneDurationItem> list, boolean isRemoteControl) {
        super();
        mIsRemoteControl = isRemoteControl;
        if(list != null) {
            mLineup = new ArrayList<>(list);
        } else {
            mLineup = new ArrayList<>();
        }
    }

    @Override
    public ZoneDurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_remote_lineup_cell, parent, false);
        ZoneDurationViewHolder vh = new ZoneDurationViewHolder(view, mIsRemoteControl);

        vh.setOnItemClickListener(new ZoneDurationViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(int zonePosition, boolean isDeleteClicked, Context c) {
                // Positions outside the current list are ignored.
                if (zonePosition >= 0 && zonePosition < mLineup.size()) {
                    if(isDeleteClicked) {
                        EventBus.getDefault().post(new RemoteZoneDeleteEvent(mLineup.get(zonePosition).zone.getStation()));
                    } else {
                        // In remote-control mode a selection is dropped while the timer is
                        // manually watering; outside that mode it is always posted.
                        if (!mIsRemoteControl || !Model.getInstance().isTimerManuallyWatering()) {
                            EventBus.getDefault().post(new RemoteZoneSelectedEvent(zonePosition, mLineup.get(zonePosition)));
                        }
                    }
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ZoneDurationViewHolder holder, int position) {
        holder.onBindView(mLineup.get(position));
    }

    /**
     * Payloads are ignored, so each partial bind rebinds the whole row.
     */
    @Override
    public void onBindViewHolder(ZoneDurationViewHolder holder, int position, List<Object> payloads) {
        holder.onBindView(mLineup.get(position));
    }

    @Override
    public int getItemCount() {
        return mLineup.size();
    }

    void clearLineup() {
        // The size is captured before clearing so the removal notice covers every former row.
        int sz = mLineup.size();
        mLineup.clear();
        notifyItemRangeRemoved(0, sz);
    }

    /**
     * The argument is compared with station numbers, not list positions. Only the first match is
     * removed, and a station that is not present changes nothing.
     */
    void removeLineupItem(int zonePosition) {
        for(int i = 0; i < mLineup.size(); i++) {
            if(mLineup.get(i).zone.getStation() == zonePosition) {
                mLineup.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * If the item's station is already listed, only its duration is copied over. Otherwise, with
     * inOrder true, it is inserted before the first larger station: station 6 among stations 2, 5,
     * 9 lands at index 2. It is appended when no larger station exists or when inOrder is false.
     */
    void updateLineupItem(ZoneDurationItem item, boolean inOrder) {
        boolean existingEntry = false;
        for(ZoneDurationItem zdi : mLineup) {
            if(zdi.zone.getStation() == item.zone.getStation()) {
                existingEntry = true;
                zdi.duration = item.duration;
                notifyItemChanged(mLineup.indexOf(zdi));
                break;
            }
        }
        if(!existingEntry) {
            if(inOrder) {
                for(int i = 0; i < mLineup.size(); i++) {
                    if(mLineup.get(i).zone.getStation() > item.zone.getStation()) {
                        mLineup.add(i, item);
                        notifyItemInserted(i);
                        return;
                    }
                }
            }
            mLineup.add(item);
            notifyItemInserted(mLineup.size() - 1);
        }
    }

    public boolean containsZone(int zoneNumber) {
        boolean ret = false;
        for(ZoneDurationItem zdi : mLineup) {
            if(zdi.zone.getStation() == zoneNumber) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it are not
     * announced to the RecyclerView.
     */
    public List<ZoneDurationItem> getLineup() {
        return mLineup;
    }
}
