/*
 * Represents one day of a device's watering history: its date, download URL, format version and
 * downloaded JSON. Each day's JSON is cached in the app files directory as "<lowercased
 * id>/<yyyy-MM-dd>.txt". A per-device serialized HashMap from file name to format version is
 * stored in format_version_table.txt. updateFileSystem checks a list of entries against that
 * table, deletes stale files and returns the entries that still need storing. writeHistoryToFile
 * saves an entry's JSON and records its version, and readHistoryFromFile parses a stored day. One
 * static lock guards every read and write of the table.
 */
package com.mivirel.orbitsmarthome.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryEntry {

    private DateTime mDate;
    private String mUrl;
    private String mFormatVersion;
    private String mDeviceHistoryJSON;

    public DeviceHistoryEntry(DateTime date, String url, String formatVersion, String JSONString) {
        mDate = date;
        mUrl = url;
        mFormatVersion = formatVersion;
        mDeviceHistoryJSON = JSONString;
    }

    /**
     * optString yields an empty string for a missing key. The parse then fails and leaves mDate
     * null, so getFilename returns null and the file operations skip this entry.
     */
    DeviceHistoryEntry(JSONObject json) {
        try {
            String dateFromJson = json.optString("date");
            mDate = getDateFromString(dateFromJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUrl = json.optString("url");
        mFormatVersion = json.optString("format_version");
        // The history body is filled in later through setDeviceHistoryJSON.
        mDeviceHistoryJSON = null;
    }

    @Nullable
    public DateTime getDate() {
        return mDate;
    }

    private static String getDateFormatted(DateTime date) {
        String dateString;
        final String DATE_FORMAT_STRING = "YYYY-MM-dd";
        dateString = date.toString(DATE_FORMAT_STRING);
        return dateString;
    }

    /**
     * Parses a date-only string as local midnight in the default zone; null gives null. When
     * midnight falls in a daylight saving gap, the time moves one hour later. For example, a zone
     * jumping from 00:00 to 01:00 yields 01:00.
     */
    private static DateTime getDateFromString(final String dateString) {
        DateTime date;
        if (dateString == null) {
            date = null;
        } else {
            final String DATE_FORMAT_STRING = "YYYY-MM-dd";

            LocalDateTime localDate = DateTimeFormat.forPattern(DATE_FORMAT_STRING).parseLocalDateTime(dateString);
            DateTimeZone defaultTimeZone = DateTimeZone.getDefault();
            // Midnight may not exist on a daylight saving transition day
            if (defaultTimeZone.isLocalDateTimeGap(localDate)) {
                localDate = localDate.plusHours(1);
            }
            date = localDate.toDateTime();
        }
        return date;
    }

    String getURL() {
        return mUrl;
    }

    private String getFormatVersion() {
        return mFormatVersion;
    }

    void setDeviceHistoryJSON(String deviceHistoryJSON) {
        mDeviceHistoryJSON = deviceHistoryJSON;
    }

    /**
     * Null when there is no date, which callers treat as "no file for this entry".
     */
    private String getFilename(String deviceID) {
        if (mDate == null) {
            return null;
        }
        return getFilename(deviceID, mDate);
    }

    /**
     * Gives a path relative to the files directory, "<deviceID>/<year>-<month>-<day>.txt".
     */
    private static String getFilename(String deviceID, DateTime date) {
        String formattedDate = getDateFormatted(date);
        return String.format("%s/%s.txt", deviceID, formattedDate);
    }

    @Override
    public String toString() {
        final String TO_STRING_FORMAT = "(%s) %s -- %s";
        String dateString = mDate.toString("MMMM dd, YYYY");
        return String.format(TO_STRING_FORMAT, mFormatVersion, dateString, mUrl);
    }

    /**
     * Requires setDeviceHistoryJSON to have been called. The JSON is parsed only to read the timer
     * id used to name the file.
     */
    void writeHistoryToFile(final Context context) {
        try {
            JSONObject JSON = new JSONObject(mDeviceHistoryJSON);
            DeviceWateringHistory parsedHistory = new DeviceWateringHistory(JSON, mDate);
            BaseTimer timer = parsedHistory.getTimer();
            String deviceId = timer.getId();
            writeHistoryToFile(context, deviceId, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void writeHistoryToFile(final Context context, final String deviceId,
                                           final DeviceHistoryEntry entry) {
        // The id is lowercased so the path matches the ones used by updateFileSystem and
        // readHistoryFromFile.
        String filename = entry.getFilename(deviceId.toLowerCase());
        if (filename == null) {
            return;
        }
        File file = new File(context.getFilesDir(), filename);
        try {
            // The device directory must already exist, as writeFormatVersionMap creates it;
            // otherwise opening the stream fails and is only logged. An earlier file for the same
            // day is overwritten.
            FileOutputStream fOutStream = new FileOutputStream(file);
            fOutStream.write(entry.mDeviceHistoryJSON.getBytes());
            fOutStream.close();

            // The format table is keyed by the lowercased id parsed from the JSON, not by the
            // deviceId argument.
            JSONObject JSON = new JSONObject(entry.mDeviceHistoryJSON);
            DeviceWateringHistory parsedHistory = new DeviceWateringHistory(JSON, entry.getDate());
            BaseTimer timer = parsedHistory.getTimer();
            String timerId = timer.getId().toLowerCase();
            updateFormatVersionMap(context, timerId, entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static DeviceWateringHistory readHistoryFromFile(Context context, String deviceId, final DateTime date) {
        DeviceWateringHistory history = null;
        try {
            history = new DeviceWateringHistory(new JSONObject(readFile(context, getFilename(deviceId.toLowerCase(), date))), date);
        } catch (IOException | JSONException e) {
            // no file written for that day
        }
        return history;
    }

    /**
     * Lines are joined without separators; for JSON text the dropped newlines are only whitespace.
     */
    private static String readFile(Context context, final String filename) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        InputStream inputStream = new FileInputStream(file);

        InputStreamReader fileInputReader = new InputStreamReader(inputStream);
        BufferedReader bufferedFileReader = new BufferedReader(fileInputReader);
        StringBuilder stringBuilder = new StringBuilder();

        for (String receiveString; (receiveString = bufferedFileReader.readLine()) != null; ) {
            stringBuilder.append(receiveString);
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    @Nullable
    static List<DeviceHistoryEntry> updateFileSystem(Context context, String deviceID,
                                                     DeviceHistoryEntry[] entries) {
        deviceID = deviceID.toLowerCase();

        HashMap<String, String> formatVersionTable = readFormatVersionMap(context, deviceID);
        List<String> oldFilenames = new ArrayList<>(formatVersionTable.keySet());
        List<String> newFilenames = new ArrayList<>(entries.length);

        for (DeviceHistoryEntry entry : entries) {
            String filename = entry.getFilename(deviceID);

            if (filename != null) {
                newFilenames.add(filename);
            }
        }

        // Any day in the table but not in the new list is deleted from disk and from the table.
        for (String oldFilename : oldFilenames) {
            if (!newFilenames.contains(oldFilename)) {
                deleteFile(context, oldFilename);
                formatVersionTable.remove(oldFilename);
            }
        }

        List<DeviceHistoryEntry> outOfDateEntries = new ArrayList<>();
        for (DeviceHistoryEntry entry : entries) {
            String filename = entry.getFilename(deviceID);
            if (filename != null) {
                String formatVersion = entry.getFormatVersion();

                if (!formatVersionTable.containsKey(filename)) {
                    outOfDateEntries.add(entry);
                } else {
                    String oldFormatVersion = formatVersionTable.get(filename);

                    // Versions are compared ignoring case; a changed version forces the day to be
                    // stored again.
                    if (!oldFormatVersion.equalsIgnoreCase(formatVersion)) {
                        deleteFile(context, filename);
                        formatVersionTable.remove(filename);
                        outOfDateEntries.add(entry);
                    }
                }
            }
        }
        // The table is written back even when unchanged, which also creates the device directory.
        writeFormatVersionMap(context, deviceID, formatVersionTable);

        return outOfDateEntries;
    }

    /**
     * One lock covers every device. ReentrantLock lets updateFormatVersionMap hold it across its
     * read and write, which each lock it again.
     */
    private static final Lock FORMAT_VERSION_LOCK = new ReentrantLock();
    private static final String FORMAT_VERSION_FILE_NAME = "format_version_table.txt";
    @NonNull
    private static HashMap<String, String> readFormatVersionMap(final Context context, final String deviceID) {
        HashMap<String, String> formatVersionTable = new HashMap<>();

        FORMAT_VERSION_LOCK.lock();
        try {
            File outerDir = new File(context.getFilesDir(), deviceID);
            if (!outerDir.exists()) {
                return formatVersionTable;
            }
            File file = new File(outerDir, FORMAT_VERSION_FILE_NAME);
            if (!file.exists()) {
                return formatVersionTable;
            }

            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            formatVersionTable = (HashMap) ois.readObject();
            ois.close();
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        } finally {
            FORMAT_VERSION_LOCK.unlock();
        }
        return formatVersionTable;
    }

    private static void writeFormatVersionMap(final Context context, final String deviceID,
                                              final HashMap<String, String> formatVersionMap) {
        FORMAT_VERSION_LOCK.lock();
        try {
            File outerDir = new File(context.getFilesDir(), deviceID);
            if (!outerDir.exists()) {
                outerDir.mkdir();
            }

            File file = new File(outerDir, FORMAT_VERSION_FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(formatVersionMap);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FORMAT_VERSION_LOCK.unlock();
        }
    }

    /**
     * The lock is held from the read to the write, so day files downloading at once keep every
     * entry.
     */
    private static void updateFormatVersionMap(final Context context, final String deviceID,
                                               final DeviceHistoryEntry entry) {
        FORMAT_VERSION_LOCK.lock();
        try {
            HashMap<String, String> formatVersionMap = readFormatVersionMap(context, deviceID);
            String filename = entry.getFilename(deviceID);
            if (filename != null) {
                formatVersionMap.put(filename, entry.getFormatVersion());
                writeFormatVersionMap(context, deviceID, formatVersionMap);
            }
        } finally {
            FORMAT_VERSION_LOCK.unlock();
        }
    }

    /**
     * The path is relative to the app files directory; returns whether File.delete succeeded.
     */
    private static boolean deleteFile(final Context context, final String filePath) {
        File file = new File(context.getFilesDir(), filePath);
        return file.delete();
    }

    public static boolean deleteAllHistoryFiles(final Context context, final String deviceID) {
        File deviceDirectory = new File(context.getFilesDir(), deviceID.toLowerCase());
        return deleteDirectory(deviceDirectory);
    }

    /**
     * Deletes the contents depth first, then the path itself. Only the final delete sets the
     * result, so a missing path returns false.
     */
    private static boolean deleteDirectory(final File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    @NonNull
    public static DateTime getOldestDate(Context context, String deviceID) {

        Collection<String> filenames = DeviceHistoryEntry.readFormatVersionMap(context, deviceID)
                .keySet();

        DateTime oldestDate = DateTime.now();

        // Filenames have the form "<deviceId>/<date>.txt"
        for (String filename : filenames) {
            // Splitting on a slash or a dot turns "<id>/<date>.txt" into id, date and extension,
            // so index 1 holds the date.
            String[] splitFilename = filename.split("[//]|[.]");
            String dateString = splitFilename[1];

            DateTime fileDate = DeviceHistoryEntry.getDateFromString(dateString);

            if (fileDate.isBefore(oldestDate)) {
                oldestDate = fileDate;
            }
        }

        return oldestDate;
    }
}
