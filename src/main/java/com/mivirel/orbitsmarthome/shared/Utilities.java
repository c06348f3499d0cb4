package com.mivirel.orbitsmarthome.shared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Static helpers shared across screens for pixel units, bitmap padding and scaling, timer Wi-Fi
 * connection, Joda date arithmetic with a Sunday-first week, and temperature display.
 */
public class Utilities {

    private static final String DEBUG_TAG = "pixio";

    /**
     * Converts a dimension value of the given unit to pixels
     */
    public static float convertToPx(Resources resources, float dimension, int dimensionType) {

        // The unit is a TypedValue COMPLEX_UNIT_* constant; for example, 16 dp at density 2.0
        // returns 32.0 px.
        return TypedValue.applyDimension(dimensionType, dimension, resources.getDisplayMetrics());
    }

    public static float convertToPx(Context context, float dimension, int dimensionType) {

        return convertToPx(context.getResources(), dimension, dimensionType);
    }

    /**
     * Take in a bitmap and return a new scaled bitmap which also contains
     * padding to make fit the desired width and height.
     */
    public static Bitmap makePaddedBitmap(Bitmap resizeBmp, int newWidth, int newHeight, float scaleFactor) {

        // Scale the bitmap based on the factor
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizeBmp, (int) (newWidth * scaleFactor),
                (int) (newHeight * scaleFactor), true);

        // Create a bitmap with the desired dimensions, plus padding
        Bitmap finalBitmap;
        // The scaled image is centered in a newWidth by newHeight canvas with the config of the
        // scaled bitmap, and the leftover area stays transparent or zero.
        finalBitmap = Bitmap.createBitmap(newWidth, newHeight, scaledBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        Rect srcRect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        Rect destRect = new Rect(srcRect);

        // With a scaleFactor above 1 the offsets become negative, so the image is cropped around
        // its center instead of padded.
        int leftOffset = (newWidth - srcRect.width()) / 2;
        int topOffset = (newHeight - srcRect.height()) / 2;

        destRect.offset(leftOffset, topOffset);

        canvas.drawBitmap(scaledBitmap, srcRect, destRect, null);
        // The scaled copy is freed here, so the caller only owns the returned bitmap.
        scaledBitmap.recycle();

        return finalBitmap;
    }

    public static Bitmap makePaddedBitmap(Bitmap resizeBmp, int newWidth, int newHeight) {

        // Scale the bitmap based on the factor
        float widthfactor = ((float) resizeBmp.getWidth()) / ((float) newWidth);
        float heightfactor = ((float) resizeBmp.getHeight()) / ((float) newHeight);
        float scaleFactor;

        // The scale uses the destination's shorter side. Example: a 400x200 source into 200x100
        // gives heightfactor 2, so the scale is 0.5 and the result is exactly 200x100.
        if (newHeight < newWidth)
            scaleFactor = 1.0f/heightfactor;
        else
            scaleFactor = 1.0f/widthfactor;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizeBmp, (int) (resizeBmp.getWidth() * scaleFactor),
                (int) (resizeBmp.getHeight() * scaleFactor), true);

        // Create a bitmap with the desired dimensions, plus padding
        Bitmap finalBitmap;
        finalBitmap = Bitmap.createBitmap(newWidth, newHeight, scaledBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        Rect srcRect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        Rect destRect = new Rect(srcRect);

        int leftOffset = (newWidth - srcRect.width()) / 2;
        int topOffset = (newHeight - srcRect.height()) / 2;

        destRect.offset(leftOffset, topOffset);

        // This overload never recycles the scaled intermediate, and it can be a new bitmap
        // distinct from resizeBmp.
        canvas.drawBitmap(scaledBitmap, srcRect, destRect, null);


        return finalBitmap;
    }



    public static Bitmap cropZoneBitmap(Bitmap resizeBmp) {

        int bmpWidth = resizeBmp.getWidth();
        int bmpHeight = resizeBmp.getHeight();
        float multFactor;
        int newWidth = 1024;
        int newHeight = 1024;

        // The longer side becomes 1024 and the other side keeps the ratio. For example, 3000x2000
        // becomes 1024x682, because int truncation drops the fraction of 682.67.
        if (bmpHeight > bmpWidth) {

            newHeight = 1024;
            multFactor = (float) bmpWidth / (float) bmpHeight;
            newWidth = (int) (newHeight * multFactor);

        } else if (bmpWidth > bmpHeight) {

            newWidth = 1024;
            multFactor = (float) bmpHeight / (float) bmpWidth;
            newHeight = (int) (newWidth * multFactor);

        } else if (bmpHeight == bmpWidth) {

            newHeight = 1024;
            newWidth = 1024;
        }

        // Scale the original bitmap so that its longer side is 1024, keeping the aspect ratio
        Bitmap newBitmap = Bitmap.createScaledBitmap(resizeBmp, newWidth,
                newHeight, false);

        return newBitmap;
    }

    /**
     * @return True if device API level is less than KitKat
     */
    public static boolean isBeforeKitKat() {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * @return True if device API level is KitKat or greater
     */
    public static boolean isKitKatOrGreater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrGreater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrGreater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNuggetOrGreater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * This is used to connected to the timer's local network.
     *
     * @return returns the old SSID
     */
    public static String ConnectToTimerNetwork(Activity context) {

        // The loop below sleeps for up to 20 seconds, so only a weak reference is used to reach
        // the Activity, letting it be collected while this waits. Run this off the main thread.
        final WeakReference<Activity> weakActivity = new WeakReference<>(context);
        // Find SSID
        String timerSSID = Model.getInstance().getSSID();

        // Create Timer entry
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiManager stores and reports SSIDs wrapped in double quotes, so every comparison here
        // uses the quoted form.
        wifiConfig.SSID = "\"" + timerSSID + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        // -2 means no saved network was found, which is different from -1, the failure value that
        // addNetwork returns.
        int netID = -2;
        // Get the wifi manager
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String oldSSID = null;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
            oldSSID = wifiManager.getConnectionInfo().getSSID();
        }

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration config : list) {
                // An existing saved entry is reused instead of adding a duplicate network with the
                // same SSID.
                if (config.SSID.equals(wifiConfig.SSID)) {
                    wifiConfig = config;
                    netID = wifiConfig.networkId;
                    break;
                }
            }
        }

        if (netID == -2) {
            netID = wifiManager.addNetwork(wifiConfig);
        }

        if (netID != -1) {
            boolean connected = false;

            // There are up to 10 attempts 2 seconds apart, about 20 seconds in total. Association
            // is forced again only while the current SSID still differs.
            for (int i = 0; i < 10; i++) {
                if (!wifiManager.getConnectionInfo().getSSID().equals("\"" + timerSSID + "\"")) // If not yet connected to timer's network
                {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(netID, true);
                    wifiManager.reassociate();
                }

                try {
                    Thread.sleep(2000); // Give it 2 seconds to connect
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the Activity is gone, null is returned, which matches the return value for a
                // failed connection.
                if (weakActivity.get() == null)
                    return null;

                // Make sure it is connected
                ConnectivityManager connManager = (ConnectivityManager) weakActivity.get().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (isLollipopOrGreater()) {
                    Network[] networks = connManager.getAllNetworks();
                    NetworkInfo networkInfo;

                    for (Network network : networks) {
                        networkInfo = connManager.getNetworkInfo(network);

                        // On Lollipop and later, one network whose extra info equals the quoted
                        // SSID is enough for a match.
                        if (networkInfo != null && networkInfo.getExtraInfo() != null){

                            connected = networkInfo.getExtraInfo().equals("\"" + timerSSID + "\"");
                            if(connected)
                                break;
                        }
                    }
                } else {
                    // Before Lollipop, any connected Wi-Fi counts, so the SSID check below is what
                    // confirms the network is the timer.
                    connected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                }

                // check if there is actually a timer network
                if (connected && wifiManager.getConnectionInfo().getSSID().equals("\"" + timerSSID + "\"")) {
                    // On success the caller gets the SSID from before the switch, still in its
                    // quoted form, and can use it to reconnect later.
                    return oldSSID;
                }

            }
        } else {
            // The toast is posted to the UI thread because this method runs on a background
            // thread.
            if (weakActivity.get() != null) {

                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakActivity.get() != null)
                            Toast.makeText(weakActivity.get(), R.string.timer_network_fail, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

        // Null is returned when the attempts time out, when the network could not be added, or
        // when the Activity is gone.
        return null;
    }

    /**
     * Checks if the wifi network is the timer
     */
    public static boolean isWifiConnectedToTimer(@NonNull Context context) {

        // Grab wifi manager to access network connectivity properties
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String wifiSSID = wifiManager.getConnectionInfo().getSSID();

        if (wifiSSID.equals("\"" + Model.getInstance().getSSID() + "\""))
            return true;
        else
            return false;
    }

    public static DateTime getNowAsterisk() {
        // This is the local time corrected by the server clock offset. The offset is cast to int,
        // so it is limited to about ±24.8 days.
        return DateTime.now().plusMillis((int) Model.getInstance().getServerMillisOffset());
    }

    public static DateTime getTimerNowAsterisk(BaseTimer timer) {
        // The result is the timer's local wall-clock time: UTC plus its raw and DST offsets plus
        // the server correction. The fields are then relabelled as the default zone without moving
        // the instant.
        return DateTime.now()
                .withZone(DateTimeZone.UTC)
                .plusSeconds(timer.getDSTSecondOffset() + timer.getRawSecondOffset())
                .plusMillis((int) Model.getInstance().getServerMillisOffset())
                .withZoneRetainFields(DateTimeZone.getDefault());
    }

    private static Bitmap drawBitmap(String str) {

        // A 10x10 alpha-only bitmap renders just the first glyph's corner starting at baseline
        // y=5, which is enough to compare glyph shapes.
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(b);
        c.drawText(str, 0, 5, new TextPaint()); // @0, 5  -- location of first character, WITHIN the bitmap (pixels)
        return b;
    }

    private static byte[] getPixels(Bitmap b) {

        ByteBuffer buffer = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private static boolean isCharacterMissingInFont(String first, String second) {

        byte[] b1 = getPixels(drawBitmap(first));
        byte[] b2 = getPixels(drawBitmap(second));

        // Identical pixels are taken to mean both characters draw the same fallback glyph.
        return Arrays.equals(b1, b2);
    }

    /**
     * This returns false for an empty string, or when every char equals the first. Otherwise it
     * compares only the first pair of differing chars.
     */
    public static boolean isPrintable(String str) {

        char[] chars = str.toCharArray();
        if (chars.length == 0)
            return false;

        char previous = chars[0];

        for (int i = 1; i < chars.length; ++i) {

            char chr = chars[i];
            if (previous != chr)
                return !isCharacterMissingInFont("" + previous, "" + chr);
        }

        return false;
    }

    /**
     * Returns a DateTime with the time at the very end of the day.
     * (eg. 11:59:59 PM instead of 0:00 AM of the next day)
     */
    public static DateTime withTimeAtEndOfDay(DateTime datetime) {
        // One millisecond before the next midnight is 23:59:59.999, so on DST days the end comes
        // from the next day's actual start.
        return datetime.plusDays(1).withTimeAtStartOfDay().minusMillis(1);
    }

    /**
     * Like DateTime.getDayOfWeek, but with Sunday as 1 instead of joda's Monday as 1
     */
    public static int getDayOfWeek(DateTime date) {

        // Zero is returned only if Joda reports a value outside 1..7, which it never does.
        int dayOfWeek = 0;

        switch (date.getDayOfWeek()) {
            case 1:
                dayOfWeek = 2;
                break;
            case 2:
                dayOfWeek = 3;
                break;
            case 3:
                dayOfWeek = 4;
                break;
            case 4:
                dayOfWeek = 5;
                break;
            case 5:
                dayOfWeek = 6;
                break;
            case 6:
                dayOfWeek = 7;
                break;
            case 7:
                dayOfWeek = 1;
                break;
        }
        return dayOfWeek;
    }

    /**
     * Converts a day of week with Sunday as 1 to joda's day of week with Monday as 1
     */
    public static int getJodaTimeDayOfWeek(int dayOfWeek){

        // Any input outside 1..7 yields 0, which is not a valid Joda day and fails when passed to
        // withDayOfWeek.
        int jDayOfWeek = 0;

        switch (dayOfWeek) {
            case 1:
                jDayOfWeek = 7;
                break;
            case 2:
                jDayOfWeek = 1;
                break;
            case 3:
                jDayOfWeek = 2;
                break;
            case 4:
                jDayOfWeek = 3;
                break;
            case 5:
                jDayOfWeek = 4;
                break;
            case 6:
                jDayOfWeek = 5;
                break;
            case 7:
                jDayOfWeek = 6;
                break;
        }
        return jDayOfWeek;
    }

    /**
     * Check if two dates are within the same week.
     * @return true if two dates are in the same week and year
     */
    public static boolean areInSameWeek(DateTime dateOne, DateTime dateTwo){

        // weeks start on Sunday, so both dates are compared by the Sunday that starts their week
        return withDayOfWeek(dateOne, 7).toLocalDate().equals(withDayOfWeek(dateTwo, 7).toLocalDate());
    }

    /**
     * Used to attach the correct day of week to the date, treating Sunday as the first day of the week
     * instead of joda's last day
     */
    public static DateTime withDayOfWeek (DateTime day, int dayOfWeek){

        // Sunday is treated as the first day: a Sunday date moves forward a week, and a Sunday
        // target moves back a week, so both land in the same Sunday-to-Saturday span.
        DateTime dateWithDayOfWeek = day;

        // a Sunday belongs to the following joda week
        if (day.getDayOfWeek() == 7)
            dateWithDayOfWeek=dateWithDayOfWeek.plusWeeks(1);

        if (dayOfWeek == 7)
            dateWithDayOfWeek=dateWithDayOfWeek.minusWeeks(1);

        return dateWithDayOfWeek.withDayOfWeek(dayOfWeek);
    }

    public static DateTime withLastDayOfMonth(DateTime day) {
        // The result is the last millisecond of the month's final day, not its start.
        return day.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1);
    }

    public static boolean isWithinFutureWeek(DateTime selectedDateTime) {

        DateTime today = DateTime.now();
        // This counts whole days from now, so a target 7 days and 23 hours ahead still counts.
        // Past instants are excluded.
        return !today.isAfter(selectedDateTime) && Days.daysBetween(today, selectedDateTime).getDays() <= 7;
    }

    /**
     * The parameter name says joda, but 1 maps to Sunday, which is the Sunday-first numbering from
     * getDayOfWeek. Unknown values give 0.
     */
    public static int getWholeDayResourceFromInt(int jodaDayOfWeek) {

        switch(jodaDayOfWeek){
            case 1 : return R.string.sunday_whole;
            case 2 : return R.string.monday_whole;
            case 3 : return R.string.tuesday_whole;
            case 4 : return R.string.wednesday_whole;
            case 5 : return R.string.thursday_whole;
            case 6 : return R.string.friday_whole;
            case 7 : return R.string.saturday_whole;
            default: return 0;
        }
    }

    public static String getWeatherStringWithUnit(Context context, int weather) {

        if (Locale.getDefault().equals(Locale.US)) {
            return context.getString(R.string.current_weather_f, weather);
        } else {
            // Integer arithmetic truncates toward zero. For example, 75°F gives 215/9, which is
            // 23, and 31°F gives -5/9, which is 0.
            weather = ((weather - 32) * 5) / 9; // convert to Celsius
            return context.getString(R.string.current_weather_c, weather);
        }
    }

    /**
     * The input is Fahrenheit, and it is returned unchanged only for exactly Locale.US.
     */
    public static int getWeatherConversion(int weather) {

        if (!Locale.getDefault().equals(Locale.US)) {
            weather = ((weather - 32) * 5) / 9; // convert to Celsius
        }

        return weather;
    }

    // Debug logging is disabled
    public static void logD(String message) {
    }

    public static void logD(String message, Object... args) {
        // The string is still formatted even though logD(String) ignores it, so a bad format
        // string throws here.
        String result = String.format(message, args);
        logD(result);
    }
}
