/*
 * Checks where the splash screen sends a user who is already logged in after a restart, based on
 * whether the account has a timer. Each test makes its data through Model callbacks and waits on
 * their flags. It then calls AppTests.coldStart and builds SplashScreenActivity. Last, it asks
 * AppTests.next for the activity class it expects to be started.
 */
package com.mivirel.orbitsmarthome.splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void loggedInUserWithATimerReachesHome() {
        AppTests.freshInstall();
        // Each async call has its own flag: index 0 for the user and index 1 for the timer.
        boolean[] done = new boolean[2];
        // createUser takes the application context wrapped in a WeakReference, along with email,
        // password and first and last name.
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), "start@example.com", "password1", "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("user created", () -> done[0]);
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(3);
        Model.getInstance().createTimer(timer, (success, error) -> done[1] = success);
        AppTests.waitUntil("timer created", () -> done[1]);

        // coldStart comes only after both creates have reported success, so the splash routes on
        // an account that already has a timer.
        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomeActivity home = AppTests.next(splash, HomeActivity.class);
        assertTrue(Model.getInstance().hasActiveTimer());
        assertTrue(!home.isFinishing());
    }

    @Test
    public void loggedInUserWithoutATimerReachesTimerNaming() {
        AppTests.freshInstall();
        boolean[] done = new boolean[1];
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), "naming@example.com", "password1", "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("user created", () -> done[0]);

        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        OnboardingActivity onboarding = AppTests.next(splash, OnboardingActivity.class);
        // The naming step can appear after the splash has handed over, so the test waits until the
        // fragment tagged "name" is visible.
        AppTests.waitUntil("the timer-naming step", () -> {
            Fragment name = onboarding.getSupportFragmentManager().findFragmentByTag("name");
            return name != null && name.isVisible();
        });
        // The fragment tagged "route" must exist, or this line throws NullPointerException, and it
        // must not be visible.
        assertFalse(onboarding.getSupportFragmentManager().findFragmentByTag("route").isVisible());
        assertFalse(Model.getInstance().hasActiveTimer());
    }
}
