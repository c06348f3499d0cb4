/*
 * Drives the account screens end to end under Robolectric, always starting at the splash screen
 * and talking to the API server that AppTests.freshInstall returns. Each test resets the install
 * first, optionally seeds an account with existingUser, then routes through OnboardingActivity
 * with the start helper. The tests check visible fragments by tag, toast texts and the server's
 * stored records. Steps that call the server are awaited with AppTests.waitUntil, while local form
 * checks are asserted at once. The WebView shadow gives the EULA page a fixed content height so
 * its scroll-to-accept rule can be exercised.
 */
package com.mivirel.orbitsmarthome.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.ref.WeakReference;
import java.time.Duration;

/** Sign up, log in and forgot password, from the launcher against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.RenderedWebView.class)
public class AccountJobsTest {
    /**
     * Shared by the shadow and acceptEula: half of it (2500) is mid-page, and PAGE_HEIGHT minus
     * the view's height is the last scroll position.
     */
    private static final int PAGE_HEIGHT = 5000;

    /** Robolectric lays out no HTML; this gives the EULA page the height a browser would. */
    @Implements(WebView.class)
    public static class RenderedWebView extends ShadowWebView {
        @Implementation
        protected int getContentHeight() {
            return PAGE_HEIGHT;
        }
    }

    /** A user (optionally with a lite timer) known to the server and logged out on this phone. */
    public static void existingUser(String email, String password, boolean withTimer) {
        // Arrays let the callbacks write results, since lambdas cannot assign captured locals;
        // index 0 is the user, index 1 the timer, preset true when no timer is wanted.
        boolean[] done = {false, !withTimer};
        // The callback stores success, so a failed creation leaves the flag false and the wait
        // below is never satisfied.
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), email, password, "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("user created", () -> done[0]);
        // The timer is created while the new user is still logged in, so it belongs to that
        // account.
        if (withTimer) {
            LiteTimer timer = new LiteTimer();
            timer.setName("Back yard");
            timer.setAddress(new TimerAddress());
            timer.setStationCount(2);
            Model.getInstance().createTimer(timer, (success, error) -> done[1] = success);
            AppTests.waitUntil("timer created", () -> done[1]);
        }
        // Only the phone's session ends; the account and any timer stay on the server for the
        // login and reset tests.
        Model.getInstance().logout(RuntimeEnvironment.getApplication());
        AppTests.coldStart();
    }

    /** Starts the app from the launcher and picks "create account" or "log in". */
    private static OnboardingActivity start(int routeButton) {
        // setup() takes the splash screen through create, start and resume, after which it hands
        // off to onboarding, which AppTests.next picks up.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        OnboardingActivity activity = AppTests.next(splash, OnboardingActivity.class);
        AppTests.click(activity, routeButton);
        return activity;
    }

    /**
     * Null when no fragment has the tag; an added but hidden or detached fragment also counts as
     * not shown.
     */
    private static boolean shown(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Resolves any string resource, not only toasts; the sign-up test also compares it with a
     * button's label.
     */
    private static String toast(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Fills all five sign-up fields; tests call it several times on the same form to try one bad
     * value after another.
     */
    private static void fillSignUp(OnboardingActivity a, String email, String password, String confirmation) {
        AppTests.type(a, R.id.first_name_text_field, "Mia");
        AppTests.type(a, R.id.last_name_text_field, "Berg");
        AppTests.type(a, R.id.email_text_field, email);
        AppTests.type(a, R.id.password_text_field, password);
        AppTests.type(a, R.id.password_confirmation_text_field, confirmation);
    }

    /** Reads the EULA to the end and accepts it; Accept does nothing before the end is reached. */
    private static void acceptEula(OnboardingActivity a) {
        // The toolbar and the page are found by the raw ids 1221 and 1222 rather than R constants.
        Menu menu = ((Toolbar) a.findViewById(1221)).getMenu();
        WebView page = a.findViewById(1222);
        // Mid-page at 2500: Accept must stay disabled, and triggering it anyway must report that
        // nothing handled it.
        page.scrollTo(0, PAGE_HEIGHT / 2);
        assertFalse(menu.findItem(R.id.action_accept).isEnabled());
        assertFalse(menu.performIdentifierAction(R.id.action_accept, 0));
        // Puts the bottom of the viewport at the end of the content, e.g. a view 800 high scrolled
        // to 4200 shows 4200 to 5000.
        page.scrollTo(0, PAGE_HEIGHT - page.getHeight());
        assertTrue(menu.findItem(R.id.action_accept).isEnabled());
        assertTrue(menu.performIdentifierAction(R.id.action_accept, 0));
        // Accepting opens a confirmation dialog, and only its eula_accept button completes the
        // step.
        AppTests.clickDialogButton(R.string.eula_accept);
    }

    private static void logIn(OnboardingActivity a, String email, String password) {
        AppTests.type(a, R.id.email_text_field, email);
        AppTests.type(a, R.id.password_text_field, password);
        AppTests.click(a, R.id.login_button);
    }

    @Test
    public void signUpAcceptsTheEulaThenWelcomesAndAsksForTheTimerName() {
        ApiServer server = AppTests.freshInstall();
        OnboardingActivity a = start(R.id.create_account_route_button);
        fillSignUp(a, "mia@example.com", "garden12", "garden12");
        AppTests.click(a, R.id.create_account_button);
        // The EULA comes before any server call, so nothing is created until it is accepted.
        assertTrue(shown(a, "eula"));
        acceptEula(a);

        // Account creation goes through the server asynchronously, so the welcome screen is
        // awaited, not asserted.
        AppTests.waitUntil("the welcome screen", () -> shown(a, "welcome"));
        JSONObject user = server.user("mia@example.com");
        assertEquals("Mia", user.optString("first_name"));
        assertEquals("Berg", user.optString("last_name"));
        // The first tap on the welcome screen does not open the naming step even after two seconds
        // of main-looper time; only a second tap does.
        AppTests.click(a, R.id.confirm_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown(a, "name"));
        AppTests.click(a, R.id.confirm_view);
        assertTrue(shown(a, "name"));

        // The session must survive a cold start, so sign-up leaves the user logged in.
        AppTests.coldStart();
        assertTrue(Model.getInstance().isUserLoggedIn(a));
    }

    @Test
    public void signUpFormRejectsWeakPasswordsAndAUsedEmail() {
        ApiServer server = AppTests.freshInstall();
        existingUser("taken@example.com", "garden12", false);
        OnboardingActivity a = start(R.id.create_account_route_button);

        // A mismatched confirmation is caught while typing: the create button is disabled and its
        // label carries the message instead of a toast.
        fillSignUp(a, "taken@example.com", "garden12", "garden13");
        Button create = a.findViewById(R.id.create_account_button);
        assertFalse(create.isEnabled());
        assertEquals(toast(R.string.passwords_do_not_match), create.getText().toString());

        // Five characters is too short, and the next password has no digit; both fail on tap with
        // a toast and never reach the EULA.
        fillSignUp(a, "taken@example.com", "gard1", "gard1");
        AppTests.click(a, R.id.create_account_button);
        assertEquals(toast(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        fillSignUp(a, "taken@example.com", "gardening", "gardening");
        AppTests.click(a, R.id.create_account_button);
        assertEquals(toast(R.string.password_no_number), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, "eula"));

        // A valid form with an email already in use passes the EULA and is refused only by the
        // server.
        fillSignUp(a, "taken@example.com", "garden12", "garden12");
        AppTests.click(a, R.id.create_account_button);
        acceptEula(a);
        AppTests.waitUntil("the in-use message", () -> toast(R.string.email_in_use).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(a, "welcome"));
        // The refusal returns to the auth form, and the server record keeps the first name set by
        // existingUser.
        assertTrue(shown(a, "auth"));
        assertEquals("Ann", server.user("taken@example.com").optString("first_name"));
    }

    @Test
    public void logInWithATimerReachesHome() {
        AppTests.freshInstall();
        existingUser("tim@example.com", "garden12", true);
        OnboardingActivity a = start(R.id.login_route_button);
        logIn(a, "tim@example.com", "garden12");
        // With a timer on the account, login goes straight to HomeActivity and finishes onboarding
        // behind it.
        HomeActivity home = AppTests.next(a, HomeActivity.class);
        assertTrue(a.isFinishing());
        // The active timer is the one existingUser created, so it was loaded from the server
        // during login.
        assertEquals("Back yard", Model.getInstance().getActiveTimer().getName());
        assertFalse(home.isFinishing());
    }

    @Test
    public void logInWithAWrongPasswordStaysThenWithoutATimerAsksForTheName() {
        AppTests.freshInstall();
        existingUser("noah@example.com", "garden12", false);
        OnboardingActivity a = start(R.id.login_route_button);
        logIn(a, "noah@example.com", "garden99");
        // A wrong password shows the login error, keeps the auth form and stores no API key in the
        // "api prefs" preferences.
        AppTests.waitUntil("the login error", () -> toast(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, "auth"));
        assertNull(a.getSharedPreferences("api prefs", 0).getString("api key", null));

        // Without a timer the correct login stays in this activity at the naming step; no other
        // activity is started.
        logIn(a, "noah@example.com", "garden12");
        AppTests.waitUntil("the timer-naming step", () -> shown(a, "name"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCodeAndTheNewPasswordLogsIn() {
        ApiServer server = AppTests.freshInstall();
        existingUser("lea@example.com", "garden12", true);
        OnboardingActivity a = start(R.id.login_route_button);
        AppTests.click(a, R.id.authentication_forgot_password);

        // An email the server does not know is rejected with forgot_email_invalid before any code
        // is sent.
        AppTests.type(a, R.id.forgot_email, "nobody@example.com");
        AppTests.click(a, R.id.forgot_email_button);
        AppTests.waitUntil("the unknown-email message", () -> toast(R.string.forgot_email_invalid).equals(ShadowToast.getTextOfLatestToast()));
        AppTests.type(a, R.id.forgot_email, "lea@example.com");
        AppTests.click(a, R.id.forgot_email_button);
        AppTests.waitUntil("the code page", () -> a.findViewById(R.id.forgot_code_container).isShown());
        // The reset code is read from the server's last token for that account, as if taken from
        // the mail.
        String code = server.lastResetToken("lea@example.com");

        AppTests.type(a, R.id.forgot_code, code);
        AppTests.type(a, R.id.forgot_new_password, "meadow34");
        // Mismatched new passwords are caught locally, so the toast is asserted at once without
        // waiting.
        AppTests.type(a, R.id.forgot_new_password_confirm, "meadow35");
        AppTests.click(a, R.id.forgot_code_button);
        assertEquals(toast(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        // Now the passwords match but the code is wrong, so the rejection comes from the server
        // and is awaited.
        AppTests.type(a, R.id.forgot_code, "000000");
        AppTests.type(a, R.id.forgot_new_password_confirm, "meadow34");
        AppTests.click(a, R.id.forgot_code_button);
        AppTests.waitUntil("the wrong-code message", () -> toast(R.string.forgot_code_invalid).equals(ShadowToast.getTextOfLatestToast()));
        // Only the code is retyped; both password fields still hold the same new value from
        // before.
        AppTests.type(a, R.id.forgot_code, code);
        AppTests.click(a, R.id.forgot_code_button);
        AppTests.waitUntil("back on the login form", () -> shown(a, "auth"));
        assertEquals(toast(R.string.forgot_password_reset), ShadowToast.getTextOfLatestToast());

        // After the reset the old password must fail and the new one must reach home, since this
        // account has a timer.
        logIn(a, "lea@example.com", "garden12");
        AppTests.waitUntil("the login error", () -> toast(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        logIn(a, "lea@example.com", "meadow34");
        AppTests.next(a, HomeActivity.class);
    }
}
