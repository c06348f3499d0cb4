/*
 * Runs zone setup after pairing as one activity, holding a station picker pager and a frame for
 * step fragments. Next saves the selected stations as zones through Model.updateTimer, and only on
 * success pushes LiteZoneSummaryFragment. Its done callback pushes WaterRestrictionsFragment,
 * whose completion finishes the activity. Both steps go on the back stack, so back returns through
 * them, and a back-stack listener shows the picker only while no step is open. Timer state is read
 * from and written to Model's active timer, not kept here.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.settings.WaterRestrictionsFragment;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Zone setup after pairing a timer: the user picks the stations in use, sets up each zone's smart
 * watering, then sets the watering restrictions. With "setup timer" set (a timer added from inside
 * the app) it returns to the caller, otherwise it starts the home screen.
 */
public class OnboardingZoneSetupActivity extends AppCompatActivity implements
        ZoneSetupPagerAdapter.OnStationCountChangedListener,
        LiteZoneSummaryFragment.OnZoneSetupClickedListener,
        WaterRestrictionsFragment.OnWateringRestrictionsSetListener,
        View.OnClickListener {

    /**
     * The tags double as back-stack names and stop the same step from being added twice.
     */
    private static final String RESTRICTIONS_FRAGMENT_TAG = "water restrictio";
    private static final String ZONE_SUMMARY_FRAGMENT_TAG = "zone summary key";

    /**
     * Holds the picker's selected stations, which saveZones reads back.
     */
    private ZoneSetupPagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_zone_setup);

        Toolbar toolbar = findViewById(R.id.onboarding_zone_setup_toolbar);
        toolbar.setTitle(R.string.onboarding_zone_setup_toolbar);
        toolbar.setNavigationOnClickListener(this);

        // Stations that already have a zone start selected.
        List<Integer> selected = new ArrayList<>();
        // Without an active timer the picker starts empty, so Next starts disabled.
        if (Model.getInstance().hasActiveTimer()) {
            for (Zone zone : Model.getInstance().getActiveTimer().getZones()) {
                selected.add(zone.getStation());
            }
        }
        mAdapter = new ZoneSetupPagerAdapter(this, selected);
        ((ViewPager) findViewById(R.id.onboarding_zone_setup_pager)).setAdapter(mAdapter);

        View next = findViewById(R.id.onboarding_zone_setup_next);
        next.setOnClickListener(this);
        // Next is enabled only while at least one station is selected; onStationCountChanged keeps
        // it in step after this.
        next.setEnabled(!selected.isEmpty());

        // The picker is part of this layout, so it is hidden while a step fragment covers it.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // INVISIBLE keeps the picker's layout space while it is hidden.
                findViewById(R.id.onboarding_zone_setup_picker).setVisibility(
                        fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onStationCountChanged(boolean isEmpty) {
        // Called by the adapter whenever the selection changes size.
        findViewById(R.id.onboarding_zone_setup_next).setEnabled(!isEmpty);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.onboarding_zone_setup_next) {
            saveZones();
        } else {
            // Toolbar navigation
            onBackPressed();
        }
    }

    /**
     * Gives the timer one zone per selected station, keeping zones that already exist, and saves
     * it before the smart setup step opens.
     */
    private void saveZones() {
        final BaseTimer timer = Model.getInstance().getActiveTimer();
        if (timer == null || mAdapter.getStations().isEmpty()) {
            return;
        }
        List<Zone> zones = new ArrayList<>();
        for (int station : mAdapter.getStations()) {
            Zone zone = timer.getZone(station);
            // A station not yet on the timer gets a new Zone, named from zone_name_default with
            // the station number.
            zones.add(zone != null ? zone : new Zone(station, getString(R.string.zone_name_default, station)));
        }
        // The list replaces the timer's zones, so a station left unselected loses its zone.
        timer.setZones(zones);

        Model.getInstance().updateTimer(timer, new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                // The request can finish after the activity is gone; the callback then does
                // nothing.
                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    showSmartSetup();
                } else if (errorMessage != null && errorMessage.length() != 0) {
                    Toast.makeText(OnboardingZoneSetupActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showSmartSetup() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skips a second push when the summary is already showing, for example after two
        // successful saves.
        if (fragmentManager.findFragmentByTag(ZONE_SUMMARY_FRAGMENT_TAG) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.onboarding_zone_setup_frame, LiteZoneSummaryFragment.newInstance(), ZONE_SUMMARY_FRAGMENT_TAG);
            ft.addToBackStack(ZONE_SUMMARY_FRAGMENT_TAG);
            // commitAllowingStateLoss lets this run from the network callback even after the
            // activity state has been saved.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the zone's smart watering attributes; ZoneDetailActivity saves the timer on leaving.
     */
    @Override
    public void onZoneSetupClicked(int station) {
        Zone zone = Model.getInstance().hasActiveTimer() ? Model.getInstance().getActiveTimer().getZone(station) : null;
        if (zone != null) {
            // The flag is set on the model's zone object before the detail screen opens; a station
            // with no zone opens nothing.
            zone.setSmart(true);
            Intent intent = new Intent(this, ZoneDetailActivity.class);
            // The extras are keyed by plain strings, which ZoneDetailActivity must read under the
            // same names.
            intent.putExtra("zone station", station);
            intent.putExtra("zone smart", true);
            startActivity(intent);
        }
    }

    @Override
    public void onDoneWithSetupClicked() {
        // Uses the active timer's id as it is at the moment of the click.
        showRestrictions(Model.getInstance().getActiveTimerId());
    }

    private void showRestrictions(String timerId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(RESTRICTIONS_FRAGMENT_TAG) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.onboarding_zone_setup_frame, WaterRestrictionsFragment.newInstance(timerId, true), RESTRICTIONS_FRAGMENT_TAG);
            ft.addToBackStack(RESTRICTIONS_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onWateringRestrictionsSet() {
        // A timer added from inside the app returns to the home screen already on the back stack.
        if (!getIntent().getBooleanExtra(Model.SETUP_TIMER_AGAIN_KEY, false)) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        // finish runs in both branches, so this activity closes either way.
        finish();
    }
}
