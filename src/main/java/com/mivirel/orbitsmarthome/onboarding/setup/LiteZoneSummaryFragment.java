/*
 * Shows the active timer's zones as the first onboarding screen. The list comes from
 * OnboardingSmartZoneAdapter, which is given the host listener so that zone taps reach
 * onZoneSetupClicked. On Next, a timer with no zones gets an error dialog. Otherwise the timer is
 * saved with updateTimer: on success the host is told through onDoneWithSetupClicked, and on
 * failure the error text is shown as a toast.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

public class LiteZoneSummaryFragment extends Fragment implements View.OnClickListener {

    /**
     * Package-private. It is null until onAttach and is cleared in onDetach before super runs, so
     * callbacks that arrive later see null.
     */
    OnZoneSetupClickedListener mOnZoneSetupClickedListener = null;

    /**
     * Factory method to create fragment.
     *
     * @return a new instance of this fragment
     */
    public static LiteZoneSummaryFragment newInstance() {
        LiteZoneSummaryFragment fragment = new LiteZoneSummaryFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement OnZoneSetupClickedListener, the fragment fails when
            // it attaches.
            mOnZoneSetupClickedListener = (OnZoneSetupClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "OnZoneSetupClickedListener.");
        }
    }


    @Override
    public void onDetach() {
        mOnZoneSetupClickedListener = null;
        super.onDetach();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_lite_zone_summary, container, false);
        Toolbar toolbar = root.findViewById(R.id.zone_summary_toolbar);

        toolbar.setTitle(R.string.onboarding_zone_summary_toolbar);
        toolbar.setNavigationOnClickListener(this);

        RecyclerView recycler = (RecyclerView) root.findViewById(R.id.zone_summary_recycler);
        // Set the adapter
        if (recycler != null) {
            recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter gets the value the listener field holds when the view is created.
            recycler.setAdapter(new OnboardingSmartZoneAdapter(mOnZoneSetupClickedListener));
        }

        View next = root.findViewById(R.id.next_button);
        if (next != null) {
            next.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                Model model = Model.getInstance();
                // A size below 1 means zero zones. In that case only the dialog is shown and
                // nothing is saved.
                if (model.getActiveTimer().getZones().size() < 1) {
                    OrbitAlertDialogBuilder alertDialog = new OrbitAlertDialogBuilder(getContext(),
                            "zonesetup",
                            "error",
                            "incomplete_zone_setup");
                    alertDialog.setMessageId(R.string.onboarding_zone_not_setup_message);
                    alertDialog.addButton(R.string.okay, null);
                    alertDialog.show();
                } else {
                    BaseTimer timer = model.getActiveTimer();
                    // Only a successful save moves the flow on. The activity's tag check stops a
                    // second restrictions screen if this fires more than once.
                    model.updateTimer(timer, new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                            if (success) {
                                // Runs when the request finishes; if the fragment has detached by
                                // then, the listener is null and the step is not opened.
                                if (mOnZoneSetupClickedListener != null) {
                                    mOnZoneSetupClickedListener.onDoneWithSetupClicked();
                                }
                            } else if (errorMessage != null && errorMessage.length() != 0 && getActivity() != null) {
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            default:
                // Toolbar navigation, and any other click, goes to the activity's back handling,
                // which leaves the activity because the summary is not on the back stack.
                getActivity().onBackPressed();
                break;
        }
    }

    public interface OnZoneSetupClickedListener {
        void onZoneSetupClicked(int zone);
        void onDoneWithSetupClicked();
    }

}
