/*
 * Tracks which screen the user is on and reports each visit as a Screen Viewed custom event with
 * the screen name, seconds shown, an exited flag and an installation value. startScreen closes out
 * the timing of the previous screen and uploads it before it starts timing the new one. appExit
 * stamps an exit time and schedules a delayed runnable that uploads an exited event unless
 * startScreen cancels it first. The single shared instance keeps the start time, exit time and
 * last name between calls. Its Handler runs the delayed runnable on the looper of the thread that
 * first called getInstance.
 */
package com.mivirel.orbitsmarthome.model;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivirel.orbitsmarthome.onboarding.pairing.AuthenticationRouteFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.ManualNetworkFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.PairingLandingFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.PostalCodeFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.TimerNameFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.TimerWiFiFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.WiFiFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.WiFiPairingHelpFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.eula.EulaFragment;
import com.mivirel.orbitsmarthome.program.ProgramFragment;
import com.mivirel.orbitsmarthome.remote.RemoteFragment;
import com.mivirel.orbitsmarthome.settings.AccountFragment;
import com.mivirel.orbitsmarthome.settings.WaterRestrictionsFragment;
import com.mivirel.orbitsmarthome.settings.devices.DevicesEditFragment;
import com.mivirel.orbitsmarthome.settings.devices.DevicesFragment;
import com.mivirel.orbitsmarthome.settings.history.WateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.history.ZoneWateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.notifications.NotificationsFragment;
import com.mivirel.orbitsmarthome.shared.CountryPickerFragment;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.orbitsmarthome.timer.SavedProgramsFragment;
import com.mivirel.orbitsmarthome.timer.smart.ZonesSmartWateringFragment;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;
import com.mivirel.orbitsmarthome.zones.detail.smart.HeadNumberFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.HeadTypeFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.PlantFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.SoilFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupAdvancedDetailsFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupEditFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.slope.SlopeFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.sun.SunFragment;

import org.joda.time.DateTime;

/**
 * Handles logging screen events.  This class will log screens to fabric and aggregate them together so if a screen
 * was logged as exited and then not shown again within a time interval, it will send 1 event instead of 2. Exit events
 * will track the time on the logged on screen (from start of screen)
 *
 * NOTE: Remember to start a screen on back pressed if the event back goes to results in in a different screen
 * than the current one
 */
@SuppressWarnings({"UnusedParameters", "CanBeFinal"})
public class ScreenActivityManager {
    /**
     * Keys
     */
    private static final String SCREEN_VIEW_EVENT = "Screen Viewed";
    // Attribute keys added to every event in uploadScreen; Exited holds 1 or 0 and Time on Screen
    // holds seconds as a float.
    private static final String SCREEN_VIEW_EXITED = "Exited";
    private static final String SCREEN_VIEW_TIME = "Time on Screen";
    private static final String SCREEN_VIEW_NAME = "Name";
    private static final String SCREEN_VIEW_INSTALLATION = "Installation";

    // Milliseconds appExit waits before uploading an exited event; if startScreen runs inside this
    // window, the runnable is removed and the visit is uploaded as not exited instead.
    private static final int EXITING_TIMEOUT = 2000;
    private static ScreenActivityManager mManager = null;
    private Handler mHandler;
    // Set by appExit and cleared by startScreen and uploadScreen; the exit runnable uploads only
    // while it is still true.
    private boolean mExiting;
    // Moment appExit was called; when set, the visit's time is measured up to it rather than up to
    // now.
    private DateTime mExitTime;
    // Start of the current visit; null means no visit is being timed, so startScreen has nothing
    // to upload.
    private DateTime mStartTime;
    private String mLastShownName;

    // Runs EXITING_TIMEOUT after appExit when no startScreen came in between, uploading the visit
    // as exited with the time from start to exit, then clearing both times so the next startScreen
    // starts fresh without a second upload.
    private Runnable mExitRunnable = new Runnable() {
        @Override
        public void run() {
            if (mExiting) {
                uploadScreen(true, getExitSecondsShown(), mLastShownName);
            }

            mExitTime = null;
            mStartTime = null;
        }
    };

    private ScreenActivityManager() {
        mHandler = null;
        mExiting = false;
        mExitTime = null;
        mStartTime = null;
        mLastShownName = null;
        // Handler needs a looper on the current thread, so one is prepared if the thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mHandler = new Handler(Looper.myLooper());
    }

    /**
     * Singleton Accessor
     */
    public static ScreenActivityManager getInstance() {
        if (mManager == null) {
            mManager = new ScreenActivityManager();
        }

        return mManager;
    }

    /**
     * Should be called when a screen is shown or on back pressed when going to another screen
     *
     * @param object The fragment or activity to pull the name out of
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public void startScreen(Object object) {
        // Stay on same screen but cancel exit event
        mExiting = false;
        // Removing the pending exit runnable is what merges a quick pause-and-return into one
        // event instead of an exited event plus a new one.
        mHandler.removeCallbacks(mExitRunnable);

        // Get name
        String name = getScreenName(object);

        if (mStartTime != null) {
            // After appExit the visit is measured up to the exit moment, otherwise up to now; e.g.
            // started at 0 s, paused at 5 s, resumed at 6 s gives 5.0 s.
            float timeOnScreen = mExitTime != null ? getExitSecondsShown() : getSecondsShown();

            // If the same screen was shown for less than 1/10 of a second, ignore it
            if (timeOnScreen < 0.1f && mLastShownName.equals(name)) {
                // Same name within 0.1 s returns without uploading or restarting, so the earlier
                // start time, the name and any exit time stay in place.
                return;
            }

            // The flag is 1 when the user moved on without appExit and 0 when the app was paused
            // and resumed within the timeout; the exit time is then cleared so it does not carry
            // into the next visit.
            uploadScreen(mExitTime == null, timeOnScreen, mLastShownName);
            mExitTime = null;
        }

        //start the new screen time
        mLastShownName = name;
        // The new visit starts timing now; its upload happens on the next startScreen or through
        // the exit runnable.
        mStartTime = DateTime.now();
    }

    /**
     * Should be called on pause of the app and when the app is probably exited
     */
    public void appExit() {
        mExiting = true;
        mExitTime = DateTime.now();
        mHandler.removeCallbacks(mExitRunnable);
        // Removing before posting keeps at most one exit runnable pending, so repeated appExit
        // calls only move its deadline, while the exit time comes from the latest call.
        mHandler.postDelayed(mExitRunnable, EXITING_TIMEOUT);
    }

    // Clears mExiting so no later exit runnable uploads the same visit again, then records the
    // event text in the Crashlytics log and sends the event to Answers.
    private void uploadScreen(boolean exit, float seconds, String screenName) {
        mExiting = false;
        String installId = Model.getAppId();

        CustomEvent event = new CustomEvent(SCREEN_VIEW_EVENT);
        event.putCustomAttribute(SCREEN_VIEW_EXITED, exit ? 1 : 0);
        event.putCustomAttribute(SCREEN_VIEW_TIME, seconds);
        event.putCustomAttribute(SCREEN_VIEW_NAME, screenName);
        event.putCustomAttribute(SCREEN_VIEW_INSTALLATION, installId);
        Crashlytics.log(event.toString());

        Answers.getInstance().logCustom(event);
    }

    private float getSecondsShown() {
        // Seconds from start to now, or 0 when nothing is being timed.
        return mStartTime == null ? 0f : getSeconds(DateTime.now(), mStartTime);
    }

    private float getExitSecondsShown() {
        // Seconds from start to the appExit moment; 0 unless both times are set.
        return mStartTime == null || mExitTime == null ? 0f : getSeconds(mExitTime, mStartTime);
    }

    private float getSeconds(DateTime date1, DateTime date2) {
        // Millisecond difference as fractional seconds, e.g. 2500 ms gives 2.5.
        return (date1.getMillis() - date2.getMillis()) / 1000.0f;
    }

    /**
     * Add any new activities or fragments here
     */
    private static String getScreenName(Object object) {
        // A String is used as the name as given; otherwise the first matching instanceof wins, so
        // a subclass listed after its superclass would get the superclass's name, and any other
        // type falls back to its simple class name. The object must be non-null, since the
        // fallback calls getClass.
        return (object instanceof String) ? (String) object
                : (object instanceof PairingLandingFragment) ? "Pairing_Landing"
                : (object instanceof ProgramFragment) ? "Program_Edit"
                : (object instanceof ZonesSmartWateringFragment) ? "Smart"
                : (object instanceof RemoteFragment) ? "Remote"
                : (object instanceof SplashScreenActivity) ? "Connecting"
                : (object instanceof DevicesFragment) ? "Devices"
                : (object instanceof DevicesEditFragment) ? "Device_Detail"
                : (object instanceof CountryPickerFragment) ? "Country_Picker"
                : (object instanceof AccountFragment) ? "Account"
                : (object instanceof NotificationsFragment) ? "Notifications"
                : (object instanceof WaterRestrictionsFragment) ? "Watering_Restrictions"
                : (object instanceof ZoneDetailActivity) ? "Zone_Detail"
                : (object instanceof PlantFragment) ? "Landscape_Type"
                : (object instanceof HeadNumberFragment) ? "Head_Count"
                : (object instanceof SlopeFragment) ? "Slope"
                : (object instanceof HeadTypeFragment) ? "Head_Type"
                : (object instanceof SoilFragment) ? "Soil_Type"
                : (object instanceof SunFragment) ? "Sun_Shade"
                : (object instanceof CupAdvancedDetailsFragment) ? "Advanced_Details"
                : (object instanceof CupFragment) ? "Catch_Cups_Instructions"
                : (object instanceof CupEditFragment) ? "Catch_Cups"
                : (object instanceof AuthenticationRouteFragment) ? "Intro"
                : (object instanceof EulaFragment) ? "EULA"
                : (object instanceof ManualNetworkFragment) ? "Manual_Network"
                : (object instanceof TimerNameFragment) ? "Timer_Name"
                : (object instanceof PostalCodeFragment) ? "Timer_Postal"
                : (object instanceof TimerWiFiFragment) ? "Timer_Network"
                : (object instanceof WiFiFragment) ? "Wifi_Network"
                : (object instanceof WiFiPairingHelpFragment) ? "Wifi_Instructions"
                : (object instanceof SavedProgramsFragment) ? "Saved_Programs"
                : (object instanceof WateringHistoryFragment) ? "Watering_History"
                : (object instanceof ZoneWateringHistoryFragment) ? "Zone_History"
                : object.getClass().getSimpleName();
    }
}
