/*
 * Keeps the app's in-memory state for the signed-in user and their sprinkler timers, programs,
 * device users and countries, and applies changes to it through background network calls. Most
 * public requests first check connectivity and then run a Networker call on a new single-thread
 * executor. The JSON reply is merged into mTimers or mUser, and the result is posted to a
 * ModelNetworkCallback on the main thread through notifyCallback. A WebSocket kept alive by a
 * 25-second ping carries live timer events, which handleSocketEvent turns into timer state changes
 * and watcher notifications. Timer commands go over Bluetooth when BluetoothModel reports the
 * timer's MAC as connected, and over the socket otherwise. The API key, user id and active device
 * id are persisted in SharedPreferences, and a per-install id is kept in a file.
 */
package com.mivirel.orbitsmarthome.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.mivirel.orbitsmarthome.OrbitApplication;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.event.ACStatusEvent;
import com.mivirel.orbitsmarthome.model.event.LowBatteryEvent;
import com.mivirel.orbitsmarthome.model.event.ProgramChangedEvent;
import com.mivirel.orbitsmarthome.model.event.RainDelayEvent;
import com.mivirel.orbitsmarthome.model.event.SkipStationEvent;
import com.mivirel.orbitsmarthome.model.event.SprinklerTimerFaultEvent;
import com.mivirel.orbitsmarthome.model.event.TimerModeChangedEvent;
import com.mivirel.orbitsmarthome.model.event.TimerSocketEvent;
import com.mivirel.orbitsmarthome.model.event.WateringCompleteEvent;
import com.mivirel.orbitsmarthome.model.event.WateringProgressEvent;
import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;
import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.notification.LiteNotificationReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.channels.NotYetConnectedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. Its fields are read and written from executor threads,
 * Networker callbacks and the main thread. Locks guard program-list merges, program watcher
 * dispatch, the country load and connectWebSocket. Other fields are shared without locking.
 */
public class Model {
    /**
     * Created on the first getInstance call, with no synchronization around creation.
     */
    private static Model mModel;

    /**
     * Install id read from the INSTALLATION file in the app's files directory. It is cached after
     * the first read, so the file is read at most once per process.
     */
    private static String APP_ID = null;
    /**
     * Set only when getAppId had to create the install file in this process. It is never cleared
     * here, so hasValidAppId stays false and isUserLoggedIn returns false for the rest of the
     * process, even after a login stores a key.
     */
    private static boolean APP_ID_CHANGED = false;

    /**
     * SharedPreferences file holding the three login values below. saveUserInfo writes all three
     * together and logout clears the whole file.
     */
    private static final String USER_API_KEY_PREFS = "api prefs";
    private static final String USER_API_KEY_KEY = "api key";
    private static final String USER_ID_KEY = "user id";
    private static final String CURRENT_DEVICE_ID_KEY = "current device";

    public static final String PROGRAM_START_TIME_PREFS = "program start time key prefs";
    public static final String PROGRAM_START_TIME_KEY = "program start time key";

    /**
     * Error strings passed to ModelNetworkCallback. NO_TIMERS_ERROR is compared with equals in
     * loadAllTheActiveThings, so callers that produce it must use this exact constant.
     */
    public static final String UNABLE_TO_LOGIN = "unable to login";
    public static final String NO_TIMERS_ERROR = "No timers exist";

    public static final String ADD_NEW_TIMER_KEY = "new timer";
    public static final String PAIR_TIMER_AGAIN_KEY = "pair timer";
    public static final String SETUP_TIMER_AGAIN_KEY = "setup timer";

    public static final int DANIELS_ARBITRARY_CHARACTER_LIMIT = 20;

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String TRANSITION_TOOLBAR = "toolbar";
    public static final String TRANSITION_BACKGROUND_IMAGE = "backgroundImage";
    public static final String TRANSITION_CHEVRON_VIEW = "chevronView";
    public static final String TRANSITION_CIRCLE_VIEW = "circleView";
    public static final String TRANSITION_CUP_VIEW = "cupEdit%s";

    /**
     * Mixed list of Timer and LiteTimer instances. reloadTimers and logout replace it with a new
     * list object, while other methods add, set or remove entries in place. Code holding the old
     * list reference does not see a replacement.
     */
    private List<BaseTimer> mTimers;
    /**
     * Zones requested by startManualZones, kept as the caller's list object. stopWatering and the
     * first watering-progress event clear it. While it is non-empty, isTimerManuallyWatering
     * reports manual watering even before the timer confirms.
     */
    private List<ZoneDurationItem> mQueuedZoneList = null;
    /**
     * Counts consecutive socket reopen attempts. Any incoming socket message resets it to 0. When
     * it reaches 15, reopenSocket re-fetches the user instead of reconnecting directly.
     */
    private int mRetryCount = 0;

    /**
     * Set and read by other screens through setStationCount and getStationCount; nothing in this
     * class derives it.
     */
    private int mStationCount;
    private String mPairingTimerMac;

    private String mSSID = "";

    /**
     * Parsed socket events, in arrival order. Connect and disconnect events are not added. The
     * list is only dropped when logout replaces it.
     */
    private List<TimerSocketEvent> mEvents;

    /**
     * Users per device, keyed by the exact device id string passed to loadUsersForDevice. HashMap
     * lookup is case-sensitive, unlike the equalsIgnoreCase timer lookups.
     */
    private HashMap<String, List<User>> mDeviceUsers;

    /**
     * Key and user id come from login, createUser or SharedPreferences. The current device id
     * decides which timer getActiveTimer returns. The push token comes from setGCMToken.
     */
    private String mApiKey, mUserId, mCurrentDeviceId, mGCMToken;

    private List<DeviceConnectionChangedEventWatcher> mDeviceWatchers;
    private List<ProgramChangedWatcher> mProgramWatchers;
    private List<WateringEventWatcher> mWateringWatchers;
    private List<ActiveDeviceChangedWatcher> mActiveDeviceWatchers;
    private List<UnableToConnectWatcher> mUnableToConnectWatchers;

    /**
     * Held while a timer's regular program list is changed and while program watchers are
     * notified.
     */
    private final Object PROGRAM_LOCK = new Object();
    /**
     * Held while lite programs are added to or removed from a LiteTimer.
     */
    private final Object LITE_PROGRAM_LOCK = new Object();
    /**
     * Serializes loadCountries so two first callers do not both parse the raw resource.
     */
    private final Object COUNTRY_LOCK = new Object();

    private List<Country> mOrbitCountries;
    private String mCountryCode;

    /**
     * UI calendar view state, stored here only so it survives screen changes.
     */
    private int mCalendarState = 0;
    private DateTime mCalendarDate;

    /**
     * Server clock minus device clock in milliseconds, taken from a reply's Date field. For
     * example, server 10:00:05 against device 10:00:00 gives 5000. It stays 0 until some reply
     * carries a Date.
     */
    private long mServerMillisOffset;

    /**
     * While true, connectWebSocket reports failure without connecting, heartbeats stop
     * rescheduling and reopenSocket does not reconnect.
     */
    private boolean mWebSocketStayClosed = false;

    private User mUser;
    /**
     * The current socket. reopenSocket compares a closed socket with this field, so a socket that
     * has already been replaced does not start another reconnect.
     */
    private WebSocket mAsyncWebSocket;

    /**
     * -1 means no history download batch is running. Otherwise it counts the entries finished in
     * the current batch of verifyHistoryEndpointEntries.
     */
    private int mEndpointsDownloaded = -1;

    /**
     * getAppId runs at construction so APP_ID and APP_ID_CHANGED are settled before any login
     * check. It needs OrbitApplication's context, and it throws a RuntimeException if the install
     * file cannot be read or written.
     */
    private Model() {
        mTimers = new ArrayList<>();
        mEvents = new ArrayList<>();
        mDeviceUsers = new HashMap<>();
        mDeviceWatchers = new ArrayList<>();
        mProgramWatchers = new ArrayList<>();
        mWateringWatchers = new ArrayList<>();
        mActiveDeviceWatchers = new ArrayList<>();
        mUnableToConnectWatchers = new ArrayList<>();

        mOrbitCountries = new ArrayList<>();
        mCountryCode = "US";

        mApiKey = null;
        mCurrentDeviceId = null;

        getAppId();
    }

    public static Model getInstance() {
        if (mModel == null) {
            mModel = new Model();
        }

        return mModel;
    }

    /**
     * Reads the raw countries JSON into a string 1024 chars at a time, then builds one Country per
     * array element. Nothing happens when the list is already filled or the context is null. After
     * an IOException, the text read so far is still parsed. After a JSONException, the list stays
     * empty, so a later call tries again.
     */
    private void loadCountries(Context c) {
        if (mOrbitCountries == null || mOrbitCountries.size() <= 0) {
            if (c != null) {
                InputStream is = c.getResources().openRawResource(R.raw.countries);
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    // The resource bytes are decoded explicitly as UTF-8 so country names do not
                    // depend on the device's default charset.
                    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String jsonCountries = writer.toString();
                try {
                    JSONArray countriesJSONArray = new JSONArray(jsonCountries);
                    List<Country> mCountriesArray = new ArrayList<>(countriesJSONArray.length());

                    for (int i = 0; i < countriesJSONArray.length(); i++) {
                        mCountriesArray.add(new Country(countriesJSONArray.optJSONObject(i)));
                    }

                    // The field is assigned only after every element has parsed, so readers never
                    // see a half-built list.
                    mOrbitCountries = new ArrayList<>(mCountriesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fast path: a key, a non-empty user id and a valid app id already in memory mean logged in.
     * Otherwise the three stored values are reloaded from SharedPreferences, and this overwrites
     * the in-memory active device id. validAppId is taken once before the reload, so an invalid
     * app id gives false even when stored credentials exist.
     */
    public boolean isUserLoggedIn(Context c) {
        boolean validAppId = hasValidAppId();
        if (mApiKey == null || mUserId == null || mUserId.length() <= 0 || !validAppId) {
            SharedPreferences preferences = c.getSharedPreferences(USER_API_KEY_PREFS, Context.MODE_PRIVATE);
            mApiKey = preferences.getString(USER_API_KEY_KEY, null);
            mUserId = preferences.getString(USER_ID_KEY, null);
            mCurrentDeviceId = preferences.getString(CURRENT_DEVICE_ID_KEY, null);

            if (mApiKey == null || mUserId == null || mUserId.length() <= 0 || !validAppId) {
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Clears only the in-memory id. The stored value stays until the next saveUserInfo, and
     * isUserLoggedIn may reload it.
     */
    public void resetActiveDevice() {
        mCurrentDeviceId = null;
    }

    /**
     * mUser must be set. Its id is copied into mUserId before all login values are persisted.
     */
    private void saveUser(WeakReference<Context> weakContext) {
        mUserId = mUser.getId();
        saveUserInfo(weakContext);
    }

    /**
     * Persists the key, user id and active device together. A null value is stored as null for
     * that key. It also re-arms the monthly reminder while the user's reminder preference is on.
     * When the context has already been collected, nothing is saved.
     */
    private void saveUserInfo(WeakReference<Context> weakContext) {
        if (weakContext.get() != null) {
            SharedPreferences preferences = weakContext.get().getSharedPreferences(USER_API_KEY_PREFS, Context.MODE_PRIVATE);
            // apply() writes in the background. The three keys go in one edit, so they are stored
            // together.
            preferences.edit().putString(USER_API_KEY_KEY, mApiKey).putString(USER_ID_KEY, mUserId).putString(CURRENT_DEVICE_ID_KEY, mCurrentDeviceId).apply();
            // A reminder switched off on this device stays off, even when an older save answers later.
            if (mUser != null && Boolean.TRUE.equals(mUser.getPreference("notify_lite_monthly_reminder"))
                    && weakContext.get().getSharedPreferences(LiteNotificationReceiver.NOTIFICATION_PREF, Context.MODE_PRIVATE).getBoolean(LiteNotificationReceiver.NOTIFICATION_ENABLED_PREF, true)) {
                LiteNotificationReceiver.resetNotificationAlarm(weakContext.get());
            }
        }
    }

    /**
     * Static and lazy. The first call creates the file with a random UUID when it is missing, then
     * reads the id back from the file. Any failure is rethrown as a RuntimeException, so callers
     * cannot get a null id back.
     */
    public static String getAppId() {
        if (APP_ID == null) {
            File installation = getInstallationFile();

            try {
                if (!installation.exists()) {
                    APP_ID_CHANGED = true;
                    writeInstallationFile(installation);
                }
                APP_ID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return APP_ID;
    }

    /**
     * Depends on OrbitApplication.getContext() already being available, since the file lives in
     * the app's private files directory.
     */
    private static File getInstallationFile() {
        final Context context = OrbitApplication.getContext();
        return new File(context.getFilesDir(), "INSTALLATION");
    }

    /**
     * Reads the whole file into one byte array sized by its length and decodes it with the
     * platform charset. The UUID text written by writeInstallationFile is ASCII, so it decodes
     * unchanged.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes the 36-character text form of a random UUID, with no trailing newline, so
     * readInstallationFile returns exactly that string.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * False until getAppId has run, and false for the rest of the process once this process
     * created the install file.
     */
    private static boolean hasValidAppId() {
        return APP_ID != null && !APP_ID_CHANGED;
    }

    public void setSSID(String SSID) {
        mSSID = SSID;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setStationCount(int count) {
        mStationCount = count;
    }

    public int getStationCount() {
        return mStationCount;
    }

    public void setPairingTimerMac(String id) {
        mPairingTimerMac = id;
    }

    public String getPairingTimerMac() {
        return mPairingTimerMac;
    }

    /**
     * loadCountries repeats the emptiness check, so a second caller that waited on COUNTRY_LOCK
     * skips the reload. The returned copy lets callers sort or filter without touching the shared
     * list.
     */
    public List<Country> getCountries(Context c) {
        if (mOrbitCountries == null || mOrbitCountries.size() == 0) {
            synchronized (COUNTRY_LOCK) {
                loadCountries(c);
            }
        }
        return new ArrayList<>(mOrbitCountries);
    }

    /**
     * Exact, case-sensitive match on the two-letter code. Returns null when nothing matches or
     * when the countries could not be loaded.
     */
    @Nullable
    public Country getCountryForCode(String code, Context c) {
        List<Country> countries = getCountries(c);
        for (Country country: countries) {
            if (country.getCCA2Code().equals(code)) {
                return country;
            }
        }

        return null;
    }

    /**
     * Returns the live list, so callers see later socket events appended to it.
     */
    public List<TimerSocketEvent> getEvents() {
        return mEvents;
    }

    /**
     * Returns a copy, so editing it does not change mUser. Changes reach the server through
     * updateUserInfo or updateUserNotificationPrefs.
     */
    public User getUser() {
        return new User(mUser);
    }

    /**
     * 0 when no active timer is found.
     */
    public int getMaxZoneCount() {
        int maxCount = 0;
        if (hasActiveTimer()) {
            maxCount = getActiveTimer().getStationCount();
        }

        return maxCount;
    }

    public boolean doesZoneExist(int zoneStation) {
        return getZoneFromStation(zoneStation) != null;
    }

    /**
     * Null when there is no active timer or the timer has no zone for that station.
     */
    private Zone getZoneFromStation(int zoneStation) {
        Zone zone = null;
        BaseTimer timer;
        if (hasActiveTimer()) {
            timer = getActiveTimer();
            if (timer != null) {
                zone = timer.getZone(zoneStation);
            }
        }

        return zone;
    }

    /**
     * Collects the affected programs before the zone is removed, because afterwards containsZone
     * no longer finds them. A program whose single run time is this zone is deleted, and any other
     * program is updated without it. For example, with zone 3, a program with runs [3] is deleted
     * and one with runs [1,3] is sent as [1]. All requests start without callbacks, so their
     * server completion order is not fixed.
     */
    public void removeActiveTimerZone(int zoneStation) {
        BaseTimer activeTimer = null;
        if (hasActiveTimer()) {
            activeTimer = getActiveTimer();
        }

        if (activeTimer != null) {
            List<Program> modifiedPrograms = getProgramsWithZone(zoneStation, activeTimer);

            activeTimer.removeZone(zoneStation);
            updateTimer(activeTimer);

            for (Program program: modifiedPrograms) {
                if (program.getRunTimes().size() == 1) {
                    removeProgram(program, null);
                }
                else {
                    // The copy keeps the cached program unchanged until the server's reply is
                    // merged back in by updateModelProgram.
                    Program programCopy = new Program(program);
                    programCopy.removeZoneStation(zoneStation);
                    updateProgram(programCopy, null);
                }
            }
        }
    }

    /**
     * Removes the zone and sends the timer update only; programs are not touched.
     */
    public void removeLiteActiveTimerZone(int zoneStation) {
        BaseTimer activeTimer = null;
        if (hasActiveTimer()) {
            activeTimer = getActiveTimer();
        }

        if (activeTimer != null) {
            activeTimer.removeZone(zoneStation);
            updateTimer(activeTimer);
        }
    }

    /**
     * Logs a non-fatal report when no device id is set. It also returns null when the id does not
     * match any stored timer. hasActiveTimer checks both cases first, which avoids the report.
     */
    public BaseTimer getActiveTimer() {
        if (mCurrentDeviceId == null) {
            Crashlytics.logException(new RuntimeException("No active timer, should never reach this point if logged in correctly"));
            return null;
        }

        return getTimerById(mCurrentDeviceId);
    }

    @Nullable
    public String getActiveTimerId() {
        return mCurrentDeviceId;
    }

    /**
     * True only when an id is set and a stored timer matches it.
     */
    public boolean hasActiveTimer() {
        return mCurrentDeviceId != null && getTimerById(mCurrentDeviceId) != null;
    }

    /**
     * A null context skips persistence, so the choice is lost on restart. Active-device watchers
     * are not notified here.
     */
    public void setActiveTimerId(Context context, String id) {
        mCurrentDeviceId = id;

        if (context != null) {
            saveUserInfo(new WeakReference<>(context));
        }
    }

    public BaseTimer getTimerByPosition(int position) {
        // Out-of-range positions, including negative ones, give null.
        return position >= 0 && position < mTimers.size() ? mTimers.get(position) : null;
    }

    public int getTimerCount() {
        return mTimers.size();
    }

    /**
     * Position of the first id match, ignoring case, or -1.
     */
    public int getTimerIndex(String id) {
        int index = -1;
        for (int i = 0; i < mTimers.size(); i++) {
            if (mTimers.get(i).getId().equalsIgnoreCase(id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Searches a snapshot of mTimers, so entries added or removed by another thread during the
     * loop do not affect the search. Null ids give null.
     */
    public BaseTimer getTimerById(String id) {
        if (id != null) {
            List<BaseTimer> tempList = new ArrayList<>(mTimers);
            for (BaseTimer timer : tempList) {
                if (timer.getId().equalsIgnoreCase(id)) {
                    return timer;
                }
            }
        }

        return null;
    }

    /**
     * Checks only Timer entries, since LiteTimer has no MAC here. The MAC comparison ignores case.
     */
    public Timer getTimerByMac(String mac) {
        for (BaseTimer timer : mTimers) {
            if (timer instanceof Timer) {
                if (((Timer) timer).getMacAddress().equalsIgnoreCase(mac)) {
                    return (Timer) timer;
                }
            }
        }

        return null;
    }

    public int getUserCountForTimer(String id) {
        // Devices never loaded count as 0 users.
        List<User> users = mDeviceUsers.get(id);
        return users == null ? 0 : users.size();
    }

    public List<User> getUsersForTimer(String id) {
        // Returns a copy, or an empty list for unknown devices, so callers can modify it freely.
        List<User> users = mDeviceUsers.get(id);
        return users == null ? new ArrayList<User>() : new ArrayList<>(users);
    }

    /**
     * Finds the programs that removeActiveTimerZone would delete: those with exactly one run time
     * that contain this station. The result is empty when the zone does not exist, and it is
     * sorted by Program's natural order.
     */
    public List<Program> getProgramsWithLastZone(int station) {
        List<Program> modifiedPrograms = new ArrayList<>();

        Zone zone = getZoneFromStation(station);
        if (zone != null) {
            BaseTimer activeTimer = null;
            if (hasActiveTimer()) {
                activeTimer = getActiveTimer();
            }

            if (activeTimer != null) {
                List<BaseProgram> temp = activeTimer.getPrograms();
                List<Program> allPrograms = Program.convertToProgramList(temp);

                for (Program program : allPrograms) {
                    if (program.getRunTimes().size() == 1 && program.containsZone(station)) {
                        modifiedPrograms.add(program);
                    }
                }
            }
        }
        Collections.sort(modifiedPrograms);
        return modifiedPrograms;
    }

    /**
     * Every program of the given timer that uses the station, sorted. A null timer gives an empty
     * list.
     */
    private List<Program> getProgramsWithZone(int station, BaseTimer activeTimer) {
        List<Program> modifiedPrograms;
        if (activeTimer == null) {
            modifiedPrograms = new ArrayList<>();
        }
        else {
            modifiedPrograms = new ArrayList<>();
            List<BaseProgram> temp = activeTimer.getPrograms();
            List<Program> allPrograms = Program.convertToProgramList(temp);

            for (Program program : allPrograms) {
                if (program.containsZone(station)) {
                    modifiedPrograms.add(program);
                }
            }

            Collections.sort(modifiedPrograms);
        }

        return modifiedPrograms;
    }

    /**
     * Registration needs both a user id and a token. Whichever of the token or the user arrives
     * last sends it.
     */
    public void setGCMToken(String GCMToken) {
        mGCMToken = GCMToken;
        // A token that arrives after the user is loaded is registered now.
        if (mUser != null) {
            sendRegisterMobilePushNotification();
        }
    }

    /**
     * Rejects a null timer or one whose id already exists, ignoring case. Returns whether it was
     * added.
     */
    public boolean addLiteTimer(LiteTimer timer) {
        boolean added = false;
        if (timer != null && getTimerById(timer.getId()) == null) {
            mTimers.add(timer);
            added = true;
        }

        return added;
    }

    /**
     * Casts each stored timer to Timer, so it is meant for lists that hold Timer instances.
     */
    public List<Timer> getAllTimers() {
        List<Timer> timers = new ArrayList<>();
        for (BaseTimer timer: mTimers) {
            timers.add((Timer) timer);
        }

        return timers;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * The watcher lists are plain ArrayLists that notifications read on the main thread. Adding
     * the same watcher twice makes it receive every event twice, and one remove drops only one
     * copy.
     */
    public boolean addWateringEventWatcher(WateringEventWatcher watcher) {
        return mWateringWatchers.add(watcher);
    }

    public boolean removeWateringEventWatcher(WateringEventWatcher watcher) {
        return mWateringWatchers.remove(watcher);
    }

    public boolean addDeviceConnectionEventWatcher(DeviceConnectionChangedEventWatcher watcher) {
        return mDeviceWatchers.add(watcher);
    }

    public boolean removeDeviceConnectionEventWatcher(DeviceConnectionChangedEventWatcher watcher) {
        return mDeviceWatchers.remove(watcher);
    }

    public boolean addProgramChangedWatcher(ProgramChangedWatcher watcher) {
        return mProgramWatchers.add(watcher);
    }

    public boolean removeProgramChangedWatcher(ProgramChangedWatcher watcher) {
        return mProgramWatchers.remove(watcher);
    }

    public boolean addActiveDeviceChangedWatcher(ActiveDeviceChangedWatcher watcher) {
        return mActiveDeviceWatchers.add(watcher);
    }

    public boolean removeActiveDeviceChangedWatcher(ActiveDeviceChangedWatcher watcher) {
        return mActiveDeviceWatchers.remove(watcher);
    }

    public boolean addUnableToConnectWatcher(UnableToConnectWatcher watcher) {
        return mUnableToConnectWatchers.add(watcher);
    }

    public boolean removeUnableToConnectWatcher(UnableToConnectWatcher watcher) {
        return mUnableToConnectWatchers.remove(watcher);
    }

    public void clearUnableToConnectWatchers() {
        mUnableToConnectWatchers.clear();
    }

    /**
     * Open means the library reports the current socket as open. A socket still connecting counts
     * as not connected.
     */
    public boolean isWebSocketConnected() {
        return mAsyncWebSocket != null && mAsyncWebSocket.isOpen();
    }

    /**
     * Also stops the heartbeat at its next tick. okayWebSocketCanConnectAgain does not restart it;
     * the next connectWebSocket does.
     */
    public void disconnectWebSocketUntilFurtherNotice() {
        mWebSocketStayClosed = true;
    }

    public void okayWebSocketCanConnectAgain() {
        mWebSocketStayClosed = false;
    }

    /**
     * Synchronized so concurrent callers do not open two sockets. An open socket reports success
     * at once. A suppressed or offline state reports failure at once. A stale socket is closed
     * after the field is cleared, so its closed callback fails reopenSocket's identity check and
     * does not reconnect. After a failed connect, the callback is not called.
     */
    public synchronized void connectWebSocket(final ModelNetworkCallback callback, final boolean sendAppConnection) {

        if (isWebSocketConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(true, null);
            }
            return;
        }

        if (mWebSocketStayClosed || !isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        if (mAsyncWebSocket != null) {
            WebSocket client = mAsyncWebSocket;
            mAsyncWebSocket = null;
            client.close();
        }

        openWebSocket(callback, sendAppConnection);
    }

    /**
     * Each connection attempt gets its own callback object with its own heartbeat handler and
     * runnable, so an old connection's pings never run on a new one.
     */
    private void openWebSocket(final ModelNetworkCallback callback, final boolean sendAppConnection) {
        AsyncHttpClient.getDefaultInstance().websocket(NetworkConstants.WEB_SOCKET_BASE_URL, null, new AsyncHttpClient.WebSocketConnectCallback() {
            // Milliseconds between heartbeat pings.
            private int PING_TIMEOUT = 25000;
            private Handler handler = null;
            private Runnable runnable;

            @Override
            public void onCompleted(Exception ex, final WebSocket webSocket) {
                // A null socket means the connect failed. reopenSocket(null) retries only while
                // mAsyncWebSocket is also null, as it is after connectWebSocket cleared it.
                if (webSocket == null) {
                    if (ex != null) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }

                    reopenSocket(null);
                }
                else {
                    // Stored before the callbacks are attached, so a close that arrives right away
                    // matches the current socket and can reconnect.
                    mAsyncWebSocket = webSocket;
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            handleSocketEvent(s);
                        }
                    });

                    // Any close, whether by the server, the network or a local close(), goes
                    // through reopenSocket. That method decides whether to reconnect.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            reopenSocket(webSocket);
                        }
                    });

                    // Identifies this install and API key to the server before other traffic, so
                    // subsequent events are associated with the user.
                    if (sendAppConnection) {
                        sendAppConnection();
                    }

                    if (runnable == null) {
                        setupRunnable();
                    }

                    // On the first success, a main-looper handler is created and the runnable runs
                    // at once. That sends the first ping and posts the next one 25 seconds later.
                    // If this callback fires again, the else branch removes the pending ping and
                    // does not post another.
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                        runnable.run();
                    }
                    else {
                        handler.removeCallbacks(runnable);
                    }

                    if (callback != null) {
                        callback.onNetworkRequestFinished(true, null);
                    }
                }
            }

            private void setupRunnable() {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        sendHeartbeat();
                    }
                };
            }

            // Runs on the main thread. The ping goes through sendEventWebsocket, which reconnects
            // first if the socket is closed. Rescheduling stops while mWebSocketStayClosed is set.
            private void sendHeartbeat() {
                if (!mWebSocketStayClosed) {
                    try {
                        sendWebSocketPing();
                    }
                    catch (NotYetConnectedException e) {
                        e.printStackTrace();
                    }

                    if (handler != null && runnable != null) {
                        handler.postDelayed(runnable, PING_TIMEOUT);
                    }
                }
            }

            // Stops this connection's heartbeat first, so pings do not pile up across reconnects.
            // The 15th consecutive attempt re-fetches the user instead. Failure notifies
            // UnableToConnect watchers on the main thread, and success connects again. Other
            // attempts reconnect only when allowed, logged in, holding timers, and when the closed
            // socket is still the current one.
            private void reopenSocket(WebSocket webSocket) {
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                }

                if (mRetryCount >= 15) {
                    // Resetting here gives the credential check a fresh budget of 15 reconnects if
                    // it succeeds.
                    mRetryCount = 0;
                    getUserInfo(OrbitApplication.getContext(), new ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                            if (!success) {
                                Handler handlerTemp = new Handler(Looper.getMainLooper());
                                handlerTemp.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (UnableToConnectWatcher watcher : mUnableToConnectWatchers) {
                                            watcher.unableToConnect();
                                        }
                                    }
                                });
                            }
                            else {
                                connectWebSocket(null,true);
                            }
                        }
                    });
                }
                else {
                    // These belong to a connection that will not be reused. A new connection
                    // creates its own pair in its own callback.
                    handler = null;
                    runnable = null;

                    // The mApiKey check is what stops the socket closed by logout from
                    // reconnecting. The identity check stops a replaced socket from reconnecting.
                    if (!mWebSocketStayClosed && mApiKey != null && mTimers.size() > 0 && webSocket == mAsyncWebSocket) {
                        mRetryCount++;
                        mAsyncWebSocket = null;
                        connectWebSocket(null, true);
                    }
                }
            }
        });
    }

    /**
     * Any non-null message resets the retry count, even one that fails to parse. Dispatch uses the
     * "event" field, and unknown names are ignored. A missing field throws a JSONException, which
     * is caught and printed. Parsed events other than connect and disconnect are appended to
     * mEvents.
     */
    public void handleSocketEvent(String rawEvent) {
        if (rawEvent != null) {
            mRetryCount = 0;
            try {
                JSONObject json = new JSONObject(rawEvent);
                TimerSocketEvent event = null;
                switch (json.getString("event")) {
                    case "change_mode":
                        event = new TimerModeChangedEvent(json);
                        changeMode((TimerModeChangedEvent) event);
                        break;
                    case "device_disconnected":
                        // Only the device id is needed, so the event is not kept in mEvents.
                        String deviceDisconnectedId = new TimerSocketEvent(json).getDeviceId();
                        alertDeviceWatchers(false, deviceDisconnectedId);
                        break;
                    case "device_connected":
                        String deviceConnectedId = new TimerSocketEvent(json).getDeviceId();
                        alertDeviceWatchers(true, deviceConnectedId);
                        break;
                    case "watering_in_progress_notification":
                        event = new WateringProgressEvent(json);
                        wateringInProgressNotification((WateringProgressEvent) event);
                        break;
                    case "rain_delay":
                        event = new RainDelayEvent(json);
                        rainDelay((RainDelayEvent) event);
                        break;
                    case "low_battery":
                        event = new LowBatteryEvent(json);
                        lowBattery((LowBatteryEvent) event);
                        break;
                    case "ac_status_changed":
                        event = new ACStatusEvent(json);
                        acStatusChanged((ACStatusEvent) event);
                        break;
                    case "sprinkler_timer_fault":
                        event = new SprinklerTimerFaultEvent(json);
                        sprinklerTimerFault((SprinklerTimerFaultEvent) event);
                        break;
                    case "watering_complete":
                        event = new WateringCompleteEvent(json);
                        // The current program is cleared before wateringComplete() reloads the
                        // timers, when the event's device is a full Timer in the list.
                        if (event.getTimer() != null) {
                            event.getTimer().getTimerStatus().setCurrentProgramLetter(null);
                            event.getTimer().getTimerStatus().setCurrentProgram(null);
                        }
                        wateringComplete((WateringCompleteEvent) event);
                        break;
                    case "program_changed":
                        event = new ProgramChangedEvent(json);
                        // The copy is built here, so watchers receive a Program that is separate
                        // from the one stored in the timer.
                        Program program = new Program(((ProgramChangedEvent) event).getProgram());
                        Timer timer = event.getTimer();

                        int programIndex = -1;
                        // Lifecycle 0 and 1 merge first, so the index reflects the new position.
                        // Lifecycle 2 computes the index before removal, so it points to where the
                        // program was. Other values leave the index at -1, and watchers are still
                        // told.
                        switch (((ProgramChangedEvent) event).getLifecycle()) {
                            // created or updated
                            case 0:
                            case 1:
                                updateModelProgram(program, timer);
                                programIndex = getProgramIndex(program, timer);
                                break;
                            // deleted
                            case 2:
                                programIndex = getProgramIndex(program, timer);
                                removeModelProgram(program, timer);
                                break;
                        }

                        alertProgramWatchers(program, ((ProgramChangedEvent) event).getLifecycle(), programIndex);
                        break;
                }

                if (event != null) {
                    mEvents.add(event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the timer's sorted programs followed by its smart programs. It returns the first
     * position whose id matches, ignoring case, or where the given program compares at or before
     * the entry. For example, with entries [A, C] and a new B that compares after A and before C,
     * the result is 1. Null arguments or no such position give -1.
     */
    private int getProgramIndex(Program program, Timer timer) {
        int index = -1;
        if (timer != null && program != null) {
            List<Program> timerPrograms = new ArrayList<>();
            timerPrograms.addAll(Program.convertToProgramList(timer.getSortedPrograms()));
            timerPrograms.addAll(timer.getSmartPrograms());

            for (int i = 0; i < timerPrograms.size(); i++) {
                Program sorted = timerPrograms.get(i);
                if (program.getProgramId().equalsIgnoreCase(sorted.getProgramId()) || program.compareTo(sorted) <= 0) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Updates the connected flag on a matching Timer and stamps the connection time only on
     * connect. LiteTimers are skipped. Watchers are then called on the main thread.
     */
    private void alertDeviceWatchers(final boolean connected, final String deviceId) {
        for (BaseTimer timer : mTimers) {
            if (timer != null && timer instanceof Timer && timer.getId().equalsIgnoreCase(deviceId)) {
                ((Timer) timer).setConnected(connected);
                if (connected) {
                    ((Timer) timer).setLastConnected(DateTime.now());
                }
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceConnectionChangedEventWatcher watcher : mDeviceWatchers) {
                    watcher.onDeviceConnectionChangedEvent(connected, deviceId);
                }
            }
        });
    }

    /**
     * The watcher loop holds PROGRAM_LOCK, so a background program merge cannot interleave with
     * the notifications.
     */
    private void alertProgramWatchers(final Program program, final int lifecycle, final int updatedIndex) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PROGRAM_LOCK) {
                    for (ProgramChangedWatcher watcher : mProgramWatchers) {
                        watcher.onProgramChanged(program, lifecycle, updatedIndex);
                    }
                }
            }
        });
    }

    /**
     * The timer is held weakly, so a watcher may receive null if it was collected before the post
     * ran. Iterating a copy lets watchers unregister inside their callback.
     */
    private void alertActiveDeviceWatchers(Timer newActiveTimer) {
        final WeakReference<Timer> weakTimer = new WeakReference<>(newActiveTimer);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Timer timer = weakTimer.get();

                List<ActiveDeviceChangedWatcher> tempList = new ArrayList<>(mActiveDeviceWatchers);
                for (ActiveDeviceChangedWatcher watcher : tempList) {
                    watcher.onActiveDeviceChanged(timer);
                }
            }
        });
    }

    /**
     * Minimal keep-alive message with only an "event" field. It goes through sendEventWebsocket
     * like every other socket message.
     */
    private void sendWebSocketPing() {
        JSONObject ping = new JSONObject();
        try {
            ping.put("event", "ping");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEventWebsocket(ping.toString());
    }

    /**
     * Carries the install id and API key. Sent after connects that ask for it, since
     * connectWebSocket's callers usually pass true.
     */
    public void sendAppConnection() {
        JSONObject appConnection = new JSONObject();
        try {
            appConnection.put("event", "app_connection");
            appConnection.put("orbit_app_id", getAppId());
            appConnection.put("orbit_api_key", mApiKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEventWebsocket(appConnection.toString());
    }

    /**
     * Prefers Bluetooth when the event's Timer has a connected MAC, sending the protocol-buffer
     * form. A null timer, such as a lite device or an unknown id, uses the socket with the JSON
     * form.
     */
    private void sendEvent(TimerSocketEvent event) {
        if (event.getTimer() != null && BluetoothModel.getInstance().isConnected(event.getTimer().getMacAddress())) {
            BluetoothModel.getInstance().sendEvent(event.getProtocolBufferMessage());
        }
        else {
            sendEventWebsocket(event.getJSON().toString());
        }
    }

    /**
     * When the socket is closed, it connects first and sends once the callback confirms the socket
     * is open. If the connect fails, the message is dropped. A send that throws is logged with its
     * payload as a non-fatal report.
     */
    private void sendEventWebsocket(final String eventString) {
        if (isWebSocketConnected()) {
            try {
                mAsyncWebSocket.send(eventString);
            } catch (Exception e) {
                Crashlytics.logException(new RuntimeException("Tried to send message when socket wasn't open: " + eventString));
            }
        }
        else {
            connectWebSocket(new ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                    if (success && mAsyncWebSocket != null && mAsyncWebSocket.isOpen()) {
                        mAsyncWebSocket.send(eventString);
                    }
                }
            }, true);
        }
    }

    /**
     * Does nothing without an active timer.
     */
    public void sendRainDelay(int delay) {
        if (hasActiveTimer()) {
            sendRainDelay(delay, getActiveTimer().getId());
        }
    }

    public void sendRainDelay(int delay, String deviceId) {
        RainDelayEvent event = new RainDelayEvent(deviceId, delay);
        sendEvent(event);
    }

    /**
     * Offline requests fail at once. Both values are cast to Boolean, so only boolean preferences
     * fit here. An unchanged value is reported as not successful with a null error, and no request
     * is made. On success, mUser is replaced by the server's reply and saved, which may also
     * re-arm the reminder alarm.
     */
    public void updateUserNotificationPrefs(Context context, String preferenceKey, Object preferenceValue, ModelNetworkCallback callback) {

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        if (mUser != null) {
            Object originalPreferenceValue = mUser.getPreference(preferenceKey);
            if (originalPreferenceValue != null && ((Boolean) originalPreferenceValue).booleanValue() == ((Boolean) preferenceValue).booleanValue()) {
                // value is the same as the original, nothing to update
                notifyCallback(callback, false, null, null);
                return;
            }
        }

        // The change goes on a copy, so mUser stays as it was until the server confirms.
        final User user = new User(mUser);
        user.putPreference(preferenceKey, preferenceValue);
        final WeakReference<Context> weakContext = new WeakReference<>(context);
        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Networker.updateUser(mApiKey, user, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            mUser = new User(json);
                            saveUser(weakContext);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        // Each call starts a new single-thread executor, so separate requests run in parallel
        // rather than queued.
        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public void sendRegisterMobilePushNotification() {
        // Needs both the user id and the push token. It returns silently when either is missing.
        if (mUserId != null && mGCMToken != null) {
            JSONObject registerForNotifications = new JSONObject();
            try {
                registerForNotifications.put("event", "register_mobile_push_notification_client");
                registerForNotifications.put("user_id", mUserId);
                registerForNotifications.put("token", mGCMToken);
                registerForNotifications.put("service", "gcm");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendEventWebsocket(registerForNotifications.toString());
        }
    }

    /**
     * Only the token is sent. logout calls this before clearing the socket, while a connection may
     * still exist.
     */
    private void sendUnregisterMobilePushNotification() {
        if (mGCMToken != null) {
            JSONObject unregisterForNotifications = new JSONObject();
            try {
                unregisterForNotifications.put("event", "unregister_mobile_push_notification_client");
                unregisterForNotifications.put("token", mGCMToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendEventWebsocket(unregisterForNotifications.toString());
        }
    }

    /**
     * Manual mode with "all" runs every program. It uses the active timer, cast to Timer.
     */
    public void waterAllPrograms() {
        if (getTimerCount() > 0) {
            Timer timer = (Timer) getActiveTimer();
            if (timer != null) {
                String id = timer.getId();
                sendTimerModeChanged(id, "manual", "all");
            }
        }
    }

    /**
     * Slot 0, 1 or 2 maps to letter a, b or c. Any other index returns without sending.
     */
    public void waterProgram(int index) {
        if (getTimerCount() > 0) {
            Timer timer = (Timer) getActiveTimer();
            if (timer != null) {
                String id = timer.getId();
                String programLetter;
                switch (index) {
                    case 0:
                        programLetter = "a";
                        break;
                    case 1:
                        programLetter = "b";
                        break;
                    case 2:
                        programLetter = "c";
                        break;
                    default:
                        return;
                }

                sendTimerModeChanged(id, "manual", programLetter);
            }
        }
    }

    public void skipCurrentZone() {
        if (getTimerCount() > 0) {
            Timer timer = (Timer) getActiveTimer();
            if (timer != null) {
                sendTimerSkipStation(timer.getId());
            }
        }
    }

    /**
     * The queued list is cleared before sending. An empty duration list in manual mode is the stop
     * request.
     */
    public void stopWatering() {
        if (getTimerCount() > 0) {
            mQueuedZoneList = null;
            BaseTimer timer = getActiveTimer();
            if (timer != null) {
                String id = timer.getId();
                sendTimerModeChanged(id, "manual", new ArrayList<ZoneDurationItem>());
            }
        }
    }

    /**
     * Stores the caller's list object before sending, so isTimerManuallyWatering is true straight
     * away. Later changes the caller makes to that list show up in getQueuedZoneList.
     */
    public void startManualZones(List<ZoneDurationItem> list) {
        if (getTimerCount() > 0) {
            BaseTimer timer = getActiveTimer();
            if (timer != null) {
                String id = timer.getId();
                mQueuedZoneList = list;
                sendTimerModeChanged(id, "manual", list);
            }
        }
    }

    public void sendTimerModeChanged(String id, String timerMode) {
        sendTimerModeChanged(id, timerMode, null, null);
    }

    private void sendTimerModeChanged(String id, String timerMode, String programLetter) {
        sendTimerModeChanged(id, timerMode, programLetter, null);
    }

    private void sendTimerModeChanged(String id, String timerMode, List<ZoneDurationItem> timerDurationList) {
        sendTimerModeChanged(id, timerMode, null, timerDurationList);
    }

    /**
     * All overloads end here. The event is built with the given letter and durations, either of
     * which may be null, and sent by sendEvent.
     */
    private void sendTimerModeChanged(String id, String timerMode, String programLetter, List<ZoneDurationItem> timerDurationList) {
        TimerModeChangedEvent event = new TimerModeChangedEvent(id, timerMode, programLetter, timerDurationList);
        sendEvent(event);
    }

    private void sendTimerSkipStation(String id) {
        SkipStationEvent event = new SkipStationEvent(id);
        sendEvent(event);
    }

    /**
     * Always sent over the socket, never over Bluetooth, since it addresses the server's
     * connection to the device.
     */
    public void sendResetConnection(String deviceId) {
        JSONObject event = new JSONObject();
        try {
            event.put("device_id", deviceId);
            event.put("event", "reset_device_connection");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEventWebsocket(event.toString());
    }

    /**
     * Flips the enabled flag on a copy of the slot's program and sends it with updateProgram.
     * Success is reported only when the server succeeded and the cached program in that slot now
     * holds the flipped value. For example, enabled true is sent as false and the cache reads
     * false afterwards. If the lookup throws, for example because the timer is gone, the server's
     * result is passed on unchanged.
     */
    public void toggleEnabledProgramSlot(final int programIndex, final ModelNetworkCallback callback) {
        Timer activeTimer = null;

        if (hasActiveTimer()) {
            activeTimer = (Timer) getActiveTimer();
        }

        if (isNetworkConnected() && activeTimer != null) {
            Program program = activeTimer.getActiveProgram(programIndex);
            if (program != null) {
                final Program modifiedProgram = new Program(program);
                final boolean enabled = modifiedProgram.isEnabled();
                final String deviceId = activeTimer.getId();
                modifiedProgram.setEnabled(!enabled);
                updateProgram(modifiedProgram, new ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                        try {
                            Timer timer = (Timer) getTimerById(deviceId);
                            Program newProgram = timer.getActiveProgram(programIndex);
                            if (success && newProgram.isEnabled() != enabled) {
                                success = true;
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onNetworkRequestFinished(success, message);
                        }
                    }
                });
            }
        }
        else if (callback != null) {
            callback.onNetworkRequestFinished(false, null);
        }
    }

    /**
     * The start time is the event timestamp minus the server offset, which converts server time to
     * device time. For example, a timestamp of 10:00:05 with an offset of 5000 stores 10:00:00.
     * The offset is cast to int before subtracting.
     */
    private void changeMode(TimerModeChangedEvent event) {
        Timer timer = event.getTimer();
        if (timer != null) {
            timer.getTimerStatus().setRunMode(event.getRunMode());
            timer.getTimerStatus().setStartedWateringTime(event.getTimestamp().minusMillis((int) getServerMillisOffset()));
            timer.setManualProgram(event.getManualProgram(), event.getRunTimes());
            notifyWateringWatchers(event.getDeviceId(), false);
        }
    }

    /**
     * The rain-delay start is stored as the server gave it, with no offset adjustment.
     */
    private void rainDelay(RainDelayEvent event) {
        Timer timer = event.getTimer();
        if (timer != null) {
            timer.getTimerStatus().setRainDelay(event.getRainDelay());
            timer.getTimerStatus().setRainDelayStartTime(event.getTimestamp());
            notifyWateringWatchers(event.getDeviceId(), false);
        }
    }

    /**
     * A progress event means the timer has taken over, so the locally queued zones are dropped.
     * Program letter, station, run time and start time come straight from the event.
     */
    private void wateringInProgressNotification(WateringProgressEvent event) {
        mQueuedZoneList = null;
        Timer timer = event.getTimer();
        if (timer != null) {
            timer.setCurrentProgramLetter(event.getProgramLetter());
            TimerStatus status = timer.getTimerStatus();
            status.setCurrentStation(event.getStation());
            status.setRunTime(event.getRunTime());
            status.setStartedWateringTime(event.getStartedWateringTime());
            notifyWateringWatchers(event.getDeviceId(), false);
        }
    }

    /**
     * Watchers run on the main thread over a copy, so they may unregister while being notified.
     */
    private void notifyWateringWatchers(final String id, final boolean completed) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<WateringEventWatcher> tempList = new ArrayList<>(mWateringWatchers);
                for (WateringEventWatcher watcher: tempList) {
                    watcher.onWateringEvent(id, completed);
                }
            }
        });
    }

    /**
     * Only logs. No timer state changes for this event.
     */
    private void lowBattery(LowBatteryEvent event) {
        Log.d("timer_events", "low battery");
    }

    private void acStatusChanged(ACStatusEvent event) {
        Log.d("timer_events", "ac status changed");
    }

    private void sprinklerTimerFault(SprinklerTimerFaultEvent event) {
        Log.d("timer_events", "sprinkler timer fault");
    }

    /**
     * Reloads the timers, then tells watchers watering completed, whether or not the reload
     * worked. When offline, reloadTimers calls back at once on the calling thread instead of
     * posting to the main thread.
     */
    private void wateringComplete(WateringCompleteEvent event) {
        final String id = event.getDeviceId();
        reloadTimers(new ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                List<WateringEventWatcher> tempList = new ArrayList<>(mWateringWatchers);
                for (WateringEventWatcher watcher: tempList) {
                    watcher.onWateringEvent(id, true);
                }
            }
        });
    }

    /**
     * Startup chain: user, then push registration, then timers, then programs, then the active
     * timer's extras. A failed user fetch reports UNABLE_TO_LOGIN. An empty timer list reports
     * NO_TIMERS_ERROR. Other failures pass the error on, and the chain stops at the first failure.
     */
    public void loadAllTheActiveThings(final Context context, final ModelNetworkCallback callback) {
        getUserInfo(context, new ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                if (!success) {
                    notifyCallback(callback, false, null, UNABLE_TO_LOGIN);
                }
                else {
                    sendRegisterMobilePushNotification();
                    loadTimers(new ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                            if (!success && error != null && error.equals(NO_TIMERS_ERROR)) {
                                notifyCallback(callback, false, null, NO_TIMERS_ERROR);
                            }
                            else if (success) {
                                loadPrograms(new ModelNetworkCallback() {
                                    @Override
                                    public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                                        if (!success) {
                                            notifyCallback(callback, false, null, error);
                                        }
                                        else {
                                            loadActiveTimerExtraThings(callback);
                                        }
                                    }
                                });
                            }
                            else {
                                notifyCallback(callback, false, null, error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads forecast, watering history, landscape descriptions and history files in sequence. Each
     * step starts regardless of the previous result, and the callback finally gets success.
     * Without an active timer, nothing is loaded and the callback is not called.
     */
    public void loadActiveTimerExtraThings(final ModelNetworkCallback callback) {
        BaseTimer timer = null;
        if (hasActiveTimer()) {
            timer = getActiveTimer();
        }

        if (timer != null) {
            loadForecast(timer.getForecastId(), new ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                    loadWateringHistory(mCurrentDeviceId, new ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                            loadLandscapeDescription(mCurrentDeviceId, new ModelNetworkCallback() {
                                @Override
                                public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                                    loadHistory(mCurrentDeviceId, new ModelNetworkCallback() {
                                        @Override
                                        public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                                            notifyCallback(callback, true, null, null);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * The unregister message is sent before the socket is closed. The close triggers reopenSocket,
     * where the now-null key stops a reconnect. mUser, mDeviceUsers and all watchers survive
     * logout, and the whole login preference file is cleared.
     */
    public void logout(Context c) {
        mTimers = new ArrayList<>();
        mEvents = new ArrayList<>();
        mApiKey = null;
        mUserId = null;
        mCurrentDeviceId = null;

        sendUnregisterMobilePushNotification();

        if (mAsyncWebSocket != null && mAsyncWebSocket.isOpen()) {
            mAsyncWebSocket.close();
        }

        if (c != null) {
            SharedPreferences preferences = c.getSharedPreferences(USER_API_KEY_PREFS, Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
        }
    }

    /**
     * Records the email in crash reports, then logs out so no previous account's timers or key
     * remain. On failure the error string is set to null, so the callback receives the reply's
     * JSON text when there is one, and null otherwise.
     */
    public void login(final WeakReference<Context> context, final String email, final String password, final ModelNetworkCallback callback) {
        Crashlytics.setString("email", email);
        Crashlytics.setUserEmail(email);

        logout(context.get());

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String e = params[0];
                String p = params[1];

                Networker.login(e, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (!success || json == null) {
                            errorMessage = null;
                        }
                        else {
                            // The offset is stored first, so timestamps in the following loads are
                            // already adjusted.
                            storeServerOffset(json);
                            mApiKey = json.optString("orbit_api_key");
                            mUserId = json.optString("user_id");
                            saveUserInfo(context);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), email, password);
    }

    /**
     * Builds mUser from the form only when no user is loaded. An existing mUser, which logout
     * keeps, is reused as is. On success, the new id and key are stored, saved and used to
     * register for push.
     */
    public void createUser(final WeakReference<Context> context, final String email, final String password, final String firstName, final String lastName, final ModelNetworkCallback callback) {
        if (mUser == null) {
            mUser = new User();
            mUser.setEmail(email);
            mUser.setPassword(password);
            mUser.setLastName(lastName);
            mUser.setFirstName(firstName);
        }

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String e = params[0];
                String p = params[1];
                String f = params[2];
                String l = params[3];

                Networker.createUser(e, p, f, l, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            // Falls back to the current values when the reply lacks these fields.
                            mUserId = json.optString("user_id", mUserId);
                            mApiKey = json.optString("orbit_api_key", mApiKey);
                            mUser.setId(mUserId);
                            saveUserInfo(context);
                            sendRegisterMobilePushNotification();
                        }
                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), email, password, firstName, lastName);
    }

    /**
     * Only passes the server's result to the callback; no local state changes.
     */
    public void sendResetRequest(String email, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }
        
        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                if (params.length < 1) {
                    return null;
                }

                String email = params[0];

                Networker.passwordResetRequest(email, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), email);
    }

    /**
     * The arguments are reordered for Networker, which takes the token before the password.
     */
    public void sendReset(String password, String token, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }
        
        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                if (params.length < 2) {
                    return null;
                }

                String password = params[0];
                String token = params[1];

                Networker.passwordReset(token, password, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), password, token);
    }

    /**
     * Uses the stored key and user id. On success, mUser is replaced and persisted, which also
     * refreshes mUserId from the reply.
     */
    public void getUserInfo(final Context context, final ModelNetworkCallback callback) {

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        final WeakReference<Context> weakContext = new WeakReference<>(context);
        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getUser(mApiKey, mUserId, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            mUser = new User(json);
                            saveUser(weakContext);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Sends the caller's User as given. Only a successful reply replaces mUser.
     */
    public void updateUserInfo(final Context context, final User user, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        final WeakReference<Context> weakContext = new WeakReference<>(context);
        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.updateUser(mApiKey, user, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            mUser = new User(json);
                            saveUser(weakContext);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Fetches the lite timers and merges each into the existing object with the same id, so
     * references held elsewhere see the update. New ids are added, and each one also triggers
     * loadUsersForDevice. Existing Timer entries are carried over. The active id moves to the
     * first entry when the active timer is gone. A successful empty result reports
     * NO_TIMERS_ERROR.
     */
    public void reloadTimers(final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.NetworkerCallback cb = new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            JSONArray allTimers = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (allTimers != null) {
                                List<BaseTimer> newTimerList = new ArrayList<>();
                                for (int i = 0; i < allTimers.length(); i++) {
                                    JSONObject timerJSON = allTimers.optJSONObject(i);
                                    if (timerJSON != null) {
                                        BaseTimer t = new LiteTimer(timerJSON);
                                        BaseTimer originalTimer = getTimerById(t.getId());
                                        if (originalTimer != null) {
                                            originalTimer.updateTimerAndZones(t);
                                            newTimerList.add(originalTimer);
                                        }
                                        else {
                                            newTimerList.add(t);
                                        }

                                        loadUsersForDevice(t.getId(), null);
                                    }
                                }

                                // Connected timers are not in the lite list; they are kept.
                                for (BaseTimer timer : mTimers) {
                                    if (timer instanceof Timer) {
                                        newTimerList.add(timer);
                                    }
                                }

                                // When no id is set, this also logs a non-fatal report, and null
                                // is then never contained, so the first entry becomes active.
                                BaseTimer activeTimer = getActiveTimer();
                                if (!newTimerList.contains(activeTimer)) {
                                    if (newTimerList.size() > 0) {
                                        // A null context means the new active id is not persisted.
                                        setActiveTimerId(null, newTimerList.get(0).getId());
                                    }
                                    else {
                                        setActiveTimerId(null, null);
                                    }
                                }

                                // The list is swapped in only after it is fully built, so readers
                                // see either the old list or the complete new one.
                                mTimers = newTimerList;
                            }
                        }

                        // Also covers a failed or empty reply when timers are already loaded.
                        if (mCurrentDeviceId == null && mTimers.size() > 0) {
                            mCurrentDeviceId = mTimers.get(0).getId();
                        }

                        if (callback != null && success && mTimers.size() == 0) {
                            callback.onNetworkRequestFinished(false, NO_TIMERS_ERROR);
                        }
                        else {
                            notifyCallback(callback, success, json, errorMessage);
                        }
                    }
                };

                Networker.getLiteTimer(mApiKey, cb);

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void loadTimers(final ModelNetworkCallback callback) {
        loadLiteTimers(callback);
    }

    /**
     * Fetches full Timers and merges each one into the stored timer with the same id, or adds it.
     * Afterwards, the active id is set to the first timer when missing or when it matches no
     * stored timer. A successful empty result reports NO_TIMERS_ERROR.
     */
    public void loadTimersIntern(final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getTimers(mApiKey, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            JSONArray allTimers = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (allTimers != null) {
                                for (int i = 0; i < allTimers.length(); i++) {
                                    JSONObject timerJSON = allTimers.optJSONObject(i);
                                    if (timerJSON != null) {
                                        boolean found = false;
                                        Timer t = new Timer(timerJSON);
                                        for (BaseTimer timer: mTimers) {
                                            if (timer.getId().equalsIgnoreCase(t.getId())) {
                                                found = true;
                                                timer.updateTimerAndZones(t);
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            mTimers.add(t);
                                        }
                                    }
                                }
                            }
                        }

                        if (mCurrentDeviceId == null && mTimers.size() > 0) {
                            mCurrentDeviceId = mTimers.get(0).getId();
                        }
                        else if (mCurrentDeviceId != null) {
                            boolean found = false;
                            for (BaseTimer timer : mTimers) {
                                if (timer.getId().equalsIgnoreCase(mCurrentDeviceId)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found && mTimers.size() > 0) {
                                mCurrentDeviceId = mTimers.get(0).getId();
                            }
                        }

                        if (callback != null && success && mTimers.size() == 0) {
                            callback.onNetworkRequestFinished(false, NO_TIMERS_ERROR);
                        }
                        else {
                            notifyCallback(callback, success, json, errorMessage);
                        }
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Each entry in the response overwrites position 0, so only the last lite timer returned is
     * kept there. When the list is non-empty, the active id is always set to that first entry.
     */
    private void loadLiteTimers(final ModelNetworkCallback callback) {

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getLiteTimer(mApiKey, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            JSONArray allTimers = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (allTimers != null) {
                                for (int i = 0; i < allTimers.length(); i++) {
                                    JSONObject timerJSON = allTimers.optJSONObject(i);
                                    if (timerJSON != null) {
                                        LiteTimer t = new LiteTimer(timerJSON);

                                        if (mTimers.size() > 0) {
                                            mTimers.set(0, t);
                                        }
                                        else {
                                            mTimers.add(t);
                                        }
                                    }
                                }
                            }
                        }

                        if (mTimers.size() > 0) {
                            mCurrentDeviceId = mTimers.get(0).getId();
                        }

                        if (callback != null && success && mTimers.size() == 0) {
                            callback.onNetworkRequestFinished(false, NO_TIMERS_ERROR);
                        }
                        else {
                            notifyCallback(callback, success, json, errorMessage);
                        }
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Anything that is not a LiteTimer is treated as a Timer.
     */
    public void createTimer(final BaseTimer baseTimer, final ModelNetworkCallback callback) {
        if (baseTimer instanceof LiteTimer) {
            createLiteTimerInternal((LiteTimer) baseTimer, callback);
        }
        else {
            createTimerInternal((Timer) baseTimer, callback);
        }
    }

    /**
     * On success the new Timer is appended, and it becomes active only when no device was active.
     */
    private void createTimerInternal(final Timer timer, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Timer, Void, Void> thread = new AsyncTask<Timer, Void, Void>() {
            @Override
            protected Void doInBackground(Timer... params) {
                Timer t = params[0];
                Networker.createTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            Timer timer = new Timer(json);
                            mTimers.add(timer);
                            if (mCurrentDeviceId == null) {
                                mCurrentDeviceId = timer.getId();
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    /**
     * Only one lite timer is allowed. When one exists, it is deleted first and this method runs
     * again once the delete succeeds. A failed delete is reported to the callback.
     */
    private void createLiteTimerInternal(final LiteTimer timer, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        // Casts the first stored timer to LiteTimer. After a successful delete this method runs
        // again, and with the list now one shorter it goes on to create.
        if (mTimers.size() > 0) {
            removeCurrentLiteTimers((LiteTimer) mTimers.get(0), timer, callback);
            return;
        }

        AsyncTask<LiteTimer, Void, Void> thread = new AsyncTask<LiteTimer, Void, Void>() {
            @Override
            protected Void doInBackground(LiteTimer... params) {
                LiteTimer t = params[0];
                Networker.createLiteTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            LiteTimer timer = new LiteTimer(json);
                            mTimers.add(timer);
                            // A new lite timer always becomes the active device.
                            mCurrentDeviceId = timer.getId();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    private void removeCurrentLiteTimers(final LiteTimer oldTimer, final LiteTimer newTimer, final ModelNetworkCallback callback) {
        deleteLiteTimerInternal(oldTimer, new ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                if (!success) {
                    if (callback != null) {
                        callback.onNetworkRequestFinished(false, error);
                    }
                    return;
                }
                createLiteTimerInternal(newTimer, callback);
            }
        });
    }

    /**
     * Without a callback the update runs fire-and-forget. A non-LiteTimer is cast to Timer here,
     * while the overload below checks for Timer first.
     */
    public void updateTimer(BaseTimer timer) {
        if (timer instanceof LiteTimer) {
            updateLiteTimerInternal((LiteTimer) timer, null);
        }
        else {
            updateTimerInternal((Timer) timer, null);
        }
    }

    public void updateTimer(BaseTimer timer, final ModelNetworkCallback callback) {
        if (timer instanceof Timer) {
            updateTimerInternal((Timer) timer, callback);
        }
        else {
            updateLiteTimerInternal((LiteTimer) timer, callback);
        }
    }

    /**
     * The reply is merged into the stored timer with the same id, so existing references stay
     * valid. A reply for an id not in the list is dropped.
     */
    private void updateTimerInternal(final Timer timer, final ModelNetworkCallback callback) {

        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Timer, Void, Void> thread = new AsyncTask<Timer, Void, Void>() {
            @Override
            protected Void doInBackground(Timer... params) {
                Timer t = params[0];

                Networker.updateTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            BaseTimer timer = new Timer(json);
                            for (int i = 0; i < mTimers.size(); i++) {
                                BaseTimer t = mTimers.get(i);
                                if (t.getId().equalsIgnoreCase(timer.getId())) {
                                    t.updateTimerAndZones(timer);
                                    break;
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    public void deleteTimer(BaseTimer timer) {
        deleteTimer(timer, null);
    }

    public void deleteTimer(BaseTimer timer, ModelNetworkCallback callback) {
        if (timer instanceof Timer) {
            deleteTimerInternal((Timer) timer, callback);
        }
        else {
            deleteLiteTimerInternal((LiteTimer) timer, callback);
        }
    }

    /**
     * Logs the deletion as a non-fatal report. On success it removes the same timer from the list.
     * If it was active, the first remaining timer becomes active, or none, without persisting the
     * choice. Exceptions in the merge are printed, and the callback still gets the server's
     * result.
     */
    private void deleteTimerInternal(final Timer timer, final ModelNetworkCallback callback) {

        if (!isNetworkConnected() || timer == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        Crashlytics.logException(new RuntimeException("Deleting device: " + timer.getId()));

        AsyncTask<Timer, Void, Void> thread = new AsyncTask<Timer, Void, Void>() {
            @Override
            protected Void doInBackground(final Timer... params) {
                Timer t = params[0];
                Networker.deleteTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        Timer activeTimer = null;
                        try {
                            if (success && json != null && timer != null) {
                                storeServerOffset(json);
                                if (hasActiveTimer()) {
                                    activeTimer = (Timer) getActiveTimer();
                                }

                                mTimers.remove(timer);

                                if (activeTimer != null && timer.getId().equalsIgnoreCase(activeTimer.getId())) {
                                    if (mTimers.size() > 0) {
                                        setActiveTimerId(null, mTimers.get(0).getId());
                                    }
                                    else {
                                        setActiveTimerId(null, null);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    /**
     * The device id is captured at call time, so the reply is applied to that timer even if the
     * active device changes meanwhile.
     */
    public void updateLandscapeDescriptions(LandscapeDescription landscapeDescription, final ModelNetworkCallback callback) {

        BaseTimer activeTimer = null;

        if (hasActiveTimer()) {
            activeTimer = getActiveTimer();
        }

        if (!isNetworkConnected() || landscapeDescription == null || activeTimer == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        final String deviceId = activeTimer.getId();

        AsyncTask<LandscapeDescription, Void, Void> thread = new AsyncTask<LandscapeDescription, Void, Void>() {
            @Override
            protected Void doInBackground(LandscapeDescription... params) {
                LandscapeDescription description = params[0];
                Networker.putLandscapeDescription(mApiKey, description, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        try {
                            BaseTimer timer = getTimerById(deviceId);
                            if (success && json != null && timer != null) {
                                LandscapeDescription description = new LandscapeDescription(json);
                                timer.updateLandscapeDescription(description);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });

                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), landscapeDescription);
    }

    /**
     * Without timers nothing is loaded and the callback is not called.
     */
    public void loadForecast(ModelNetworkCallback callback) {
        if (getTimerCount() > 0) {
            String id = getActiveTimer().getForecastId();
            loadForecast(id, callback);
        }
    }

    /**
     * The forecast is stored on every timer with the same forecast id, ignoring case, and each one
     * gets its own WeatherForecast built from the same JSON.
     */
    public void loadForecast(String id, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        final String forecastId = id;
        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                if (params == null || params.length != 1) {
                    return null;
                }

                String requestedForecastId = params[0];
                Networker.getForecast(requestedForecastId, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            for (BaseTimer timer: mTimers) {
                                if (timer.getForecastId().equalsIgnoreCase(forecastId)) {
                                    WeatherForecast f = new WeatherForecast(json);
                                    timer.setForecast(f);
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), forecastId);
    }

    /**
     * For a Timer it fetches programs. Otherwise it creates an empty LiteProgram for the active
     * device, and createLiteProgramInternal first deletes any existing one. Both paths need an
     * active timer.
     */
    public void loadPrograms(final ModelNetworkCallback callback) {
        if (getActiveTimer() instanceof Timer) {
            loadProgramsInternal(callback);
            return;
        }
        LiteProgram liteProgram = new LiteProgram();
        liteProgram.setDeviceId(Model.getInstance().getActiveTimer().getId());

        createLiteProgramInternal(liteProgram, callback);
    }

    /**
     * Fetches all of the account's programs and attaches each to the Timer matching its device id,
     * holding PROGRAM_LOCK. When a program is active in the slot the timer status reports as
     * current, that letter is set on the timer again.
     */
    private void loadProgramsInternal(final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getPrograms(mApiKey, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            JSONArray allPrograms = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (allPrograms != null) {
                                synchronized (PROGRAM_LOCK) {
                                    for (int i = 0; i < allPrograms.length(); i++) {
                                        JSONObject programJSON = allPrograms.optJSONObject(i);
                                        if (programJSON != null) {
                                            Program p = new Program(programJSON);
                                            Timer timer = (Timer) getTimerById(p.getDeviceId());
                                            if (timer != null) {
                                                timer.addProgram(p);
                                                if (p.isActive(timer.getTimerStatus().getCurrentProgramLetterIndex())) {
                                                    timer.setCurrentProgramLetter(timer.getTimerStatus().getCurrentProgramLetter());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public void createProgram(BaseProgram program) {
        createProgram(program, null);
    }

    public void createProgram(BaseProgram program, final ModelNetworkCallback callback) {
        if (program instanceof Program) {
            createProgramInternal((Program) program, callback);
        }
        else {
            createLiteProgramInternal((LiteProgram) program, callback);
        }
    }

    private void createProgramInternal(final Program program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || getTimerCount() <= 0) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        // The program is always assigned to the active device, whatever device id it held.
        program.setDeviceId(getActiveTimer().getId());

        AsyncTask<Program, Void, Void> thread = new AsyncTask<Program, Void, Void>() {
            @Override
            protected Void doInBackground(Program... params) {
                Program p = params[0];

                Networker.createProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        // The reply is merged whenever JSON is present, before success is checked.
                        // An existing program with the same id is updated in place, and otherwise
                        // the program is added.
                        if (json != null) {
                            storeServerOffset(json);
                            Program subbedProgram = new Program(json);

                            BaseTimer timer = getTimerById(subbedProgram.getDeviceId());
                            if (timer != null) {
                                synchronized (PROGRAM_LOCK) {
                                    BaseProgram existingProgram = timer.getProgram(subbedProgram.getProgramId());
                                    if (existingProgram == null) {
                                        timer.addProgram(subbedProgram);
                                    }
                                    else {
                                        existingProgram.copyProgram(subbedProgram);
                                        subbedProgram = (Program) existingProgram;
                                    }
                                }

                                // Sends the merged program to the timer directly when Bluetooth is
                                // connected to its MAC.
                                if (BluetoothModel.getInstance().isConnected(((Timer) timer).getMacAddress())) {
                                    BluetoothModel.getInstance().sendProgram((Timer) timer, subbedProgram);
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    /**
     * Only a successful reply is merged, through updateModelProgram, into the Timer named by the
     * reply's device id.
     */
    public void updateProgram(final Program program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Program, Void, Void> thread = new AsyncTask<Program, Void, Void>() {
            @Override
            protected Void doInBackground(Program... params) {
                Program p = params[0];

                Networker.updateProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            Program program = new Program(json);
                            Timer timer = (Timer) getTimerById(program.getDeviceId());
                            updateModelProgram(program, timer);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    /**
     * Looks up the program by id among the timer's regular and smart programs and copies the new
     * fields into the stored object. The first active slot among A, B and C is then assigned,
     * clearing that slot's flag on any other program that held it. Bluetooth gets the program only
     * when timer-relevant fields changed. An unknown id is added, assigned its first active slot
     * among six, and always pushed over Bluetooth.
     */
    private void updateModelProgram(Program program, Timer timer) {
        if (timer != null) {
            synchronized (PROGRAM_LOCK) {
                List<Program> timerPrograms = new ArrayList<>();
                timerPrograms.addAll(Program.convertToProgramList(timer.getPrograms()));
                timerPrograms.addAll(timer.getSmartPrograms());

                for (Program localProgram : timerPrograms) {
                    if (localProgram.getProgramId().equalsIgnoreCase(program.getProgramId())) {
                        // The copy is taken before copyProgram, so equalsForTimer can compare the
                        // old fields with the new ones.
                        Program originalProgram = localProgram.generateCopy();

                        localProgram.copyProgram(program);
                        int programSlot = -1;
                        if (localProgram.isActiveA()) {
                            programSlot = 0;
                        } else if (localProgram.isActiveB()) {
                            programSlot = 1;
                        } else if (localProgram.isActiveC()) {
                            programSlot = 2;
                        }

                        if (programSlot != -1) {
                            Program existingSlotProgram = timer.getActiveProgram(programSlot);
                            if (existingSlotProgram != null && !existingSlotProgram.getProgramId().equalsIgnoreCase(localProgram.getProgramId())) {
                                existingSlotProgram.setActive(programSlot, false);
                            }
                            timer.setActiveProgram(localProgram, programSlot);
                        }

                        if (!originalProgram.equalsForTimer(localProgram)) {
                            if (BluetoothModel.getInstance().isConnected(timer.getMacAddress())) {
                                BluetoothModel.getInstance().sendProgram(timer, localProgram);
                            }
                        }

                        // Returning here leaves the add branch below for ids that were not found.
                        return;
                    }
                }
                timer.addProgram(program);

                for (int i = 0; i < 6; i++) {
                    if (program.isActive(i)) {
                        timer.setActiveProgram(program, i);
                        break;
                    }
                }

                if (BluetoothModel.getInstance().isConnected(timer.getMacAddress())) {
                    BluetoothModel.getInstance().sendProgram(timer, program);
                }
            }
        }
    }

    /**
     * Anything that is not a Program is treated as a LiteProgram.
     */
    public void removeProgram(BaseProgram program, final ModelNetworkCallback callback) {
        if (program instanceof Program) {
            removeProgram((Program) program, callback);
        }
        else {
            removeLiteProgram((LiteProgram) program, callback);
        }
    }

    /**
     * On success the program is removed from its timer under PROGRAM_LOCK. When Bluetooth is
     * connected, a copy with odd, even, interval and weekday scheduling disabled is sent, so the
     * timer itself stops running it. Exceptions are printed, and the callback still gets the
     * server's result.
     */
    private void removeProgram(final Program program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || program == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Program, Void, Void> thread = new AsyncTask<Program, Void, Void>() {
            @Override
            protected Void doInBackground(Program... params) {
                final Program p = params[0];
                Networker.deleteProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        try {
                            BaseTimer timer = getTimerById(p.getDeviceId());
                            if (success && timer != null) {
                                storeServerOffset(json);
                                synchronized (PROGRAM_LOCK) {
                                    timer.removeProgram(p.getProgramId());
                                }

                                if (BluetoothModel.getInstance().isConnected(((Timer) timer).getMacAddress())) {
                                    p.setOddEnabled(false);
                                    p.setEvenEnabled(false);
                                    p.setIntervalEnabled(false);
                                    p.setWeekdaysEnabled(false);
                                    BluetoothModel.getInstance().sendProgram((Timer) timer, p);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    /**
     * On success the reply is merged, the timer becomes active and its lite programs are reloaded.
     * The callback then receives that load's result instead of this update's. Failures report
     * directly.
     */
    private void updateLiteTimerInternal(final LiteTimer timer, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<LiteTimer, Void, Void> thread = new AsyncTask<LiteTimer, Void, Void>() {
            @Override
            protected Void doInBackground(LiteTimer... params) {
                LiteTimer t = params[0];
                Networker.updateLiteTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            LiteTimer timer = new LiteTimer(json);
                            for (BaseTimer t : mTimers) {
                                if (t.getId().equalsIgnoreCase(timer.getId())) {
                                    t.updateTimerAndZones(timer);
                                    break;
                                }
                            }
                            mCurrentDeviceId = timer.getId();

                            loadLiteProgramsInternal(callback);
                        }
                        else {
                            notifyCallback(callback, success, json, errorMessage);
                        }
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    /**
     * Logs the deletion as a non-fatal report. On success it only removes the timer from the list
     * and leaves the active id unchanged.
     */
    private void deleteLiteTimerInternal(final LiteTimer timer, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || timer == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        Crashlytics.logException(new RuntimeException("Deleting device: " + timer.getId()));

        AsyncTask<LiteTimer, Void, Void> thread = new AsyncTask<LiteTimer, Void, Void>() {
            @Override
            protected Void doInBackground(LiteTimer... params) {
                LiteTimer t = params[0];
                Networker.deleteLiteTimer(mApiKey, t, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        try {
                            if (success && json != null && timer != null) {
                                mTimers.remove(timer);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), timer);
    }

    /**
     * Adds each returned lite program to the LiteTimer with its device id, under
     * LITE_PROGRAM_LOCK. Programs for unknown devices are skipped.
     */
    private void loadLiteProgramsInternal(final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getLitePrograms(mApiKey, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            JSONArray allPrograms = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (allPrograms != null) {
                                for (int i = 0; i < allPrograms.length(); i++) {
                                    JSONObject programJSON = allPrograms.optJSONObject(i);
                                    if (programJSON != null) {
                                        LiteProgram p = new LiteProgram(programJSON);
                                        synchronized (LITE_PROGRAM_LOCK) {
                                            LiteTimer timer = (LiteTimer) getTimerById(p.getDeviceId());
                                            if (timer != null) {
                                                timer.addProgram(p);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * A timer holds one lite program. When the active timer already has one, it is removed first
     * and this method runs again from removeCurrentLitePrograms. Otherwise the program is stamped
     * with the active device id and created, and any returned JSON is added to its timer.
     */
    private void createLiteProgramInternal(final LiteProgram program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || getTimerCount() <= 0) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        if (getActiveTimer().getPrograms().size() > 0) {
            removeCurrentLitePrograms((LiteProgram) getActiveTimer().getPrograms().get(0), program, callback);
            return;
        }

        program.setDeviceId(getActiveTimer().getId());

        AsyncTask<LiteProgram, Void, Void> thread = new AsyncTask<LiteProgram, Void, Void>() {
            @Override
            protected Void doInBackground(LiteProgram... params) {
                LiteProgram p = params[0];

                Networker.createLiteProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (json != null) {
                            LiteProgram subbedProgram = new LiteProgram(json);
                            synchronized (LITE_PROGRAM_LOCK) {
                                LiteTimer timer = (LiteTimer) getTimerById(subbedProgram.getDeviceId());
                                if (timer != null) {
                                    timer.addProgram(subbedProgram);
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    /**
     * The create runs after the delete whatever the delete reported.
     */
    private void removeCurrentLitePrograms(final LiteProgram oldProgram, final LiteProgram newProgram, final ModelNetworkCallback callback) {
        removeLiteProgram(oldProgram, new ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                createLiteProgramInternal(newProgram, callback);
            }
        });
    }

    /**
     * Removes the program locally on success, and also when the reply's message is a substring of
     * "not found", for example exactly "not found". That keeps local state in step when the server
     * no longer has the program.
     */
    public void removeLiteProgram(final LiteProgram program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || program == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<LiteProgram, Void, Void> thread = new AsyncTask<LiteProgram, Void, Void>() {
            @Override
            protected Void doInBackground(LiteProgram... params) {
                final LiteProgram p = params[0];
                Networker.deleteLiteProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        try {
                            BaseTimer timer = getTimerById(p.getDeviceId());
                            String message = json.optString("message");
                            if ((success || "not found".contains(message)) && timer != null) {
                                synchronized (LITE_PROGRAM_LOCK) {
                                    timer.removeProgram(p.getProgramId());
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    /**
     * Sends the program through the regular program endpoint but reads the reply back as a
     * LiteProgram. Only a successful reply is passed to updateModelLiteProgram.
     */
    public void updateLiteProgram(final Program program, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Program, Void, Void> thread = new AsyncTask<Program, Void, Void>() {
            @Override
            protected Void doInBackground(Program... params) {
                Program p = params[0];

                Networker.updateProgram(mApiKey, p, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success && json != null) {
                            storeServerOffset(json);
                            LiteProgram program = new LiteProgram(json);
                            BaseTimer timer = getTimerById(program.getDeviceId());
                            updateModelLiteProgram(program, timer);
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), program);
    }

    private void updateModelLiteProgram(LiteProgram program, BaseTimer timer) {
        if (timer != null) {
            synchronized (LITE_PROGRAM_LOCK) {
                List<Program> existingLitePrograms = new ArrayList<>();
                existingLitePrograms.addAll(Program.convertToProgramList(timer.getPrograms()));
            }
        }
    }

    /**
     * A null device id requests a user-level code for the current user, and a non-null id requests
     * a code for that device. The raw reply JSON goes to the callback on the main thread, so the
     * callback must be non-null whenever the network is up.
     */
    public void generateDeviceAuthorizationCode(String deviceId, final SecureModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        if (deviceId == null) {
            AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String userId = params[0];

                    Networker.getUserAuthorizationCode(mApiKey, userId, new Networker.NetworkerCallback() {
                        @Override
                        public void onNetworkRequestFinished(final boolean success, final JSONObject json, String errorMessage) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onNetworkRequestFinished(success, json);
                                }
                            });
                        }
                    });
                    return null;
                }
            };

            thread.executeOnExecutor(Executors.newSingleThreadExecutor(), getUser().getId());
        }
        else {
            AsyncTask<String, Void, Void> thread;
            thread = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String id = params[0];

                    Networker.getDeviceAuthorizationCode(mApiKey, id, new Networker.NetworkerCallback() {
                        @Override
                        public void onNetworkRequestFinished(final boolean success, final JSONObject json, String errorMessage) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onNetworkRequestFinished(success, json);
                                }
                            });
                        }
                    });
                    return null;
                }
            };

            thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId);
        }
    }

    /**
     * A null device id sends a user-level code and a non-null id sends a device code. On success
     * the timers are reloaded, and the callback receives that reload's result.
     */
    public void sendAuthorizationCode(String deviceId, final String code, final ModelNetworkCallback callback) {
        if (!isNetworkConnected()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        if (deviceId == null) {
            AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String authorization = params[0];
                    Networker.sendUserAuthorizationCode(mApiKey, authorization, new Networker.NetworkerCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                            if (success) {
                                loadTimers(callback);
                            }
                            else {
                                notifyCallback(callback, false, json, errorMessage);
                            }
                        }
                    });
                    return null;
                }
            };

            thread.executeOnExecutor(Executors.newSingleThreadExecutor(), code);
        }
        else {
            AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String id = params[0];
                    String authorization = params[1];
                    Networker.sendDeviceAuthorizationCode(mApiKey, id, authorization, new Networker.NetworkerCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                            if (success) {
                                loadTimers(callback);
                            }
                            else {
                                notifyCallback(callback, false, json, errorMessage);
                            }
                        }
                    });
                    return null;
                }
            };

            thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId, code);
        }
    }

    /**
     * Removes the current user's access to the device.
     */
    public void removeAuthorization(String deviceId, ModelNetworkCallback callback) {
        removeAuthorization(deviceId, mUserId, callback);
    }

    public void removeAuthorization(String deviceId, String userId, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || deviceId == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // The parameters arrive as device id then user id, and Networker takes the user id
                // first, hence indices 1 then 0.
                Networker.sendDeleteAuthorization(mApiKey, params[1], params[0], new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId, userId);
    }

    /**
     * On success the device's user list is replaced with the reply's "response" array. A success
     * without that array leaves the old list.
     */
    public void loadUsersForDevice(final String deviceId, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || deviceId == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                Networker.getUsersForDeviceId(mApiKey, params[0], new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            JSONArray usersArray = json.optJSONArray(NetworkConstants.RESPONSE);
                            if (usersArray != null) {
                                List<User> users = new ArrayList<>();
                                for (int i = 0; i < usersArray.length(); i++) {
                                    User u = new User(usersArray.optJSONObject(i));
                                    users.add(u);
                                }
                                mDeviceUsers.put(deviceId, users);
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId);
    }

    /**
     * On success the history is stored on the timer found by id. Unknown ids are skipped, and the
     * callback still gets the result.
     */
    public void loadWateringHistory(final String deviceId, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || deviceId == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                final String deviceId = params[0];

                Networker.getWateringHistory(mApiKey, deviceId, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            BaseTimer timer = getTimerById(deviceId);
                            if (timer != null) {
                                WateringHistory history = new WateringHistory(json);
                                timer.setWateringHistory(history);
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId);
    }

    /**
     * Replaces the timer's landscape descriptions with the reply's array. One description is built
     * per element.
     */
    public void loadLandscapeDescription(final String deviceId, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || deviceId == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                final String deviceId = params[0];

                Networker.getLandscapeDescriptions(mApiKey, deviceId, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            BaseTimer timer = getTimerById(deviceId);
                            if (timer != null && json != null) {
                                JSONArray allLandscape = json.optJSONArray(NetworkConstants.RESPONSE);
                                if (allLandscape != null) {
                                    List<LandscapeDescription> allLandscapeDescriptions = new ArrayList<>();
                                    for (int i = 0; i < allLandscape.length(); i++) {
                                        JSONObject temp = allLandscape.optJSONObject(i);
                                        LandscapeDescription description = new LandscapeDescription(temp);
                                        allLandscapeDescriptions.add(description);
                                    }

                                    timer.setLandscapeDescriptions(allLandscapeDescriptions);
                                }
                            }
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), deviceId);
    }

    /**
     * The device id is captured at call time, and the reset description from the reply replaces
     * the matching one on that timer.
     */
    public void resetLandscapeDescription(final String landscapeDescriptionId, final ModelNetworkCallback callback) {
        BaseTimer activeTimer = null;

        if (hasActiveTimer()) {
            activeTimer = getActiveTimer();
        }

        if (!isNetworkConnected() || landscapeDescriptionId == null || activeTimer == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        final String deviceId = activeTimer.getId();

        AsyncTask<String, Void, Void> thread = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String id = params[0];

                Networker.putLandscapeDescriptionReset(mApiKey, id, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            getTimerById(deviceId).updateLandscapeDescription(new LandscapeDescription(json));
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), landscapeDescriptionId);
    }

    public void loadZoneReports(String deviceId, ModelNetworkCallback callback) {

    }

    /**
     * Fetches the device's history index and turns each "entries" element into a
     * DeviceHistoryEntry for verifyHistoryEndpointEntries. On a success whose reply has no
     * "entries" array, the callback is not called.
     */
    private void loadHistory(final String deviceId, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || deviceId == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.getHistoryEndpoints(mApiKey, deviceId, new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            JSONArray arrayJSON = json.optJSONArray("entries");
                            if (arrayJSON != null) {
                                ArrayList<DeviceHistoryEntry> entries = new ArrayList<>(arrayJSON.length());
                                for (int i = 0; i < arrayJSON.length(); i++) {
                                    JSONObject entryVO = arrayJSON.optJSONObject(i);
                                    if (entryVO != null) {
                                        DeviceHistoryEntry entry = new DeviceHistoryEntry(entryVO);
                                        entries.add(entry);
                                    }
                                }

                                verifyHistoryEndpointEntries(deviceId, entries, callback);
                            }
                        }
                        else {
                            notifyCallback(callback, false, json, errorMessage);
                        }
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Only one download batch runs at a time. While one runs, or for an empty list, the callback
     * gets success at once. DeviceHistoryEntry.updateFileSystem returns the entries not yet on
     * disk. Each is then downloaded, and the callback fires when every download has finished,
     * whether it succeeded or failed. For example, three downloads move the counter 0, 1, 2, 3,
     * after which it resets to -1 and success is reported.
     */
    private void verifyHistoryEndpointEntries(final String deviceId, List<DeviceHistoryEntry> entryList, final ModelNetworkCallback callback) {
        if (entryList.size() == 0 || mEndpointsDownloaded != -1) {
            notifyCallback(callback, true, null, null);
            return;
        }

        // Marking the batch as running before the background work starts keeps a second call from
        // starting a parallel batch.
        mEndpointsDownloaded = 0;

        AsyncTask<DeviceHistoryEntry, Void, Void> thread = new AsyncTask<DeviceHistoryEntry, Void, Void>() {
            @Override
            protected Void doInBackground(DeviceHistoryEntry... params) {
                List<DeviceHistoryEntry> unwrittenEntries = DeviceHistoryEntry.updateFileSystem(OrbitApplication.getContext(), deviceId, params);
                if (unwrittenEntries == null || unwrittenEntries.size() == 0) {
                    mEndpointsDownloaded = -1;
                    notifyCallback(callback, true, null, null);
                }
                else {
                    final int totalEntryCount = unwrittenEntries.size();
                    for (int i = 0; i < totalEntryCount; i++) {
                        DeviceHistoryEntry entry = unwrittenEntries.get(i);
                        loadHistory(entry, new ModelNetworkCallback() {
                            @Override
                            public void onNetworkRequestFinished(boolean success, @Nullable String error) {
                                // Per-entry callbacks are normally posted to the main thread by
                                // notifyCallback, so increments do not race. The offline path in
                                // loadHistory(entry) calls back directly instead.
                                mEndpointsDownloaded++;
                                if (mEndpointsDownloaded == totalEntryCount) {
                                    mEndpointsDownloaded = -1;
                                    notifyCallback(callback, true, null, null);
                                }
                            }
                        });
                    }
                }
                return null;
            }
        };

        DeviceHistoryEntry[] tempArray = new DeviceHistoryEntry[entryList.size()];
        entryList.toArray(tempArray);
        thread.executeOnExecutor(Executors.newSingleThreadExecutor(), tempArray);
    }

    /**
     * Downloads one entry from its own URL with no API key. On success the JSON text is stored on
     * the entry and written to the app's files.
     */
    private void loadHistory(final DeviceHistoryEntry entry, final ModelNetworkCallback callback) {
        if (!isNetworkConnected() || entry == null) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
            return;
        }

        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Networker.loadHistoryEntry(null, entry.getURL(), new Networker.NetworkerCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, JSONObject json, String errorMessage) {
                        if (success) {
                            entry.setDeviceHistoryJSON(json.toString());
                            entry.writeHistoryToFile(OrbitApplication.getContext());
                        }

                        notifyCallback(callback, success, json, errorMessage);
                    }
                });
                return null;
            }
        };

        thread.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    ///////////////////// HELPER METHODS

    private boolean removeModelProgram(Program program, Timer timer) {
        boolean removedProgram = false;
        if (timer != null && program != null) {
            synchronized (PROGRAM_LOCK) {
                removedProgram = timer.removeProgram(program.getProgramId());
            }
        }

        return removedProgram;
    }

    private boolean isNetworkConnected() {
        return Networker.isNetworkConnected(OrbitApplication.getContext());
    }

    //////////////////// HELPER CALLBACK METHODS ////////

    private void notifyCallback(final ModelNetworkCallback callback, final boolean success, JSONObject json, String error) {
        if (callback != null) {
            if (!success && json != null) {
                JSONArray errors = json.optJSONArray("errors");
                if (errors != null) {
                    JSONObject tempError = errors.optJSONObject(0);
                    String attribute = tempError.optString("attribute", null);
                    if (attribute != null) {
                        error = attribute + ": " + tempError.optString("messages");
                    }
                }
            }

            final String fError = json != null ? json.toString() : error;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNetworkRequestFinished(success, success ? null : fError);
                }
            });
        }
    }

    /**
     * Reports manual watering when the Timer's run mode is 1 or when queued zones exist. A
     * RuntimeException, such as a missing active timer, gives false.
     */
    public boolean isTimerManuallyWatering() {
        boolean seemsLegit = false;

        try {
            // A lite timer reports no run mode, only the queued zones.
            int runMode = getActiveTimer() instanceof Timer ? ((Timer) getActiveTimer()).getTimerStatus().getRunMode() : 0;
            List<ZoneDurationItem> items = getQueuedZoneList();
            // run mode 1 is manual watering
            if (runMode != 1 && (items == null || items.size() <= 0)) {
                seemsLegit = false;
            }
            else {
                seemsLegit = true;
            }
        }
        catch (RuntimeException e) {

        }

        return seemsLegit;
    }

    /**
     * Returns a copy, or null when nothing is queued, so callers cannot change the queue.
     */
    public List<ZoneDurationItem> getQueuedZoneList() {
        return mQueuedZoneList == null ? null : new ArrayList<>(mQueuedZoneList);
    }

    /**
     * Parses the reply's "Date" value in the HTTP form, using US day and month names.
     * withZoneRetainFields keeps the clock fields and labels them UTC. The offset is server millis
     * minus device millis at that moment. For example, server 10:00:05 and device 10:00:00 give
     * 5000. Replies without a Date leave the old offset.
     */
    private void storeServerOffset(JSONObject json) {
        String date = json.optString("Date", null);
        if (date != null) {
            DateTimeFormatter format = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.US);
            DateTime serverTime = format.parseDateTime(date).withZoneRetainFields(DateTimeZone.UTC);
            mServerMillisOffset = serverTime.getMillis() - new DateTime().getMillis();
        }
    }

    /**
     * UTC time at minute precision with a numeric zone, so the suffix is always +0000.
     */
    private String getTimestamp() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    public long getServerMillisOffset() {
        return mServerMillisOffset;
    }

    public int getCalendarState() {
        return mCalendarState;
    }

    public void setCalendarState(int calendarState) {
        mCalendarState = calendarState;
    }

    public void setCalendarDate(DateTime calendarDate) {
        mCalendarDate = calendarDate;
    }

    public DateTime getCalendarDate() {
        return mCalendarDate;
    }

    /**
     * Result of a model request, delivered on the main thread by notifyCallback. error is null on
     * success.
     */
    public interface ModelNetworkCallback {
        void onNetworkRequestFinished(boolean success, @Nullable String error);
    }

    /**
     * Used by generateDeviceAuthorizationCode, which passes the raw reply JSON instead of an error
     * string.
     */
    public interface SecureModelNetworkCallback {
        void onNetworkRequestFinished(boolean success, @Nullable JSONObject json);
    }

    public interface DeviceConnectionChangedEventWatcher {
        void onDeviceConnectionChangedEvent(boolean connected, String deviceId);
    }

    public interface WateringEventWatcher {
        void onWateringEvent(String deviceId, boolean wateringComplete);
    }

    public interface ProgramChangedWatcher {
        /**
         * lifecycle is 0 or 1 for created or updated and 2 for deleted. indexUpdated comes from
         * getProgramIndex and may be -1.
         */
        void onProgramChanged(Program program, int lifecycle, int indexUpdated);
    }

    /**
     * newTimer may be null because alertActiveDeviceWatchers holds it only weakly.
     */
    public interface ActiveDeviceChangedWatcher {
        void onActiveDeviceChanged(@Nullable Timer newTimer);
    }

    /**
     * Called on the main thread after repeated socket reconnects have failed and the user could
     * not be re-fetched.
     */
    public interface UnableToConnectWatcher {
        void unableToConnect();
    }
}
