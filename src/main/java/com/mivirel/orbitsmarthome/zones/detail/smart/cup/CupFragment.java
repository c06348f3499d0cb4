/*
 * Shows the catch cups of one zone of the active timer in a three-column grid, and stores a volume
 * picked in an editor back onto that zone. The zone is looked up once in onCreate from the station
 * number in the arguments. onCreateView builds the toolbar, and it builds the menu and the adapter
 * only when that lookup succeeded. A cup tap adds a CupEditFragment on top of this screen. The
 * editor's callback writes the new volume into the zone's volume array, sets the array back on the
 * zone and tells the adapter which cup changed.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;

/**
 * Catch-cup screen: instructions and the zone's cups. A cup opens CupEditFragment, whose picked
 * volume is stored on the zone; Edit shows the delete buttons.
 */
public class CupFragment extends Fragment implements CupOverviewRecyclerAdapter.OnCupEditClickedListener {
    /**
     * Arguments key under which newInstance stores the station number and onCreate reads it back.
     */
    private static final String ARG_ZONE_STATION = "zone station";
    /**
     * Serves both as the editor's fragment tag and as its back-stack entry name, so onCupClicked
     * can find an editor that is already open, and back pops exactly that transaction.
     */
    private static final String CUP_EDIT_TAG = "cup_edit";
    private static final int COLUMN_COUNT = 3;

    private Zone mZone;
    private CupOverviewRecyclerAdapter mAdapter;

    public static CupFragment newInstance(int station) {
        CupFragment fragment = new CupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ZONE_STATION, station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mZone also stays null, with the same result as a failed lookup.
        Bundle args = getArguments();
        if (args != null) {
            // A missing timer or zone leaves mZone null, and the screen shows only its toolbar.
            try {
                mZone = Model.getInstance().getActiveTimer().getZone(args.getInt(ARG_ZONE_STATION));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cup_overview, container, false);

        final Toolbar toolbar = root.findViewById(R.id.cup_toolbar);
        toolbar.setTitle(R.string.zone_catch_cups);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes through the activity's own handling instead of this
                // fragment removing itself.
                getActivity().onBackPressed();
            }
        });

        // The menu, its listener and the adapter exist only when there is a zone. setEditing and
        // onCupClicked can be reached only through them, so they use mAdapter and mZone without
        // null checks.
        if (mZone != null) {
            toolbar.setSubtitle(mZone.getName());
            toolbar.inflateMenu(R.menu.menu_cup_overview);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Edit and Done swap places. Any other item returns false so the click is
                    // passed on.
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            setEditing(toolbar.getMenu(), true);
                            return true;
                        case R.id.action_done:
                            setEditing(toolbar.getMenu(), false);
                            return true;
                    }
                    return false;
                }
            });

            // The adapter gets the zone, this fragment as its cup-tap listener, the volume label
            // string and Model's transition name.
            mAdapter = new CupOverviewRecyclerAdapter(mZone, this,
                    getString(R.string.smart_watering_catch_cups_volume), Model.TRANSITION_CUP_VIEW);
            RecyclerView recycler = root.findViewById(R.id.cup_recycler);
            recycler.setLayoutManager(new GridLayoutManager(getActivity(), COLUMN_COUNT));
            recycler.setAdapter(mAdapter);
        }

        return root;
    }

    private void setEditing(Menu menu, boolean editing) {
        // Exactly one of Edit and Done is visible at a time, so the menu always shows the action
        // that leaves the current mode.
        menu.findItem(R.id.action_edit).setVisible(!editing);
        menu.findItem(R.id.action_done).setVisible(editing);
        mAdapter.setIsEditing(editing);
    }

    @Override
    public void onCupClicked(int position, View v) {
        FragmentManager manager = getFragmentManager();
        // A double tap must not stack two editors.
        if (manager == null || manager.findFragmentByTag(CUP_EDIT_TAG) != null) {
            return;
        }

        // The tapped adapter position is handed to the editor as the cup's index, together with
        // the zone's station.
        CupEditFragment fragment = CupEditFragment.newInstance(mZone.getStation(), position);
        fragment.setOnVolumePickedListener(new CupEditFragment.OnVolumePickedListener() {
            @Override
            public void onPicked(int volume, int catchCupIndex) {
                // getCatchCupVolumes returns a copy, so the changed array is stored back.
                int[] volumes = mZone.getCatchCupVolumes();
                // When the zone has no volume array, or the index is at or past the array's end,
                // nothing is stored and the list is not told.
                if (volumes != null && catchCupIndex < volumes.length) {
                    volumes[catchCupIndex] = volume;
                    mZone.setCatchCupVolumes(volumes);
                    // The adapter is told only after the zone holds the new array, so a redraw
                    // reads the stored value.
                    mAdapter.onPicked(catchCupIndex);
                }
            }
        });

        FragmentTransaction transaction = manager.beginTransaction();
        // The editor slides up from the bottom on entry and slides back down when popped. The
        // zeros mean this screen gets no exit or re-entry animation.
        transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        // add, not replace, keeps this screen and its state alive underneath the editor.
        transaction.add(R.id.fragment_frame, fragment, CUP_EDIT_TAG);
        // Back then removes only the editor and returns to this grid.
        transaction.addToBackStack(CUP_EDIT_TAG);
        transaction.commit();
    }
}
