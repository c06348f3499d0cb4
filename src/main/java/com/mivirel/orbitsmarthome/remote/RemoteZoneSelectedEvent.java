/*
 * Carries a tapped lineup row's adapter position and its ZoneDurationItem from
 * RemoteZoneLineupAdapter to EventBus subscribers.
 */
package com.mivirel.orbitsmarthome.remote;

import com.mivirel.orbitsmarthome.model.ZoneDurationItem;

class RemoteZoneSelectedEvent {
    private int mLineupPosition;
    private ZoneDurationItem mZoneItem;

    /**
     * The position is the row index in the adapter's lineup at the moment of the tap.
     */
    RemoteZoneSelectedEvent(int lineupPosition, ZoneDurationItem zoneItem) {
        mLineupPosition = lineupPosition;
        mZoneItem = zoneItem;
    }

    public int getLineupPosition() {
        return mLineupPosition;
    }

    ZoneDurationItem getZoneLineupItem() {
        return mZoneItem;
    }
}
