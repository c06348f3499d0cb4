/*
 * Help screen shown during Wi-Fi pairing. It inflates a layout with three buttons and sends all
 * their clicks through one onClick switch. The host activity must implement
 * OnStartPairingClickedListener: onAttach casts the context to it and fails at once otherwise.
 * After that, onResume asks the host to show the Wi-Fi strength popup each time the screen
 * returns. The start button hands control back to the host, the more-info button opens a help page
 * in a browser, and the learn-more button opens a dialog whose second button launches the system
 * Wi-Fi settings.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

/**
 * Shows the help fragment from the pairing screen
 */
public class WiFiPairingHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Interface presented by our parent activity, which must
     * implement this interface.
     */
    public interface OnStartPairingClickedListener {
        void onStartPairingClicked();
        void showWiFiStrengthPopup();
    }
    /**
     * Set in onAttach and null before it, which is why onResume checks it; onClick calls it
     * unchecked because the views that deliver clicks are created after attach.
     */
    private OnStartPairingClickedListener mStartClickedListener = null;

    public static WiFiPairingHelpFragment newInstance() {

        // See the javadoc of Fragment for details on this design pattern
        // The fragment Manager can re-instantiate the fragment at any time,
        // we want to make sure the same argument set it passed back.

        Bundle args = new Bundle();

        // The argument bundle is empty, so nothing is read back from it on re-creation.
        WiFiPairingHelpFragment fragment = new WiFiPairingHelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Check that the context (Activity) implements the interface, if not, throw an exception
        try {
            // The cast is the contract check: a host lacking the interface fails at attach time
            // with its own name in the message, not on the first click.
            mStartClickedListener = (OnStartPairingClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStartPairingClickedListener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Report the screen start
        ScreenActivityManager.getInstance().startScreen(this);
        // Runs on every resume, so coming back from the browser or the settings screen shows the
        // popup again.
        if (mStartClickedListener != null) {
            mStartClickedListener.showWiFiStrengthPopup();
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout containing the fragment
        View helperView = inflater.inflate(R.layout.fragment_explanation_help, container, false);

        // Hook up the start pairing click handler
        helperView.findViewById(R.id.help_start_pairing_button).setOnClickListener(this);
        // All three buttons share this fragment as listener; onClick tells them apart by view id.
        helperView.findViewById(R.id.help_more_info).setOnClickListener(this);
        helperView.findViewById(R.id.help_learn_more_button).setOnClickListener(this);

        // This is the resulting view.
        return helperView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.help_start_pairing_button:
                mStartClickedListener.onStartPairingClicked();
                break;
            case R.id.help_more_info:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/pairing-your-timer-android/"));
                startActivity(browserIntent);
                break;
            case R.id.help_learn_more_button:
                // Null when the fragment has no activity or is detached, and then no dialog is
                // shown.
                View dialogView = getLearnMoreView();
                if(dialogView != null) {
                    OrbitAlertDialogBuilder learnMoreDialogBuilder = new OrbitAlertDialogBuilder(getActivity(), "pairing", "help", "learn_more");
                    // The okay button gets no listener, while the settings button starts an
                    // activity through this fragment.
                    learnMoreDialogBuilder.setTitleId(R.string.pairing_learn_more)
                            .setContentView(dialogView)
                            .addButton(R.string.okay, null)
                            .addButton(R.string.pairing_open_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String action = Settings.ACTION_WIFI_IP_SETTINGS;
                                    if(action.length() == 0){
                                        action = Settings.ACTION_WIFI_SETTINGS;
                                    }
                                    startActivity(new Intent(action));
                                }
                            });
                    learnMoreDialogBuilder.show();
                }
                break;
        }
    }

    /**
     * Inflated with a null parent and attachToRoot false because the dialog, not this fragment's
     * layout, becomes the view's container.
     */
    @Nullable
    private View getLearnMoreView(){
        if (getActivity() != null && !isDetached()){
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return inflater.inflate(R.layout.dialog_pairing_learn_more, null, false);
        }
        return null;
    }
}
