package com.mivirel.orbitsmarthome.zones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;

/**
 * {@link Fragment} subclass for displaying a grid of irrigation zones.
 */
public class ZonesFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Bundle key for the edit flag, written in onSaveInstanceState and read back on recreation.
     */
    private static final String IN_EDIT_MODE_KEY = "in edit mode";

    private boolean mInEditMode = false;

    /**
     * A static factory method to create this fragment.
     *
     * @return a new instance of {@link ZonesFragment}
     */
    public static ZonesFragment newInstance() {
        ZonesFragment fragment = new ZonesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here as well as in onCreateView keeps the flag right even if the view is
        // rebuilt without a new onCreate.
        if (savedInstanceState != null) {
            mInEditMode = savedInstanceState.getBoolean(IN_EDIT_MODE_KEY, mInEditMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mInEditMode = savedInstanceState.getBoolean(IN_EDIT_MODE_KEY, mInEditMode);
        }

        View head = inflater.inflate(R.layout.fragment_zones, container, false);

        Toolbar toolbar = head.findViewById(R.id.zones_toolbar);
        toolbar.inflateMenu(R.menu.menu_zones);
        toolbar.setNavigationIcon(R.drawable.toolbar_zone);
        toolbar.setTitle(R.string.title_zones);

        toolbar.setOnMenuItemClickListener(this);

        RecyclerView recyclerView = head.findViewById(R.id.zones_recycler);

        recyclerView.setLayoutManager(getLayoutManager());
        // The adapter is built in normal mode, so the saved edit state must be pushed into it
        // straight after.
        recyclerView.setAdapter(new ZonesRecyclerAdapter((HomeActivity) getActivity()));
        ((ZonesRecyclerAdapter) recyclerView.getAdapter()).setInSetup(mInEditMode);

        return head;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IN_EDIT_MODE_KEY, mInEditMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Grid contents come from the shared Model, which other activities may change while this
        // one is paused.
        if (getView() != null) {

            // Ensure that we are always refreshing our list if a different activity has
            // caused a change in our state.
            RecyclerView recyclerView = getView().findViewById(R.id.zones_recycler);
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * @return a two-column grid layout manager in which an odd last item spans both columns
     */
    private RecyclerView.LayoutManager getLayoutManager() {

        // Two columns; the span lookup below lets an odd last item fill a whole row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // A failure reading the active timer is only logged and treated as zero zones.
                BaseTimer timer = null;
                int count = 0;

                try {
                    timer = Model.getInstance().getActiveTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (timer != null) {
                    count = timer.getZones().size();
                }
                // In edit mode the grid shows every possible slot, so the slot count replaces the
                // zone count.
                if (mInEditMode) {
                    count = Model.getInstance().getMaxZoneCount();
                }

                // With 5 items, position 4 spans 2 columns while positions 0 to 3 span 1; an even
                // count never widens anything.
                return position == count - 1 && count % 2 != 0 ? 2 : 1;
            }
        });

        return gridLayoutManager;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        Menu menu = null;
        View root = getView();

        if (root != null) {
            Toolbar toolbar = root.findViewById(R.id.zones_toolbar);
            menu = toolbar.getMenu();
        }

        // First, let's see if we've hit the setup menu item.
        // If so, switch to in-setup mode. Hide the setup item,
        // and show the done item.
        if (id == R.id.action_zones_setup) {
            // Menu toggling and the mode switch only happen while a view exists, yet the click
            // still counts as handled.
            if (menu != null) {
                item.setVisible(false);
                menu.findItem(R.id.action_zones_done).setVisible(true);

                startSetup();
            }
            handled = true;
        } else if (id == R.id.action_zones_done) { // else if we've hit the done button, let's
            if (menu != null) { // leave in-setup. Hide the done item and show the setup item.
                item.setVisible(false);
                menu.findItem(R.id.action_zones_setup).setVisible(true);

                // Push the active timer's state once setup is finished.
                Model model = Model.getInstance();
                // The timer is pushed only when at least one timer exists, with no result
                // callback.
                if (Model.getInstance().getTimerCount() > 0) {
                    model.updateTimer(model.getActiveTimer(), null);
                }

                finishSetup();
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Inform the recycler view that we are in setup mode.
     */
    private void startSetup() {
        mInEditMode = true;

        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.zones_recycler);
            ((ZonesRecyclerAdapter) recyclerView.getAdapter()).setInSetup(true);
        }
    }

    /**
     * Inform the recycler view that we have left setup mode.
     */
    private void finishSetup() {
        mInEditMode = false;

        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.zones_recycler);
            ((ZonesRecyclerAdapter) recyclerView.getAdapter()).setInSetup(false);
        }
    }

    /**
     * Called when the user leaves this screen; if editing, it restores the menu items and leaves
     * setup mode without pushing the timer.
     */
    public void updateNavigatedAway() {

        if (mInEditMode) {
            View view = getView();
            if (view != null) {
                Menu menu = ((Toolbar) view.findViewById(R.id.zones_toolbar)).getMenu();
                if (menu != null) {
                    menu.findItem(R.id.action_zones_setup).setVisible(true);
                    menu.findItem(R.id.action_zones_done).setVisible(false);
                }
            }

            finishSetup();
        }
    }
}
