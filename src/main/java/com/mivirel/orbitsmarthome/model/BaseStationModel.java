package com.mivirel.orbitsmarthome.model;

import android.support.annotation.StringDef;

import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The kinds of timer (base station) the server knows, as sent in a device's "type" field.
 */
public final class BaseStationModel {

    /**
     * A timer's type: a connected sprinkler timer or a lite timer. Checked by lint only.
     */
    @StringDef({NetworkConstants.TIMER_TYPE, NetworkConstants.Lite_Timer_TYPE_SPECIFICATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BaseStationModelType {}
}
