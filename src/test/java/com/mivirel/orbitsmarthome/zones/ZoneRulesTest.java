/*
 * Checks Zone's catch-cup arithmetic with its bad-rate and bad-uniformity flags, its two setup
 * checks, and how LiteTimer orders, merges, removes and serializes zones. Each test builds plain
 * model objects and calls them directly, so the tests share no state and need no order.
 */
package com.mivirel.orbitsmarthome.zones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The zone rules the Zones tab and the zone detail screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ZoneRulesTest {

    /**
     * With no cups the varargs array is empty, not null, so the untested case below passes null
     * itself.
     */
    private static Zone zone(String sprinklerType, int runTime, int... cups) {
        Zone zone = new Zone(1, "Lawn");
        zone.setSprinklerType(sprinklerType);
        zone.setCatchCupRunTime(runTime);
        zone.setCatchCupVolumes(cups);
        return zone;
    }

    @Test
    public void catchCupApplicationRateAndDistributionUniformity() {
        // average 9 mL in 10 minutes; the lowest quarter (2 and 4) averages 3, a third of the average
        Zone spray = zone("spray", 10, 16, 2, 14, 4, 12, 6, 10, 8);
        // The rate is the mean cup volume times 3.66 over the run time times 16.25: 9 × 3.66 / (10
        // × 16.25) = 32.94 / 162.5 ≈ 0.203.
        assertEquals(9 * 3.66 / (10 * 16.25), spray.getApplicationRate(), 1e-9);
        // Uniformity is the lowest-quarter mean over the overall mean as a whole percent: 3 / 9 ≈
        // 0.333 gives 33.
        assertEquals(33, spray.getCupDistributionUniformity());
        assertTrue(spray.hasBadApplicationRate());
        assertTrue(spray.hasBadDistributionUniformity());
        // The stored cups keep their given order, so finding the lowest quarter must not sort this
        // array in place.
        assertArrayEquals(new int[]{16, 2, 14, 4, 12, 6, 10, 8}, spray.getCatchCupVolumes());

        // five even cups: 0.90 in/hr is enough for a rotor; the lowest quarter rounds up to two cups
        Zone rotor = zone("rotor", 5, 20, 20, 20, 20, 20);
        assertEquals(20 * 3.66 / (5 * 16.25), rotor.getApplicationRate(), 1e-9);
        assertEquals(100, rotor.getCupDistributionUniformity());
        assertFalse(rotor.hasBadApplicationRate());
        assertFalse(rotor.hasBadDistributionUniformity());
        Zone drip = zone("drip", 10, 10, 30, 30, 30);
        // The drip mean is 25, so the rate is 25 × 3.66 / (10 × 16.25) ≈ 0.563, which is flagged
        // for drip while 0.901 passes for a rotor; the single lowest cup of four, 10, over 25
        // gives 40.
        assertTrue(drip.hasBadApplicationRate());
        assertEquals(40, drip.getCupDistributionUniformity());

        // without a run time or cups there is no rate to judge, and nothing uneven
        Zone untested = zone(null, 0);
        untested.setCatchCupVolumes(null);
        assertEquals(0.0, untested.getApplicationRate(), 0);
        // A zero rate is still flagged as bad.
        assertTrue(untested.hasBadApplicationRate());
        assertEquals(100, untested.getCupDistributionUniformity());
        // All-zero cups have a zero mean; the result is 100 rather than a division by zero.
        assertEquals(100, zone(null, 5, 0, 0, 0).getCupDistributionUniformity());
    }

    @Test
    public void setupIsCompleteWithSoilPlantAndHeadType() {
        Zone zone = new Zone(2, "Beds");
        assertFalse(zone.isSetupForLite());
        zone.setSoilType("clay");
        zone.setLandscapeType("trees");
        assertFalse(zone.isSetupForLite());
        // An empty sprinkler type counts as unset, just as null does.
        zone.setSprinklerType("");
        assertFalse(zone.isSetupForLite());
        zone.setSprinklerType("drip");
        assertTrue(zone.isSetupForLite());

        Zone smart = new Zone(3, "Shrubs");
        smart.setCatchCupVolumes(new int[]{5});
        // Cups alone, with no soil type, still count as a first-time smart setup.
        assertTrue(smart.isFirstTimeSmartSetup());
        smart.setSoilType("loam");
        assertFalse(smart.isFirstTimeSmartSetup());
        smart.setCatchCupVolumes(new int[0]);
        // With soil set, an empty cup array makes it first-time again, so either a missing soil
        // type or no cups is enough.
        assertTrue(smart.isFirstTimeSmartSetup());
    }

    @Test
    public void zonesAreAddedInStationOrderAndRemovedByStation() {
        LiteTimer timer = new LiteTimer();
        timer.setStationCount(4);
        Zone first = new Zone(1, "Lawn");
        first.setSoilType("clay");
        timer.addZone(first);
        timer.addZone(new Zone(4, "Back"));
        timer.addZone(new Zone(3, "Side"));
        // Added as 1, 4, 3, the zones come back as 1, 3, 4, sorted by station.
        assertEquals("Lawn Side Back", names(timer));

        // an existing station is updated in place and keeps what the new zone leaves unset
        timer.addZone(new Zone(1, "Front"));
        assertSame(first, timer.getZone(1));
        assertEquals("Front", first.getName());
        assertEquals("clay", first.getSoilType());

        timer.removeZone(3);
        // Station 2 was never added, so removing it changes nothing.
        timer.removeZone(2);
        assertEquals("Front Back", names(timer));
        assertEquals(null, timer.getZone(3));
        // The string compare depends on key order, which Android's JSONObject keeps as inserted;
        // soil_type appears only on the zone that has one.
        assertEquals("[{\"name\":\"Front\",\"station\":1,\"smart_watering_enabled\":false,\"catch_cup_run_time\":0,\"soil_type\":\"clay\"},"
                + "{\"name\":\"Back\",\"station\":4,\"smart_watering_enabled\":false,\"catch_cup_run_time\":0}]",
                timer.getJSON().optJSONObject("device").optJSONArray("zones").toString());
    }

    /**
     * Joins names with single spaces in getZones order, so the strings above check order as well
     * as membership.
     */
    private static String names(LiteTimer timer) {
        StringBuilder s = new StringBuilder();
        for (Zone zone : timer.getZones()) {
            s.append(s.length() > 0 ? " " : "").append(zone.getName());
        }
        return s.toString();
    }
}
