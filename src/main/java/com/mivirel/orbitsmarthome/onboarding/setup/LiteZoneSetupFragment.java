/*
 * Edits the name and photo of one zone. The zone number comes from the fragment arguments, and a
 * new Zone is built from it and prefilled from the active timer's existing zone with that number.
 * Picking a photo goes through PixioPhotoPickerDialogFragment behind a storage permission check;
 * when permission arrives through the request callback, the picker is held back until onResume.
 * The Next button copies the typed name into the zone and hands it to the host through
 * OnZoneSetupCompletedListener.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment;
import com.mivirel.orbitsmarthome.shared.views.TestingViewCell;

public class LiteZoneSetupFragment extends Fragment implements View.OnClickListener {

    private static final String ZONE_TAG = "zone tag";
    /**
     * Set when the picker helper accepts a permission result, and cleared in onResume just before
     * the picker opens, so it opens only once per grant.
     */
    private boolean mShouldShowPhotoPicker;
    /**
     * Created in onCreateView. The picked photo and the name from Next are written into this one
     * instance, and it is the object handed to the timer and the host.
     */
    private Zone mSetupZone;
    private OnZoneSetupCompletedListener mOnZoneSetupCompletedListener;

    /**
     * Factory method to create fragment.
     *
     * @return a new instance of this fragment
     */
    public static Fragment newInstance(int zone) {
        LiteZoneSetupFragment fragment = new LiteZoneSetupFragment();
        Bundle bundle = new Bundle();
        // Read back in onCreateView, which falls back to zone 1 when the key is missing.
        bundle.putInt(ZONE_TAG, zone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnZoneSetupCompletedListener = (OnZoneSetupCompletedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnZoneSetupCompletedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnZoneSetupCompletedListener = null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lite_zone_setup, container, false);

        Toolbar toolbar = root.findViewById(R.id.zone_setup_toolbar);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setTitle(R.string.onboarding_zone_setup_toolbar);

        int zoneNumber = getArguments().getInt(ZONE_TAG, 1); // default to base case

        // getView() is still null during onCreateView, so getZoneName returns "" here. The real
        // name is set only when Next is pressed.
        mSetupZone = new Zone(zoneNumber, getZoneName());

        // restore existing information if the zone was already set up
        Zone zone = Model.getInstance().getActiveTimer().getZone(zoneNumber);
        if (zone != null) {
            // set existing zone info
            mSetupZone.setImageUrl(zone.getImageUrl());
            TextView zoneNameEditText = root.findViewById(R.id.onboarding_zone_name);
            if (zoneNameEditText != null) {
                // This is the same field that getZoneName reads, so a prefilled name is what Next
                // saves unless the user edits it.
                zoneNameEditText.setText(zone.getName());
            }
        }

        TestingViewCell pictureCellView = root.findViewById(R.id.onboarding_zone_testing_cell);
        if (pictureCellView != null) {
            pictureCellView.drawCameraIcon(true);
            pictureCellView.setOnClickListener(this);

            if (zone != null && zone.getImage() != null) {
                pictureCellView.setBitmap(zone.getImage());
            }
        }

        TextView zoneNumberText = root.findViewById(R.id.lite_onboarding_zone_name);
        if (zoneNumberText != null) {
            // Fills zone_name_default with the number; for example, zone 3 shows that string
            // formatted with 3.
            zoneNumberText.setText(getString(R.string.zone_name_default, zoneNumber));
        }

        View nextButton = root.findViewById(R.id.zone_name_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShouldShowPhotoPicker) {
            // The flag is cleared before getPhoto so that a later resume does not open the picker
            // again.
            mShouldShowPhotoPicker = false;
            getPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When the helper returns true for this result, the picker opens on the next onResume; any
        // other result goes to the default handling.
        if (PixioPhotoPickerDialogFragment.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults)) {
            mShouldShowPhotoPicker = true;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onboarding_zone_testing_cell:
                // If permission is already held, the picker opens now. Otherwise it opens later
                // through onRequestPermissionsResult and onResume.
                if (PixioPhotoPickerDialogFragment.checkStoragePermission(this)) {
                    getPhoto();
                }
                break;
            case R.id.zone_name_next:
                // The name is read when Next is clicked, so the latest text is used.
                mSetupZone.setName(getZoneName());
                mOnZoneSetupCompletedListener.onZoneSetupCompleted(mSetupZone);
                break;
            default:
                // Any other click, including the toolbar navigation, goes to the activity's back
                // handling.
                getActivity().onBackPressed();
                break;
        }
    }

    // show the photo picker to get a photo/camera image
    private void getPhoto() {
        PixioPhotoPickerDialogFragment.newInstance("zonesetup")
                .setOnPhotoPickedListener(new PixioPhotoPickerDialogFragment.OnPhotoPickedListener() {
                    @Override
                    public void onPicked(Bitmap image) {
                        BaseTimer timer = Model.getInstance().getActiveTimer();
                        mSetupZone.setImage(image);
                        timer.addZone(mSetupZone);
                        // set it visually
                        if (getView() != null) {
                            TestingViewCell testCell = getView().findViewById(R.id.onboarding_zone_testing_cell);
                            if (testCell != null) {
                                testCell.setBitmap(image);
                            }
                        }
                    }
                })
                .show(getActivity().getSupportFragmentManager(), "picker");
    }

    // get zone name from edit text
    private String getZoneName() {
        // Returns "" when there is no view yet or the layout has no name field.
        if (getView() != null) {
            TextView nameView = getView().findViewById(R.id.onboarding_zone_name);
            if (nameView != null) {
                return nameView.getText().toString();
            }
        }
        return "";
    }

    public interface OnZoneSetupCompletedListener {
        void onZoneSetupCompleted(Zone zone);
    }

}
