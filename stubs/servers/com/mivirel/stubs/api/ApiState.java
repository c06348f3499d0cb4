// Stand-in for the cloud API: its in-memory state, the REST handlers under /v1 and the web socket commands.
package com.mivirel.stubs.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class ApiState {
    /** Past days covered by watering events, day files and zone reports. */
    static final int HISTORY_DAYS = 7;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static final class Reply {
        final int status;
        final String body;
        final byte[] bytes;

        private Reply(int status, String body, byte[] bytes) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
        }
    }

    /** A manual run on a connected timer: steps are {station, minutes, program slot or -1}. */
    private static final class Run {
        final String deviceId;
        final JSONArray stations;
        final List<int[]> steps;
        final String resumeMode;
        int index;
        ScheduledFuture<?> next;

        Run(String deviceId, JSONArray stations, List<int[]> steps, String resumeMode) {
            this.deviceId = deviceId;
            this.stations = stations;
            this.steps = steps;
            this.resumeMode = resumeMode;
        }
    }

    private final Supplier<String> mBase;
    private final SecureRandom mRandom = new SecureRandom();
    private final ScheduledExecutorService mExecutor;

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mKeys = new HashMap<>();
    private final Map<String, String> mResetTokens = new HashMap<>();
    private final Map<String, JSONObject> mDevices = new LinkedHashMap<>();
    private final Set<String> mLite = new HashSet<>();
    private final Map<String, Set<String>> mAccess = new HashMap<>();
    private final Map<String, JSONObject> mLitePrograms = new LinkedHashMap<>();
    private final Map<String, JSONObject> mPrograms = new LinkedHashMap<>();
    private final Map<String, JSONObject> mLandscapes = new LinkedHashMap<>();
    private final Set<String> mCustomized = new HashSet<>();
    private final Map<String, String[]> mCodes = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final Map<String, List<String>> mPushTokens = new HashMap<>();
    private final Set<String> mOnlineMacs = new HashSet<>();
    private final Map<String, List<JSONObject>> mManualHistory = new HashMap<>();
    private final Map<String, Run> mRuns = new HashMap<>();
    private final List<EventSocket> mSockets = new ArrayList<>();
    private final List<String> mReceived = new ArrayList<>();
    private long mSeq;
    private long mStationMillis = 1000;

    ApiState(Supplier<String> base) {
        mBase = base;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "api-stand-in-events");
            t.setDaemon(true);
            return t;
        });
        mExecutor = executor;
    }

    // ---- out-of-band access (tests, other stand-ins) -------------------------------------------

    synchronized void reset() {
        for (Run run : mRuns.values()) {
            cancel(run);
        }
        final List<EventSocket> sockets = new ArrayList<>(mSockets);
        mExecutor.execute(() -> sockets.forEach(EventSocket::closeQuietly));
        for (Map<?, ?> map : Arrays.asList(mUsers, mPasswords, mKeys, mResetTokens, mDevices, mAccess, mLitePrograms,
                mPrograms, mLandscapes, mCodes, mImages, mPushTokens, mManualHistory, mRuns)) {
            map.clear();
        }
        mLite.clear();
        mCustomized.clear();
        mOnlineMacs.clear();
        mSockets.clear();
        mReceived.clear();
    }

    synchronized void dropSockets() {
        final List<EventSocket> sockets = new ArrayList<>(mSockets);
        mExecutor.execute(() -> sockets.forEach(EventSocket::closeQuietly));
    }

    synchronized void setStationMillis(long millis) {
        mStationMillis = Math.max(0, millis);
    }

    synchronized String lastResetToken(String email) {
        return mResetTokens.get(normal(email));
    }

    synchronized JSONObject user(String email) {
        String id = userIdByEmail(email);
        return id == null ? null : userOut(id);
    }

    synchronized JSONObject device(String id) {
        return mDevices.containsKey(id) ? deviceOut(id) : null;
    }

    synchronized List<JSONObject> devicesOf(String email) {
        String userId = userIdByEmail(email);
        List<JSONObject> list = new ArrayList<>();
        for (String id : mDevices.keySet()) {
            if (userId != null && canSee(userId, id)) {
                list.add(deviceOut(id));
            }
        }
        return list;
    }

    synchronized JSONObject landscape(String id) {
        return mLandscapes.containsKey(id) ? Json.copy(mLandscapes.get(id)) : null;
    }

    synchronized List<JSONObject> programsOf(String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : programsFor(deviceId)) {
            list.add(Json.copy(p));
        }
        return list;
    }

    synchronized List<String> socketMessagesReceived() {
        return new ArrayList<>(mReceived);
    }

    synchronized List<String> pushTokens(String userId) {
        List<String> tokens = mPushTokens.get(userId);
        return tokens == null ? new ArrayList<>() : new ArrayList<>(tokens);
    }

    /**
     * Connection state comes only from this call, never from a timer: a device counts as online
     * when its MAC, stripped of separators and lower-cased, is in mOnlineMacs, so "AA:BB" and
     * "aabb" match.
     */
    synchronized void deviceOnline(String macAddress, boolean online) {
        String mac = normalMac(macAddress);
        if (online) {
            mOnlineMacs.add(mac);
        } else {
            mOnlineMacs.remove(mac);
        }
        for (JSONObject device : mDevices.values()) {
            if (mac.equals(normalMac(Json.str(device, "mac_address")))) {
                Json.put(device, "is_connected", online);
                if (online) {
                    Json.put(device, "last_connected_at", Json.now());
                }
                emit(Json.str(device, "id"), Json.obj("event", online ? "device_connected" : "device_disconnected"));
            }
        }
    }

    synchronized void push(String userId, JSONObject event) {
        JSONObject copy = Json.copy(event);
        if (Json.str(copy, "timestamp") == null) {
            Json.put(copy, "timestamp", Json.now());
        }
        send(Collections.singleton(userId), copy);
    }

    // ---- REST ----------------------------------------------------------------------------------

    synchronized Reply handle(String method, String path, String apiKey, String bodyText) {
        List<String> p = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                p.add(s);
            }
        }
        if (p.isEmpty()) {
            return error(404, "path", "not found");
        }
        JSONObject body = Json.parse(bodyText);
        if (body == null) {
            body = new JSONObject();
        }
        String head = p.get(0);
        int n = p.size();
        boolean get = "GET".equals(method), post = "POST".equals(method), put = "PUT".equals(method),
                delete = "DELETE".equals(method);

        // calls made without a key
        if (head.equals("session") && n == 1 && post) {
            return login(body.optJSONObject("session"));
        }
        if (head.equals("users") && n == 1 && post) {
            return createUser(body.optJSONObject("user"));
        }
        if (head.equals("users") && n == 2 && post && p.get(1).equals("send_password_reset_token")) {
            return sendResetToken(Json.str(body, "email"));
        }
        if (head.equals("users") && n == 2 && post && p.get(1).equals("reset_password")) {
            return resetPassword(Json.str(body, "password_reset_token"), Json.str(body, "password"));
        }
        if (head.equals("images") && n == 2 && get) {
            byte[] image = mImages.get(p.get(1));
            return image == null ? error(404, "image", "not found") : new Reply(200, null, image);
        }
        if (head.equals("device_history") && n == 3 && get) {
            return dayFile(p.get(1), p.get(2));
        }

        String me = apiKey == null ? null : mKeys.get(apiKey);
        if (me == null) {
            return error(401, "orbit_api_key", "is invalid");
        }
        String id = n > 1 ? p.get(1) : null;

        if (head.equals("users")) {
            if (n == 3 && get && id.equals("device")) {
                return usersOfDevice(me, p.get(2));
            }
            if (n == 2 && (get || put)) {
                if (!me.equals(id)) {
                    return error(403, "user_id", "is not authorized");
                }
                return get ? ok(userOut(id)) : updateUser(id, body.optJSONObject("user"));
            }
        } else if (head.equals("devices") || head.endsWith("_lite_timers")) {
            boolean lite = !head.equals("devices");
            if (n == 1 && get) {
                JSONArray list = new JSONArray();
                for (String deviceId : mDevices.keySet()) {
                    if (canSee(me, deviceId) && (!lite || mLite.contains(deviceId))) {
                        list.put(deviceOut(deviceId));
                    }
                }
                return ok(list);
            }
            if (n == 1 && post) {
                return createDevice(me, body.optJSONObject("device"), lite);
            }
            if (n == 2 && (get || put || delete)) {
                if (!mDevices.containsKey(id) || (lite && !mLite.contains(id))) {
                    return error(404, "id", "not found");
                }
                if (!canSee(me, id)) {
                    return error(403, "device_id", "is not authorized");
                }
                return get ? ok(deviceOut(id)) : put ? updateDevice(id, body.optJSONObject("device")) : deleteDevice(me, id);
            }
        } else if (head.endsWith("_lite_programs")) {
            return litePrograms(me, method, id, body.optJSONObject("program"), n);
        } else if (head.equals("sprinkler_timer_programs")) {
            return programs(me, method, id, body.optJSONObject("sprinkler_timer_program"), n);
        } else if (head.equals("device_authorizations") && n == 1) {
            JSONObject a = body.optJSONObject("device_authorizations");
            if (a == null) {
                return error(422, "device_authorizations", "can't be blank");
            }
            if (post) {
                return issueCode(me, a);
            }
            if (put) {
                return redeemCode(me, a);
            }
            if (delete) {
                return revoke(me, a);
            }
        } else if (head.equals("weather_forecasts") && n == 2 && get) {
            for (JSONObject device : mDevices.values()) {
                if (id.equals(Json.str(device, "weather_forecast_id"))) {
                    return ok(forecast(device));
                }
            }
            return new Reply(404, "{}", null);
        } else if (head.equals("watering_events") && n == 2 && get) {
            if (!mDevices.containsKey(id)) {
                return new Reply(404, "{}", null);
            }
            if (!canSee(me, id)) {
                return error(403, "device_id", "is not authorized");
            }
            // newest first: the app takes a station's first match as its last watering
            List<JSONObject> events = new ArrayList<>();
            LocalDate today = LocalDate.now();
            for (LocalDate day = today.minusDays(HISTORY_DAYS); !day.isAfter(today); day = day.plusDays(1)) {
                events.addAll(eventsOn(id, day));
            }
            events.sort(Comparator.comparing((JSONObject e) -> e.optString("date")).reversed());
            return ok(Json.arr(events));
        } else if (head.equals("device_history") && n == 2 && get) {
            if (!mDevices.containsKey(id)) {
                return error(404, "id", "not found");
            }
            if (!canSee(me, id)) {
                return error(403, "device_id", "is not authorized");
            }
            JSONArray entries = new JSONArray();
            LocalDate today = LocalDate.now();
            for (LocalDate day = today.minusDays(HISTORY_DAYS); day.isBefore(today); day = day.plusDays(1)) {
                entries.put(Json.obj("date", day.toString(), "format_version", "1",
                        "url", mBase.get() + "/device_history/" + id + "/" + day + ".json"));
            }
            return ok(Json.obj("entries", entries));
        } else if (head.equals("landscape_descriptions") && n >= 2) {
            return landscapes(me, method, id, n == 3 ? p.get(2) : null, body.optJSONObject("landscape_description"), n);
        } else if (head.equals("zone_reports") && n == 2 && get) {
            if (!mDevices.containsKey(id)) {
                return error(404, "id", "not found");
            }
            if (!canSee(me, id)) {
                return error(403, "device_id", "is not authorized");
            }
            LocalDate today = LocalDate.now();
            return ok(Json.arr(zoneReports(id, today.minusDays(HISTORY_DAYS), today.minusDays(1))));
        }
        return error(404, "path", "not found");
    }

    // users

    private Reply login(JSONObject session) {
        String userId = session == null ? null : userIdByEmail(Json.str(session, "email"));
        if (userId == null || !mPasswords.get(userId).equals(Json.str(session, "password"))) {
            return error(401, "session", "invalid email or password");
        }
        return ok(withKey(userId));
    }

    private Reply createUser(JSONObject u) {
        String email = u == null ? null : Json.str(u, "email");
        String password = u == null ? null : Json.str(u, "password");
        if (email == null) {
            return error(422, "email", "can't be blank");
        }
        if (userIdByEmail(email) != null) {
            return error(422, "email", "must be unique");
        }
        Reply bad = checkPassword(password);
        if (bad != null) {
            return bad;
        }
        String id = nextId();
        mUsers.put(id, Json.obj("id", id, "email", email.trim(), "first_name", Json.str(u, "first_name"),
                "last_name", Json.str(u, "last_name"), "preferences", new JSONObject()));
        mPasswords.put(id, password);
        return ok(withKey(id));
    }

    private Reply sendResetToken(String email) {
        if (userIdByEmail(email) == null) {
            return error(404, "email", "not found");
        }
        // the app's code field keeps 6 characters
        mResetTokens.put(normal(email), code(6));
        return ok(new JSONObject());
    }

    private Reply resetPassword(String token, String password) {
        String email = null;
        for (Map.Entry<String, String> entry : mResetTokens.entrySet()) {
            if (token != null && entry.getValue().equalsIgnoreCase(token.trim())) {
                email = entry.getKey();
            }
        }
        if (email == null) {
            return error(422, "password_reset_token", "is invalid");
        }
        Reply bad = checkPassword(password);
        if (bad != null) {
            return bad;
        }
        mPasswords.put(userIdByEmail(email), password);
        mResetTokens.remove(email);
        return ok(new JSONObject());
    }

    private Reply updateUser(String id, JSONObject u) {
        if (u == null) {
            return error(422, "user", "can't be blank");
        }
        JSONObject user = mUsers.get(id);
        String email = Json.str(u, "email");
        if (email != null && !normal(email).equals(normal(Json.str(user, "email")))) {
            if (userIdByEmail(email) != null) {
                return error(422, "email", "must be unique");
            }
            Json.put(user, "email", email.trim());
        }
        String password = Json.str(u, "password");
        if (password != null && !password.equals(mPasswords.get(id))) {
            Reply bad = checkPassword(password);
            if (bad != null) {
                return bad;
            }
            mPasswords.put(id, password);
        }
        for (String key : new String[]{"first_name", "last_name", "business_name", "business_address"}) {
            if (u.has(key)) {
                Json.put(user, key, u.isNull(key) ? null : u.opt(key));
            }
        }
        JSONObject preferences = u.optJSONObject("preferences");
        if (preferences != null) {
            JSONObject stored = user.optJSONObject("preferences");
            for (Iterator<String> keys = preferences.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Json.put(stored, key, preferences.opt(key));
            }
        }
        return ok(userOut(id));
    }

    private Reply usersOfDevice(String me, String deviceId) {
        if (!mDevices.containsKey(deviceId)) {
            return error(404, "id", "not found");
        }
        if (!canSee(me, deviceId)) {
            return error(403, "device_id", "is not authorized");
        }
        JSONArray list = new JSONArray();
        for (String userId : mAccess.get(deviceId)) {
            list.put(userOut(userId));
        }
        return ok(list);
    }

    // devices

    private Reply createDevice(String me, JSONObject in, boolean lite) {
        if (in == null) {
            return error(422, "device", "can't be blank");
        }
        if (!lite) {
            String mac = Json.str(in, "mac_address");
            if (mac == null) {
                return error(422, "mac_address", "can't be blank");
            }
            for (JSONObject existing : mDevices.values()) {
                if (normalMac(mac).equals(normalMac(Json.str(existing, "mac_address")))) {
                    String existingId = Json.str(existing, "id");
                    if (!me.equals(Json.str(existing, "user_id"))) {
                        return error(422, "mac_address", "must be unique");
                    }
                    return updateDevice(existingId, in);
                }
            }
        }
        String id = nextId();
        String type = Json.str(in, "type");
        JSONObject device = Json.obj("id", id, "user_id", me, "type", type != null || lite ? type : "sprinkler_timer",
                "created_at", Json.now(), "num_stations", 6);
        if (!lite) {
            Json.put(device, "water_sense_mode", "auto");
            Json.put(device, "status", Json.obj("run_mode", "auto", "rain_delay", 0));
        }
        mDevices.put(id, device);
        if (lite) {
            mLite.add(id);
        }
        mAccess.put(id, new LinkedHashSet<>(Collections.singleton(me)));
        apply(device, in, lite);
        if (!lite) {
            boolean online = mOnlineMacs.contains(normalMac(Json.str(device, "mac_address")));
            Json.put(device, "is_connected", online);
            if (online) {
                Json.put(device, "last_connected_at", Json.now());
            }
        }
        return ok(deviceOut(id));
    }

    private Reply updateDevice(String id, JSONObject in) {
        if (in == null) {
            return error(422, "device", "can't be blank");
        }
        boolean lite = mLite.contains(id);
        apply(mDevices.get(id), in, lite);
        if (lite) {
            for (JSONObject program : new ArrayList<>(mLitePrograms.values())) {
                if (id.equals(Json.str(program, "device_id"))) {
                    String programId = Json.str(program, "id");
                    mLitePrograms.put(programId, Calc.liteProgram(programId, mDevices.get(id)));
                }
            }
        }
        return ok(deviceOut(id));
    }

    /** Copies what the app sends into a stored device and recomputes what follows from it. */
    private void apply(JSONObject device, JSONObject in, boolean lite) {
        for (String key : new String[]{"name", "num_stations", "address", "suggested_start_time", "restricted_frequency"}) {
            if (in.has(key)) {
                Json.put(device, key, in.isNull(key) ? null : in.opt(key));
            }
        }
        if (!lite) {
            for (String key : new String[]{"mac_address", "water_sense_mode"}) {
                if (Json.str(in, key) != null) {
                    Json.put(device, key, Json.str(in, key));
                }
            }
        }
        if (Json.str(in, "image_data") != null) {
            Json.put(device, "image_url", storeImage(Json.str(in, "image_data")));
        }
        if (in.optJSONArray("zones") != null) {
            JSONArray zones = new JSONArray();
            for (JSONObject zone : Json.objects(in.optJSONArray("zones"))) {
                JSONObject stored = Json.copy(zone);
                if (Json.str(stored, "image_data") != null) {
                    Json.put(stored, "image_url", storeImage(Json.str(stored, "image_data")));
                }
                stored.remove("image_data");
                if (!stored.has("enabled")) {
                    Json.put(stored, "enabled", true);
                }
                zones.put(stored);
            }
            Json.put(device, "zones", zones);
        }
        JSONObject address = device.optJSONObject("address");
        double[] point = Calc.locate(address);
        Json.put(device, "location", Json.obj("type", "Point", "coordinates", Json.arr(Arrays.asList(point[0], point[1]))));
        Json.put(device, "weather_forecast_id", "wf" + Integer.toHexString(Arrays.hashCode(point)));
        if (!lite) {
            Json.put(device, "timezone", Calc.timezone());
        }
        Json.put(device, "updated_at", Json.now());
    }

    private Reply deleteDevice(String me, String id) {
        if (!me.equals(Json.str(mDevices.get(id), "user_id"))) {
            return error(403, "device_id", "only the owner can delete it");
        }
        Run run = mRuns.remove(id);
        if (run != null) {
            cancel(run);
        }
        mDevices.remove(id);
        mLite.remove(id);
        mAccess.remove(id);
        mManualHistory.remove(id);
        mLitePrograms.values().removeIf(p -> id.equals(Json.str(p, "device_id")));
        mPrograms.values().removeIf(p -> id.equals(Json.str(p, "device_id")));
        mLandscapes.values().removeIf(d -> id.equals(Json.str(d, "device_id")));
        mCodes.values().removeIf(c -> c[0].equals("device") && c[1].equals(id));
        return ok(new JSONObject());
    }

    // programs

    private Reply litePrograms(String me, String method, String id, JSONObject in, int n) {
        if (n == 1 && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            for (JSONObject program : mLitePrograms.values()) {
                if (canSee(me, Json.str(program, "device_id"))) {
                    list.put(Json.copy(program));
                }
            }
            return ok(list);
        }
        if (n == 1 && "POST".equals(method)) {
            String deviceId = in == null ? null : Json.str(in, "device_id");
            if (deviceId == null || !mLite.contains(deviceId)) {
                return error(422, "device_id", "is invalid");
            }
            if (!canSee(me, deviceId)) {
                return error(403, "device_id", "is not authorized");
            }
            mLitePrograms.values().removeIf(p -> deviceId.equals(Json.str(p, "device_id")));
            String programId = nextId();
            JSONObject program = Calc.liteProgram(programId, mDevices.get(deviceId));
            mLitePrograms.put(programId, program);
            return ok(Json.copy(program));
        }
        if (n == 2) {
            JSONObject program = mLitePrograms.get(id);
            if (program == null) {
                return new Reply(404, Json.obj("message", "not found").toString(), null);
            }
            String deviceId = Json.str(program, "device_id");
            if (!canSee(me, deviceId)) {
                return error(403, "device_id", "is not authorized");
            }
            switch (method) {
                case "GET":
                    return ok(Json.copy(program));
                case "PUT":
                    mLitePrograms.put(id, Calc.liteProgram(id, mDevices.get(deviceId)));
                    return ok(Json.copy(mLitePrograms.get(id)));
                case "DELETE":
                    mLitePrograms.remove(id);
                    return ok(new JSONObject());
                default:
                    break;
            }
        }
        return error(404, "path", "not found");
    }

    private Reply programs(String me, String method, String id, JSONObject in, int n) {
        if (n == 1 && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            for (JSONObject program : mPrograms.values()) {
                if (canSee(me, Json.str(program, "device_id"))) {
                    list.put(Json.copy(program));
                }
            }
            return ok(list);
        }
        if (n == 1 && "POST".equals(method)) {
            String deviceId = in == null ? null : Json.str(in, "device_id");
            if (deviceId == null || !mDevices.containsKey(deviceId) || mLite.contains(deviceId)) {
                return error(422, "device_id", "is invalid");
            }
            if (!canSee(me, deviceId)) {
                return error(403, "device_id", "is not authorized");
            }
            String programId = nextId();
            JSONObject program = Json.obj("id", programId, "device_id", deviceId, "name", "Program", "enabled", true,
                    "budget", 100, "is_smart_program", false, "start_times", new JSONArray(),
                    "run_times", new JSONArray(), "frequency", Json.obj("type", "days", "days", new JSONArray()));
            mergeProgram(program, in);
            mPrograms.put(programId, program);
            emitProgram("create", program);
            return ok(Json.copy(program));
        }
        if (n == 2) {
            JSONObject program = mPrograms.get(id);
            if (program == null) {
                return error(404, "id", "not found");
            }
            if (!canSee(me, Json.str(program, "device_id"))) {
                return error(403, "device_id", "is not authorized");
            }
            switch (method) {
                case "GET":
                    return ok(Json.copy(program));
                case "PUT":
                    if (in == null) {
                        return error(422, "sprinkler_timer_program", "can't be blank");
                    }
                    mergeProgram(program, in);
                    emitProgram("update", program);
                    return ok(Json.copy(program));
                case "DELETE":
                    mPrograms.remove(id);
                    emitProgram("destroy", program);
                    return ok(new JSONObject());
                default:
                    break;
            }
        }
        return error(404, "path", "not found");
    }

    private void mergeProgram(JSONObject program, JSONObject in) {
        for (String key : new String[]{"name", "enabled", "budget", "start_times", "program"}) {
            if (in.has(key)) {
                Json.put(program, key, in.isNull(key) ? null : in.opt(key));
            }
        }
        // a slot letter belongs to one program of the timer
        String letter = Json.str(program, "program");
        for (JSONObject other : programsFor(Json.str(program, "device_id"))) {
            if (other != program && letter != null && letter.equals(Json.str(other, "program"))) {
                other.remove("program");
            }
        }
        JSONObject frequency = in.optJSONObject("frequency");
        if (frequency != null) {
            frequency = Json.copy(frequency);
            if (Json.str(frequency, "type") == null) {
                Json.put(frequency, "type", "days");
            }
            if (frequency.optJSONArray("days") == null) {
                Json.put(frequency, "days", new JSONArray());
            }
            Json.put(program, "frequency", frequency);
        }
        if (in.optJSONArray("run_times") != null) {
            int stations = mDevices.get(Json.str(program, "device_id")).optInt("num_stations", 6);
            List<JSONObject> runs = new ArrayList<>();
            for (JSONObject run : Json.objects(in.optJSONArray("run_times"))) {
                if (run.optInt("station") >= 1 && run.optInt("station") <= stations) {
                    runs.add(Json.obj("station", run.optInt("station"), "run_time", run.optInt("run_time")));
                }
            }
            runs.sort(Comparator.comparingInt(r -> r.optInt("station")));
            Json.put(program, "run_times", Json.arr(runs));
        }
    }

    private void emitProgram(String phase, JSONObject program) {
        emit(Json.str(program, "device_id"), Json.obj("event", "program_changed", "lifecycle_phase", phase,
                "program", Json.copy(program)));
    }

    // sharing

    private Reply issueCode(String me, JSONObject a) {
        String deviceId = Json.str(a, "device_id");
        String code = code(6);
        if (deviceId != null) {
            if (!mDevices.containsKey(deviceId)) {
                return error(404, "device_id", "not found");
            }
            if (!me.equals(Json.str(mDevices.get(deviceId), "user_id"))) {
                return error(403, "device_id", "only the owner can share it");
            }
            mCodes.put(code, new String[]{"device", deviceId, me});
            return ok(Json.obj("authorization_code", code, "device_id", deviceId));
        }
        String userId = Json.str(a, "user_id");
        if (userId != null && !userId.equals(me)) {
            return error(403, "user_id", "is not authorized");
        }
        mCodes.put(code, new String[]{"user", me, me});
        return ok(Json.obj("authorization_code", code, "user_id", me));
    }

    private Reply redeemCode(String me, JSONObject a) {
        String code = Json.str(a, "authorization_code");
        String[] grant = code == null ? null : mCodes.get(code.trim().toUpperCase(Locale.US));
        if (grant == null) {
            return error(422, "authorization_code", "is invalid");
        }
        String deviceId = Json.str(a, "device_id");
        if (grant[0].equals("device") && deviceId != null && !deviceId.equals(grant[1])) {
            return error(422, "authorization_code", "is not for this device");
        }
        mCodes.remove(code.trim().toUpperCase(Locale.US));
        List<String> granted = new ArrayList<>();
        for (JSONObject device : mDevices.values()) {
            String id = Json.str(device, "id");
            if (grant[0].equals("device") ? id.equals(grant[1]) : grant[1].equals(Json.str(device, "user_id"))) {
                mAccess.get(id).add(me);
                granted.add(id);
            }
        }
        return ok(Json.obj("device_ids", granted));
    }

    private Reply revoke(String me, JSONObject a) {
        String deviceId = Json.str(a, "device_id");
        if (deviceId == null || !mDevices.containsKey(deviceId)) {
            return error(404, "device_id", "not found");
        }
        String userId = Json.str(a, "user_id") != null ? Json.str(a, "user_id") : me;
        String owner = Json.str(mDevices.get(deviceId), "user_id");
        if (userId.equals(owner)) {
            return error(422, "user_id", "is the owner");
        }
        if (!me.equals(owner) && !me.equals(userId)) {
            return error(403, "user_id", "is not authorized");
        }
        if (!mAccess.get(deviceId).remove(userId)) {
            return error(404, "user_id", "has no access");
        }
        return ok(new JSONObject());
    }

    // weather, history, landscape

    private JSONObject forecast(JSONObject device) {
        double lat = Calc.latitude(device), lng = Calc.longitude(device);
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Forecast and current observations come from Calc for the device's coordinates and the
        // date, not from any weather service; the current temperature rises from the day's low at
        // 6:00 to its high at noon and back by 18:00, along a sine.
        Calc.Weather today = Calc.weather(lat, lng, now.toLocalDate());
        double dayPart = Math.sin(Math.PI * Math.max(0, Math.min(1, (now.getHour() - 6) / 12.0)));
        JSONArray week = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate day = now.toLocalDate().plusDays(i);
            Calc.Weather w = Calc.weather(lat, lng, day);
            week.put(Json.obj("temp", w.high, "weather", w.weather,
                    "timestamp", Json.iso(day.atTime(12, 0).atZone(ZoneId.systemDefault()))));
        }
        return Json.obj("id", Json.str(device, "weather_forecast_id"),
                "location_name", Calc.locationName(device.optJSONObject("address")),
                "current_observations", Json.obj("temp", (int) Math.round(today.low + (today.high - today.low) * dayPart),
                        "weather", today.weather, "timestamp", Json.iso(now)),
                "forecast", week);
    }

    private List<JSONObject> programsFor(String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject program : (mLite.contains(deviceId) ? mLitePrograms : mPrograms).values()) {
            if (deviceId.equals(Json.str(program, "device_id"))) {
                list.add(program);
            }
        }
        return list;
    }

    private Calc.Weather weather(String deviceId, LocalDate day) {
        JSONObject device = mDevices.get(deviceId);
        return Calc.weather(Calc.latitude(device), Calc.longitude(device), day);
    }

    /** Watering events of one day until now: the scheduled ones plus manual runs made on the socket. */
    private List<JSONObject> eventsOn(String deviceId, LocalDate day) {
        Calc.Weather w = weather(deviceId, day);
        List<JSONObject> events = Calc.scheduledEvents(mDevices.get(deviceId), programsFor(deviceId),
                mLite.contains(deviceId), day, ZonedDateTime.now(ZoneId.systemDefault()), w);
        JSONArray manual = new JSONArray();
        for (JSONObject entry : mManualHistory.getOrDefault(deviceId, Collections.emptyList())) {
            if (entry.optString("start_time").startsWith(day.toString())) {
                manual.put(Json.copy(entry));
            }
        }
        if (manual.length() > 0) {
            events.add(Json.obj("id", deviceId + "-" + day.toString().replace("-", "") + "-manual", "device_id", deviceId,
                    "date", manual.optJSONObject(0).optString("start_time"), "precipitation", w.precipitation,
                    "irrigation", manual));
        }
        events.sort(Comparator.comparing(e -> e.optString("date")));
        return events;
    }

    private Map<Integer, Integer> wateredMinutes(List<JSONObject> events) {
        Map<Integer, Integer> minutes = new HashMap<>();
        for (JSONObject event : events) {
            for (JSONObject irrigation : Json.objects(event.optJSONArray("irrigation"))) {
                if ("complete".equals(Json.str(irrigation, "status"))) {
                    minutes.merge(irrigation.optInt("station"), irrigation.optInt("run_time"), Integer::sum);
                }
            }
        }
        return minutes;
    }

    private Reply dayFile(String deviceId, String file) {
        JSONObject device = mDevices.get(deviceId);
        LocalDate day;
        try {
            day = LocalDate.parse(file.endsWith(".json") ? file.substring(0, file.length() - 5) : file);
        } catch (RuntimeException e) {
            day = null;
        }
        if (device == null || day == null) {
            return new Reply(404, "{}", null);
        }
        List<JSONObject> events = eventsOn(deviceId, day);
        JSONArray irrigation = new JSONArray();
        for (JSONObject event : events) {
            for (JSONObject entry : Json.objects(event.optJSONArray("irrigation"))) {
                irrigation.put(entry);
            }
        }
        Calc.Weather w = weather(deviceId, day);
        return ok(Json.obj("device", deviceOut(deviceId),
                "watering_events", Json.obj("id", deviceId + "-" + day.toString().replace("-", ""), "device_id", deviceId,
                        "date", Json.iso(day), "precipitation", w.precipitation, "irrigation", irrigation),
                "weather_forecast", w.historyJson(),
                "zone_reports", Json.arr(zoneReports(deviceId, day, day))));
    }

    /** Zone reports of the days from..to, walking each zone's water balance from the history start. */
    private List<JSONObject> zoneReports(String deviceId, LocalDate from, LocalDate to) {
        List<JSONObject> reports = new ArrayList<>();
        LocalDate start = LocalDate.now().minusDays(HISTORY_DAYS);
        List<JSONObject> descriptions = landscapesOf(deviceId);
        double[] levels = new double[descriptions.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = Calc.startLevel(descriptions.get(i));
        }
        for (LocalDate day = start.isBefore(from) ? start : from; !day.isAfter(to); day = day.plusDays(1)) {
            Calc.Weather w = weather(deviceId, day);
            Map<Integer, Integer> minutes = wateredMinutes(eventsOn(deviceId, day));
            for (int i = 0; i < levels.length; i++) {
                JSONObject d = descriptions.get(i);
                JSONObject report = Calc.zoneReport(deviceId, d, day, w, minutes.getOrDefault(d.optInt("station"), 0), levels[i]);
                levels[i] = report.optDouble("mbf_raw");
                if (!day.isBefore(from)) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    /** The device's descriptions, one per zone: defaults follow the zone until edited. */
    private List<JSONObject> landscapesOf(String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JSONObject zone : Calc.activeZones(mDevices.get(deviceId))) {
            String id = deviceId + "-" + zone.optInt("station");
            ids.add(id);
            if (!mCustomized.contains(id) || !mLandscapes.containsKey(id)) {
                mLandscapes.put(id, Calc.landscape(id, deviceId, zone));
            }
            list.add(mLandscapes.get(id));
        }
        mLandscapes.entrySet().removeIf(e -> deviceId.equals(Json.str(e.getValue(), "device_id")) && !ids.contains(e.getKey()));
        return list;
    }

    private JSONObject landscapeOut(JSONObject d) {
        String deviceId = Json.str(d, "device_id");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        double level = Calc.startLevel(d);
        for (JSONObject report : zoneReports(deviceId, yesterday, yesterday)) {
            if (report.optInt("station") == d.optInt("station")) {
                level = report.optDouble("mbf_raw");
            }
        }
        return Calc.withDay(Json.copy(d), weather(deviceId, LocalDate.now()), level);
    }

    private Reply landscapes(String me, String method, String id, String action, JSONObject in, int n) {
        if (n == 2 && "GET".equals(method) && mDevices.containsKey(id)) {
            if (!canSee(me, id)) {
                return error(403, "device_id", "is not authorized");
            }
            JSONArray list = new JSONArray();
            for (JSONObject d : landscapesOf(id)) {
                list.put(landscapeOut(d));
            }
            return ok(list);
        }
        // description ids are "<device id>-<station>"; refreshing the device's list brings them up to date
        String owner = id.lastIndexOf('-') > 0 ? id.substring(0, id.lastIndexOf('-')) : null;
        if (owner != null && mDevices.containsKey(owner)) {
            landscapesOf(owner);
        }
        JSONObject d = mLandscapes.get(id);
        if (d == null || (n == 3 && !"reset".equals(action)) || n > 3) {
            return error(404, "id", "not found");
        }
        String deviceId = Json.str(d, "device_id");
        if (!canSee(me, deviceId)) {
            return error(403, "device_id", "is not authorized");
        }
        if (n == 2 && "GET".equals(method)) {
            return ok(landscapeOut(d));
        }
        if (n == 2 && "PUT".equals(method)) {
            if (in == null) {
                return error(422, "landscape_description", "can't be blank");
            }
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("id") && !key.equals("device_id") && !key.equals("station") && in.opt(key) instanceof Number) {
                    Json.put(d, key, in.opt(key));
                }
            }
            Calc.derive(d);
            mCustomized.add(id);
            return ok(landscapeOut(d));
        }
        if (n == 3 && ("PUT".equals(method) || "POST".equals(method))) {
            mCustomized.remove(id);
            landscapesOf(deviceId);
            return ok(landscapeOut(mLandscapes.get(id)));
        }
        return error(404, "path", "not found");
    }

    // ---- web socket ----------------------------------------------------------------------------

    synchronized void opened(EventSocket socket) {
        mSockets.add(socket);
    }

    synchronized void closed(EventSocket socket) {
        mSockets.remove(socket);
    }

    synchronized void onSocketMessage(EventSocket socket, String text) {
        if (text == null) {
            return;
        }
        mReceived.add(text);
        JSONObject m = Json.parse(text);
        String event = m == null ? null : Json.str(m, "event");
        if (event == null) {
            return;
        }
        if (event.equals("app_connection")) {
            String key = Json.str(m, "orbit_api_key");
            socket.userId = key == null ? null : mKeys.get(key);
            return;
        }
        String me = socket.userId;
        if (me == null || event.equals("ping")) {
            return;
        }
        String token = Json.str(m, "token");
        switch (event) {
            case "register_mobile_push_notification_client":
                List<String> tokens = mPushTokens.computeIfAbsent(me, k -> new ArrayList<>());
                if (token != null && !tokens.contains(token)) {
                    tokens.add(token);
                }
                return;
            case "unregister_mobile_push_notification_client":
                for (List<String> list : mPushTokens.values()) {
                    list.remove(token);
                }
                return;
            default:
                break;
        }
        String deviceId = Json.str(m, "device_id");
        JSONObject device = deviceId == null ? null : mDevices.get(deviceId);
        if (device == null || mLite.contains(deviceId) || !canSee(me, deviceId)) {
            return;
        }
        boolean online = mOnlineMacs.contains(normalMac(Json.str(device, "mac_address")));
        JSONObject status = device.optJSONObject("status");
        switch (event) {
            case "change_mode":
                if (online) {
                    changeMode(deviceId, device, m);
                }
                break;
            case "skip_active_station": {
                Run run = mRuns.get(deviceId);
                if (online && run != null) {
                    cancel(run);
                    run.index++;
                    step(run);
                }
                break;
            }
            case "rain_delay": {
                int delay = Math.max(0, m.optInt("delay", 0));
                Json.put(status, "rain_delay", delay);
                Json.put(status, "rain_delay_started_at", delay > 0 ? Json.now() : null);
                emit(deviceId, Json.obj("event", "rain_delay", "delay", delay));
                break;
            }
            case "reset_device_connection":
                if (online) {
                    emit(deviceId, Json.obj("event", "device_disconnected"));
                    Json.put(device, "last_connected_at", Json.now());
                    emit(deviceId, Json.obj("event", "device_connected"));
                }
                break;
            default:
                break;
        }
    }

    private void changeMode(String deviceId, JSONObject device, JSONObject m) {
        String mode = m.optString("mode", "off");
        Run current = mRuns.get(deviceId);
        String status = device.optJSONObject("status").optString("run_mode", "auto");
        String resume = current != null ? current.resumeMode : "manual".equals(status) ? "auto" : status;
        if ("manual".equals(mode)) {
            String program = Json.str(m, "program");
            JSONArray stations = m.optJSONArray("stations");
            int count = device.optInt("num_stations", 6);
            List<int[]> steps = new ArrayList<>();
            JSONArray manual = null;
            if (stations != null && stations.length() > 0) {
                program = null;
                manual = new JSONArray();
                for (JSONObject s : Json.objects(stations)) {
                    if (s.optInt("station") >= 1 && s.optInt("station") <= count && s.optInt("run_time") > 0) {
                        steps.add(new int[]{s.optInt("station"), s.optInt("run_time"), -1});
                        manual.put(Json.obj("station", s.optInt("station"), "run_time", s.optInt("run_time")));
                    }
                }
            } else if (program != null) {
                List<String> letters = "all".equals(program) ? Arrays.asList("a", "b", "c") : Collections.singletonList(program);
                LocalDate today = LocalDate.now();
                for (String letter : letters) {
                    for (JSONObject p : programsFor(deviceId)) {
                        if (letter.equals(Json.str(p, "program"))) {
                            int budget = Calc.budget(p, false, today);
                            for (JSONObject run : Json.objects(p.optJSONArray("run_times"))) {
                                int minutes = (int) Math.round(run.optInt("run_time") * budget / 100.0);
                                if (minutes > 0) {
                                    steps.add(new int[]{run.optInt("station"), minutes, "abc".indexOf(letter)});
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (!steps.isEmpty()) {
                if (current != null) {
                    cancel(current);
                }
                Run run = new Run(deviceId, manual, steps, resume);
                mRuns.put(deviceId, run);
                Json.put(device.optJSONObject("status"), "run_mode", "manual");
                emit(deviceId, Json.obj("event", "change_mode", "mode", "manual", "program", program, "stations", manual));
                step(run);
                return;
            }
            mode = resume;
        }
        if (current != null) {
            cancel(current);
            mRuns.remove(deviceId);
        }
        JSONObject deviceStatus = device.optJSONObject("status");
        Json.put(deviceStatus, "run_mode", mode);
        deviceStatus.remove("watering_status");
        emit(deviceId, Json.obj("event", "change_mode", "mode", mode, "stations", new JSONArray()));
        if (current != null) {
            emit(deviceId, Json.obj("event", "watering_complete"));
        }
    }

    /** Starts the run's current station, or ends the run after its last one. */
    private void step(final Run run) {
        JSONObject device = mDevices.get(run.deviceId);
        while (mRuns.get(run.deviceId) == run) {
            JSONObject status = device.optJSONObject("status");
            if (run.index >= run.steps.size()) {
                mRuns.remove(run.deviceId);
                Json.put(status, "run_mode", run.resumeMode);
                status.remove("watering_status");
                // the timer reports its mode going back, as when a run is stopped
                emit(run.deviceId, Json.obj("event", "change_mode", "mode", run.resumeMode, "stations", new JSONArray()));
                emit(run.deviceId, Json.obj("event", "watering_complete"));
                return;
            }
            int[] s = run.steps.get(run.index);
            String letter = s[2] < 0 ? null : String.valueOf("abc".charAt(s[2]));
            String now = Json.now();
            Json.put(status, "watering_status", Json.obj("program", letter, "stations", run.stations,
                    "current_station", s[0], "run_time", s[1], "started_watering_station_at", now));
            String programName = "Manual";
            for (JSONObject p : programsFor(run.deviceId)) {
                if (letter != null && letter.equals(Json.str(p, "program"))) {
                    programName = Json.str(p, "name");
                }
            }
            // Each station is logged as complete with budget 100 the moment it starts, even if it
            // is later skipped or the run is stopped.
            mManualHistory.computeIfAbsent(run.deviceId, k -> new ArrayList<>()).add(Json.obj("station", s[0],
                    "start_time", now, "run_time", s[1], "program", letter, "program_name", programName,
                    "budget", 100, "status", "complete"));
            emit(run.deviceId, Json.obj("event", "watering_in_progress_notification", "program", letter,
                    "current_station", s[0], "run_time", s[1], "started_watering_station_at", now));
            if (mStationMillis > 0) {
                // A station ends after mStationMillis of wall time whatever its run time in
                // minutes, where a real timer waters for the minutes given; with 0 the loop walks
                // every step at once.
                run.next = mExecutor.schedule(() -> advance(run), mStationMillis, TimeUnit.MILLISECONDS);
                return;
            }
            run.index++;
        }
    }

    private synchronized void advance(Run run) {
        if (mRuns.get(run.deviceId) == run) {
            run.index++;
            step(run);
        }
    }

    private void cancel(Run run) {
        if (run.next != null) {
            run.next.cancel(false);
            run.next = null;
        }
    }

    /** Sends an event about a device to every socket of a user who has access to it. */
    private void emit(String deviceId, JSONObject event) {
        Json.put(event, "device_id", deviceId);
        Json.put(event, "timestamp", Json.now());
        Set<String> users = mAccess.get(deviceId);
        if (users != null) {
            send(users, event);
        }
    }

    private void send(Set<String> userIds, JSONObject event) {
        final String text = event.toString();
        final List<EventSocket> targets = new ArrayList<>();
        for (EventSocket socket : mSockets) {
            if (socket.userId != null && userIds.contains(socket.userId)) {
                targets.add(socket);
            }
        }
        // one thread, in order: events reach each socket in the order they were made
        mExecutor.execute(() -> targets.forEach(t -> t.deliver(text)));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private boolean canSee(String userId, String deviceId) {
        Set<String> users = deviceId == null ? null : mAccess.get(deviceId);
        return users != null && users.contains(userId);
    }

    private JSONObject userOut(String id) {
        return Json.copy(mUsers.get(id));
    }

    private JSONObject withKey(String userId) {
        String key = hex(16);
        mKeys.put(key, userId);
        JSONObject reply = userOut(userId);
        Json.put(reply, "user_id", userId);
        Json.put(reply, "orbit_api_key", key);
        return reply;
    }

    private JSONObject deviceOut(String id) {
        return Json.copy(mDevices.get(id));
    }

    private String userIdByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JSONObject user : mUsers.values()) {
            if (normal(email).equals(normal(Json.str(user, "email")))) {
                return Json.str(user, "id");
            }
        }
        return null;
    }

    private static Reply checkPassword(String password) {
        if (password == null) {
            return error(422, "password", "can't be blank");
        }
        if (password.length() < 8) {
            return error(422, "password", "is too short (minimum is 8 characters)");
        }
        return null;
    }

    private String storeImage(String base64) {
        String name = nextId() + ".jpg";
        try {
            mImages.put(name, Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII)));
        } catch (IllegalArgumentException e) {
            mImages.put(name, new byte[0]);
        }
        return mBase.get() + "/images/" + name;
    }

    private String nextId() {
        return String.format(Locale.US, "%024x", ++mSeq);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    private String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(mRandom.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    private static String normal(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static String normalMac(String mac) {
        return mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.US);
    }

    private static Reply ok(Object json) {
        return new Reply(200, json.toString(), null);
    }

    private static Reply error(int status, String attribute, String message) {
        JSONObject error = Json.obj("attribute", attribute, "messages", Json.arr(Collections.singletonList(message)));
        return new Reply(status, Json.obj("errors", Json.arr(Collections.singletonList(error))).toString(), null);
    }
}
