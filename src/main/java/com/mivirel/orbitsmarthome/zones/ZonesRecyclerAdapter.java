package com.mivirel.orbitsmarthome.zones;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a {@link Model}'s zones in a recycler view.
 */
public class ZonesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ZonesGridViewHolder.OnZoneClickListener {

    /**
     * GRID cells show zones or slots; BLANK is the single filler cell always placed last.
     */
    private static final int GRID = 0;
    private static final int BLANK = 1;

    /**
     * Weak so the adapter does not keep the home activity alive.
     */
    private WeakReference<HomeActivity> mActivityHolder;

    private boolean mInSetup;
    private int mDeleteStation = -1;

    ZonesRecyclerAdapter(HomeActivity activity) {
        mActivityHolder = new WeakReference<>(activity);
        // Ids come from station numbers or positions in getItemId.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {

        // If we are looking at the very last position
        // in the grid, then we should be returning a
        // view holder that is used for filling space.
        if (position == getItemCount() - 1) {
            // The last position is always the filler, whatever the mode.
            return BLANK;
        }

        return GRID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case GRID: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_holder_zone_cell_layout, parent, false);
                holder = new ZonesGridViewHolder(view, this);
                break;
            }
            case BLANK: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_holder_zone_blank, parent, false);
                holder = new ZonesGridViewHolder(view, this);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The filler position and the no-timer case are left unbound.
        if (position != getItemCount() - 1 && Model.getInstance().getTimerCount() > 0) {
            Zone zone = null;
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();
            int count = zones.size();
            // In setup, position n shows station n+1 whether or not that zone exists, so empty
            // slots bind to null.
            if (mInSetup) {
                count = Model.getInstance().getMaxZoneCount();
                for (Zone currentZone : zones) {
                    if (currentZone.getStation() == position + 1) {
                        zone = currentZone;
                        break;
                    }
                }
            } else {
                // Outside setup positions index straight into the zone list.
                zone = zones.get(position);
            }
            ((ZonesGridViewHolder) holder).onBindView(zone, count, mInSetup);
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the zone or slot count to make room for the filler.
        return mInSetup ? Model.getInstance().getMaxZoneCount() + 1 : getZones().size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The filler gets -1.
        long id = -1;

        if (position != getItemCount() - 1) {
            Model model = Model.getInstance();
            if (!mInSetup && model.getTimerCount() > 0) {
                // Station minus one, so a zone keeps the same id in both modes, where the id is
                // the slot position.
                id = model.getActiveTimer().getZones().get(position).getStation() - 1;
            } else {
                id = position;
            }
        }

        return id;
    }

    /**
     * Any runtime failure or missing timer yields an empty list, so the count drops to just the
     * filler.
     */
    private List<Zone> getZones() {
        List<Zone> zones;
        try {
            BaseTimer timer = Model.getInstance().getActiveTimer();
            zones = timer == null ? new ArrayList<Zone>() : timer.getZones();
        } catch (RuntimeException re) {
            zones = new ArrayList<>();
        }
        return zones;
    }

    void setInSetup(boolean inSetup) {
        mInSetup = inSetup;
        // Item count and all bindings depend on the mode, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public void onZoneClick(int station, int id, Context context) {
        switch (id) {
            case R.id.view_holder_zone_cell:
                launchZoneDetailActivity(context, station);
                break;
            case R.id.view_holder_zone_setup_cell:

                // If we have data available with which to work with,
                // lets see if we can reference a zone that is associated
                // with the clicked adapter position.
                if (mInSetup) {

                    // First, let's grab a model reference
                    // so we can see what the status of the zone would be.
                    Model model = Model.getInstance();
                    // Tapping an existing zone removes it locally; tapping an empty slot creates a
                    // zone at that station.
                    if (model.doesZoneExist(station)) {
                        // If we did find a backing zone, let's
                        // remove the zone at the given station.
                        mDeleteStation = station;
                        deleteZone(station, context);
                    } else {
                        // If we did not find a backing zone at this position,
                        // let's go ahead and add one to the station.

                        // We will apply this to the model and then update
                        // the timer with the new zones.
                        if (model.hasActiveTimer()) {
                            BaseTimer activeTimer = model.getActiveTimer();
                            // The new zone is added locally first and shown at once; the server
                            // update follows.
                            activeTimer.addZone(new Zone(station, ""));

                            Model.getInstance().updateTimer(activeTimer, new Model.ModelNetworkCallback() {
                                @Override
                                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                                    // On failure the local addition is not rolled back here; the
                                    // list is refreshed and the landscape data reloaded instead.
                                    if (!success) {
                                        notifyDataSetChanged();

                                        Model activeModel = Model.getInstance();
                                        if (activeModel.hasActiveTimer()) {
                                            activeModel.loadLandscapeDescription(activeModel.getActiveTimer().getId(), null);
                                        }
                                    }

                                    // Always resync so we get the latest version
                                    Model.getInstance().loadPrograms(null);
                                }
                            });

                            // Lets notify the adapter that we have changed this
                            // item, as we have just updated it with new station info.
                            notifyItemChanged(station - 1);
                        }
                    }
                }
                break;
        }
    }

    private void launchZoneDetailActivity(Context context, int station) {
        Intent intent = new Intent(context, ZoneDetailActivity.class);
        intent.putExtra("zone station", station);

        context.startActivity(intent);
    }

    /**
     * Call this when the user approves the operation to actually delete a station.
     */
    public void onDeleteZone() {

        // Only act if a station was queued for deletion.
        if (mDeleteStation != -1 && Model.getInstance().hasActiveTimer()) {

            // Grab the timer that was visible,
            // and check to see if any of our zones
            // are still listed.
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();

            // The removal only runs if the queued station is still among the active timer's zones.
            for (int i = 0; i < zones.size(); i++) {
                Zone zone = zones.get(i);

                // Found the zone that is to be deleted.
                // Let's go ahead and delete it!
                if (zone.getStation() == mDeleteStation) {
                    Model.getInstance().removeActiveTimerZone(mDeleteStation);

                    // Now let's update the deleted zone
                    notifyItemChanged(mDeleteStation - 1);
                    break;
                }
            }
        }
    }

    /**
     * Deletes the zone.
     */
    private void deleteZone(final int station, Context context) {
        // In setup the adapter position of station n is n-1.
        deleteZone(station, station - 1, context);
    }

    private void deleteZone(final int station, final int index, Context context) {
        Model model = Model.getInstance();
        model.removeLiteActiveTimerZone(station);

        notifyItemChanged(index);
    }

    /**
     * Lollipop transition for entering an activity with a shared cell element.
     *
     * @param context the context of this view
     * @param intent  the intent to launch the activity
     * @param view    the view that we are being launched from
     */
    @TargetApi(21)
    private void startActivityLollipop(Context context, Intent intent, View view) {
        // The name must match the one used for the shared element in the started activity.
        view.setTransitionName("cell");
        context.startActivity(
                intent,
                ActivityOptions.makeSceneTransitionAnimation(
                        (Activity) context,
                        view,
                        "cell"
                ).toBundle()
        );
    }
}
