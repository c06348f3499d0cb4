/*
 * Click handler that ends onboarding: it opens the home screen first unless the activity was
 * started to add a new timer, then it always finishes the onboarding activity.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Intent;
import android.view.View;

import com.mivirel.orbitsmarthome.home.HomeActivity;

class HomeButtonClickListener implements View.OnClickListener {

    final OnboardingActivity activity;

    HomeButtonClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isAddingNewTimer()) {
            Intent intent = new Intent(activity, HomeActivity.class);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
