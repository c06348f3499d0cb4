/*
 * Shows the user's timers in a RecyclerView, with a toolbar menu and an expandable floating action
 * menu for adding devices. On resume it asks the shared Model to allow and reopen its web socket
 * and reload timers, then tells the adapter to sync with the model's timers. Watering events from
 * the Model refresh single rows, using the model's timer index as the adapter position. The
 * toolbar moves the adapter in and out of selection mode, and the map item builds a list of timer
 * IDs (the selected ones or all of them) for a DevicesMapFragment. That fragment is shown through
 * the host activity, which must implement SettingsFragment.OnShowSettingsOptionListener.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.shared.OrbitHelpFragment;

import java.util.ArrayList;

public class DevicesFragment extends Fragment implements
    View.OnClickListener,
    Model.WateringEventWatcher,
    Toolbar.OnMenuItemClickListener,
    DevicesRecyclerAdapter.OnRequestShowHelpListener,
    SearchView.OnQueryTextListener,
    FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
    DevicesRecyclerAdapter.OnSelectedTimerCountChangedListener
{

    /**
     * Set in onAttach from the host context, which runs before onCreateView, so it is already
     * non-null when it is handed to the adapter there.
     */
    private SettingsFragment.OnShowSettingsOptionListener mShowSettingsOptionListener;
    /**
     * Bundle key under which onSaveInstanceState stores the active timer's ID for onCreateView to
     * read back on recreation.
     */
    private static final String CURRENT_DEVICE_ID = "current_device";
    /**
     * Used both as the fragment tag and as the back-stack name of the help pane, so Back removes
     * the pane again.
     */
    private static final String DEVICE_HELP_FRAGMENT_TAG = "device_help_fragment_tag";

    private DevicesRecyclerAdapter mDevicesRecyclerAdapter;

    private FloatingActionsMenu mDevicesFab;
    private MenuItem mMapAllItem;

    /**
     * Written by the map item. In selection mode with timers chosen it holds a copy of the
     * selected IDs. In selection mode with none chosen it holds an empty list, and outside
     * selection mode it is null.
     */
    private ArrayList<String> mSelectedTimerIDs;


    private static final int fabScaleNone = 0;
    private static final int fabScaleFull = 1;
    private static final int fabAnimationDuration = 75; // Animation duration for the expand FAB menu


    /**
     * Loaded in onCreateView and played on the dimming background behind the FAB menu as the menu
     * expands and collapses.
     */
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    public static DevicesFragment newInstance() {

        DevicesFragment result = new DevicesFragment();

        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and removed in onDestroy, not with the view,
        // so onWateringEvent can arrive while there is no view and has to check getView().
        Model.getInstance().addWateringEventWatcher(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast with a RuntimeException naming the context when the host does not
            // implement the listener, instead of failing later at first use.
            mShowSettingsOptionListener = (SettingsFragment.OnShowSettingsOptionListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement " +
                    SettingsFragment.OnShowSettingsOptionListener.class.getSimpleName()+ ".");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Model.getInstance().removeWateringEventWatcher(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pairTimer calls disconnectWebSocketUntilFurtherNotice before opening onboarding. On
        // return this call comes first, then the reconnect and the timer reload.
        Model.getInstance().okayWebSocketCanConnectAgain();
        Model.getInstance().connectWebSocket(null, true);
        Model.getInstance().reloadTimers(null);

        // The adapter is null between onDestroyView and the next onCreateView, so it is only
        // synced while a view exists.
        if (mDevicesRecyclerAdapter!= null) mDevicesRecyclerAdapter.updateToModelTimers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_settings_devices, container, false);

        Toolbar toolbar = (Toolbar) result.findViewById(R.id.settings_devices_toolbar);

        toolbar.setTitle(R.string.settings_devices_locations);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setOnMenuItemClickListener(this);


        RecyclerView devicesRecycler = (RecyclerView) result.findViewById(R.id.devices_recycler);
        devicesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the host listener so its rows can open settings screens themselves.
        mDevicesRecyclerAdapter = new DevicesRecyclerAdapter(mShowSettingsOptionListener);
        mDevicesRecyclerAdapter.setShowHelpListener(this);
        mDevicesRecyclerAdapter.setTimerCountChangedListener(this);
        devicesRecycler.setAdapter(mDevicesRecyclerAdapter);

        toolbar.inflateMenu(R.menu.menu_help);
        // Kept so its title can switch between map-all and map-selected as the selection changes.
        mMapAllItem = toolbar.getMenu().findItem(R.id.item_map_all);

        mDevicesFab = (FloatingActionsMenu) result.findViewById(R.id.devices_fab);
        mDevicesFab.setOnFloatingActionsMenuUpdateListener(this);
        result.findViewById(R.id.add_device_normal).setOnClickListener(this);
        result.findViewById(R.id.add_device_code).setOnClickListener(this);
        // Tapping the dimmed background behind the expanded menu goes to onClick, which collapses
        // the menu.
        result.findViewById(R.id.fab_background_layout).setOnClickListener(this);
        mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        // Only runs on recreation. It compares the saved ID with the model's current active timer,
        // ignoring case.
        if (savedInstanceState != null) {
            String deviceId = savedInstanceState.getString(CURRENT_DEVICE_ID);
            BaseTimer activeTimer = Model.getInstance().hasActiveTimer() ? Model.getInstance().getActiveTimer() : null;
            if (activeTimer !=null && !activeTimer.getId().equalsIgnoreCase(deviceId)) {
                Model.getInstance().setActiveTimerId(getActivity(), activeTimer.getId());
            }
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references bound to the destroyed view. The menu callbacks that use
        // mMapAllItem and mDevicesFab rely on a live view.
        mDevicesRecyclerAdapter = null;
        mMapAllItem = null;
        mDevicesFab = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BaseTimer activeTimer = Model.getInstance().hasActiveTimer() ? Model.getInstance().getActiveTimer() : null;
        if (activeTimer != null) outState.putString(CURRENT_DEVICE_ID, activeTimer.getId());
    }

    @Override
    public void onClick(View view) {
        // Handles the two FAB items, the background, and the toolbar navigation button. The
        // navigation button matches no case, so it falls to default and acts as Back.
        switch (view.getId()) {
            // Collapses the menu first so it is not left expanded when the user returns from
            // onboarding.
            case R.id.add_device_normal:
                collapseMenu();
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.putExtra("nearby", true);
                intent.putExtra("new timer", true);
                startActivity(intent);
                break;
            // Casts the host activity directly rather than using the cached listener; onAttach
            // already guarantees the cast succeeds.
            case R.id.add_device_code:
                collapseMenu();
                ((SettingsFragment.OnShowSettingsOptionListener) getActivity()).onShowSettings(
                        10,
                        null,
                        0);
                break;
            case R.id.devices_fab:
            case R.id.fab_background_layout:
                collapseMenu();
                break;
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    private void collapseMenu(){
        if (getView() != null) {
            // Looks the menu up in the live view rather than using mDevicesFab, and the getView()
            // check ignores clicks that arrive after the view is torn down.
            FloatingActionsMenu fabMenu = (FloatingActionsMenu) getView().findViewById(R.id.devices_fab);
            fabMenu.collapse();
        }
    }

    @Override
    public void onWateringEvent(String timerId, boolean completed) {
        // The row position comes from the model's ordering. A negative index means the model does
        // not know the timer, and the event is ignored.
        int position = Model.getInstance().getTimerIndex(timerId);
        if (position >= 0 && getView() != null) {
            RecyclerView devicesRecycler = (RecyclerView) getView().findViewById(R.id.devices_recycler);
            devicesRecycler.getAdapter().notifyItemChanged(position);
        }
    }

    private void pairTimer()
    {
        Activity mainActivity = getActivity();
        // Returns silently when the fragment has no activity, for example after it is detached.
        if(mainActivity == null)return;

        // Stops the web socket before onboarding; onResume allows it again when the user comes
        // back.
        Model.getInstance().disconnectWebSocketUntilFurtherNotice();
        Intent intent = new Intent(mainActivity, OnboardingActivity.class);
        intent.putExtra("pair timer", true);
        mainActivity.startActivity(intent);
    }
    /**
     * Refreshes every row whose timer ID equals deviceId exactly (case matters). It keeps scanning
     * after a match, so duplicates all refresh, and it skips null timers. It returns early if the
     * activity is gone or destroyed, the fragment is detached, or the recycler is not in the
     * activity's layout.
     */
    public void invalidateList(String deviceId)
    {
        Activity ourActivity = getActivity();
        if (ourActivity ==null || ourActivity.isDestroyed() ||this.isDetached()) return;
        RecyclerView recycler = (RecyclerView) ourActivity.findViewById(R.id.devices_recycler);
        if (recycler == null) return;
        Model model = Model.getInstance();
        int timerCount = model.getTimerCount();
        for(int i = 0; i < timerCount; i++)
        {
            BaseTimer timer = model.getTimerByPosition(i);
            if(timer == null) continue;
            if(timer.getId().equals(deviceId))
               recycler.getAdapter().notifyItemChanged(i);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;

        // Items it handles return true; any other item returns false so other handlers may take
        // it.
        switch (menuItem.getItemId())
        {
            case R.id.action_devices_pair:
                pairTimer();
                result = true;
                break;
            case R.id.help_icon_item:
                result = true;
                onRequestShowHelp();
                break;
            case R.id.item_map_nearby:
                result = true;
                break;
            case R.id.item_map_all:
                if (mShowSettingsOptionListener != null) {
                    ArrayList<String> mappedTimerIDs;
                    // With 2 timers selected in selection mode, the map gets those 2 IDs. With 0
                    // selected, or outside selection mode, the map gets every timer in the model.
                    if (mDevicesRecyclerAdapter.isInSelectionMode() && mDevicesRecyclerAdapter.getSelectedTimerCount() > 0) {
                        // Selection Mode with Timers selected
                        mappedTimerIDs = new ArrayList<>(mDevicesRecyclerAdapter.getSelectedTimerIDs());
                        mSelectedTimerIDs = mappedTimerIDs;
                    } else {
                        // All Timer Mapping
                        mappedTimerIDs = new ArrayList<>();
                        for (BaseTimer timer : Model.getInstance().getAllTimers()) {
                            mappedTimerIDs.add(timer.getId());
                        }
                        mSelectedTimerIDs = mDevicesRecyclerAdapter.isInSelectionMode() ?
                                new ArrayList<String>() : null; // make a new array if we are in selection mode, null if we aren't
                    }
                    // Copies of the ID list go into the map fragment's arguments, so later changes
                    // to the selection do not alter the map shown.
                    DevicesMapFragment devicesMapFragment = DevicesMapFragment.newInstance(mappedTimerIDs);
                    mShowSettingsOptionListener.showSettingsFragment(devicesMapFragment);
                }
                result = true;
                break;
            case R.id.item_toggle_selection_mode:
                // Hides the FAB menu while selecting. Leaving selection mode restores both menu
                // titles and shows the FAB menu again.
                if (mDevicesRecyclerAdapter.isInSelectionMode()) {
                    mDevicesRecyclerAdapter.endSelectionMode();
                    menuItem.setTitle(R.string.menu_map_selection);
                    mMapAllItem.setTitle(R.string.menu_map_all);
                    mDevicesFab.setVisibility(View.VISIBLE);
                } else {
                    mDevicesRecyclerAdapter.startSelectionMode();
                    menuItem.setTitle(R.string.cancel);
                    mDevicesFab.setVisibility(View.GONE);
                }
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onRequestShowHelp() {
        // The help pane is added on top of the existing content in its frame, using the same slide
        // animations for entering, leaving and back-stack pops.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        ft.add(R.id.device_settings_help_icon_frame,
                OrbitHelpFragment.newInstance("http://help.example/multiple-devices/"),
            DEVICE_HELP_FRAGMENT_TAG);
        ft.addToBackStack(DEVICE_HELP_FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Guards against query callbacks that arrive after the view or the activity is gone.
        if (getView() != null && !isDetached() && getActivity() != null && !getActivity().isDestroyed()) {
            // The query is lower-cased before filtering, and the list scrolls to the top so the
            // first match is visible. Returning false leaves SearchView's default handling in
            // place.
            RecyclerView devicesRecycler = (RecyclerView) getView().findViewById(R.id.devices_recycler);
            ((DevicesRecyclerAdapter) devicesRecycler.getAdapter()).filterCountries(newText.toLowerCase());
            devicesRecycler.scrollToPosition(0);
        }
        return false;
    }

    /**
     * Reveals the two add-device buttons and fades in the background that catches outside taps.
     */
    @Override
    public void onMenuExpanded() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.add_device_normal).setVisibility(View.VISIBLE);
            view.findViewById(R.id.add_device_code).setVisibility(View.VISIBLE);
            View fadeout = view.findViewById(R.id.fab_background_layout);
            fadeout.setVisibility(View.VISIBLE);
            fadeout.startAnimation(mFadeInAnimation);
        }
    }

    @Override
    public void onMenuCollapsed() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.add_device_normal).setVisibility(View.GONE);
            view.findViewById(R.id.add_device_code).setVisibility(View.GONE);
            View fadeout = view.findViewById(R.id.fab_background_layout);
            fadeout.startAnimation(mFadeOutAnimation);
            fadeout.setVisibility(View.GONE);
        }
    }

    /**
     * Only retitles in selection mode. For example, a count of 3 shows map-selected and a count of
     * 0 reverts to map-all; outside selection mode the title is left alone.
     */
    @Override
    public void onSelectedTimerCountChanged(int selectedTimerCount) {
        // Selection Mode with Timers selected
        if (mDevicesRecyclerAdapter.isInSelectionMode()) {
            if (selectedTimerCount > 0) {
                mMapAllItem.setTitle(R.string.menu_map_selected);
            } else {
                // Selection Mode with no Timers selected
                mMapAllItem.setTitle(R.string.menu_map_all);
            }
        }
    }

    /**
     * Scroll listener class that will toggle the visibility of the FAB
     */
    private abstract class FabControlScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Starts true, so the first non-idle scroll state triggers onHide. handleVisibility acts
         * only on a change, so dragging followed by settling calls onHide once, and onShow runs
         * once when the list goes idle.
         */
        private boolean mControlsVisible = true;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    handleVisibility(true);
                    break;
                default:
                    handleVisibility(false);
                    break;
            }
        }

        private void handleVisibility(boolean makeVisible) {
            if (mControlsVisible != makeVisible) {
                mControlsVisible = makeVisible;
                if (makeVisible) {
                    onShow();
                } else {
                    onHide();
                }
            }
        }

        abstract public void onShow();
        abstract public void onHide();
    }
}
