/*
 * Goes from a re-paired timer into zone setup and checks that only the stations picked become
 * zones, saved in station order, before the flow ends on the home screen. The click listener is
 * called directly to leave onboarding, so the zone setup activity it starts is taken from the
 * recorded intents. Then the test walks the pager's station picker, the zone summary list with a
 * zone detail screen, and the water restrictions step.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.onboarding.setup.OnboardingZoneSetupActivity;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneSetupTest {

    @Test
    public void pickedStationsBecomeZonesSetUpOneByOneThenHome() throws Exception {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("zone-setup@example.com");
        Timer timer = Phone.knownTimer("AABBCC003301");
        OnboardingActivity onboarding = Phone.start(Model.PAIR_TIMER_AGAIN_KEY);

        // The listener is called with a null view, so this only works while it does not read the
        // view it is given.
        new ZoneSetupClickListener(onboarding).onClick(null);
        assertTrue(onboarding.isFinishing());
        OnboardingZoneSetupActivity setup = AppTests.next(onboarding, OnboardingZoneSetupActivity.class);
        ViewPager pager = setup.findViewById(R.id.onboarding_zone_setup_pager);
        Phone.waitUntil("the station picker", () -> pager.getChildCount() > 0);
        // Children 0 and 2 of the first page are picked; the saved zones later have stations 1 and
        // 3, so child i stands for station i + 1 here.
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        page.getChildAt(0).performClick();
        page.getChildAt(2).performClick();
        AppTests.click(setup, R.id.onboarding_zone_setup_next);

        // More than three children are required so that getChildAt(3) below exists.
        Phone.waitUntil("the zone list", () -> setup.findViewById(R.id.zone_summary_recycler) != null
                && ((RecyclerView) setup.findViewById(R.id.zone_summary_recycler)).getChildCount() > 3);
        ((RecyclerView) setup.findViewById(R.id.zone_summary_recycler)).getChildAt(3).performClick();
        // Robolectric only records started activities, so the detail screen is built by hand from
        // the recorded intent.
        Intent detail = shadowOf(setup).getNextStartedActivity();
        assertEquals(ZoneDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row at child index 3 must open the detail screen with extra "zone station" equal to
        // 3; the default of 0 would make this fail if the extra is missing.
        assertEquals(3, detail.getIntExtra("zone station", 0));
        ZoneDetailActivity zone = Robolectric.buildActivity(ZoneDetailActivity.class, detail).setup().get();
        assertNotNull(zone.findViewById(R.id.smart_attr_recycler));

        AppTests.click(setup, R.id.next_button);
        Phone.waitUntil("the restrictions", () -> setup.findViewById(R.id.water_restrictions_check) != null);
        AppTests.click(setup, R.id.water_restrictions_check);
        // The restrictions check finishes setup, and the next recorded start must be HomeActivity.
        Phone.waitUntil("home", setup::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        JSONArray saved = api.device(timer.getId()).getJSONArray("zones");
        // Two zones saved, in ascending station order, matching the two stations picked on the
        // first page.
        assertEquals(2, saved.length());
        assertEquals(1, saved.getJSONObject(0).getInt("station"));
        assertEquals(3, saved.getJSONObject(1).getInt("station"));
    }
}
