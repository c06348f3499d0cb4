/*
 * Runs the app's main screen once a timer is active. Without one it sends the user to the splash
 * screen. It shows a ViewPager whose positions 0 to 4 are named Calendar, Programs, Home, Zones
 * and Settings here, kept in step with a HomeTabBar. Detail fragments are stacked in
 * home_frame_layout under fixed tags. The activity serves as callback hub for its fragments,
 * dialogs, EventBus events, Model watchers and Bluetooth updates. Each callback finds its target
 * fragment by tag. Model and Bluetooth watchers are attached in onResume and detached in onPause.
 * Most saving happens in onBackPressed, which pushes edits from the open fragment to the Model
 * before it pops.
 */
package com.mivirel.orbitsmarthome.home;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.calendar.CalendarFragment;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.onboarding.pairing.PostalCodeFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.TimerStationCountFragment;
import com.mivirel.orbitsmarthome.program.ProgramChangeNameEvent;
import com.mivirel.orbitsmarthome.program.ProgramFragment;
import com.mivirel.orbitsmarthome.program.ProgramSelectedEvent;
import com.mivirel.orbitsmarthome.program.ProgramStartTimeSelectedEvent;
import com.mivirel.orbitsmarthome.remote.RemoteFragment;
import com.mivirel.orbitsmarthome.remote.RemoteProgramPickerDialogFragment;
import com.mivirel.orbitsmarthome.remote.RemoteZoneFragment;
import com.mivirel.orbitsmarthome.remote.RemoteZoneLineupAdapter;
import com.mivirel.orbitsmarthome.settings.AccountFragment;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.settings.WaterRestrictionsFragment;
import com.mivirel.orbitsmarthome.settings.devices.DevicesEditFragment;
import com.mivirel.orbitsmarthome.settings.devices.DevicesFragment;
import com.mivirel.orbitsmarthome.settings.devices.GrantAccessFragment;
import com.mivirel.orbitsmarthome.settings.history.WateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.history.ZoneWateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.notifications.LiteNotificationsFragment;
import com.mivirel.orbitsmarthome.settings.notifications.NotificationsFragment;
import com.mivirel.orbitsmarthome.shared.CountryPickerFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.NameDialogFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.dialogs.TimePickerFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.TimeSliderDialogFragment;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.orbitsmarthome.timer.LiteProgramFragment;
import com.mivirel.orbitsmarthome.timer.SavedProgramsFragment;
import com.mivirel.orbitsmarthome.timer.TimerDevicesFragment;
import com.mivirel.orbitsmarthome.timer.smart.ZonesSmartWateringFragment;
import com.mivirel.orbitsmarthome.zones.ZonesDeleteProgramDialogFragment;
import com.mivirel.orbitsmarthome.zones.ZonesFragment;
import com.mivirel.orbitsmarthome.zones.ZonesRecyclerAdapter;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Each implemented interface is a channel through which a child fragment, dialog or model
 * singleton calls back into the activity. No handler keeps a fragment reference; each one looks up
 * the fragment it needs by tag when called.
 */
public class HomeActivity extends AppCompatActivity
        implements HomeTabBar.OnButtonClickedListener,
                    RemoteZoneFragment.OnZoneSelectedListener,
                    NameDialogFragment.NoticeDialogListener,
                    TimeSliderDialogFragment.OnDurationPickerFinishedCallback,
                    TimeSliderDialogFragment.OnShowDurationPickerListener,
                    RemoteFragment.OnSaveToProgramClickedListener,
                    ZonesDeleteProgramDialogFragment.ZoneDeleteOnDialogPositiveClick,
                    SettingsFragment.OnShowSettingsOptionListener,
                    Model.WateringEventWatcher,
                    RemoteProgramPickerDialogFragment.OnWateringProgramListener,
                    Model.UnableToConnectWatcher,
                    Model.ProgramChangedWatcher,
                    TimerDevicesFragment.OnTimerDevicesClickListener,
                    Model.ActiveDeviceChangedWatcher,
                    DevicesEditFragment.OnTimerChangedListener,
                    TimerStationCountFragment.OnStationCountCollectedListener,
                    LiteProgramFragment.OnRedundantCalendarButtonClickedListener,
                    PostalCodeFragment.OnPostalCodeFragmentListener,
                    BluetoothModel.OnTimerUpdatedListener{

    /**
     * These tags are both FragmentManager lookup keys and back-stack entry names. onBackPressed
     * detects the open overlays by these exact values, so a fragment added under any other tag
     * gets none of its save handling.
     */
    private static final String COUNTRY_PICKER_FRAGMENT_TAG = "country";
    /**
     * The literal "program" used in the back-press dialog handlers and in getProgramRunTimes must
     * stay equal to this value, or those lookups will find nothing.
     */
    private static final String PROGRAM_FRAGMENT_TAG = "program";
    /**
     * Every fragment shown through showSettingsFragment shares this one tag. That is why
     * onBackPressed uses instanceof checks to tell which settings screen it found.
     */
    public static final String SETTINGS_FRAGMENT_TAG = "settings";
    private static final String REMOTE_FRAGMENT_TAG = "remote";
    private static final String PROGRAM_NAME_DIALOG = "name dialog";
    /**
     * Public, and also passed into TimePickerFragment.newInstance as the picker's identifier as
     * well as its fragment tag.
     */
    public static final String PROGRAM_TIME_PICKER = "time picker";
    private static final String REMOTE_PROGRAM_PICKER_DIALOG = "remote program picker";
    private static final String PROGRAM_DURATION_PICKER = "duration picker";
    /**
     * Boolean intent extra. When it is true, onCreate opens the pager on Programs (position 1)
     * instead of Home (position 2), then resets it to false.
     */
    public static final String PROGRAM_CUSTOM_EXTRA = "custom program";
    private static final String ZONE_DELETE_DIALOG = "zone delete dialog";
    private static final String ZONE_SMART_WATERING_FRAGMENT_TAG = "zone smart watering";
    private static final String SAVED_PROGRAMS_TAG = "saved programs";

    /**
     * Stays null until the first zone delete dialog opens. Each new dialog replaces it, so only
     * the adapter from the latest request can receive onDeleteZone.
     */
    private WeakReference<ZonesRecyclerAdapter> mZoneAdapter;
    /**
     * Set by unableToConnect and cleared by the network receiver when it shows the "connected"
     * toast. That toast therefore appears only after a reported outage, not on every connectivity
     * broadcast.
     */
    private boolean mUnableToConnect = false;
    /**
     * Guards unregisterReceiver in onDestroy. Android throws IllegalArgumentException when a
     * receiver that was never registered is unregistered, and the receiver is only registered once
     * a connection failure is reported.
     */
    private boolean mNetworkReceiverRegistered = false;
    /**
     * This receiver is registered only after unableToConnect fires. When connectivity returns, it
     * reconnects the socket and reloads timers and then programs, in that order. Programs are
     * loaded even if the timer reload failed. It stays registered until the activity is destroyed.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is broadcast on any connectivity change, including losing the
            // network. The isNetworkConnected check makes only broadcasts with a live network
            // trigger the reconnect. The isDestroyed check stops work from a broadcast that
            // arrives during teardown.
            if (!isDestroyed() && Networker.isNetworkConnected(HomeActivity.this)) {
                Model.getInstance().connectWebSocket(null, true);
                Model.getInstance().reloadTimers(new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                        Model.getInstance().loadPrograms(new Model.ModelNetworkCallback() {
                            @Override
                            public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                                // A failed program load leaves the current pages as they were;
                                // only a successful load refreshes the pager and the Zones badge.
                                if (success) {
                                    updateUI();
                                }
                            }
                        });
                    }
                });

                if (mUnableToConnect) {
                    mUnableToConnect = false;
                    // The toast is posted through runOnUiThread, so it is shown on the main thread
                    // whichever thread this code runs on.
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this, R.string.network_connected, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If no timer is active, the splash screen is started and this activity finishes before
        // any layout, EventBus registration or pager setup. None of the later methods can rely on
        // those being in place in that case.
        super.onCreate(savedInstanceState);
        if (!Model.getInstance().hasActiveTimer()) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_home);
            EventBus.getDefault().register(this);

            HomeTabPagerAdapter tabAdapter = new HomeTabPagerAdapter(getSupportFragmentManager());
            // Position 2 is the Home page in getPagerScreenString's numbering, and the default
            // landing page.
            int currentIndex = 2;
            if (getIntent().getBooleanExtra(PROGRAM_CUSTOM_EXTRA, false)) {
                // Clear the extra so it only routes to the Programs screen once.
                getIntent().putExtra(PROGRAM_CUSTOM_EXTRA, false);
                currentIndex = 1;
            }
            ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
            pager.setAdapter(tabAdapter);
            // The pager and the tab bar take the same index in separate calls, so both start on
            // the same page.
            pager.setCurrentItem(currentIndex);

            ScreenActivityManager.getInstance().startScreen("Home");

            HomeTabBar tabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
            tabBar.setOnButtonClickedListener(this);
            tabBar.setSelectedIndex(currentIndex);
            // Badge slot 3 lights when any zone of the active timer is over-watering, as computed
            // by hasOverWateredZone.
            tabBar.showBadge(3, hasOverWateredZone());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reconnects the socket and reloads timers and then programs, the same chain
        // the network receiver runs. The program load starts even when the timer reload fails, but
        // the UI refreshes only when the program load succeeds.
        Model.getInstance().connectWebSocket(null, true);
        Model.getInstance().reloadTimers(new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                Model.getInstance().loadPrograms(new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                        if (success) {
                            updateUI();
                        }
                    }
                });
            }

        });
        // When we return to the app, we need to update the ScreenActivityManager
        // with the current pager screen, if there is no fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            String screen = getCurrentPagerScreenString();
            if (screen != null) {
                ScreenActivityManager.getInstance().startScreen(screen);
            }
        }
        // These listeners are added on every resume and removed in onPause, so model and Bluetooth
        // timer updates reach this activity only while it is in the foreground.
        Model.getInstance().addUnableToConnectWatcher(this);
        Model.getInstance().addWateringEventWatcher(this);
        Model.getInstance().addProgramChangedWatcher(this);
        Model.getInstance().addActiveDeviceChangedWatcher(this);
        BluetoothModel.getInstance().addOnTimerUpdatedListener(this);
    }

    @Override
    protected void onPause() {
        // Watchers are detached before super.onPause, matching the attach order in onResume. After
        // this point no Model or Bluetooth callback reaches the paused activity.
        Model.getInstance().removeUnableToConnectWatcher(this);
        Model.getInstance().removeWateringEventWatcher(this);
        Model.getInstance().removeProgramChangedWatcher(this);
        Model.getInstance().removeActiveDeviceChangedWatcher(this);
        BluetoothModel.getInstance().removeOnTimerUpdatedListener(this);

        super.onPause();

        // Paired with the startScreen calls in onCreate, onResume and the navigation methods,
        // which record the screen again when the activity returns.
        ScreenActivityManager.getInstance().appExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the EventBus registration in onCreate, which is what delivers the onEvent
        // methods below.
        EventBus.getDefault().unregister(this);
        if (mNetworkReceiverRegistered) {
            unregisterReceiver(mNetworkReceiver);
        }
        // The BluetoothModel singleton is closed whenever this activity is destroyed, including on
        // configuration changes.
        BluetoothModel.getInstance().close();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The overlay fragments are looked up once by tag. The branches below act on whichever of
        // them are present, with the unsaved-program check taking priority over everything else.
        FragmentManager fm = getSupportFragmentManager();
        Fragment programFragment = fm.findFragmentByTag( PROGRAM_FRAGMENT_TAG );
        Fragment remoteFragment = fm.findFragmentByTag( REMOTE_FRAGMENT_TAG );
        Fragment settingsFragment = fm.findFragmentByTag( SETTINGS_FRAGMENT_TAG );
        Fragment zoneSmartWateringFragment = fm.findFragmentByTag( ZONE_SMART_WATERING_FRAGMENT_TAG );
        Fragment savedProgramsFragment = fm.findFragmentByTag( SAVED_PROGRAMS_TAG );
        // Handles an unsaved program with nothing stacked above it: the user must confirm before
        // leaving. When Remote is open over the program, the later branch copies Remote's lineup
        // into the program instead, and back simply closes Remote.
        if (programFragment != null
                && remoteFragment == null
                && !(((ProgramFragment)programFragment).isProgramValidated())) {
            new OrbitAlertDialogBuilder(this, PROGRAM_FRAGMENT_TAG, "confirmation", "discard_changes")
            .setTitleId(R.string.programs_discard_changes_title)
            .setMessageId(R.string.programs_are_you_sure)
            .addButton(R.string.no, null)
            .addButton(R.string.save, R.color.background_dialog_green, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentByTag("program");
                            if( fragment != null && fragment instanceof ProgramFragment) {
                                ((ProgramFragment)fragment).save();
                            }
                        }
                    })
            .addButton(R.string.programs_discard, R.color.background_dialog_red, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Discard marks the program validated and then runs onBackPressed again. The
                    // second pass fails the isProgramValidated test and takes the else branch,
                    // which pops the program fragment through super.onBackPressed.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("program");
                    if (fragment != null && fragment instanceof ProgramFragment) {
                        ((ProgramFragment) fragment).setProgramValidated(true);
                    }
                    HomeActivity.this.onBackPressed();
                }
            }).show();
        }
        else {
            // Runs only when no tagged overlay is open, meaning the user is on a pager page. Back
            // then navigates between pages instead of popping fragments.
            if( (programFragment == null)
                    && (remoteFragment == null)
                    && (settingsFragment == null)
                    && (zoneSmartWateringFragment == null)
                    && (savedProgramsFragment == null)) {
                ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
                HomeTabBar tabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
                final int HOME_FRAGMENT_POSITION = 2;
                if (pager != null) {
                    if (pager.getCurrentItem() == 0) {
                        // On the Calendar page the CalendarFragment may consume back itself, for
                        // example to close its own inner view. The cast assumes the adapter's
                        // current fragment at position 0 is a CalendarFragment.
                        if (((CalendarFragment) ((HomeTabPagerAdapter) pager.getAdapter()).getCurrentFragment()).handleBackPress()) {
                            return;
                        }
                    }

                    if ((pager != null) && (tabBar != null)) {
                        // From any page other than Home, back jumps to Home and stops. For
                        // example, on Zones (3) the first back goes to Home (2). The next back
                        // falls through every later check to super.onBackPressed, which leaves the
                        // activity.
                        if (pager.getCurrentItem() != HOME_FRAGMENT_POSITION) {
                            pager.setCurrentItem(HOME_FRAGMENT_POSITION);
                            tabBar.setSelectedIndex(HOME_FRAGMENT_POSITION);
                            ScreenActivityManager.getInstance().startScreen(getPagerScreenString(HOME_FRAGMENT_POSITION));
                            return;
                        }
                    }
                }
            }

            if( remoteFragment != null ) {
                // When Remote is stacked over a program, its current lineup is pushed into the
                // program before Remote is popped by super.onBackPressed at the end. A Remote
                // opened alone is just popped.
                if( programFragment != null ){
                    RemoteZoneLineupAdapter lineupAdapter = ((RemoteFragment)remoteFragment).getLineupAdapter();
                    if( lineupAdapter != null ) {
                        List<ZoneDurationItem> lineup = lineupAdapter.getLineup();
                        onSaveToProgramClicked(lineup);
                    }
                }
            }

            if( settingsFragment != null ) {
                if (settingsFragment instanceof WaterRestrictionsFragment) {
                    Program oldProgramPointer = null;
                    // Reading the current restrictions can fail with a RuntimeException, for
                    // example if the active timer's restrictions are not a Program. The failure is
                    // logged and oldProgramPointer stays null, so no rollback copy exists.
                    try {
                        oldProgramPointer = (Program) Model.getInstance().getActiveTimer().getWaterRestrictions();
                    }
                    catch(RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Keep a copy so the previous restrictions can be restored if the update fails
                    final Program oldProgram = oldProgramPointer != null ? new Program(oldProgramPointer) : null;
                    final BaseProgram newProgram = ((WaterRestrictionsFragment) settingsFragment).getRestrictedProgram();
                    if (newProgram != null) {
                        // Start and end lists may differ in length, so the loop runs to the longer
                        // one and an index past the shorter list counts as null. For example,
                        // starts [06:00, 18:00] and ends [08:00] give maxIndex 2, and at i = 1 the
                        // start is set but the end is null.
                        int maxIndex = Math.max(newProgram.getRestrictedEndTimeCount(), newProgram.getRestrictedStartTimeCount());
                        for (int i = 0; i < maxIndex; i++) {
                            final boolean isEndDateNull = newProgram.getRestrictedEndTime(i) == null;
                            final boolean isStartDateNull = newProgram.getRestrictedStartTime(i) == null;
                            // A period with exactly one bound set is incomplete. The user is asked
                            // to confirm, and return keeps the restrictions screen open until they
                            // do.
                            if (isStartDateNull != isEndDateNull) {
                                new OrbitAlertDialogBuilder(this, "devices", "confirmation", "discard_restricted_period")
                                        .setTitleId(R.string.are_you_sure_title)
                                        .setMessageId(R.string.water_restrictions_are_you_sure)
                                        .addButton(R.string.cancel, null)
                                        .addButton(R.string.okay, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                updateRestrictedProgram(oldProgram, newProgram);
                                                ScreenActivityManager.getInstance().startScreen("Device_Edit");
                                                // Calls AppCompatActivity's onBackPressed directly,
                                                // so confirming does not re-enter this override and
                                                // the restriction check does not run a second time.
                                                HomeActivity.super.onBackPressed();
                                            }
                                        })
                                        .show();
                                return;
                            }
                        } // for
                    }
                    // Reached when every period has both bounds or neither, or when the fragment
                    // returned no program. A null newProgram means the restrictions are removed
                    // rather than updated.
                    updateRestrictedProgram(oldProgram, newProgram);
                    ScreenActivityManager.getInstance().startScreen("Device_Edit");
                }
                if( settingsFragment instanceof AccountFragment ) {
                    // The account edits are sent when leaving, and the back press does not wait
                    // for the result. Failures are currently ignored inside the callback.
                    Model.getInstance().updateUserInfo(this, ((AccountFragment) settingsFragment).getUser(), new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                            if( (!success) && (errorMsg != null) && (errorMsg.length() != 0) ) {
                                // TODO: show error message
                            }
                        }
                    });
                }
            }
            if (zoneSmartWateringFragment != null && zoneSmartWateringFragment instanceof ZonesSmartWateringFragment) {
                // Smart watering edits the active timer in place, so the whole active timer is
                // sent. Programs are reloaded whatever the update result is, because smart
                // watering may change them. A failure with a message shows a short toast.
                if( Model.getInstance().getTimerCount() > 0) {
                    Model model = Model.getInstance();
                    model.updateTimer(model.getActiveTimer(), new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                            if (!success && null != errorMessage && errorMessage.length() != 0) {
                                Toast.makeText(HomeActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        Model.getInstance().loadPrograms(new Model.ModelNetworkCallback() {
                            @Override
                            public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                                if (success) {
                                    updateUI();
                                }
                            }
                        });
                    }
                    });
                }
            }

            if( settingsFragment != null && settingsFragment instanceof DevicesEditFragment ) {
                // The timer id is read before the pop below, because the callback may run after
                // the fragment has left the manager.
                final String deviceId = ((DevicesEditFragment)settingsFragment).getTimerId();
                ((DevicesEditFragment)settingsFragment).updateTimer(new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                        // When the save finishes, the first DevicesFragment found among the
                        // manager's fragments is told to refresh the row for this device. The loop
                        // stops at that first match.
                        if (!HomeActivity.this.isDestroyed()) {
                            List<Fragment> fragments = getSupportFragmentManager().getFragments();
                            if (fragments != null) {
                                for(Fragment frag : fragments){
                                    if(frag instanceof DevicesFragment) {
                                        ((DevicesFragment)frag).invalidateList(deviceId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
                ScreenActivityManager.getInstance().startScreen(DevicesFragment.newInstance());
                // This branch pops the back stack directly and never reaches super.onBackPressed,
                // so the ScreenActivityManager update below it does not run for device edits.
                fm.popBackStack();
            } else {
                if( settingsFragment != null && settingsFragment instanceof CountryPickerFragment ) {
                    final String deviceId = ((CountryPickerFragment)settingsFragment).getTimerId();
                    // The country choice is saved fire-and-forget, with no callback. The picker is
                    // then popped by the super.onBackPressed below.
                    Model.getInstance().updateTimer(Model.getInstance().getTimerById(deviceId), null);
                }
                if (settingsFragment != null && settingsFragment instanceof TimerStationCountFragment) {
                    // If handleBackpress returns true, the fragment has consumed back. Otherwise
                    // the count is saved through onStationCountCollected, whose callback pops the
                    // back stack. This branch never calls super.onBackPressed itself.
                    if (!((TimerStationCountFragment) settingsFragment).handleBackpress()) {
                        onStationCountCollected(((TimerStationCountFragment)settingsFragment).getStationCount());
                    }
                }
                else {

                // A count of 1 means this pop removes the last overlay and the pager becomes
                // visible again. Its current page is recorded as the active screen.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    // When we exit a fragment, we need to update the ScreenActivityManager
                    // with the current pager screen, because we're returning to the pager.
                    ScreenActivityManager.getInstance().startScreen(getCurrentPagerScreenString());
                }

                super.onBackPressed();
                }
            }
        }
    }

    private void updateRestrictedProgram(final Program oldProgram, final BaseProgram newProgram) {
        // Removing restrictions takes the device id from the old program, so a null new program
        // together with a null old program does nothing.
        if( newProgram == null ) {
            removeRestrictedProgram(oldProgram);
        }
        else {
            String id = newProgram.getDeviceId();
            BaseTimer timer = Model.getInstance().getTimerById(id);
            if( timer != null ) {
                // The restrictions are applied to the cached timer before the server call. The
                // failure branch undoes this by writing back oldProgram. If no copy was taken, it
                // writes null.
                timer.setWaterRestrictions(newProgram);
                Model.getInstance().updateTimer(timer, new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                        if (success) {
                            // On success, programs are reloaded so screens built from program data
                            // show the new restricted periods.
                            Model.getInstance().loadPrograms(new Model.ModelNetworkCallback() {
                                @Override
                                public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                                    if (success) {
                                        updateUI();
                                    }
                                }
                            });
                        }
                        else {
                            // The timer is looked up again by device id inside the callback,
                            // because the cached timer list may have been reloaded while the
                            // request was in flight.
                            BaseTimer timer = Model.getInstance().getTimerById(newProgram.getDeviceId());
                            if( timer != null ) {
                                timer.setWaterRestrictions(oldProgram);
                                if (!isDestroyed()) {
                                    Toast.makeText(HomeActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void removeRestrictedProgram( final Program oldProgram ) {
        // Without an old program there is no device id to clear, so the call is a no-op.
        if( oldProgram != null ) {
            String id = oldProgram.getDeviceId();
            final BaseTimer timer = Model.getInstance().getTimerById(id);
            if( timer != null ) {
                // Clears the restrictions locally first. If the server update fails, oldProgram is
                // written back to the freshly looked-up timer and an error toast is shown while
                // the activity is alive.
                timer.setWaterRestrictions(null);
                Model.getInstance().updateTimer(timer, new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                        if( !success ) {
                            BaseTimer timer = Model.getInstance().getTimerById(oldProgram.getDeviceId());
                            if( timer != null ) {
                                timer.setWaterRestrictions(oldProgram);
                                if (!isDestroyed()) {
                                    Toast.makeText(HomeActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Refreshes the program lists in place and then runs the full onBackPressed logic, including
     * any saving tied to the overlay on top.
     */
    public void updateTimerFragment() {
        updateTimerFragmentInPlace();
        onBackPressed();
    }

    public void updateTimerFragmentInPlace() {
        // Only the current pager page is checked. The program list and warning refresh only when
        // that page is a TimerDevicesFragment, and the saved-programs overlay refreshes only when
        // it is open.
        Fragment currentFragment = ((HomeTabPagerAdapter)((ViewPager) findViewById(R.id.home_pager)).getAdapter()).getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof TimerDevicesFragment ) {
            ((TimerDevicesFragment)currentFragment).updateProgramList();
            ((TimerDevicesFragment)currentFragment).updateWarning(currentFragment.getView());
        }
        Fragment timerDialogFragment = getSupportFragmentManager().findFragmentByTag(SAVED_PROGRAMS_TAG);
        if( timerDialogFragment != null && timerDialogFragment instanceof SavedProgramsFragment) {
            ((SavedProgramsFragment)timerDialogFragment).updateProgramList();
        }
    }

    @Override
    public void onButtonClicked(int whichButton) {
        int pagerPosition = 0;
        // Buttons 0 to 4 map one-to-one to pager positions. Button 5 opens the Remote overlay
        // without changing page. Any other value leaves pagerPosition at 0, the Calendar page.
        switch( whichButton ) {
            case 0:
                pagerPosition = 0;
                break;
            case 1:
                pagerPosition = 1;
                break;
            case 2:
                pagerPosition = 2;
                break;
            case 3:
                pagerPosition = 3;
                break;
            case 4:
                pagerPosition = 4;
                break;
            case 5:
                showRemoteFragment();
                return;
            default:
                break;
        }

        // Update the ScreenActivityManager with information about
        // which screen in the pager we're swiping to.
        String screen = getPagerScreenString(pagerPosition);
        if (screen != null) {
            ScreenActivityManager.getInstance().startScreen(screen);
        }

        HomeTabBar tabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
        // Forces the tab bar to redraw so its selected state reflects the click.
        tabBar.invalidate();

        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        final int ZONE_FRAGMENT_POSITION = 3;
        // When leaving the Zones page, ZonesFragment is told before the pager moves. Checked after
        // setCurrentItem, getCurrentFragment would no longer return the Zones fragment.
        if (pager.getCurrentItem() == ZONE_FRAGMENT_POSITION && pagerPosition != ZONE_FRAGMENT_POSITION) {
            Fragment fragment = ((HomeTabPagerAdapter)pager.getAdapter()).getCurrentFragment();
            if( fragment != null && fragment instanceof ZonesFragment ) {
                ((ZonesFragment)fragment).updateNavigatedAway();
            }
        }
        // The second argument requests a smooth scroll to the page.
        pager.setCurrentItem(pagerPosition, true);

    }

    // Returns the string that should be passed to the ScreenActivityManager
    // for the current screen in the pager, or null if the screen
    // cannot be determined.
    private String getCurrentPagerScreenString() {
        String screen = null;
        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        if (pager != null) {
            int position = pager.getCurrentItem();
            screen = getPagerScreenString(position);
        }
        return screen;
    }

    // Returns the string that should be passed to the ScreenActivityManager
    // for the given screen in the pager.
    private String getPagerScreenString(int position) {
        // Positions outside 0 to 4 give null, and the callers in onResume and onButtonClicked skip
        // startScreen in that case.
        String screen = null;
        switch (position) {
            case 0: screen = "Calendar"; break;
            case 1: screen = "Programs"; break;
            case 2: screen = "Home"; break;
            case 3: screen = "Zones"; break;
            case 4: screen = "Settings"; break;
            default: break;
        }
        return screen;
    }



    @Override
    public void onSavedProgramsClicked() {
        Fragment timerDialogFragment = getSupportFragmentManager().findFragmentByTag(SAVED_PROGRAMS_TAG);
        // Checking the tag first means repeated taps cannot stack several saved-programs overlays.
        if( timerDialogFragment == null ) {
            SavedProgramsFragment fragment = SavedProgramsFragment.newInstance();
            showFragmentOnTop(fragment, SAVED_PROGRAMS_TAG);
        }
    }

    @Override
    public void onSmartWateringClicked(int timerPosition) {
        // Forwards to showZoneSmartWateringFragment, which does nothing if a smart-watering
        // fragment is already open.
        showZoneSmartWateringFragment(timerPosition);
    }
    @Override
    public void onActiveProgramClicked(boolean copy, String programId, int activeSlotIndex ) {
        // Forwards to showProgramFragment; a program already open under the program tag blocks a
        // second one.
        showProgramFragment(copy, programId, activeSlotIndex);
    }

    public void showRemoteFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        // The isDestroyed check keeps a late call from committing a transaction on a finished
        // activity. A Remote already open under its tag blocks a second one.
        if (fragment == null && !isDestroyed()) {
            RemoteFragment remoteFragment = RemoteFragment.newInstance();
            showFragmentOnTop(remoteFragment, REMOTE_FRAGMENT_TAG);
        }
    }

    public void showRemoteFragment(String programId) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        if (fragment == null) {
            // Same as the no-argument version, but the new Remote is created with the given
            // program id.
            RemoteFragment remoteFragment = RemoteFragment.newInstance(programId);
            showFragmentOnTop(remoteFragment, REMOTE_FRAGMENT_TAG);
        }
    }

    public void showProgramFragment(boolean copy, String programId, int activeSlotIndex) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROGRAM_FRAGMENT_TAG);
        if( fragment == null ) {
            // The program editor is added on top of the pager with a slide-up animation, so the
            // pager stays underneath it.
            ProgramFragment programFragment = ProgramFragment.newInstance(copy, programId, activeSlotIndex);
            showFragmentOnTop(programFragment, PROGRAM_FRAGMENT_TAG);
        }
    }

    public void showProgramFragment(List<ZoneDurationItem> zones) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROGRAM_FRAGMENT_TAG);
        if (fragment == null) {
            ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
            HomeTabBar tabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
            // Switches pager and tab bar to Programs first, so the editor is opened from the
            // Programs page.
            if( pager != null && tabBar != null) {
                final int PROGRAM_FRAGMENT_POSITION = 1;
                pager.setCurrentItem(PROGRAM_FRAGMENT_POSITION);
                tabBar.setSelectedIndex(PROGRAM_FRAGMENT_POSITION);
            }
            ProgramFragment programFragment = ProgramFragment.newInstance(zones);
            // Uses replace, so any fragment currently in home_frame_layout is removed while the
            // program is shown. The back stack restores it on pop.
            showFragment(programFragment, PROGRAM_FRAGMENT_TAG);
        }
    }

    public void showZoneSmartWateringFragment(int timerPosition) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ZONE_SMART_WATERING_FRAGMENT_TAG);
        if( fragment == null) {

            ZonesSmartWateringFragment smartWateringFragment = ZonesSmartWateringFragment.newInstance();
            // Uses replace, like the program-from-zones path, so whatever fragment
            // home_frame_layout holds is swapped out and restored on back.
            showFragment(smartWateringFragment, ZONE_SMART_WATERING_FRAGMENT_TAG);
        }
    }

    @Override
    public void showSettingsFragment(Fragment fragment) {
        // The screen is recorded before the transaction, so tracking already shows the new screen
        // while its animation runs.
        ScreenActivityManager.getInstance().startScreen(fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Horizontal slides: enter from the right and exit to the left on push, the reverse on
        // pop.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.home_frame_layout, fragment, SETTINGS_FRAGMENT_TAG);
        ft.addToBackStack(SETTINGS_FRAGMENT_TAG);
        // commit() throws IllegalStateException if called after the activity state has been saved.
        // Callers such as onShowSettings check isDestroyed but not saved state.
        ft.commit();
    }

    private void showFragmentOnTop(Fragment fragment, String tag) {
        ScreenActivityManager.getInstance().startScreen(fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only the new fragment animates, sliding up on add and down on pop. The zero resources
        // leave the fragment underneath still.
        ft.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        // add rather than replace keeps the current content in home_frame_layout alive underneath,
        // which lets Remote and Program coexist.
        ft.add(R.id.home_frame_layout, fragment, tag);
        ft.addToBackStack(tag);
        // commitAllowingStateLoss lets this run after state is saved without throwing. A
        // transaction committed that late may be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    private void showFragment(Fragment fragment, String tag) {
        ScreenActivityManager.getInstance().startScreen(fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        ft.replace(R.id.home_frame_layout, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    // EventBus subscriber methods.
    public void onEvent(ProgramSelectedEvent event) {
        // The event carries no slot position, so -1 is passed as activeSlotIndex.
        showProgramFragment(event.duplicate, event.programId, -1);
    }

    public void onEvent(ProgramStartTimeSelectedEvent event) {
        DialogFragment newFragment = TimePickerFragment.newInstance(event.time, PROGRAM_TIME_PICKER);
        // The chosen time is delivered by TimePickerFragment through its own path, which carries
        // the PROGRAM_TIME_PICKER identifier.
        newFragment.show(getSupportFragmentManager(), PROGRAM_TIME_PICKER);
    }

    public void onEvent(ProgramChangeNameEvent event) {
        DialogFragment nameFragment = NameDialogFragment.newInstance( event.name, R.string.program_name_hint );
        // The entered name comes back through onDialogPositiveClick(DialogFragment, String).
        nameFragment.show(getSupportFragmentManager(), PROGRAM_NAME_DIALOG);
    }

    // RemoteZoneFragment.OnZoneSelectedListener
    @Override
    public void onZoneSelected(int zonePosition) {
        RemoteFragment fragment = (RemoteFragment)getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        // With no timers the list is empty and nothing is selected.
        List<Zone> zones = Model.getInstance().getTimerCount() > 0 ? Model.getInstance().getActiveTimer().getZones() : new ArrayList<Zone>();
        for (Zone zone : zones) {
            // zonePosition is matched against each zone's station number, not its list index. The
            // first zone with that station wins.
            if ( zone.getStation() == zonePosition) {
                fragment.zoneSelected(zone);
                break;
            }
        }
    }

    // NameDialogFragment.NoticeDialogListener
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String programName) {
        ProgramFragment fragment = (ProgramFragment)getSupportFragmentManager().findFragmentByTag(PROGRAM_FRAGMENT_TAG);
        // Assumes the name dialog is only opened while a ProgramFragment is present under the
        // program tag.
        fragment.setProgramName(programName);
    }

    @Override
    public void onDurationPickerFinished(ZoneDurationItem zoneDurationItem, int action) {
        // Remote is checked before Program because Remote can be stacked above a program. The
        // duration then belongs to Remote. If neither is open, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        if (fragment != null) {
            onDurationPickerFinishedRemote( (RemoteFragment)fragment, zoneDurationItem, action );
        }
        else {
            fragment = getSupportFragmentManager().findFragmentByTag(PROGRAM_FRAGMENT_TAG);
            if (fragment != null) {
                onDurationPickerFinishedProgram( (ProgramFragment)fragment, zoneDurationItem, action );
            }
        }
    }

    private void onDurationPickerFinishedRemote(RemoteFragment fragment, ZoneDurationItem zoneDurationItem, int action ) {
        // Action 0 cancels the zone, 1 adds it and starts watering, and 2 adds it without
        // starting; other values are ignored.
        switch( action ) {
            case 0:
                fragment.zoneCanceled(zoneDurationItem );
                break;
            case 1:
                fragment.zoneAddedAndStarted(zoneDurationItem );
                break;
            case 2:
                fragment.zoneAdded(zoneDurationItem );
                break;
            default:
                break;
        }
    }

    private void onDurationPickerFinishedProgram(ProgramFragment fragment, ZoneDurationItem zoneDurationItem, int action ) {
        switch( action ) {
            // The program editor only reacts to action 2 and applies it as an update to an
            // existing zone duration. Actions 0 and 1 have no effect here.
            case 2:
                fragment.zoneUpdated( zoneDurationItem );
                break;
            default:
                break;
        }
    }

    @Override
    public void onShowDurationPicker(ZoneDurationItem zone, boolean showPlayButton ) {
        // Showing a dialog after state is saved throws. The isDestroyed guard covers teardown, and
        // the catch covers the rest by logging, so the picker just does not appear.
        if( !isDestroyed() ) {
            DialogFragment newFragment = TimeSliderDialogFragment.newInstance(zone, showPlayButton, true);
            try {
                newFragment.show(getSupportFragmentManager(), PROGRAM_DURATION_PICKER);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onShowProgramPicker() {
        // The picker reports back through onWateringProgram.
        DialogFragment newFragment = RemoteProgramPickerDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), REMOTE_PROGRAM_PICKER_DIALOG);
    }

    // RemoteFragment.OnSaveToProgramClickedListener
    @Override
    public void onSaveToProgramClicked(List<ZoneDurationItem> zones) {
        ProgramFragment fragment = (ProgramFragment)getSupportFragmentManager().findFragmentByTag(PROGRAM_FRAGMENT_TAG);
        // Also called from onBackPressed when Remote closes over a program. Without an open
        // program editor the lineup is dropped.
        if (null != fragment)
            fragment.zonesChanged(zones);
    }

    public void onShowZoneDeleteDialog(ZonesRecyclerAdapter adapter, String[] programSelections) {
        // The adapter is held weakly so this dialog flow does not keep it alive. If it has been
        // collected, or the activity was recreated, by the time the user confirms, the delete
        // does nothing.
        mZoneAdapter = new WeakReference<>(adapter);
        ZonesDeleteProgramDialogFragment fragment = ZonesDeleteProgramDialogFragment.newInstance(programSelections);
        fragment.show(getSupportFragmentManager(), ZONE_DELETE_DIALOG);
    }

    // ZonesDeleteProgramDialogFragment.ZoneDeleteOnDialogPositiveClick
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // A null reference or a collected adapter both mean there is nothing to delete.
        ZonesRecyclerAdapter adapter = mZoneAdapter != null ? mZoneAdapter.get() : null;
        if( adapter != null ) {
            adapter.onDeleteZone();
        }

    }
    // SettingsFragment.OnShowSettingsOptionListener
    @Override
    public void onShowSettings(int option, String deviceId, int zoneNumber) {
        Fragment fragment = null;
        // Option 0 always edits the active timer and ignores deviceId, while option 11 edits the
        // given deviceId. Option 2 and unknown values leave fragment null, so nothing is shown.
        switch (option) {
            case 0:
                fragment = DevicesEditFragment.newInstance(Model.getInstance().getActiveTimerId());
                break;
            case 1:
                fragment = NotificationsFragment.newInstance();
                break;
            case 3:
                fragment = AccountFragment.newInstance();
                break;
            case 4:
                fragment = WaterRestrictionsFragment.newInstance(deviceId);
                break;
            case 5:
                if (!isDestroyed()) {
                    new OrbitAlertDialogBuilder(this, "pairing", "info", "change_wifi_settings")
                            .setTitleId(R.string.settings_pair)
                            .setMessageId(R.string.settings_pair_dialog_message)
                            .addButton(R.string.cancel, null)
                            .addButton(R.string.okay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The socket is held down and this activity stops receiving
                                    // unableToConnect, so the deliberate disconnect during pairing
                                    // does not show the no-network toast or register the network
                                    // receiver.
                                    Model.getInstance().disconnectWebSocketUntilFurtherNotice();
                                    Model.getInstance().removeUnableToConnectWatcher(HomeActivity.this);
                                    Intent intent = new Intent(HomeActivity.this, OnboardingActivity.class);
                                    // OnboardingActivity reads these extras to start in
                                    // timer-pairing mode rather than nearby discovery.
                                    intent.putExtra("nearby", false);
                                    intent.putExtra("pair timer", true);
                                    startActivity(intent);
                                }
                            }).show();
                }
                // Option 5 only shows a dialog; fragment stays null, so no settings screen is
                // pushed.
                break;
            case 6:
                fragment = WateringHistoryFragment.newInstance();
                break;
            case 7:
                fragment = ZoneWateringHistoryFragment.newInstance(zoneNumber);
                break;
            case 8:
                fragment = TimerStationCountFragment.newInstance(true);
                break;
            case 9:
                fragment = LiteNotificationsFragment.newInstance();
                break;
            case 10:
                fragment = GrantAccessFragment.newInstance(deviceId);
                break;
            case 11:
                fragment = DevicesEditFragment.newInstance(deviceId);
                break;
            default:
                break;
        }
        // Skipped when no fragment was chosen or the activity is finishing, since committing then
        // would throw.
        if (null != fragment && !isDestroyed()) {
            showSettingsFragment(fragment);
        }
    }

    @Override
    public void onWateringEvent(String deviceId, boolean start) {
        // Watering events for timers other than the active one are ignored, because the pages show
        // only the active timer.
        if (Model.getInstance().getTimerCount() > 0 && Model.getInstance().getActiveTimer().getId().equals(deviceId)) {
            if (!isDestroyed()) {
                updateUI();
            }
        }
    }

    public void updateUI() {
        if (!isDestroyed()) {
            ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
            if (pager != null) {
                // Tells the pager adapter its data changed so the pages rebuild from the Model.
                // Whether a page is actually recreated depends on the adapter.
                pager.getAdapter().notifyDataSetChanged();
            }

            HomeTabBar homeTabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
            if (homeTabBar != null) {
                // Recomputed on every refresh because watering and program reloads can change a
                // zone's over-watering state.
                homeTabBar.showBadge(3, hasOverWateredZone());
            }
        }
    }

    public List<ZoneDurationItem> getProgramRunTimes() {
        ProgramFragment programFragment =  (ProgramFragment)getSupportFragmentManager().findFragmentByTag("program");
        // Returns a new empty list rather than null when no program editor is open, so callers can
        // iterate without checking.
        return programFragment != null ? programFragment.getProgramRunTimes() : new ArrayList<ZoneDurationItem>();
    }

    @Override
    public void onWateringProgram() {
        RemoteFragment remoteFragment = (RemoteFragment)getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        if( remoteFragment != null) {
            // Watering a program from the picker gives feedback only if Remote is still open;
            // otherwise nothing is shown.
            remoteFragment.showSendingDialog();
        }
    }

    @Override
    public void unableToConnect() {
        if (!isDestroyed()) {
            // Recorded so the receiver later shows the "connected" toast when the network returns.
            mUnableToConnect = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HomeActivity.this, R.string.no_network_connected, Toast.LENGTH_LONG).show();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is registered only from this point, and onDestroy relies on the flag
            // below to unregister it.
            registerReceiver(mNetworkReceiver, intentFilter);
            mNetworkReceiverRegistered = true;
        }
    }

    private boolean hasOverWateredZone() {
        boolean retValue = false;
        Model model = Model.getInstance();
        // False when no timer is active. The loop stops at the first over-watering zone, since one
        // is enough to show the badge.
        if( model.hasActiveTimer() ) {
            List<Zone>zones = model.getActiveTimer().getZones();
            for( Zone zone : zones ) {
                if( zone.isOverWatering() ) {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    @Override
    public void onProgramChanged(Program program, int action, int prevIndex) {
        if (!isDestroyed()) {
            HomeTabBar homeTabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
            if (homeTabBar != null) {
                // Only the Zones badge is refreshed; the pager pages are not rebuilt on program
                // changes.
                homeTabBar.showBadge(3, hasOverWateredZone());
            }
        }
    }

    @Override
    public void onActiveDeviceChanged(Timer activeTimer) {
        // A device switch changes every page's data, so the whole pager and the badge are
        // refreshed.
        updateUI();
    }

    @Override
    public void onTimerChanged() {
        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        HomeTabBar tabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
        final int HOME_FRAGMENT_POSITION = 2;
        // After a timer change the pager returns to Home, with the tab bar and screen tracking
        // updated to match. If already on Home, nothing changes.
        if ((pager != null) && (tabBar != null)) {
            if (pager.getCurrentItem() != HOME_FRAGMENT_POSITION) {
                pager.setCurrentItem(HOME_FRAGMENT_POSITION);
                tabBar.setSelectedIndex(HOME_FRAGMENT_POSITION);
                ScreenActivityManager.getInstance().startScreen(getPagerScreenString(HOME_FRAGMENT_POSITION));
            }
        }
    }

    @Override
    public void onAddressPickerClicked(String deviceId) {
        // The postal code screen is pushed as a settings screen, and its result comes back through
        // onPostalCodeCollected.
        showSettingsFragment(PostalCodeFragment.newInstance(deviceId, true));
    }

    @Override
    public void onUpdateStationCount(int stations) {
        // Nothing to do here
    }
    @Override
    public void onStationCountCollected(int stations) {
        Model model = Model.getInstance();
        if (null != model.getActiveTimer()) {
            // Expects the active timer to be a LiteTimer. It edits a copy, so the cached timer
            // only changes when the Model applies the update.
            LiteTimer timer = new LiteTimer((LiteTimer) model.getActiveTimer());
            timer.setStationCount(stations);
            final ProgressDialog dialog = new ProgressDialog(HomeActivity.this, R.style.AppTheme_AlertDialog);
            dialog.setMessage(getString(R.string.programs_saving_to_timer));
            dialog.setIndeterminate(true);
            // The non-cancelable progress dialog blocks input until the update callback dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();
            model.updateTimer(timer, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                    dialog.dismiss();
                    if (!success) {
                        Toast.makeText(getApplicationContext(), R.string.timer_load_error, Toast.LENGTH_LONG).show();
                    }
                    // Pops the station count screen and creates the lite program whether or not
                    // the update succeeded. On failure the user sees the error toast but still
                    // leaves the screen.
                    getSupportFragmentManager().popBackStack();
                    updateProgram();
                }
            });
        }
    }

    private void updateProgram() {
        Model model = Model.getInstance();
        try {
            // Builds a new LiteProgram named with the lite timer title for the active timer. The
            // UI refreshes only when the server confirms its creation.
            LiteProgram program = new LiteProgram();
            program.setName(getString(R.string.title_timer_lite));
            program.setDeviceId(model.getActiveTimerId());
            model.createProgram(program, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String errorMsg) {
                    if (success) {
                        updateUI();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRedundantCalendarButtonClicked() {
        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        // Jumps to the Calendar page with a smooth scroll and records it. The tab bar is updated
        // by hand because this path does not go through onButtonClicked.
        pager.setCurrentItem(0, true);
        ScreenActivityManager.getInstance().startScreen(getPagerScreenString(0));
        HomeTabBar homeTabBar = (HomeTabBar) findViewById(R.id.home_tab_bar);
        homeTabBar.setSelectedIndex(0);
        // Badge slot 3 is the Zones tab.
        homeTabBar.showBadge(3, hasOverWateredZone());
    }

    @Override
    public void onPostalCodeCollected(String deviceId, TimerAddress address) {
        // If no timer has this id, nothing is saved and the postal code screen stays open.
        if (null != Model.getInstance().getTimerById(deviceId)) {
            BaseTimer timer = Model.getInstance().getTimerById(deviceId);
            timer.setAddress(address);
            // Saved without a callback, and the screen is popped at once without waiting for the
            // result.
            Model.getInstance().updateTimer(timer);
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCountryClicked(String deviceId) {
        if (null != Model.getInstance().getTimerById(deviceId)) {
            // The country picker opens only for a known device, so its back-press save in
            // onBackPressed always has a timer id from a known device.
            showSettingsFragment(CountryPickerFragment.newInstance(deviceId));
        }

    }

    @Override
    public void onLitePostalCodeChanged(TimerAddress address) {
        // Nothing to do here
    }

    @Override
    public TimerAddress onGetLiteTempTimerAddress() {
        // Null when no timer is active; otherwise the active timer's current address.
        return null != Model.getInstance().getActiveTimer() ? Model.getInstance().getActiveTimer().getAddress() : null;
    }


    @Override
    public void onDeviceFound(BluetoothModel.BluetoothTimer device) {

    }

    @Override
    public void onDeviceCommFinished(BluetoothDevice device, OrbitPbApi.OrbitPbApi_Message message) {
        // A completed Bluetooth exchange without a message carries no state and is ignored.
        if (null != message) {
            // The Bluetooth MAC is run through Timer.unformatMacAddress before lookup. Devices
            // that match no known timer are ignored.
            Timer timer = Model.getInstance().getTimerByMac(Timer.unformatMacAddress(device.getAddress()));
            if (null != timer) {
                // The protobuf message is turned into the same JSON event form the web socket
                // delivers. Bluetooth updates then flow through the same Model handler and
                // watchers as cloud updates.
                Model.getInstance().handleSocketEvent(BluetoothModel.convertPbMessageToEventJSON(timer.getId(), message));
            }
        }
    }
}
