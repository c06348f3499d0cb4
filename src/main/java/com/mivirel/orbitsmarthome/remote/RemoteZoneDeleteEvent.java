/*
 * Carries the station number of a zone removed from the lineup to EventBus subscribers.
 */
package com.mivirel.orbitsmarthome.remote;

class RemoteZoneDeleteEvent {

    private int mZoneStation;
    RemoteZoneDeleteEvent(int zoneStation) {
        mZoneStation = zoneStation;
    }

    int getZoneStation() {
        return mZoneStation;
    }
}
