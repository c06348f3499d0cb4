/*
 * Collects a name and an optional photo for the timer being paired, then hands them to a host that
 * implements OnTimerNameCollectedListener. The name is prefilled from the model timer found by the
 * pairing MAC. The photo comes first from the host's stored image, and on resume from that timer's
 * bitmap or URL, through loadTimerBitmap. Picking a photo first checks storage permission; if the
 * permission is granted in a dialog, the picker is deferred to onResume with
 * mShouldShowPhotoPicker. A picked bitmap is stored on the timer or given to the host, and
 * confirming sends a non-empty name.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.shared.dialogs.PixioPhotoPickerDialogFragment;

public class TimerNameFragment extends Fragment implements View.OnClickListener {
    private static final int READ_STORAGE_PERMISSION = 222;
    /**
     * Set when PixioPhotoPickerDialogFragment.onRequestPermissionsResult returns true. onResume
     * clears it and opens the picker, so the dialog is shown only once the fragment is resumed.
     */
    private boolean mShouldShowPhotoPicker;

    OnTimerNameCollectedListener mOnTimerNameCollectedListener = null;

    /**
     * Host contract. onGetLiteTimerImage supplies an image kept by the host when no model timer
     * exists yet.
     */
    public interface OnTimerNameCollectedListener {
        void onTimerNameCollected(@NonNull String timerName);
        void onTimerImageCollected(@NonNull Bitmap bitmap);
        Bitmap onGetLiteTimerImage();
    }

    public static TimerNameFragment newInstance() {
        TimerNameFragment fragment = new TimerNameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnTimerNameCollectedListener = (OnTimerNameCollectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTimerNameCollectedListener.");
        }
    }

    @Override
    public void onDetach() {
        mOnTimerNameCollectedListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer_name, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.timer_name_toolbar);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setTitle(R.string.onboarding_timer_toolbar);

        RoundedImageView photoPickerView = (RoundedImageView) v.findViewById(R.id.property_photo_picker);
        if (photoPickerView != null) {
            photoPickerView.setOnClickListener(this);
        }

        View confirmView = v.findViewById(R.id.circle_view);
        if (confirmView != null) {
            confirmView.setOnClickListener(this);
        }

        // The name is prefilled only when the model already knows the timer for the pairing MAC.
        final Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());
        if (timer != null) {
            TextView nameField = (TextView) v.findViewById(R.id.timer_name_text_field);
            nameField.setText(timer.getName());
        }
        if (mOnTimerNameCollectedListener != null) {
            // The host's image is wrapped in a LiteTimer so loadTimerBitmap can handle it the same
            // way as a timer. A null image falls back to the URL or the placeholder.
            LiteTimer liteTimer = new LiteTimer();
            liteTimer.setImage(mOnTimerNameCollectedListener.onGetLiteTimerImage());
            loadTimerBitmap((RoundedImageView) v.findViewById(R.id.property_photo_picker), liteTimer);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
        View rootView = getView();

        // On resume, a model timer's image or URL replaces whatever onCreateView showed.
        Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());
        if (timer != null && rootView != null) {
            loadTimerBitmap((RoundedImageView) rootView.findViewById(R.id.property_photo_picker), timer);
        }

        if (mShouldShowPhotoPicker) {
            mShouldShowPhotoPicker = false;
            getPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results that the picker helper does not accept go to the default handling.
        if (PixioPhotoPickerDialogFragment.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults)) {
            mShouldShowPhotoPicker = true;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /***
     * CLICK LISTENERS
     * */

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.property_photo_picker:
                // When the check fails, the picker opens only later, through the permission-result
                // path and onResume.
                if (PixioPhotoPickerDialogFragment.checkStoragePermission(this)) {
                    getPhoto();
                }
                break;
            case R.id.circle_view:
                confirmTimerName();
                break;
            default:
                getActivity().onBackPressed();
        }
    }

    /***
     * PRIVATE
     * */
    private void getPhoto() {
        // Guards the dialog transaction and the later getView() lookup against a fragment or
        // activity that is gone.
        if (getView() == null || isDetached() || getActivity() == null || getActivity().isDestroyed()) return;
        try {
            PixioPhotoPickerDialogFragment.newInstance("pairing")
                    .setOnPhotoPickedListener(new PixioPhotoPickerDialogFragment.OnPhotoPickedListener() {
                        @Override
                        public void onPicked(Bitmap bitmap) {
                            if (bitmap != null) {
                                Timer timer = Model.getInstance().getTimerByMac(Model.getInstance().getPairingTimerMac());

                                // If we get a timer use it otherwise add to lite
                                if (timer != null) {
                                    timer.setImage(bitmap);
                                } else if (mOnTimerNameCollectedListener != null) {
                                    mOnTimerNameCollectedListener.onTimerImageCollected(bitmap);

                                    // This temporary Timer exists only to carry the bitmap into
                                    // loadTimerBitmap. If there is no timer and no listener, null
                                    // is passed and the placeholder is shown.
                                    timer = new Timer();
                                    timer.setImage(bitmap);
                                }

                                loadTimerBitmap((RoundedImageView) getView().findViewById(R.id.property_photo_picker), timer);
                            }
                        }
                    })
                    .show(getActivity().getSupportFragmentManager(), "photoPicker");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Picks the source in order: an in-memory bitmap, a URL loaded asynchronously by Ion, then the
     * placeholder. The Ion callback looks up the view again and does nothing if the fragment has
     * no view by then.
     */
    private void loadTimerBitmap(RoundedImageView photoView, final BaseTimer baseTimer) {
        if (baseTimer != null && baseTimer.getImage() != null) {
            photoView.setImageBitmap(baseTimer.getImage());
        } else if (baseTimer != null && baseTimer.getURL() != null) {
            Ion.with(this).load(baseTimer.getURL()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if (getView() != null) {
                        RoundedImageView photoView = (RoundedImageView) getView().findViewById(R.id.property_photo_picker);
                        if (photoView != null) {
                            if (result != null) {
                                photoView.setImageBitmap(result);
                            } else {
                                // A failed download gives a null result and shows the placeholder.
                                photoView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.timer_image_placeholder));
                            }
                        }
                    }
                }
            });
        } else {
            photoView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.timer_image_placeholder));
        }
    }

    /**
     * Only an empty string is rejected; whitespace-only names are passed to the host.
     */
    public void confirmTimerName () {
        if (getView() != null) {
            TextView timerNameTextView = (TextView) getView().findViewById(R.id.timer_name_text_field);
            String timerName = timerNameTextView.getText().toString();
            if (timerName.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.timer_name_invalid), Toast.LENGTH_SHORT).show();
            } else {
                mOnTimerNameCollectedListener.onTimerNameCollected(timerName);
            }
        }
    }
}
