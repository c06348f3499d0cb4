/*
 * Checks the path on first launch. After AppTests.freshInstall, SplashScreenActivity must start
 * OnboardingActivity and finish itself. The onboarding screen, built from that same intent, must
 * then show both the create-account button and the log-in button.
 */
package com.mivirel.orbitsmarthome.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void freshInstallReachesTheSignUpOrLogInChoice() {
        AppTests.freshInstall();
        // setup() runs create, start and resume. The launch request is only recorded by the
        // shadow, so the next intent is read from it.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Building from next carries over any extras the splash put on the intent.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // Idling the main looper runs posted work, such as fragment commits, before the buttons
        // are looked up.
        ShadowLooper.idleMainLooper();
        Button create = onboarding.findViewById(R.id.create_account_route_button);
        Button login = onboarding.findViewById(R.id.login_route_button);
        assertNotNull(create);
        assertNotNull(login);
        // isShown is true only when the view and all of its ancestors are visible.
        assertTrue(create.isShown() && login.isShown());
    }
}
