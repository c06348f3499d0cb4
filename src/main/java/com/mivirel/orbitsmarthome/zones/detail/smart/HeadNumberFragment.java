/*
 * Shows and edits the sprinkler head count of one zone of the active timer, and offers a manual
 * test run with a stop action in its toolbar. onCreate looks the zone up by the station number
 * passed through newInstance, and onCreateView builds the subtitle, menu listener and count
 * controls only when that lookup succeeded. The increase and decrease cells change mHeadNumber and
 * write it straight into the zone, keeping it between 0 and 99. While the timer is manually
 * watering just this station, a main-thread runnable rewrites the stop item's title with the
 * remaining time until it reaches zero.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerStatus;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.dialogs.TimeSliderDialogFragment;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.lang.ref.WeakReference;

public class HeadNumberFragment extends Fragment implements View.OnClickListener {
    /**
     * Key for the station number in the arguments bundle; newInstance writes it and onCreate reads
     * it back with the same key.
     */
    private static final String ARG_ZONE_STATION = "zone station";

    private Zone mZone;
    /**
     * Local copy of the zone's sprinkler count, set in onCreateView and written back to the zone
     * on every change, so both stay equal.
     */
    private int mHeadNumber;

    /**
     * The station goes into the arguments bundle rather than a field, so onCreate can read it
     * again when the fragment is recreated.
     */
    public static HeadNumberFragment newInstance(int station) {
        HeadNumberFragment fragment = new HeadNumberFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ZONE_STATION, station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            int station = args.getInt(ARG_ZONE_STATION);
            // Any runtime failure here, such as a null active timer, is only logged and leaves
            // mZone null, so onCreateView sets up just the toolbar title and menu.
            try {
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_head_number, container, false);
        Toolbar headNumberToolbar = (Toolbar) rootView.findViewById(R.id.head_number_toolbar);
        headNumberToolbar.setNavigationOnClickListener(this);
        headNumberToolbar.setTitle(R.string.zone_head_number);
        headNumberToolbar.inflateMenu(R.menu.menu_head_number);
        Menu toolbarMenu = headNumberToolbar.getMenu();

        if (mZone != null) {
            headNumberToolbar.setSubtitle(mZone.getName());

            Model mModel = Model.getInstance();

            // The test item is swapped for stop whenever the timer is manually watering, but the
            // countdown starts only when the current program runs this station alone.
            if (mModel.isTimerManuallyWatering() && mModel.getActiveTimer() != null) {
                // A lite timer reports no current program.
                Program currentProgram = mModel.getActiveTimer() instanceof Timer ? ((Timer) mModel.getActiveTimer()).getCurrentProgram() : null;

                if (currentProgram != null && currentProgram.isStationOnlyRuntime(mZone.getStation())) {
                    startCountdownTimer(toolbarMenu);
                }

                toolbarMenu.findItem(R.id.action_zone_test).setVisible(false);
                toolbarMenu.findItem(R.id.action_zone_stop).setVisible(true).setTitle(R.string.stop);
            }

            headNumberToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    View rootView = getView();

                    // When the view is already gone the click falls through and is reported as
                    // unhandled by returning false.
                    if (rootView != null) {
                        switch (item.getItemId()) {
                            case R.id.action_zone_stop:
                                final Toolbar headNumberToolbar = (Toolbar) rootView.findViewById(R.id.head_number_toolbar);
                                if (headNumberToolbar != null) {
                                    final Menu toolbarMenu = headNumberToolbar.getMenu();
                                    item.setVisible(false);
                                    toolbarMenu.findItem(R.id.action_zone_test).setVisible(true);
                                    // The test item is shown again so watering can be restarted.
                                    Model.getInstance().stopWatering();
                                    return true;
                                }
                                break;
                            case R.id.action_zone_test:
                                // With no active timer the click is consumed but no dialog opens.
                                if (!Model.getInstance().hasActiveTimer()) {
                                    return true;
                                }
                                // The duration picker is seeded with a ZoneDurationItem for this
                                // zone and the number 5; the two flags are interpreted by
                                // TimeSliderDialogFragment.
                                TimeSliderDialogFragment zoneDurationFragment = TimeSliderDialogFragment.newInstance(new ZoneDurationItem(mZone, 5), true, false);
                                zoneDurationFragment.show(getFragmentManager(), "duration picker");
                                return true;
                        }
                    }
                    return false;
                }
            });

            mHeadNumber = mZone.getSprinklerCount();

            // A negative stored count is clamped to 0 and written back, so the zone and the shown
            // count agree before any edit.
            if (mHeadNumber < 0) {
                mHeadNumber = 0;
                mZone.setSprinklerCount(mHeadNumber);
            }

            TextView headNumberTextView = (TextView) rootView.findViewById(R.id.head_number_count);
            headNumberTextView.setText(String.format(getString(R.string.zone_head_number_count), mHeadNumber));
            TextView headerQuestion = (TextView) rootView.findViewById(R.id.head_number_header_question);
            // The question text embeds a station label built from zone_detail_info and the zone's
            // station number.
            headerQuestion.setText(String.format(getString(R.string.zone_head_number_header_question), String.format(getString(R.string.zone_detail_info), mZone.getStation())));

            CellView mIncreaseButton = (CellView) rootView.findViewById(R.id.head_number_increase_cell_view);
            mIncreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseHeadCount();
                }
            });

            CellView mDecreaseButton = (CellView) rootView.findViewById(R.id.head_number_decrease_cell_view);
            mDecreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseHeadCount();
                }
            });
        }
        return rootView;
    }

    // Refreshes the stop item's title with the station's remaining time once per second
    private void startCountdownTimer(Menu menu) {
        // The weak reference does not hold the menu item strongly; once it is cleared the runnable
        // stops updating and stops reposting itself.
        final WeakReference<MenuItem> stop = new WeakReference<>(menu.findItem(R.id.action_zone_stop));
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // These checks run on every tick; if any fails the runnable is not posted again
                // and the countdown ends silently.
                if (getActivity() != null && !getActivity().isDestroyed() && !isDetached() && Model.getInstance().hasActiveTimer() && Model.getInstance().getActiveTimer() instanceof Timer) {
                    TimerStatus mTimerStatus = ((Timer) Model.getInstance().getActiveTimer()).getTimerStatus();
                    int secondsLeft = mTimerStatus.getCurrentStationTimeLeft();

                    if (stop.get() != null) {
                        if (secondsLeft > 0) {
                            // Minutes and seconds are split from the seconds left, e.g. 125 gives
                            // 2 and 5, and the next tick is posted one second later.
                            stop.get().setTitle(getString(R.string.stop_and_countdown, secondsLeft / 60, secondsLeft % 60));
                            handler.postDelayed(this, 1_000);
                        } else {
                            // At zero or below the title returns to plain Stop and no further tick
                            // is posted.
                            stop.get().setTitle(R.string.stop);
                        }
                    }
                }
            }
        }, 1_000);
    }

    /**
     * Listener for the increase cell; at 99 clicks do nothing. Relies on mZone being non-null,
     * which holds because the cell is only wired when the zone was found.
     */
    public void increaseHeadCount() {
        if (mHeadNumber < 99) {
            mHeadNumber++;
            mZone.setSprinklerCount(mHeadNumber);

            View rootView = getView();
            if (rootView != null) {
                TextView headNumberTextView = (TextView) rootView.findViewById(R.id.head_number_count);
                headNumberTextView.setText(String.format(getString(R.string.zone_head_number_count), mHeadNumber));
            }
        }
    }

    /**
     * Listener for the decrease cell; at 0 clicks do nothing, so the count never goes negative
     * from here.
     */
    public void decreaseHeadCount() {
        if (mHeadNumber > 0) {
            mHeadNumber--;
            mZone.setSprinklerCount(mHeadNumber);

            View rootView = getView();
            if (rootView != null) {
                TextView headNumberTextView = (TextView) rootView.findViewById(R.id.head_number_count);
                headNumberTextView.setText(String.format(getString(R.string.zone_head_number_count), mHeadNumber));
            }
        }
    }

    /**
     * Registered as the toolbar navigation listener, so the navigation icon acts like the back
     * button.
     */
    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }
}
