/*
 * Click handler that opens the regular zone setup screen, passing whether onboarding was started
 * to add a new timer as the "setup timer" extra, then finishes the onboarding activity.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Intent;
import android.view.View;

import com.mivirel.orbitsmarthome.onboarding.setup.OnboardingZoneSetupActivity;

class ZoneSetupClickListener implements View.OnClickListener {

    final OnboardingActivity activity;

    ZoneSetupClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, OnboardingZoneSetupActivity.class);
        intent.putExtra("setup timer", activity.isAddingNewTimer());
        activity.startActivity(intent);
        activity.finish();
    }
}
