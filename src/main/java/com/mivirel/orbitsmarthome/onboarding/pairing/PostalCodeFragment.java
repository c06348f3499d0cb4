/*
 * Collects a postal code and country for a timer during pairing. Address fields are filled from
 * the model's timer for the device id argument, or, when there is no such timer, from a temporary
 * address the host activity supplies. The host must implement OnPostalCodeFragmentListener:
 * confirming sends the typed code plus mCountryCode, and tapping the country field passes country
 * selection to the host. The location button checks permissions, may open system location
 * settings, and asks every enabled non-passive provider for one fix, racing a 20 second timeout;
 * both end in cleanupLocationObjects. A fix is reverse geocoded into a TimerAddress that fills the
 * fields and is stored on the timer or reported to the host.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Country;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.TimerAddress;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PostalCodeFragment extends Fragment implements View.OnClickListener {
    private static final String DEVICE_ID_KEY = "DEVICE_ID_KEY";
    private static final String SHOW_BACKGROUND_KEY = "SHOW_BACKGROUND_KEY";
    private String mDeviceID;
    /**
     * 20000 ms, so the timeout runnable fires 20 seconds after getLocation posts it unless a fix
     * arrives first and removes it.
     */
    private static final int LOCATION_TIMEOUT_MILLIS = 20000;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location permission
     * request made in getLocation.
     */
    private static final int LOCATION_REQUEST_CODE = 15;
    /**
     * Set only by updateUIFromLocation(View, TimerAddress), from the address being shown, and sent
     * with the code on confirm. It stays null if no address was ever shown, and onResume changes
     * only the country label, not this field.
     */
    private String mCountryCode;
    /**
     * True from a tap on the location button until cleanup, a denied permission, or a second pass
     * with providers still off. onResume calls getLocation again while it is set, which resumes
     * the lookup after a permission dialog or a trip to settings.
     */
    private boolean mFindingLocation;
    /**
     * Remembers that the settings screen was opened, so that if providers are still off on return
     * the lookup stops instead of opening settings again.
     */
    private boolean mOpenedLocationSettings;
    private Handler mLocationHandler;

    /**
     * Timeout path: passing null makes cleanupLocationObjects show the cannot-get-location toast.
     */
    private Runnable mLocationRunnable = new Runnable() {
        @Override
        public void run() {
            cleanupLocationObjects(null);
        }
    };

    /**
     * Registered for one update per provider; the first fix from any provider ends the lookup, and
     * the other callbacks are ignored.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            cleanupLocationObjects(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    OnPostalCodeFragmentListener mOnPostalCodeFragmentListener = null;

    /**
     * Host contract. onGetLiteTempTimerAddress is used only when the model has no timer for the
     * device id, and it may return null.
     */
    public interface OnPostalCodeFragmentListener {
        TimerAddress onGetLiteTempTimerAddress();
        void onPostalCodeCollected(@NonNull String deviceId, @NonNull final TimerAddress address);
        void onLitePostalCodeChanged(@NonNull final TimerAddress address);
        void onCountryClicked(@NonNull String deviceId);
    }

    /**
     * Uses the model's active timer id and sets no background flag, so onCreateView reads false.
     */
    public static PostalCodeFragment newInstance() {
        PostalCodeFragment fragment = new PostalCodeFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, Model.getInstance().getActiveTimerId());
        fragment.setArguments(args);
        return fragment;
    }

    public static PostalCodeFragment newInstance(@NonNull String mDeviceId) {
        PostalCodeFragment fragment = new PostalCodeFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, mDeviceId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PostalCodeFragment newInstance(@NonNull String mDeviceId, boolean showBackground) {
        PostalCodeFragment fragment = new PostalCodeFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, mDeviceId);
        args.putBoolean(SHOW_BACKGROUND_KEY, showBackground);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every factory sets arguments, so getArguments() is non-null when one of them was used; a
        // missing key gives a null id.
        mDeviceID = getArguments().getString(DEVICE_ID_KEY, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here, with the exception rethrown
            // to name the host.
            mOnPostalCodeFragmentListener = (OnPostalCodeFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPostalCodeCollectedListener.");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that later click and location paths skip their null-checked host calls.
        mOnPostalCodeFragmentListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_postal_code, container, false);

        // If background should be shown add now
        boolean showBackground = getArguments().getBoolean(SHOW_BACKGROUND_KEY, false);
        if(showBackground) {
            v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background));
        }

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.onboarding_postal_toolbar);
        // Navigation clicks have no matching case in onClick, so they fall to the default branch
        // and act as back.
        toolbar.setNavigationOnClickListener(this);
        toolbar.setTitle(R.string.onboarding_postal_toolbar);

        View confirmView = v.findViewById(R.id.confirm_view);
        if (confirmView != null) {
            confirmView.setOnClickListener(this);
        }

        EditText codeField = (EditText) v.findViewById(R.id.postal_code_text_field);
        codeField.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        View countryView = v.findViewById(R.id.postal_country_text_field);
        countryView.setOnClickListener(this);

        View gpsView = v.findViewById(R.id.postal_get_location);
        gpsView.setOnClickListener(this);

        // A timer in the model takes priority; otherwise the host's temporary address is used, and
        // the listener is already set because onAttach runs first.
        if (mDeviceID != null && Model.getInstance().getTimerById(mDeviceID) != null) {
            BaseTimer timer = Model.getInstance().getTimerById(mDeviceID);

            // Update country.
            Country country = Model.getInstance().getCountryForCode(timer.getAddress().getCountryCode(), getActivity());
            if (country != null) {
                TextView timerCountryView = (TextView) v.findViewById(R.id.postal_country_text_field);
                timerCountryView.setText(country.getName());
            }

            // Also sets mCountryCode from the timer's address.
            updateUIFromLocation(v, timer.getAddress());
        } else {
            TimerAddress address = mOnPostalCodeFragmentListener.onGetLiteTempTimerAddress();
            if (address != null) {
                updateUIFromLocation(v, address);
            }
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the timeout, dialog and provider updates so nothing arrives while paused.
        // mFindingLocation is left set, so onResume starts the lookup again.
        if (mLocationHandler != null && mLocationRunnable != null) {
            mLocationHandler.removeCallbacks(mLocationRunnable);
        }
        dismissLocationDialog();
        unregisterLocationListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);

        if (getView() != null) {
            String timerCountryCode;
            BaseTimer timer = Model.getInstance().getTimerById(mDeviceID);
            if (timer != null) {
                timerCountryCode = timer.getCountryCode();
            } else {
                timerCountryCode = Model.getInstance().getCountryCode();
            }

            // An unknown country code leaves the label as it was, as in onCreateView.
            Country country = Model.getInstance().getCountryForCode(timerCountryCode, getContext());
            if (country != null) {
                TextView countryTextField = (TextView) getView().findViewById(R.id.postal_country_text_field);
                countryTextField.setText(country.getName());
            }
        }

        // Restarts a lookup interrupted by onPause, the permission dialog or the settings screen.
        if (mFindingLocation) {
            getLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // An empty result, such as a cancelled request, counts as denied. Every entry must be
            // granted: {GRANTED, DENIED} gives false. A grant does nothing here; the retry comes
            // from onResume while mFindingLocation stays true.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                mFindingLocation = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.postal_country_text_field:
                if (mOnPostalCodeFragmentListener != null) {
                    mOnPostalCodeFragmentListener.onCountryClicked(mDeviceID);
                }
                break;
            case R.id.postal_get_location:
                mFindingLocation = true;
                getLocation();
                break;
            case R.id.confirm_view:
                confirmPostalCode();
                break;
            default:
                getActivity().onBackPressed();
        }
    }

    /**
     * Builds a new TimerAddress holding only the postal code and mCountryCode; other address
     * fields are not sent.
     */
    public void confirmPostalCode () {
        if (getView() != null) {
            View v = getView();
            if (v != null) {
                TimerAddress timerAddress = new TimerAddress();

                TextView codeTextView = (TextView) v.findViewById(R.id.postal_code_text_field);
                if (codeTextView != null) {
                    timerAddress.setPostalCode(codeTextView.getText().toString());
                }
                timerAddress.setCountryCode(mCountryCode);

                // Only an empty string is rejected, so a single space (length 1) is passed on to
                // the host.
                if (timerAddress.getPostalCode().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.postal_please_enter), Toast.LENGTH_SHORT).show();
                } else if (mOnPostalCodeFragmentListener != null){
                    mOnPostalCodeFragmentListener.onPostalCodeCollected(mDeviceID, timerAddress);
                }
            }
        }
    }

    /***
     * PRIVATE
     * */

    private void cleanupLocationObjects(Location location) {
        // Shared end of the timeout and fix paths. Clearing mFindingLocation stops onResume from
        // starting another lookup.
        dismissLocationDialog();
        unregisterLocationListener();
        mFindingLocation = false;

        // We have success
        if (location != null) {
            updateUIWithLocation(location);
        } else {
            Toast.makeText(getActivity(), R.string.cannot_get_location, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the timeout first so it cannot fire after a fix. removeUpdates runs only when both
     * permissions are granted, the same condition getLocation requires before registering.
     */
    private void unregisterLocationListener() {
        if (mLocationHandler != null && mLocationRunnable != null) {
            mLocationHandler.removeCallbacks(mLocationRunnable);
        }

        if (mLocationListener != null && getActivity() != null) {
            LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(mLocationListener);
            }
        }
    }

    /**
     * Created lazily by getLocation; one dialog covers all providers' requests.
     */
    private ProgressDialog mLocationDialog;
    private void dismissLocationDialog() {
        // Dismisses only while the dialog is showing and the activity is alive and attached;
        // otherwise the field is left unchanged.
        if (mLocationDialog != null && mLocationDialog.isShowing() && getActivity() != null && !getActivity().isDestroyed() && !isDetached()) {
            mLocationDialog.dismiss();
            mLocationDialog = null;
        }
    }

    /**
     * Three outcomes: permissions missing, so request them; no GPS or network provider, so open
     * settings once and give up on the next pass; otherwise request fixes and post the timeout.
     */
    private void getLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Are location services enabled?
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mOpenedLocationSettings = false;
                // Request a single update from every enabled, non-passive provider
                List<String> providers = locationManager.getProviders(true);
                // The passive provider is skipped because it only reports fixes other requests
                // produce. Each request uses the same listener on the main looper.
                for (String provider : providers) {
                    if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                        continue;
                    }

                    // If the only enabled provider is passive, no dialog appears and no request is
                    // made, but the timeout is still posted and shows the failure toast after 20
                    // seconds.
                    if (mLocationDialog == null) {
                        mLocationDialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
                        mLocationDialog.setIndeterminate(true);
                        mLocationDialog.setTitle(R.string.location_dialog_title);
                        mLocationDialog.setMessage(getString(R.string.location_dialog_message));
                        mLocationDialog.show();
                    }

                    locationManager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
                }

                // We will wait up to 20 seconds then cancel
                if (mLocationHandler == null) {
                    mLocationHandler = new Handler(Looper.getMainLooper());
                }
                mLocationHandler.postDelayed(mLocationRunnable, LOCATION_TIMEOUT_MILLIS);

            } else if (mOpenedLocationSettings) {
                mOpenedLocationSettings = false;
                mFindingLocation = false;
            } else {
                // The flag lets the next getLocation, called from onResume on return, tell a
                // second pass from the first.
                mOpenedLocationSettings = true;
                Intent locationOn = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(locationOn);
            }
        } else {
            /* Note we need to explicitly call the permissions API for Android 6+ */
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Asks Geocoder for at most one address. An IOException leaves the list null, which takes the
     * toast branch, as an empty list does.
     */
    private void updateUIWithLocation(@NonNull final Location location) {
        List<Address> addressList = null;

        try {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        View v = getView();
        if (addressList != null && addressList.size() > 0 && v != null) {
            // The first geocoder result is converted into the app's address model.
            final TimerAddress address = new TimerAddress(addressList.get(0));

            // Fills the fields and sets mCountryCode from the geocoded address.
            updateUIFromLocation(address);

            if (getActivity() != null) {
            }

            // An existing timer takes the address directly. Otherwise the model's country code is
            // updated, if the address has one, and the host receives the address.
            if (mDeviceID != null && Model.getInstance().getTimerById(mDeviceID) != null) {
                BaseTimer timer = Model.getInstance().getTimerById(mDeviceID);
                timer.setAddress(address);
            } else if (mOnPostalCodeFragmentListener != null){
                // The host takes the new timer's country from the model, as after a pick.
                if (address.getCountryCode() != null) {
                    Model.getInstance().setCountryCode(address.getCountryCode());
                }
                mOnPostalCodeFragmentListener.onLitePostalCodeChanged(address);
            }
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.cannot_get_location, Toast.LENGTH_LONG).show();
            }

        }
    }

    private void updateUIFromLocation(@NonNull final TimerAddress address) {
        View v = getView();
        if (v != null) {
            updateUIFromLocation(v, address);
        }
    }

    /**
     * The address lines, city and state are written only into fields that exist and are not GONE.
     * Postal code and country are always updated.
     */
    private void updateUIFromLocation(@NonNull View view, @NonNull final TimerAddress address) {

        TextView timerView = view.findViewById(R.id.address_one_code_text_field);
        if (timerView != null && timerView.getVisibility() != View.GONE) {
            timerView.setText(address.getAddressLineOne());
        }

        timerView = view.findViewById(R.id.address_two_code_text_field);
        if (timerView != null && timerView.getVisibility() != View.GONE) {
            timerView.setText(address.getAddressLineTwo());
        }

        timerView = view.findViewById(R.id.city_text_field);
        if (timerView != null && timerView.getVisibility() != View.GONE) {
            timerView.setText(address.getCity());
        }

        timerView = view.findViewById(R.id.state_text_field);
        if (timerView != null && timerView.getVisibility() != View.GONE) {
            timerView.setText(address.getState());
        }

        timerView = view.findViewById(R.id.postal_code_text_field);
        if (timerView != null) {
            timerView.setText(address.getPostalCode());
        }

        timerView = view.findViewById(R.id.postal_country_text_field);
        if (timerView != null) {
            // mCountryCode takes the new code even when the label keeps its old text because
            // getCountryForCode returned null.
            mCountryCode = address.getCountryCode();
            Country country = Model.getInstance().getCountryForCode(mCountryCode, getActivity());
            if (country != null) {
                timerView.setText(country.getName());
            }
        }
    }
}
