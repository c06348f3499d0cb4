/*
 * Runs the lite onboarding as a chain of fragments that replace each other in R.id.fragment_frame.
 * The zone summary is the root. A zone tap opens zone setup, and finishing a zone opens its smart
 * attributes. The summary's done step opens watering restrictions, then the completion message,
 * and that last step creates a program and launches HomeActivity. Each step is started by a
 * listener callback from the current fragment. A step is pushed only when no fragment with its tag
 * exists yet and the Model singleton has at least one timer. All steps share state through the
 * Model's active timer.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.settings.WaterRestrictionsFragment;
import com.mivirel.orbitsmarthome.zones.detail.attributes.ZoneSmartAttrFragment;

import java.lang.ref.WeakReference;

public class LiteOnboardingZoneSetupActivity extends AppCompatActivity implements
        LiteZoneSummaryFragment.OnZoneSetupClickedListener,
        LiteZoneSetupFragment.OnZoneSetupCompletedListener,
        LiteMessageFragment.OnDoneWithCompletionMessageListener,
        WaterRestrictionsFragment.OnWateringRestrictionsSetListener {

    /**
     * Each tag is used both to find the fragment and to name its back stack entry. The
     * findFragmentByTag checks stop a second copy of a step from being pushed, for example when a
     * callback fires twice.
     */
    private static final String RESTRICTIONS_FRAGMENT_TAG = "water restrictio";
    private static final String ZONE_SUMMARY_FRAGMENT_TAG = "zone summary key";
    private static final String CREATE_ZONE_FRAGMENT_TAG = "create zone fragm";
    private static final String LITE_ATTRIBUTES_FRAGMENT_TAG = "lite attribut";
    private static final String MESSAGE_FROM_ORBIT_FRAGMENT_TAG = "stupid message from orbit";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lite_onboarding_setup);
        // This runs on every onCreate, even when savedInstanceState is non-null. The summary is
        // not added to the back stack, so pressing back on it leaves the activity.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are the enter, exit, pop-enter and pop-exit transitions, so going
        // back slides the opposite way.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_frame, LiteZoneSummaryFragment.newInstance(), ZONE_SUMMARY_FRAGMENT_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onZoneSetupClicked(int zone) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both conditions are required: with zero timers, no zone setup screen is pushed at all.
        if (fragmentManager.findFragmentByTag(CREATE_ZONE_FRAGMENT_TAG) == null && Model.getInstance().getTimerCount() > 0) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.fragment_frame, LiteZoneSetupFragment.newInstance(zone), CREATE_ZONE_FRAGMENT_TAG);
            ft.addToBackStack(CREATE_ZONE_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDoneWithSetupClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(RESTRICTIONS_FRAGMENT_TAG) == null && Model.getInstance().getTimerCount() > 0) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // The restrictions screen gets the active timer's id and the flag true, as given.
            ft.replace(R.id.fragment_frame, WaterRestrictionsFragment.newInstance(Model.getInstance().getActiveTimer().getId(), true), RESTRICTIONS_FRAGMENT_TAG);
            ft.addToBackStack(RESTRICTIONS_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onWateringRestrictionsSet() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(MESSAGE_FROM_ORBIT_FRAGMENT_TAG) == null && Model.getInstance().getTimerCount() > 0) {
            // The program is created before the message screen is pushed. It is sent with no
            // callback, so its result is never checked here.
            updateProgram();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.fragment_frame, LiteMessageFragment.newInstance(), MESSAGE_FROM_ORBIT_FRAGMENT_TAG);
            ft.addToBackStack(MESSAGE_FROM_ORBIT_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDoneWithCompletionMessage() {
        // An indeterminate progress dialog stays up while the program is created. The callback
        // reaches it only through a weak reference.
        ProgressDialog builder = new ProgressDialog(this);
        builder.setMessage(getString(R.string.loading_program));
        builder.setIndeterminate(true);
        builder.show();
        final WeakReference<ProgressDialog> refBuilder = new WeakReference<>(builder);

        // The callback ignores success and errorMessage. On both success and failure it dismisses
        // the dialog and opens HomeActivity with the "custom program" extra set to true.
        // finishAffinity then finishes this activity along with the activities below it that share
        // its affinity.
        Model.getInstance().createProgram(new LiteProgram(), new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                if (refBuilder != null && refBuilder.get() != null) {
                    refBuilder.get().dismiss();
                }
                Intent intent = new Intent(LiteOnboardingZoneSetupActivity.this, HomeActivity.class);
                intent.putExtra("custom program", true);
                startActivity(intent);
                finishAffinity();
            }
        });
    }

    @Override
    public void onZoneSetupCompleted(Zone zone) {
        Model model = Model.getInstance();
        // The zone is added to the active timer before the guard, so it is saved even when the
        // attributes screen is not pushed.
        model.getActiveTimer().addZone(zone);
        if (getSupportFragmentManager().findFragmentByTag(LITE_ATTRIBUTES_FRAGMENT_TAG) == null && Model.getInstance().getTimerCount() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // The attributes screen is keyed by the zone's station number, not by the Zone object.
            ft.replace(R.id.fragment_frame, ZoneSmartAttrFragment.newInstance(zone.getStation(), true), LITE_ATTRIBUTES_FRAGMENT_TAG);
            ft.addToBackStack(LITE_ATTRIBUTES_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // refresh the attribute list and save the timer before leaving
        View attributeRecycler = findViewById(R.id.smart_attr_recycler);
        if (attributeRecycler != null && ((RecyclerView) attributeRecycler).getAdapter() != null) {
            ((RecyclerView) attributeRecycler).getAdapter().notifyDataSetChanged();
            Model.getInstance().updateTimer(Model.getInstance().getActiveTimer());
        }
        // Back is not forwarded once the activity is destroyed.
        if (!isDestroyed()) {
            super.onBackPressed();
        }
    }

    /**
     * Builds a LiteProgram named with title_timer_lite and tied to the active timer's id. It is
     * sent with a null callback, so completion and errors are not observed.
     */
    private void updateProgram() {
        Model model = Model.getInstance();
        LiteProgram newProgram = new LiteProgram();
        newProgram.setName(getString(R.string.title_timer_lite));
        newProgram.setDeviceId(model.getActiveTimerId());
        model.createProgram(newProgram, null);
    }
}
