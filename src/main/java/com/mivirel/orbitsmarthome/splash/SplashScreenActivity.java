/*
 * Starts the app on a progress screen and decides where to go next, with a retry button as the
 * only way forward when loading fails. onCreate wires the retry button to route and calls route
 * once. Each route call resets the screen and starts the registration service, then either leaves
 * at once or waits for the model's load callback. startNext opens the chosen screen and finishes
 * this one, so Back does not return here.
 */
package com.mivirel.orbitsmarthome.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.notification.RegistrationIntentService;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;

/**
 * The launcher. Shows a "Connecting" screen while it routes: a user who is not logged in goes to
 * onboarding; a logged-in user's things are loaded, then Home, or onboarding's timer-naming step when
 * the server has no timer for the user.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private View mRetryButton;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProgress = findViewById(R.id.splash_progress);
        mRetryButton = findViewById(R.id.splash_retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                route();
            }
        });
        route();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenActivityManager.getInstance().appExit();
    }

    private void route() {
        // Resets the screen so a retry shows progress again until the load answers.
        mRetryButton.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        // Started on every attempt, retries included, before the login check.
        startService(new Intent(this, RegistrationIntentService.class));
        if (!Model.getInstance().isUserLoggedIn(this)) {
            startNext(OnboardingActivity.class);
            return;
        }
        Model.getInstance().loadAllTheActiveThings(this, new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                // The callback may arrive after this activity has closed; then nothing is started.
                if (isFinishing()) {
                    return;
                }
                // A successful load still needs an active timer; success without one falls to the
                // error checks below, and a null error passes through them to the retry button.
                if (success && Model.getInstance().hasActiveTimer()) {
                    startNext(HomeActivity.class);
                } else if (Model.NO_TIMERS_ERROR.equals(error)) {
                    startNext(OnboardingActivity.class);
                } else if (Model.UNABLE_TO_LOGIN.equals(error)) {
                    Model.getInstance().logout(SplashScreenActivity.this);
                    startNext(OnboardingActivity.class);
                } else {
                    // Any other error, null included, stops here and waits for the user to press
                    // Retry.
                    mProgress.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void startNext(Class<?> activity) {
        startActivity(new Intent(this, activity));
        finish();
    }
}
