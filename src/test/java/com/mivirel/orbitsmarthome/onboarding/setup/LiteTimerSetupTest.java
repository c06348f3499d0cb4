/*
 * Runs a brand-new user through lite timer onboarding, from splash to the zone setup screen, and
 * checks the device the stub server stored. The nested Geocoder shadow returns whatever list the
 * test puts in places, so a simulated GPS fix turns into a chosen address. The static helpers find
 * views inside a fragment by its tag once it is resumed, click them, and feed a generated PNG back
 * to a photo picker. LiteZoneSetupTest reuses the sign-up and view helpers.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiteTimerSetupTest.PlaceShadow.class)
public class LiteTimerSetupTest {

    /** The geocoder of the device: the address it knows for any place. */
    @Implements(Geocoder.class)
    public static class PlaceShadow {
        /**
         * Starts empty and is only replaced by the test, just before it asks for the phone's
         * location.
         */
        static List<Address> places = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored: every lookup returns the same list.
            return places;
        }
    }

    /**
     * Creates the user through the app's model and blocks until the callback reports success.
     */
    public static void signUp(String email) {
        // A one-element array, because the callback lambda cannot assign a local variable; it
        // stays false on failure, so the wait does not end on a failed sign-up.
        boolean[] done = new boolean[1];
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), email, "password1", "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("user created", () -> done[0]);
    }

    /** The view of a resumed fragment of the activity, found by the fragment's tag. */
    static View view(AppCompatActivity activity, String tag, int id) {
        // A fragment that exists but is not resumed, or has no view yet, is not good enough: the
        // lookup below needs its view.
        AppTests.waitUntil("fragment " + tag, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        });
        // The id is looked up only inside that fragment's view, so the same id in another fragment
        // is never matched.
        View v = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    static void click(AppCompatActivity activity, String tag, int id) {
        view(activity, tag, id).performClick();
        // Runs the work posted by the click before the caller looks at the result.
        ShadowLooper.idleMainLooper();
    }

    static String text(AppCompatActivity activity, String tag, int id) {
        return ((TextView) view(activity, tag, id)).getText().toString();
    }

    /**
     * Depth-first search for the first ListView under v, v included; returns null when there is
     * none.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        // The instanceof test sits in the loop condition, so a leaf view that is not a ViewGroup
        // skips the loop and gets null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a photo from the gallery in the shown photo picker. */
    static void pickPhoto(AppCompatActivity activity, String pickerTag) throws Exception {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(pickerTag);
        // The picker's list has no adapter views to click, so item 0 is clicked by position with a
        // null view; the test expects this to start an activity for a result.
        list(picker.getDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // A 40 by 30 bitmap filled with one colour is written out as PNG to a temp file, whose
        // file URI becomes the picked photo.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff2266aa);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png.toByteArray());
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Removes the next recorded started activity from the queue, so it does not turn up in a
        // later getNextStartedActivity call.
        Shadows.shadowOf(activity).getNextStartedActivity();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newUserNamesLocatesAndCountsTheTimer() throws Exception {
        ApiServer server = AppTests.freshInstall();
        signUp("j7@example.com");
        // The user exists but the app starts again from nothing, so the splash screen has to route
        // the signed-in user into onboarding.
        AppTests.coldStart();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, because photo picking and the location button need
        // these permissions.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        OnboardingActivity onboarding = AppTests.next(splash, OnboardingActivity.class);

        // name, and a photo picked from the gallery
        ((TextView) view(onboarding, "name", R.id.timer_name_text_field)).setText("Back yard");
        click(onboarding, "name", R.id.property_photo_picker);
        pickPhoto(onboarding, "photoPicker");
        click(onboarding, "name", R.id.circle_view);

        // the country picker's search narrows the list; a pick sets the country
        click(onboarding, "postal", R.id.postal_country_text_field);
        RecyclerView countries = (RecyclerView) view(onboarding, "country", R.id.country_recycler);
        // The full count is read before the search; after it, "austral" has to leave exactly one
        // country.
        int all = countries.getAdapter().getItemCount();
        Toolbar bar = (Toolbar) view(onboarding, "country", R.id.country_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.search_item).getActionView()).setQuery("austral", false);
        ShadowLooper.idleMainLooper();
        assertTrue(all > 1);
        assertEquals(1, countries.getAdapter().getItemCount());
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The pick must reach the postal fragment's field with the country's display name.
        assertEquals("Australia", text(onboarding, "postal", R.id.postal_country_text_field));

        // then the phone's location gives postal code and country
        Address address = new Address(Locale.CANADA);
        address.setPostalCode("K1A 0B1");
        address.setCountryCode("CA");
        // Set before the location button is clicked so that the lookup for the fix below returns
        // this Canadian address.
        PlaceShadow.places = Collections.singletonList(address);
        click(onboarding, "postal", R.id.postal_get_location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.42);
        fix.setLongitude(-75.70);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("K1A 0B1", text(onboarding, "postal", R.id.postal_code_text_field));
        // The field shows the country name while the server stores the code "CA", as checked at
        // the end.
        assertEquals("Canada", text(onboarding, "postal", R.id.postal_country_text_field));
        click(onboarding, "postal", R.id.confirm_view);

        // at least one station
        click(onboarding, "station", R.id.confirm_view);
        // Confirming before any station is added must not create a device.
        assertEquals(0, server.devicesOf("j7@example.com").size());
        for (int i = 0; i < 3; i++) {
            click(onboarding, "station", R.id.head_number_increase_cell_view);
        }
        // After three increases, the confirm creates the device with num_stations 3 and moves on
        // to lite zone setup.
        click(onboarding, "station", R.id.confirm_view);
        AppTests.next(onboarding, LiteOnboardingZoneSetupActivity.class);

        List<JSONObject> devices = server.devicesOf("j7@example.com");
        assertEquals(1, devices.size());
        JSONObject device = devices.get(0);
        assertEquals("Back yard", device.getString("name"));
        assertEquals(3, device.getInt("num_stations"));
        assertEquals("K1A 0B1", device.getJSONObject("address").getString("postal_code"));
        assertEquals("CA", device.getJSONObject("address").getString("country"));
        // The gallery photo picked earlier must have produced an image URL on the device.
        assertTrue(device.has("image_url"));
        assertTrue(Model.getInstance().getActiveTimer() instanceof LiteTimer);
        // The new timer must also become the app's active timer, with the id the server gave it.
        assertEquals(device.getString("id"), Model.getInstance().getActiveTimerId());
    }
}
