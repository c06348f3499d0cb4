package com.mivirel.orbitsmarthome.model;

/**
 * Helper class to keep track of the duration for each zone and to compare each item for notifying
 * changed datasets.
 */
public class ZoneDurationItem {
    /**
     * The fields are public and mutable. equals reads them live, so changing them alters equality.
     */
    public Zone zone;
    public int duration;

    public ZoneDurationItem(Zone zone, int duration) {
        this.zone = zone;
        this.duration = duration;
    }

    /**
     * Compares two zone duration items for equivalency. To be considered equal, the two zones must
     * have equal duration time and refer to the same zone, using station id for comparison.
     *
     * @param object Object to compare.
     * @return True if object is a ZoneDurationItem and the duration and zone station are the same.
     */
    @Override
    public boolean equals(Object object) {
        // Unlike Zone.equals, the name is ignored. The station plus the duration decide equality,
        // and a null zone would throw here.
        if (!(object instanceof ZoneDurationItem)) {
            return false;
        }

        ZoneDurationItem otherItem = (ZoneDurationItem) object;
        return otherItem.duration == duration &&
                otherItem.zone.getStation() == zone.getStation();
    }
}
