/*
 * Runs first-time setup as a chain of fragments in two frames: the full-size frame and an inner
 * frame. Intent extras choose the first screen, and each fragment callback below pushes the next
 * one. After the timer is given a network, the timer is created or updated on the server, and the
 * activity waits for it to come online. That wait ends on a Bluetooth check, a model connection
 * event or a one-second server poll, and is bounded by a two-minute countdown whose runnable is
 * also the shared failure path. Once connected, or when the sign-in route skips pairing, name,
 * address, station count and image are gathered into a temporary lite timer, saved, and lite zone
 * setup opens. mFinishedPairing stops the poll loop, mRetry allows a single retry, and
 * mWrongAccount silences the generic failure messages.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.onboarding.pairing.eula.EulaFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.orbitsmarthome.onboarding.setup.LiteOnboardingZoneSetupActivity;
import com.mivirel.orbitsmarthome.shared.CountryPickerFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This happens when an existing account logs in for the first time.  Or a new account is created.
 */
public class OnboardingActivity extends AppCompatActivity implements AuthenticationRouteFragment.OnAuthenticationRouteChosenListener,
    AuthenticationFragment.OnAuthenticationPerformedListener, WiFiFragment.OnTimerWiFiNetworkConnectedListener,
    TimerWiFiFragment.OnTimerNetworkAssignedListener, PostalCodeFragment.OnPostalCodeFragmentListener,
    TimerNameFragment.OnTimerNameCollectedListener, LocationExplanationDialog.LocationExplanationListener,
    TimerWiFiFragment.OnCountdownRunListener, AuthenticationFragment.OnForgotPasswordListener,
    Model.DeviceConnectionChangedEventWatcher, AuthenticationFragment.OnShowEULAListener, EulaFragment.OnEulaAcceptedListener,
    WiFiPairingHelpFragment.OnStartPairingClickedListener, TimerStationCountFragment.OnStationCountCollectedListener,
    WelcomePageFragment.OnWelcomeAcceptedListener, PairingLandingFragment.OnPairingLandingScreenListener,
    PairingLandingRouteFragment.OnPairingLandingRouteChosenListener {
    /**
     * Each tag is how a later callback finds a fragment pushed earlier through findFragmentByTag,
     * so every value must stay distinct from the others and from the "manual" tag checked in the
     * countdown runnable.
     */
    private static final String AUTHENTICATION_FRAGMENT_TAG = "auth";
    private static final String AUTHENTICATION_ROUTE_FRAGMENT_TAG = "route";
    private static final String TIMER_WIFI_FRAGMENT_TAG = "timer";
    private static final String WIFI_FRAGMENT_TAG = "wifi";
    private static final String POSTAL_FRAGMENT_TAG = "postal";
    private static final String TIMER_NAME_FRAGMENT_TAG = "name";
    private static final String COUNTRY_PICKER_FRAGMENT_TAG = "country";
    private static final String FORGOT_PASSWORD_TAG = "forgot";
    private static final String HELP_FRAGMENT_TAG = "help";
    /**
     * Public because it is the intent extra key read by isPairingNearbyTimer; when true the flow
     * starts on the pairing landing screen and the Bluetooth connection is left open on destroy.
     */
    public static final String NEARBY_DEVICES = "nearby";
    private static final String WELCOME_PAGE_TAG = "welcome";
    private static final String EULA_TAG = "eula";
    private static final String TIMER_STATION_COUNT_FRAGMENT_TAG = "station";
    private static final String PAIRING_LANDING_FRAGMENT_TAG = "landing";
    private static final String PAIRING_LANDING_ROUTE_FRAMGENT_TAG = "landing_route";
    /**
     * Milliseconds before an unanswered pairing attempt fails: 120000 ms is two minutes.
     */
    private static final int COUNTDOWN_TIMEOUT = 120000;
    /**
     * Whether it is showing doubles as the "pairing in progress" gate in
     * onDeviceConnectionChangedEvent; each showConnectingDialog call builds a new one.
     */
    private ProgressDialog mConnectingDialog;
    /**
     * Holds the name, address, country, station count and image across the naming screens; null
     * until finishedPairingTimerToNetwork creates it, and most callbacks below use it without a
     * null check.
     */
    private LiteTimer mTempLiteTimer;
    /**
     * Set on the first failed create or update so an activity instance retries at most once; it is
     * never reset and is shared by sendTimerToServer and sendLiteTimerToServer.
     */
    private boolean mRetry = false;
    /**
     * Created on the main looper by the first onCountdownRun call, so the posted timeout always
     * runs on the UI thread.
     */
    private Handler mCountdownHandler = null;
    /**
     * Timeout and shared failure path: posted by onCountdownRun for two minutes, and also run
     * directly when a create fails twice.
     */
    private Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Set first so the one-second poll loop in mPollCallback stops and no later poll
            // result can report a connection.
            mFinishedPairing = true;
            Model.getInstance().disconnectWebSocketUntilFurtherNotice();
            hideConnectingDialog();
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Android reports the SSID wrapped in double quotes, hence the leading quote in the
            // prefix; if the phone is still joined to the timer's own network, the wrong-password
            // message is shown and the timer's network list is reloaded for another try.
            if (wifiManager.getConnectionInfo().getSSID().startsWith("\"Orbit_SmartHome_") && !mWrongAccount) {
                Model.getInstance().setSSID(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                Fragment timerWifiFragment = getSupportFragmentManager().findFragmentByTag(TIMER_WIFI_FRAGMENT_TAG);
                if (!isDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OnboardingActivity.this, R.string.timer_password_wrong, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (timerWifiFragment != null && timerWifiFragment instanceof TimerWiFiFragment) {
                    ((TimerWiFiFragment)timerWifiFragment).requestTimerWiFiNetworks();
                }
            } else {
                // When mWrongAccount is set the account-conflict dialog has already been shown, so
                // the generic message is skipped.
                if (!mWrongAccount) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isDestroyed()) {
                                    Toast.makeText(OnboardingActivity.this, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // One back press normally leaves the timer Wi-Fi screen; when a "manual" fragment
                // is also present an extra press is made first so both screens are popped.
                if (getSupportFragmentManager().findFragmentByTag("manual") != null) {
                    onBackPressed();
                }
                onBackPressed();
            }
        }
    };
    private boolean mFinishedPairing;
    private boolean mWrongAccount = false;
    /**
     * Poll loop: each server reload reports here, and a listed, connected pairing timer ends the
     * loop through onDeviceConnectionChangedEvent. Any other result schedules another reload one
     * second later. It runs until the timer connects or mFinishedPairing is set by the timeout,
     * the connection event or onDestroy.
     */
    private Model.ModelNetworkCallback mPollCallback = new Model.ModelNetworkCallback() {
        @Override
        public void onNetworkRequestFinished(boolean success, @Nullable String message) {
            if (success) {
                Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());
                if (timer != null && timer.isConnected()) {
                    onDeviceConnectionChangedEvent(true, timer.getId());
                    return;
                }
            }
            // A failed reload and a not-yet-connected timer both fall through to the retry, so
            // server errors alone do not end polling.
            if (!mFinishedPairing) {
                // The one-second pause runs off the UI thread; each retry starts on its own new
                // single-thread executor and passes this same callback, which forms the loop.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Model.getInstance().loadTimersIntern(mPollCallback);
                        return null;
                    }
                };
                task.executeOnExecutor(Executors.newSingleThreadExecutor());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Paired with the removal in onDestroy; without it model connection events would never
        // reach onDeviceConnectionChangedEvent.
        Model.getInstance().addDeviceConnectionEventWatcher(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Extras are checked in order: nearby pairing wins over the update or add flags, and with
        // none of them the sign-in route screen is shown. The landing screen uses the full-size
        // frame while the others use the inner frame.
        if (isPairingNearbyTimer()) {
            fragmentTransaction.replace(R.id.onboarding_frame_full, PairingLandingFragment.newInstance(true), PAIRING_LANDING_FRAGMENT_TAG);
        } else if (isUpdatingTimer() || isAddingNewTimer()) {
            fragmentTransaction.replace(R.id.onboarding_frame_layout, WiFiPairingHelpFragment.newInstance(), HELP_FRAGMENT_TAG);
        } else {
            fragmentTransaction.replace(R.id.onboarding_frame_layout, AuthenticationRouteFragment.newInstance(), AUTHENTICATION_ROUTE_FRAGMENT_TAG);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenActivityManager.getInstance().appExit();
    }

    @Override
    protected void onDestroy() {
        Model.getInstance().removeDeviceConnectionEventWatcher(this);
        // Cancels a pending timeout so the runnable cannot touch fragments or dialogs after
        // destroy.
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
        }
        // The countdown no longer stops the polling, so it is stopped here.
        mFinishedPairing = true;
        // The nearby flow leaves the Bluetooth connection open; every other flow closes it here.
        if (!isPairingNearbyTimer()) {
            BluetoothModel.getInstance().close();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Before popping, the current Wi-Fi screen gets to react. The home Wi-Fi screen handles
        // its own back press only when no timer Wi-Fi screen exists. Leaving the timer Wi-Fi
        // screen drops the timer socket and reloads its network list.
        WiFiFragment wifiFragment = (WiFiFragment)getSupportFragmentManager().findFragmentByTag(WIFI_FRAGMENT_TAG);
        TimerWiFiFragment timerFragment = (TimerWiFiFragment)getSupportFragmentManager().findFragmentByTag(TIMER_WIFI_FRAGMENT_TAG);
        if (timerFragment == null && wifiFragment != null) {
            wifiFragment.onBackPress();
        } else if (timerFragment != null) {
            TimerJsonSocket.disconnect();
            timerFragment.requestTimerWiFiNetworks();
        }
        // Leaving the EULA returns to account creation, so that screen is reported to the screen
        // tracker.
        if (getSupportFragmentManager().findFragmentByTag(EULA_TAG) != null) {
            ScreenActivityManager.getInstance().startScreen("Create_Account");
        }
        // go backwards
        ForgotPasswordFragment fragment = (ForgotPasswordFragment)getSupportFragmentManager().findFragmentByTag(FORGOT_PASSWORD_TAG);
        // The forgot-password fragment may consume the press itself; the back stack is popped only
        // when it is absent or returns false.
        if (fragment == null || !fragment.onBackPressed()) {
            // Exceptions from the pop are printed and swallowed so a failed back press does not
            // crash onboarding.
            try {
                super.onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // prepare for returned back press from country picker
        CountryPickerFragment countryFragment = (CountryPickerFragment)getSupportFragmentManager().findFragmentByTag(COUNTRY_PICKER_FRAGMENT_TAG);
        PostalCodeFragment postalCodeFragment = (PostalCodeFragment)getSupportFragmentManager().findFragmentByTag(POSTAL_FRAGMENT_TAG);
        // The country picker is added on top of the postal screen rather than replacing it, so the
        // postal fragment gets no lifecycle resume when the picker goes; its onResume is called
        // directly when both are still found.
        if (countryFragment != null && postalCodeFragment != null) {
            postalCodeFragment.onResume();
        }
    }

    @Override
    public void onAuthenticationRouteChosen(int routeChosen) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations: forward steps slide in from the right
        // and back steps reverse that; the same set is used by the other forward transitions
        // below.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Route 0 skips sign-in and goes straight to naming; route 1 opens the authentication
        // screen with true, and any other value opens it with false.
        if (routeChosen == 0) {
            finishedPairingTimerToNetwork();
        } else {
            fragmentTransaction.replace(R.id.onboarding_frame_layout, AuthenticationFragment.newInstance(routeChosen == 1), AUTHENTICATION_FRAGMENT_TAG);
            fragmentTransaction.addToBackStack(null);
            // Allows committing after the activity state has been saved, such as from a late
            // callback, at the cost of this step being lost if the activity is recreated.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onAuthenticationPerformed(boolean createAccount) {
        // A new account sees the welcome page first and reaches naming through OnWelcomeAccepted;
        // a sign-in goes to naming at once.
        if (createAccount) {
            showWelcomePage();
        } else {
            finishedPairingTimerToNetwork();
        }
    }

    @Override
    public void onStartPairingClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.onboarding_frame_layout, WiFiFragment.newInstance(), WIFI_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onTimerWiFiNetworkConnected(String oldSSID, boolean enabledWifi) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The old SSID and whether Wi-Fi had to be turned on go to the timer Wi-Fi screen,
        // together with the update flag.
        fragmentTransaction.replace(R.id.onboarding_frame_layout, TimerWiFiFragment.newInstance(oldSSID, enabledWifi, isUpdatingTimer()), TIMER_WIFI_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCountdownRun(boolean run) {
        // Any earlier pending timeout is removed first, so at most one is queued and each start
        // restarts the full two minutes.
        if (mCountdownHandler == null) {
            mCountdownHandler = new Handler(Looper.getMainLooper());
        } else {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
        }
        if (run) {
            // Clearing the flag lets a new poll loop run for this attempt.
            mFinishedPairing = false;
            showConnectingDialog();
            mCountdownHandler.postDelayed(mCountdownRunnable, COUNTDOWN_TIMEOUT);
        } else {
            // Stopping hides the dialog, and because the dialog gates
            // onDeviceConnectionChangedEvent, later connection events are then ignored.
            hideConnectingDialog();
        }
    }

    @Override
    public void onTimerNetworkAssigned(boolean completed) {
        // Reverses the disconnect made by the timeout runnable before the web socket is
        // reconnected.
        Model.getInstance().okayWebSocketCanConnectAgain();
        Model.getInstance().connectWebSocket(null, true);
        // With completed true, a newly created timer is treated as connected at once; with false,
        // its connection is polled for. A timer already known by MAC is always polled.
        checkIfTimerExists(!completed);
    }

    /**
     * Extra "pair timer": this flow finishes the activity as soon as the timer connects instead of
     * going on to naming.
     */
    private boolean isUpdatingTimer() {
        return getIntent().getBooleanExtra("pair timer", false);
    }

    /**
     * Package-private so the click listeners can read it too.
     */
    final boolean isAddingNewTimer() {
        return getIntent().getBooleanExtra("new timer", false);
    }

    private boolean isPairingNearbyTimer() {
        return getIntent().getBooleanExtra(NEARBY_DEVICES, false);
    }

    /**
     * The pairing MAC is looked up among the model's loaded timers: unknown means the timer must
     * be created on the server, known means only its connection has to be awaited.
     */
    private void checkIfTimerExists(boolean waitForConnection) {
        Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());
        if (timer == null) {
            sendTimerToServer(waitForConnection);
        } else {
            pollServerForTimerStatus();
        }
    }

    /**
     * Not cancelable, so it stays until hideConnectingDialog runs from a stop, a timeout or a
     * connection event.
     */
    private void showConnectingDialog() {
        mConnectingDialog = new ProgressDialog(OnboardingActivity.this, R.style.AppTheme_AlertDialog);
        mConnectingDialog.setTitle(R.string.connecting);
        mConnectingDialog.setMessage(getString(R.string.timer_connecting_wait_message));
        mConnectingDialog.setIndeterminate(true);
        mConnectingDialog.setCancelable(false);
        mConnectingDialog.show();
    }

    private void hideConnectingDialog() {
        // Skips a dialog never shown or already dismissed, and never dismisses against a destroyed
        // activity.
        if (mConnectingDialog != null && mConnectingDialog.isShowing() && !isDestroyed()) {
            mConnectingDialog.dismiss();
        }
    }

    /**
     * Shared by the create and update paths: the MAC and station count come from the model's
     * pairing state, and the country code is always set to US.
     */
    private void updateTimerAttributes(Timer timer) {
        timer.setMacAddress(Model.getInstance().getPairingTimerMac());
        timer.setStationCount(Model.getInstance().getStationCount());
        timer.getAddress().setCountryCode("US");
    }

    /**
     * For a timer already in the model, this updates it, reconnects the web socket, makes it the
     * active timer and finishes, whatever success flags the callbacks receive. Otherwise it
     * creates a new timer. On success it then either starts the poll loop or reports the timer
     * connected at once, depending on waitForConnection.
     */
    private void sendTimerToServer(final boolean waitForConnection) {
        Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());
        if (timer != null) {
            updateTimerAttributes(timer);
            Model.getInstance().updateTimer(timer, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                    Model.getInstance().okayWebSocketCanConnectAgain();
                    Model.getInstance().connectWebSocket(new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                            Model.getInstance().sendAppConnection();
                            hideConnectingDialog();
                            Model model = Model.getInstance();
                            Timer timer = model.getTimerByMac(model.getPairingTimerMac());
                            if (timer != null) {
                                model.setActiveTimerId(OnboardingActivity.this, timer.getId());
                            }
                            // The update path ends the activity here; it does not go on to the
                            // naming screens.
                            finish();
                        }
                    }, false);
                }
            });
        } else {
            timer = new Timer();
            updateTimerAttributes(timer);
            Model.getInstance().createTimer(timer, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable final String message) {
                    if (success) {
                        Model.getInstance().okayWebSocketCanConnectAgain();
                        Model.getInstance().connectWebSocket(new Model.ModelNetworkCallback() {
                            @Override
                            public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                                Model.getInstance().sendAppConnection();
                                if (waitForConnection) {
                                    pollServerForTimerStatus();
                                } else {
                                    // Precondition: after a successful create the model must list
                                    // the timer under the pairing MAC, since its id is read
                                    // without a null check.
                                    onDeviceConnectionChangedEvent(true, Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac()).getId());
                                }
                            }
                        }, false);
                    } else if (!mRetry) {
                        // First failure: retry once with a fresh timer object, passing this same
                        // callback so the retry's result is handled here again.
                        mRetry = true;
                        Timer timer = new Timer();
                        updateTimerAttributes(timer);
                        Model.getInstance().createTimer(timer, this);
                    } else {
                        // Second failure: the countdown is cancelled and the failure path run at
                        // once. The wrong-account check must come before mCountdownRunnable.run,
                        // because the runnable reads mWrongAccount to choose its message.
                        try {
                            hideConnectingDialog();
                            onCountdownRun(false);
                            showWrongAccountForTimerDialogIfNecessary(message);
                            mCountdownRunnable.run(); // let the timer fail
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Parses a server error body and shows the account-conflict dialog when it says the MAC must
     * be unique. For example, {"errors":[{"attribute":"mac_address","messages":["must be
     * unique"]}]} sets mWrongAccount to true. A null, unparseable or differently shaped message
     * leaves it false.
     */
    private void showWrongAccountForTimerDialogIfNecessary(String message) {
        // Reset first so a previous attempt's result does not carry into this one.
        mWrongAccount = false;
        if (message != null) {
            JSONObject object;
            try {
                object = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            final String attrErrors = "errors";
            JSONArray errorAttributeArray = object.optJSONArray(attrErrors);
            if (errorAttributeArray != null) {
                final String attrAttribute = "attribute";
                final String attrMacAddress = "mac_address";
                final String attrMessages = "messages";
                final String attrUnique = "must be unique";
                for (int i = 0; i < errorAttributeArray.length(); ++i) {
                    JSONObject errorAttribute = errorAttributeArray.optJSONObject(i);
                    if (errorAttribute != null) {
                        String attribute = errorAttribute.optString(attrAttribute);
                        if (attribute == null || attribute.equals(attrMacAddress)) {
                            JSONArray messageArray = errorAttribute.optJSONArray(attrMessages);
                            if (messageArray != null) {
                                for (int j = 0; j < messageArray.length(); ++j) {
                                    String attrMessage = messageArray.optString(j);
                                    if (attrMessage != null && attrMessage.equals(attrUnique)) {
                                        if (!isDestroyed()) {
                                            new OrbitAlertDialogBuilder(this, "pairing", "error", "exist_another_account")
                                                    .setMessageId(R.string.pairing_timer_create_failed)
                                                    .addButton(R.string.okay, null)
                                                    .show();
                                        }
                                        // The flag is set even when the dialog is skipped for a
                                        // destroyed activity, and the scan stops at the first
                                        // match.
                                        mWrongAccount = true;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void pollServerForTimerStatus() {
        // An open Bluetooth connection counts as the timer being online, so the connection event
        // is raised at once with the pairing timer's id; this needs the timer to be in the model
        // already.
        if (BluetoothModel.getInstance().isConnected()) {
            onDeviceConnectionChangedEvent(true, Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac()).getId());
        } else {
            Model.getInstance().loadTimersIntern(mPollCallback);
        }
    }

    private void showWelcomePage() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.onboarding_frame_full, WelcomePageFragment.newInstance(), WELCOME_PAGE_TAG);
        fragmentTransaction.addToBackStack(WELCOME_PAGE_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void OnWelcomeAccepted() {
        finishedPairingTimerToNetwork();
    }

    /**
     * The update flow finishes instead of naming. Otherwise every call makes a fresh LiteTimer,
     * discarding values collected earlier. In the add-timer flow, the pairing timer, if found,
     * becomes the active timer that sendLiteTimerToServer later updates.
     */
    private void finishedPairingTimerToNetwork() {
        onCountdownRun(false); // in case, make sure countdown timer is not running
        Model model = Model.getInstance();
        if (isUpdatingTimer()) {
            finish();
        } else {
            if (isAddingNewTimer()) {
                Timer timer = model.getTimerByMac(model.getPairingTimerMac());
                if (timer != null) {
                    model.setActiveTimerId(this, timer.getId());
                }
                mTempLiteTimer = new LiteTimer();
            } else {
                mTempLiteTimer = new LiteTimer();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // This runs from several paths (route 0, sign-in, welcome acceptance, connection
            // events), so the naming screen is pushed only once.
            if (fragmentManager.findFragmentByTag(TIMER_NAME_FRAGMENT_TAG) == null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.onboarding_frame_full, TimerNameFragment.newInstance(), TIMER_NAME_FRAGMENT_TAG);
                fragmentTransaction.addToBackStack(TIMER_NAME_FRAGMENT_TAG);
                // Fragments still shown in the inner frame are hidden in the same transaction, so
                // popping the naming screen shows them again.
                Fragment wifiFragment = fragmentManager.findFragmentByTag(TIMER_WIFI_FRAGMENT_TAG);
                if (wifiFragment != null) {
                    fragmentTransaction.hide(wifiFragment);
                }
                Fragment loginFragment = fragmentManager.findFragmentByTag(AUTHENTICATION_FRAGMENT_TAG);
                if (loginFragment != null) {
                    fragmentTransaction.hide(loginFragment);
                }
                Fragment newAccountFragment = fragmentManager.findFragmentByTag(AUTHENTICATION_ROUTE_FRAGMENT_TAG);
                if (newAccountFragment != null) {
                    fragmentTransaction.hide(newAccountFragment);
                }
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Creates the lite timer when there is no active timer. Otherwise it copies the collected
     * fields onto the active timer, which must be a LiteTimer for the cast to hold. The image is
     * copied only when one was collected, so an existing image is kept. Success opens zone setup.
     */
    private void sendLiteTimerToServer() {
        Model.ModelNetworkCallback createTimerCallback = new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                if (!success) {
                    // The single retry always creates mTempLiteTimer, even when the first attempt
                    // was an update; because mRetry is shared with sendTimerToServer, a retry used
                    // there leaves none here.
                    if (!mRetry) {
                        mRetry = true;
                        Model.getInstance().createTimer(mTempLiteTimer, this);
                    } else {
                        try {
                            hideConnectingDialog();
                            onCountdownRun(false);
                            Toast.makeText(OnboardingActivity.this, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                            // Sends the final failure through the timeout runnable so the same
                            // messages and back presses apply.
                            mCountdownRunnable.run(); // let the timer fail
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    onSuccessAcknowledged();
                }
            }
        };
        Model model = Model.getInstance();
        if (model.getActiveTimer() == null) {
            model.createTimer(mTempLiteTimer, createTimerCallback);
        } else {
            LiteTimer activeTimer = (LiteTimer)model.getActiveTimer();
            activeTimer.setName(mTempLiteTimer.getName());
            activeTimer.setAddress(mTempLiteTimer.getAddress());
            activeTimer.setStationCount(mTempLiteTimer.getStationCount());
            if (mTempLiteTimer.getImage() != null) {
                activeTimer.setImage(mTempLiteTimer.getImage());
            }
            model.updateTimer(activeTimer, createTimerCallback);
        }
    }

    @Override
    public void onPostalCodeCollected(String timerID, TimerAddress address) {
        mTempLiteTimer.setAddress(address);
        // The country code is taken from the model rather than from the postal screen; the station
        // count screen then opens pre-filled with the lite timer's current count.
        mTempLiteTimer.setCountryCode(Model.getInstance().getCountryCode());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.onboarding_frame_full, TimerStationCountFragment.newInstance(false, mTempLiteTimer.getStationCount()), TIMER_STATION_COUNT_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onStationCountCollected(int stationCount) {
        // The last collected value; saving starts right away.
        mTempLiteTimer.setStationCount(stationCount);
        sendLiteTimerToServer();
    }

    @Override
    public void onUpdateStationCount(int stationCount) {
        // Only records an edit in progress; nothing is sent.
        mTempLiteTimer.setStationCount(stationCount);
    }

    @Override
    public void onCountryClicked(String timerID) {
        CountryPickerFragment fragment = CountryPickerFragment.newInstance(timerID);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Added over the postal screen rather than replacing it, so the postal fragment and its
        // entered values stay in place under the picker; onBackPressed holds the matching onResume
        // call.
        fragmentTransaction.add(R.id.onboarding_frame_full, fragment, COUNTRY_PICKER_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(COUNTRY_PICKER_FRAGMENT_TAG);
        fragmentTransaction.commit();
        ScreenActivityManager.getInstance().startScreen(fragment);
    }

    @Override
    public void onLitePostalCodeChanged(TimerAddress postalCode) {
        // Keeps the lite timer's address in step with edits on the postal screen, which reads it
        // back through onGetLiteTempTimerAddress.
        mTempLiteTimer.setAddress(postalCode);
    }

    @Override
    public TimerAddress onGetLiteTempTimerAddress() {
        return mTempLiteTimer.getAddress();
    }

    @Override
    public void onTimerImageCollected(Bitmap image) {
        // Unlike the other lite-timer callbacks, this one allows a missing lite timer and then
        // drops the image.
        if (mTempLiteTimer != null) {
            mTempLiteTimer.setImage(image);
        }
    }

    @Override
    public Bitmap onGetLiteTimerImage() {
        return mTempLiteTimer.getImage();
    }

    @Override
    public void onTimerNameCollected(String name) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the first name submission opens the postal screen. A repeat while it exists does
        // nothing, and a call before finishedPairingTimerToNetwork made the lite timer is ignored.
        if (fragmentManager.findFragmentByTag(POSTAL_FRAGMENT_TAG) == null) {
            if (mTempLiteTimer == null) {
                return;
            }
            mTempLiteTimer.setName(name);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.onboarding_frame_full, PostalCodeFragment.newInstance(), POSTAL_FRAGMENT_TAG);
            fragmentTransaction.addToBackStack(POSTAL_FRAGMENT_TAG);
            // State-loss commit, as in the other late-callback transitions above.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens lite zone setup on top; this activity stays on the back stack.
     */
    public void onSuccessAcknowledged() {
        Intent intent = new Intent(this, LiteOnboardingZoneSetupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDismiss(boolean denied) {
        // The location explanation result goes to the home Wi-Fi screen if present, else to the
        // pairing landing screen; with neither it is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(WIFI_FRAGMENT_TAG);
        if (fragment != null) {
            ((WiFiFragment)fragment).onLocationDialogDismissed(denied);
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(PAIRING_LANDING_FRAGMENT_TAG);
            if (fragment != null) {
                ((PairingLandingFragment)fragment).onLocationDialogDismissed(denied);
            }
        }
    }

    @Override
    public void onForgotPassword() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.onboarding_frame_layout, ForgotPasswordFragment.newInstance(), FORGOT_PASSWORD_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showWiFiStrengthPopup() {
        // Not shown in the update flow; posted to the UI thread so callers may invoke it from any
        // thread.
        if (!isDestroyed() && !isUpdatingTimer()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new OrbitAlertDialogBuilder(OnboardingActivity.this, "pairing", "info", "wifi_strength")
                            .setTitleId(R.string.pairing_timer_popup_header)
                            .setMessageId(R.string.pairing_timer_popup)
                            .addButton(R.string.okay, null)
                            .show();
                }
            });

        }
    }

    @Override
    public void onDeviceConnectionChangedEvent(boolean connected, String deviceId) {
        // Events count only while the connecting dialog is showing and an active timer exists, so
        // events outside a pairing attempt are ignored.
        if (mConnectingDialog != null && mConnectingDialog.isShowing() && Model.getInstance().hasActiveTimer()) {
            Timer timer = (Timer)Model.getInstance().getTimerById(deviceId);
            if (timer != null) {
                try {
                    // MACs compare case-insensitively, e.g. "AA:BB" matches "aa:bb", and only a
                    // connect event ends the attempt. A null MAC on either side throws, which is
                    // caught below and leaves the attempt running.
                    if (timer.getMacAddress().toLowerCase().equals(Model.getInstance().getPairingTimerMac().toLowerCase()) && connected) {
                        onCountdownRun(false);
                        hideConnectingDialog();
                        // Stops the poll loop; the countdown was cancelled just above, so the
                        // timeout cannot fire as well.
                        mFinishedPairing = true;
                        if (isUpdatingTimer()) {
                            finish();
                        } else {
                            finishedPairingTimerToNetwork();
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onShowEULA() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added over the sign-in screen in the full frame, so popping it returns to account
        // creation unchanged.
        transaction.add(R.id.onboarding_frame_full, EulaFragment.newInstance(), EULA_TAG);
        transaction.addToBackStack(EULA_TAG);
        transaction.commit();
    }

    @Override
    public void onEulaAccepted(final boolean accepted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog texts and tracking key follow the user's choice; Cancel leaves the
                // EULA on screen.
                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(
                        OnboardingActivity.this,
                        "account",
                        "confirmation",
                        accepted ? "accept_eula" : "reject_eula");
                builder.setTitleId(accepted ? R.string.eula_accept_title : R.string.eula_reject_title);
                builder.setMessageId(accepted ? R.string.eula_accept_message : R.string.eula_reject_message);
                builder.addButton(R.string.cancel, null);
                builder.addButton(accepted ? R.string.eula_accept : R.string.eula_reject, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Either confirmation pops the EULA first; on acceptance the sign-in
                        // fragment, now showing again, creates the server account.
                        onBackPressed();
                        if (accepted) {
                            // proceed with account creation
                            AuthenticationFragment fragment = (AuthenticationFragment)getSupportFragmentManager().findFragmentByTag(AUTHENTICATION_FRAGMENT_TAG);
                            if (fragment != null) {
                                fragment.createServerAccount();
                            }
                        }
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onPairingLandingBackPressed() {
        onBackPressed();
    }

    @Override
    public void onTimerConnected() {
        // The nearby flow first offers a route choice; other flows go straight to joining the
        // timer's Wi-Fi.
        if (isPairingNearbyTimer()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.onboarding_frame_full, PairingLandingRouteFragment.newInstance(), PAIRING_LANDING_ROUTE_FRAMGENT_TAG);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            connectToTimerWifi();
        }
    }

    private void connectToTimerWifi() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // No previous SSID or enabled-Wi-Fi flag is known on this path. The route screen sits in
        // the full frame and would cover this one, so it is hidden in the same transaction.
        fragmentTransaction.replace(R.id.onboarding_frame_layout, TimerWiFiFragment.newInstance(null, false, isUpdatingTimer()), TIMER_WIFI_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        Fragment fragment = fragmentManager.findFragmentByTag(PAIRING_LANDING_ROUTE_FRAMGENT_TAG);
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onSkipToWiFiPairing() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.onboarding_frame_layout, WiFiPairingHelpFragment.newInstance(), HELP_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void pairingRouteChosen(boolean skipping) {
        // Skipping registers the timer without the timer Wi-Fi step. No countdown is started, so
        // nothing times out, and with waitForConnection false a newly created timer is reported
        // connected at once.
        if (skipping) {
            showConnectingDialog();
            sendTimerToServer(false);
        } else {
            connectToTimerWifi();
        }
    }
}
