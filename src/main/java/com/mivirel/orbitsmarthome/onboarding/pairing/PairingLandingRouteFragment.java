/*
 * Fragment for the pairing route choice. The two buttons and the toolbar navigation all share this
 * fragment's click handler, which passes the choice to the host activity through
 * OnPairingLandingRouteChosenListener. The host must implement that interface, because onAttach
 * casts the context to it. The listener is cleared on detach, so late clicks do nothing. Each
 * resume reports this screen to ScreenActivityManager.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;

/**
 * Shown once a nearby timer is connected over Bluetooth: the user either connects the timer to
 * Wi-Fi or skips that and registers the timer straight away.
 */
public class PairingLandingRouteFragment extends Fragment implements View.OnClickListener {

    public interface OnPairingLandingRouteChosenListener {
        void pairingRouteChosen(boolean skipping);
    }

    /**
     * Holds the host activity between onAttach and onDetach; null otherwise.
     */
    private OnPairingLandingRouteChosenListener mListener = null;

    public static PairingLandingRouteFragment newInstance() {
        PairingLandingRouteFragment fragment = new PairingLandingRouteFragment();
        Bundle args = new Bundle();
        // The arguments are empty, since the fragment takes no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the host that lacks the interface.
            mListener = (OnPairingLandingRouteChosenListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPairingLandingRouteChosenListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairing_landing_route, container, false);

        Toolbar toolbar = root.findViewById(R.id.pairing_route_toolbar);
        toolbar.setTitle(R.string.pairing_route_toolbar);
        // The navigation icon has no id case in onClick, so its clicks fall to the default branch.
        toolbar.setNavigationOnClickListener(this);

        root.findViewById(R.id.pairing_route_wifi_button).setOnClickListener(this);
        root.findViewById(R.id.pairing_route_skip_button).setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pairing_route_wifi_button:
                if (mListener != null) {
                    // false means the Wi-Fi route was chosen; the skip button below passes true.
                    mListener.pairingRouteChosen(false);
                }
                break;
            case R.id.pairing_route_skip_button:
                if (mListener != null) {
                    mListener.pairingRouteChosen(true);
                }
                break;
            default:
                // Toolbar navigation
                if (getActivity() != null && !isDetached()) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }
}
