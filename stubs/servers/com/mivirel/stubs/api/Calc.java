// Stand-in for the cloud API: the rules it computes answers with (lite schedules, weather, landscape values, waterings, zone water balance).
package com.mivirel.stubs.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class Calc {
    static final String DEFAULT_START = "06:00";
    private static final int[] BUDGETS = {40, 50, 65, 80, 95, 110, 120, 115, 95, 75, 55, 40};
    private static final int[] INTERVALS = {6, 5, 4, 3, 2, 1, 1, 1, 2, 3, 5, 6};
    private static final List<String> SOUTHERN = List.of("AU", "NZ", "ZA", "AR", "CL", "UY");
    private static final String[] WIND = {"north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};

    private Calc() {
    }

    // ---- location ------------------------------------------------------------------------------

    /** A stable pseudo geocode of an address: {longitude, latitude}. */
    static double[] locate(JSONObject address) {
        String postal = address == null ? "" : String.valueOf(Json.str(address, "postal_code"));
        String country = address == null || Json.str(address, "country") == null ? "US" : Json.str(address, "country");
        int h = (postal + "|" + country).hashCode();
        double a = ((h & 0xffff) / 65535.0);
        double b = (((h >>> 16) & 0xffff) / 65535.0);
        if ("US".equalsIgnoreCase(country)) {
            return new double[]{Json.round(-122 + 47 * a, 4), Json.round(30 + 17 * b, 4)};
        }
        if (SOUTHERN.contains(country.toUpperCase(Locale.US))) {
            return new double[]{Json.round(115 + 38 * a, 4), Json.round(-20 - 18 * b, 4)};
        }
        return new double[]{Json.round(-10 + 40 * a, 4), Json.round(38 + 18 * b, 4)};
    }

    static String locationName(JSONObject address) {
        String city = address == null ? null : Json.str(address, "city");
        String postal = address == null ? null : Json.str(address, "postal_code");
        return city != null ? city : postal != null ? postal : "Unknown";
    }

    static JSONObject timezone() {
        ZoneId zone = ZoneId.systemDefault();
        Instant now = Instant.now();
        return Json.obj("timezone_id", zone.getId(),
                "raw_offset", zone.getRules().getStandardOffset(now).getTotalSeconds(),
                "dst_offset", (int) zone.getRules().getDaylightSavings(now).getSeconds(),
                "timezone_name", zone.getDisplayName(TextStyle.FULL, Locale.US));
    }

    static double latitude(JSONObject device) {
        JSONObject location = device.optJSONObject("location");
        JSONArray c = location == null ? null : location.optJSONArray("coordinates");
        return c == null ? 40 : c.optDouble(1, 40);
    }

    static double longitude(JSONObject device) {
        JSONObject location = device.optJSONObject("location");
        JSONArray c = location == null ? null : location.optJSONArray("coordinates");
        return c == null ? -100 : c.optDouble(0, -100);
    }

    // ---- lite schedule -------------------------------------------------------------------------

    /** Minutes per run for a zone: by head type, then soil, plant, sun and slope. */
    static int zoneMinutes(JSONObject zone) {
        double minutes;
        switch (String.valueOf(Json.str(zone, "sprinkler_type"))) {
            case "spray": minutes = 10; break;
            case "rotor": minutes = 25; break;
            case "rotory": minutes = 20; break;
            case "impact": minutes = 30; break;
            case "drip": minutes = 45; break;
            case "mixed": minutes = 20; break;
            default: minutes = 15;
        }
        switch (String.valueOf(Json.str(zone, "soil_type"))) {
            case "clay": minutes *= 0.8; break;
            case "clay_loam": minutes *= 0.9; break;
            case "sandy_loam": minutes *= 1.05; break;
            case "sandy": minutes *= 1.1; break;
            default: break;
        }
        switch (String.valueOf(Json.str(zone, "landscape_type"))) {
            case "warm_season_turf": minutes *= 0.85; break;
            case "annual_flowers": minutes *= 0.9; break;
            case "shrubs_perennials": minutes *= 0.75; break;
            case "trees": minutes *= 0.65; break;
            case "desert_plants": minutes *= 0.4; break;
            default: break;
        }
        switch (String.valueOf(Json.str(zone, "sun_shade"))) {
            case "full_sun": minutes *= 1.15; break;
            case "full_shade": minutes *= 0.75; break;
            default: break;
        }
        int slope = zone.optInt("slope_grade", 0);
        minutes *= slope >= 13 ? 0.8 : slope >= 7 ? 0.9 : slope >= 4 ? 0.95 : 1.0;
        return Math.max(1, (int) Math.round(minutes));
    }

    static List<JSONObject> activeZones(JSONObject device) {
        int stations = device.optInt("num_stations", 6);
        List<JSONObject> zones = new ArrayList<>();
        for (JSONObject zone : Json.objects(device.optJSONArray("zones"))) {
            int station = zone.optInt("station");
            if (station >= 1 && station <= stations && zone.optBoolean("enabled", true)) {
                zones.add(zone);
            }
        }
        zones.sort(Comparator.comparingInt(z -> z.optInt("station")));
        return zones;
    }

    /** Builds the lite program of a timer from its zones, location and water restrictions. */
    static JSONObject liteProgram(String id, JSONObject device) {
        List<JSONObject> zones = activeZones(device);
        List<JSONObject> runTimes = new ArrayList<>();
        boolean sandy = false;
        boolean allClay = !zones.isEmpty();
        for (JSONObject zone : zones) {
            runTimes.add(Json.obj("station", zone.optInt("station"), "run_time", zoneMinutes(zone)));
            String soil = String.valueOf(Json.str(zone, "soil_type"));
            sandy |= soil.startsWith("sandy");
            allClay &= soil.startsWith("clay");
        }
        int shift = latitude(device) < 0 ? 6 : 0;
        List<Integer> budgets = new ArrayList<>();
        List<Integer> intervals = new ArrayList<>();
        for (int month = 0; month < 12; month++) {
            budgets.add(BUDGETS[(month + shift) % 12]);
            intervals.add(Math.max(1, INTERVALS[(month + shift) % 12] + (sandy ? -1 : allClay ? 1 : 0)));
        }

        JSONObject restricted = device.optJSONObject("restricted_frequency");
        String type = restricted == null ? null : Json.str(restricted, "type");
        JSONArray days = restricted == null ? null : restricted.optJSONArray("days");
        JSONObject frequency;
        if ("days".equals(type) && days != null && days.length() > 0) {
            frequency = Json.obj("type", "days", "days", days);
        } else if ("even".equals(type) || "odd".equals(type)) {
            frequency = Json.obj("type", type);
        } else {
            frequency = Json.obj("type", "interval", "intervals", intervals);
        }

        String start = startTime(device, restricted);
        return Json.obj("id", id, "device_id", Json.str(device, "id"), "name", "Smart schedule",
                "budgets", budgets, "frequency", frequency, "run_times", runTimes,
                "start_times", Json.arr(List.of(start)));
    }

    /** The suggested start time, moved to the end of any restricted window it falls in. */
    private static String startTime(JSONObject device, JSONObject restricted) {
        LocalTime start = parseTime(Json.str(device, "suggested_start_time"));
        if (start == null) {
            start = LocalTime.parse(DEFAULT_START);
        }
        List<JSONObject> windows = Json.objects(restricted == null ? null : restricted.optJSONArray("restricted_times"));
        for (int pass = 0; pass < windows.size(); pass++) {
            for (JSONObject window : windows) {
                LocalTime from = parseTime(Json.str(window, "start_time"));
                LocalTime to = parseTime(Json.str(window, "stop_time"));
                if (from != null && to != null && !start.isBefore(from) && start.isBefore(to)) {
                    start = to;
                }
            }
        }
        return String.format(Locale.US, "%02d:%02d", start.getHour(), start.getMinute());
    }

    static LocalTime parseTime(String hhmm) {
        if (hhmm == null) {
            return null;
        }
        String[] parts = hhmm.split(":");
        try {
            return parts.length == 2 ? LocalTime.of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- schedules and waterings ---------------------------------------------------------------

    static boolean isWateringDay(JSONObject program, boolean lite, LocalDate day) {
        if (!lite && !program.optBoolean("enabled", false)) {
            return false;
        }
        JSONObject frequency = program.optJSONObject("frequency");
        String type = frequency == null ? null : Json.str(frequency, "type");
        if (type == null) {
            return false;
        }
        switch (type) {
            case "even":
                return day.getDayOfMonth() % 2 == 0;
            case "odd":
                return day.getDayOfMonth() % 2 == 1;
            case "days": {
                int index = day.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : day.getDayOfWeek().getValue();
                JSONArray days = frequency.optJSONArray("days");
                for (int i = 0; days != null && i < days.length(); i++) {
                    if (days.optInt(i, -1) == index) {
                        return true;
                    }
                }
                return false;
            }
            case "interval": {
                if (lite) {
                    JSONArray intervals = frequency.optJSONArray("intervals");
                    int interval = intervals == null ? 1 : Math.max(1, intervals.optInt(day.getMonthValue() - 1, 1));
                    return (day.getDayOfMonth() - 1) % interval == 0;
                }
                int interval = Math.max(1, frequency.optInt("interval", 1));
                LocalDate from = day;
                try {
                    from = OffsetDateTime.parse(frequency.optString("interval_start_time")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
                } catch (RuntimeException ignored) {
                    // no start given: counts from the day asked about
                }
                return Math.floorMod(ChronoUnit.DAYS.between(from, day), interval) == 0;
            }
            default:
                return false;
        }
    }

    static int budget(JSONObject program, boolean lite, LocalDate day) {
        if (lite) {
            JSONArray budgets = program.optJSONArray("budgets");
            return budgets == null ? 100 : budgets.optInt(day.getMonthValue() - 1, 100);
        }
        return program.optInt("budget", 100);
    }

    /**
     * The scheduled waterings of one day as watering events (one per program start), each with its
     * irrigation list; starts after {@code until} are left out. On a rain day each run is skipped.
     */
    static List<JSONObject> scheduledEvents(JSONObject device, List<JSONObject> programs, boolean lite,
                                            LocalDate day, ZonedDateTime until, Weather weather) {
        String deviceId = Json.str(device, "id");
        int stations = device.optInt("num_stations", 6);
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject program : programs) {
            if (!isWateringDay(program, lite, day)) {
                continue;
            }
            int budget = budget(program, lite, day);
            List<JSONObject> runs = Json.objects(program.optJSONArray("run_times"));
            runs.sort(Comparator.comparingInt(r -> r.optInt("station")));
            JSONArray starts = program.optJSONArray("start_times");
            for (int s = 0; starts != null && s < starts.length(); s++) {
                LocalTime time = parseTime(starts.optString(s));
                if (time == null) {
                    continue;
                }
                ZonedDateTime at = day.atTime(time).atZone(ZoneId.systemDefault());
                if (at.isAfter(until)) {
                    continue;
                }
                JSONArray irrigation = new JSONArray();
                for (JSONObject run : runs) {
                    int station = run.optInt("station");
                    int minutes = (int) Math.round(run.optInt("run_time") * budget / 100.0);
                    if (station < 1 || station > stations || minutes <= 0) {
                        continue;
                    }
                    irrigation.put(Json.obj("station", station, "start_time", Json.iso(at), "run_time", minutes,
                            "program", lite ? "d" : Json.str(program, "program"),
                            "program_name", Json.str(program, "name"), "budget", budget,
                            "status", weather.rain ? "skipped" : "complete"));
                    at = at.plusMinutes(minutes);
                }
                if (irrigation.length() > 0) {
                    events.add(Json.obj("id", deviceId + "-" + day.toString().replace("-", "") + "-" + Json.str(program, "id") + "-" + s,
                            "device_id", deviceId, "date", irrigation.optJSONObject(0).optString("start_time"),
                            "precipitation", weather.precipitation, "irrigation", irrigation));
                }
            }
        }
        return events;
    }

    // ---- weather -------------------------------------------------------------------------------

    static final class Weather {
        int high;
        int low;
        int humidity;
        int precipProbability;
        int windSpeed;
        String windDirection;
        String weather;
        boolean rain;
        double precipitation;
        double eto;

        JSONObject historyJson() {
            return Json.obj("high", high, "low", low, "humidity", humidity, "precip_prob", precipProbability,
                    "wind_speed", windSpeed, "wind_direction", windDirection, "weather", weather,
                    "raw", Json.obj("precipitation", precipitation, "eto", eto));
        }
    }

    /** The weather of a day at a place: a seasonal curve by latitude plus a seeded variation. */
    static Weather weather(double latitude, double longitude, LocalDate day) {
        // Weather here is computed, not observed. The seed depends only on the day and the place
        // rounded to tenths of a degree, so the same day and place always give the same values,
        // while a real weather service reports measured conditions.
        Random random = new Random(day.toEpochDay() * 1_000_003L + Math.round(latitude * 10) * 7919L + Math.round(longitude * 10));
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.25) * (latitude < 0 ? -1 : 1);
        Weather w = new Weather();
        w.high = (int) Math.round(75 - 0.6 * (Math.abs(latitude) - 30) + 18 * season + random.nextInt(13) - 6);
        w.low = w.high - 12 - random.nextInt(9);
        w.precipProbability = random.nextInt(101);
        w.rain = w.precipProbability > 75;
        w.weather = w.rain ? (w.high < 34 ? "snow" : "rain") : w.precipProbability > 50 ? "cloudy"
                : w.precipProbability > 30 ? "partly_cloudy" : "sunny";
        w.precipitation = w.rain ? Json.round(0.05 + random.nextDouble() * 0.6, 2) : 0;
        w.humidity = 30 + w.precipProbability * 6 / 10;
        w.windSpeed = 2 + random.nextInt(19);
        w.windDirection = WIND[random.nextInt(WIND.length)];
        double sky = w.rain ? 0.5 : "cloudy".equals(w.weather) ? 0.8 : "partly_cloudy".equals(w.weather) ? 0.95 : 1.1;
        w.eto = Json.round(Math.max(0.02, (0.15 + 0.1 * season) * sky), 3);
        return w;
    }

    // ---- landscape descriptions ----------------------------------------------------------------

    /** Default landscape values of a zone; derived values filled in by {@link #derive}. */
    static JSONObject landscape(String id, String deviceId, JSONObject zone) {
        double fieldCapacity, wiltingPoint, infiltration;
        switch (String.valueOf(Json.str(zone, "soil_type"))) {
            case "clay": fieldCapacity = 0.40; wiltingPoint = 0.20; infiltration = 0.10; break;
            case "clay_loam": fieldCapacity = 0.36; wiltingPoint = 0.18; infiltration = 0.20; break;
            case "sandy_loam": fieldCapacity = 0.22; wiltingPoint = 0.09; infiltration = 0.50; break;
            case "sandy": fieldCapacity = 0.12; wiltingPoint = 0.05; infiltration = 0.80; break;
            default: fieldCapacity = 0.30; wiltingPoint = 0.12; infiltration = 0.35;
        }
        double rootDepth, plantFactor, depletion = 0.5;
        switch (String.valueOf(Json.str(zone, "landscape_type"))) {
            case "warm_season_turf": rootDepth = 6; plantFactor = 0.6; break;
            case "annual_flowers": rootDepth = 8; plantFactor = 0.7; break;
            case "shrubs_perennials": rootDepth = 18; plantFactor = 0.5; break;
            case "trees": rootDepth = 24; plantFactor = 0.5; break;
            case "desert_plants": rootDepth = 18; plantFactor = 0.3; depletion = 0.6; break;
            default: rootDepth = 6; plantFactor = 0.8;
        }
        double rate, efficiency;
        switch (String.valueOf(Json.str(zone, "sprinkler_type"))) {
            case "spray": rate = 1.6; efficiency = 0.65; break;
            case "rotor": rate = 0.6; efficiency = 0.75; break;
            case "rotory": rate = 0.45; efficiency = 0.8; break;
            case "impact": rate = 0.5; efficiency = 0.7; break;
            case "drip": rate = 0.2; efficiency = 0.9; break;
            default: rate = 1.0; efficiency = 0.7;
        }
        JSONArray cups = zone.optJSONArray("catch_cup_volumes");
        int cupMinutes = zone.optInt("catch_cup_run_time", 0);
        if (cups != null && cups.length() > 0 && cupMinutes > 0) {
            double sum = 0;
            for (int i = 0; i < cups.length(); i++) {
                sum += cups.optDouble(i, 0);
            }
            double measured = (sum / cups.length()) * 3.66 / (cupMinutes * 16.25);
            if (measured > 0) {
                rate = measured;
            }
        }
        String sun = String.valueOf(Json.str(zone, "sun_shade"));
        double microClimate = "full_sun".equals(sun) ? 1.2 : "full_shade".equals(sun) ? 0.7 : 1.0;
        int slope = zone.optInt("slope_grade", 0);
        double soilAccumulation = slope >= 13 ? 0.15 : slope >= 7 ? 0.2 : slope >= 4 ? 0.25 : 0.3;

        JSONObject d = Json.obj("id", id, "device_id", deviceId, "station", zone.optInt("station"),
                "max_allowable_depletion", depletion, "field_capacity", fieldCapacity,
                "permanent_wilting_point", wiltingPoint, "root_depth", rootDepth, "efficiency", efficiency,
                "application_rate", Json.round(rate, 3), "allowable_soil_acc", soilAccumulation,
                "infiltration_rate", infiltration, "plant_factor", plantFactor, "micro_climate", microClimate,
                "scheduling_multiplier", 1.0);
        return derive(d);
    }

    /** Recomputes the values that follow from the editable ones. */
    static JSONObject derive(JSONObject d) {
        double fc = d.optDouble("field_capacity", 0.3);
        double pwp = d.optDouble("permanent_wilting_point", 0.12);
        double root = d.optDouble("root_depth", 6);
        double mad = d.optDouble("max_allowable_depletion", 0.5);
        double rate = d.optDouble("application_rate", 1);
        double infiltration = d.optDouble("infiltration_rate", 0.35);
        double accumulation = d.optDouble("allowable_soil_acc", 0.3);
        double fcDepth = fc * root;
        double readily = (fc - pwp) * root * mad;
        Json.put(d, "available_water", Json.round(fc - pwp, 3));
        Json.put(d, "field_capacity_depth", Json.round(fcDepth, 3));
        Json.put(d, "pwp_depth", Json.round(pwp * root, 3));
        Json.put(d, "readily_available_water", Json.round(readily, 3));
        Json.put(d, "replenishment_point", Json.round(fcDepth - readily, 3));
        double excess = rate - infiltration;
        Json.put(d, "max_runtime", excess <= 0 ? 60 : (int) Math.max(1, Math.min(60, accumulation / excess * 60)));
        return d;
    }

    /** Fills the day's evapotranspiration and the current water level into a description. */
    static JSONObject withDay(JSONObject d, Weather today, double level) {
        Json.put(d, "eto", today.eto);
        Json.put(d, "etc", Json.round(etc(d, today), 3));
        Json.put(d, "current_water_level", Json.round(level, 3));
        return d;
    }

    static double etc(JSONObject d, Weather weather) {
        return weather.eto * d.optDouble("plant_factor", 0.8) * d.optDouble("micro_climate", 1.0);
    }

    /** Water level at the start of a balance run: halfway between replenishment and capacity. */
    static double startLevel(JSONObject d) {
        return (d.optDouble("replenishment_point", 0) + d.optDouble("field_capacity_depth", 0)) / 2;
    }

    /** One day of a zone's water balance, as a zone report; {@code level} is the level at its start. */
    static JSONObject zoneReport(String deviceId, JSONObject d, LocalDate day, Weather weather, int minutes, double level) {
        double gross = minutes * d.optDouble("application_rate", 1) / 60.0;
        double net = gross * d.optDouble("efficiency", 0.7);
        double etc = etc(d, weather);
        double end = Math.max(d.optDouble("pwp_depth", 0), Math.min(d.optDouble("field_capacity_depth", 0),
                level + net + weather.precipitation - etc));
        int station = d.optInt("station");
        return Json.obj("id", deviceId + "-" + station + "-" + day.toString().replace("-", ""), "device_id", deviceId,
                "station", station, "date", Json.iso(day), "gross_irrigation", Json.round(gross, 3),
                "net_irrigation", Json.round(net, 3), "rainfall", weather.precipitation, "etc", Json.round(etc, 3),
                "mbo_raw", Json.round(level, 3), "mbf_raw", Json.round(end, 3));
    }
}
