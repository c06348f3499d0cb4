/*
 * Drives the account screen from start to finish. A new user with one timer is created through
 * Model, the app is cold-started from the splash screen into Home, and the account entry is
 * reached by touching the tab bar. The test checks three things: edited names reach ApiServer when
 * the screen is left with Back, the password dialog keeps Done disabled until both fields match,
 * and logging out empties the stored preferences and lands on onboarding. The last step logs in
 * with the new password, so the test passes only if the change was saved. The user and timer must
 * exist before the cold start, and openAccount needs Home's views laid out.
 */
package com.mivirel.orbitsmarthome.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;

/** The account screen reached from Home's Settings tab, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Both Model calls answer through callbacks, so each slot of done is polled with waitUntil
     * before the next step. The user and timer exist before coldStart, so the splash screen built
     * afterwards starts with them in place.
     */
    private static HomeActivity homeOfANewUser(String email) {
        boolean[] done = new boolean[2];
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), email, "garden12", "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("user created", () -> done[0]);
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(2);
        Model.getInstance().createTimer(timer, (success, error) -> done[1] = success);
        AppTests.waitUntil("timer created", () -> done[1]);
        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return AppTests.next(splash, HomeActivity.class);
    }

    /** Taps the Settings tab of Home's tab bar, then the account entry. */
    private static AccountFragment openAccount(HomeActivity home) {
        View bar = home.findViewById(R.id.home_tab_bar);
        // The touch goes to the bar itself, at 90% of its width and one pixel above its bottom
        // edge. On a 1000 px bar that is x=900, near the right end. ACTION_DOWN at time 0 and
        // ACTION_UP at time 10 together make a tap.
        float x = bar.getWidth() * 0.9f, y = bar.getHeight() - 1;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting for the account entry to exist confirms the tab switch finished before the entry
        // is clicked.
        AppTests.waitUntil("the settings tab", () -> home.findViewById(R.id.settings_account) != null);
        AppTests.click(home, R.id.settings_account);
        AppTests.waitUntil("the account screen", () -> account(home) != null);
        return account(home);
    }

    private static AccountFragment account(HomeActivity home) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(HomeActivity.SETTINGS_FRAGMENT_TAG);
        // Returns null until the fragment under the settings tag is an AccountFragment and
        // visible, which lets openAccount use this as its wait condition.
        return fragment instanceof AccountFragment && fragment.isVisible() ? (AccountFragment) fragment : null;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void namesAreSavedOnBackThePasswordChangesAndLogOutReturnsToOnboarding() {
        ApiServer server = AppTests.freshInstall();
        HomeActivity home = homeOfANewUser("acct@example.com");
        openAccount(home);
        assertEquals("Ann", text(home, R.id.account_user_first_name));
        assertEquals("acct@example.com", text(home, R.id.account_user_email));

        AppTests.type(home, R.id.account_user_first_name, "Anna");
        AppTests.type(home, R.id.account_user_last_name, "Lind");
        // Leaving with Back is what saves the names. The test therefore polls ApiServer for the
        // last name and only afterwards checks the first name.
        home.onBackPressed();
        AppTests.waitUntil("the names saved", () -> "Lind".equals(server.user("acct@example.com").optString("last_name")));
        assertEquals("Anna", server.user("acct@example.com").optString("first_name"));

        openAccount(home);
        AppTests.click(home, R.id.account_change_password);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The password field must mask its text, which the assertion below checks.
        EditText password = dialog.findViewById(23456);
        EditText confirmation = dialog.findViewById(23457);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText("meadow34");
        // The confirmation is one character short of the password, so Done must stay disabled
        // until it matches.
        confirmation.setText("meadow3");
        assertFalse(findDone(dialog).isEnabled());
        confirmation.setText("meadow34");
        AppTests.clickDialogButton(R.string.done);
        AppTests.waitUntil("the password dialog closed", () -> !dialog.isShowing());

        AppTests.click(home, R.id.settings_logout);
        AppTests.clickDialogButton(R.string.logout);
        OnboardingActivity onboarding = AppTests.next(home, OnboardingActivity.class);
        assertTrue(home.isFinishing());
        // After logout the shared preferences file named api prefs must hold no entries.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("api prefs", 0).getAll().isEmpty());
        assertTrue(onboarding.findViewById(R.id.login_route_button).isShown());

        boolean[] loggedIn = new boolean[1];
        // Logging in through Model with the new password succeeds only if the change reached the
        // server.
        Model.getInstance().login(new WeakReference<>(onboarding), "acct@example.com", "meadow34", (success, error) -> loggedIn[0] = success);
        AppTests.waitUntil("log in with the new password", () -> loggedIn[0]);
    }

    /**
     * Finds Done by its text in the dialog's view tree and returns the first match. If no view
     * shows that text, found.get(0) throws IndexOutOfBoundsException.
     */
    private static View findDone(Dialog dialog) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
