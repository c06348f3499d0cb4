/*
 * An Android screen that lets the user choose a timer's station count with increase and decrease
 * cells and reports each change and the final confirmed value to its host activity. The host
 * activity must implement OnStationCountCollectedListener. The starting count comes from the
 * fragment arguments when it is nonzero, and otherwise from the model's active timer. The count
 * changes one step at a time between 0 and 24, while confirming requires at least 1. When opened
 * from device detail, the confirm button is hidden. The help icon slides a help page in over this
 * screen.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.shared.OrbitHelpFragment;
import com.mivirel.orbitsmarthome.shared.views.CellView;

public class TimerStationCountFragment extends Fragment implements View.OnClickListener{

    private static String  STATION_COUNT_HELP_FRAGMENT_TAG = "station count help fragment tag";
    private static String STATION_COUNT = "station_count";
    public static String SHOW_DEVICE_DETAIL = "show_device_detail";

    /**
     * onUpdateStationCount fires after every accepted step change, and onStationCountCollected
     * fires only when confirm is pressed with a count of 1 or more.
     */
    public interface OnStationCountCollectedListener {
        void onStationCountCollected(int stationCount);
        void onUpdateStationCount(int stationCount);
    }

    /**
     * The buttons keep this between 0 and 24. An argument value can start it outside that range.
     */
    private int mStationNumber;
    private OnStationCountCollectedListener mOnStationCountCollectedListener;

    /**
     * Passing 0 as stationCount gives the same result as the overload without a count, because
     * onCreateView treats 0 as absent.
     */
    public static TimerStationCountFragment newInstance(boolean FromDeviceDetail, int stationCount){
        Bundle args = new Bundle();
        args.putBoolean(SHOW_DEVICE_DETAIL, FromDeviceDetail);
        args.putInt(STATION_COUNT, stationCount);
        return getFragmentWithArguments(args);
    }

    public static TimerStationCountFragment newInstance(boolean FromDeviceDetail){
        Bundle args = new Bundle();
        args.putBoolean(SHOW_DEVICE_DETAIL, FromDeviceDetail);
        return getFragmentWithArguments(args);
    }

    private static TimerStationCountFragment getFragmentWithArguments(Bundle args){
        TimerStationCountFragment fragment = new TimerStationCountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getStationCount() {
        return mStationNumber;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // The host activity itself must implement the listener. A failed cast is rethrown with
            // a message naming the context.
            mOnStationCountCollectedListener = (OnStationCountCollectedListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must " +
                    "implement OnStationCountCollectedListener.");
        }
    }

    @Override
    public void onDetach(){
        // Cleared so that clicks arriving after detach do not call into the old activity. Every
        // use checks for null.
        mOnStationCountCollectedListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View v = inflater.inflate(R.layout.fragment_timer_station, container, false);
        Toolbar toolbar = v.findViewById(R.id.onboarding_station_count_toolbar);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setTitle(R.string.onboarding_station_count_toolbar);

        View confirmButton = v.findViewById(R.id.confirm_view);
        if(confirmButton != null) {
            // With SHOW_DEVICE_DETAIL true there is no confirm step, so the host learns the count
            // only through onUpdateStationCount.
            if (args != null && args.getBoolean(SHOW_DEVICE_DETAIL, false)) {
                confirmButton.setVisibility(View.GONE);
            } else {
                confirmButton.setOnClickListener(this);
            }
        }

        v.findViewById(R.id.timer_station_count_help_icon).setOnClickListener(this);

        CellView stationCountIncrease = v.findViewById(R.id.head_number_increase_cell_view);
        if(stationCountIncrease != null) {
            stationCountIncrease.setOnClickListener(this);
        }

        CellView stationCountDecrease = v.findViewById(R.id.head_number_decrease_cell_view);
        if(stationCountDecrease != null) {
            stationCountDecrease.setOnClickListener(this);
        }

        // getInt returns 0 for a missing key, so an explicit 0 also falls through to the active
        // timer. With no active timer, the count starts at 0.
        if(args!= null && args.getInt(STATION_COUNT) != 0){
            mStationNumber = args.getInt(STATION_COUNT);
        } else {
            BaseTimer activeTimer = Model.getInstance().getActiveTimer();
            mStationNumber = activeTimer == null? 0 : activeTimer.getStationCount();
        }

        TextView zoneNumberTextView = v.findViewById(R.id.head_number_count);
        if(zoneNumberTextView != null){
            zoneNumberTextView.setText(String.format(getString(R.string.zone_head_number_count),
                    mStationNumber));
        }

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        View v = getView();
        if(v != null) {
            // onClick disables confirm before handing off to the listener. Re-enabling it here
            // makes it usable again when the user returns to this screen.
            v.findViewById(R.id.confirm_view).setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.head_number_increase_cell_view:
                // For example, at 24 a press changes nothing and sends no update. At 23 the count
                // becomes 24, the text refreshes and the listener is told.
                if(mStationNumber < 24) {
                    mStationNumber++;
                    setZoneNumber();
                }
                break;
            case R.id.head_number_decrease_cell_view:
                if(mStationNumber > 0) {
                    mStationNumber--;
                    setZoneNumber();
                }
                break;
            case R.id.confirm_view:
                // Disabled first so a second tap cannot fire onStationCountCollected twice while
                // the listener acts on the first.
                v.setEnabled(false);
                if(handleBackpress()){
                    // count rejected, let the user confirm again after changing it
                    v.setEnabled(true);
                } else if(mOnStationCountCollectedListener != null){
                    mOnStationCountCollectedListener.onStationCountCollected(mStationNumber);
                }
                break;
            case R.id.timer_station_count_help_icon:
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                // The help fragment is added into its own frame rather than replacing this view.
                // It is also put on the back stack, so back removes it and leaves this screen as
                // it was.
                fragmentTransaction.add(R.id.timer_station_count_help_frame, OrbitHelpFragment.newInstance("http://help.example/"), STATION_COUNT_HELP_FRAGMENT_TAG);
                fragmentTransaction.addToBackStack(STATION_COUNT_HELP_FRAGMENT_TAG);
                fragmentTransaction.commit();
                break;
            // Any other clicked view, such as the toolbar's navigation icon, is treated as a back
            // press on the activity.
            default:
                getActivity().onBackPressed();
        }
    }

    /**
     * Shared by both step buttons so the displayed number and the listener's update stay in step
     * with mStationNumber.
     */
    private void setZoneNumber(){
        if(getView() != null) {
            TextView zoneNumberTextView = getView().findViewById(R.id.head_number_count);
            if(zoneNumberTextView != null){
                zoneNumberTextView.setText(String.format(getString(R.string.zone_head_number_count),
                        mStationNumber));
            }
        }
        if(mOnStationCountCollectedListener != null){
            mOnStationCountCollectedListener.onUpdateStationCount(mStationNumber);
        }
    }

    // Returns true (and warns the user) when the station count is not valid.
    public boolean handleBackpress() {
        boolean handled = false;
        // A count of 0 shows the illegal-zones toast and returns true. A count of 3 returns false
        // silently.
        if(mStationNumber < 1){
            Toast.makeText(getContext(), getString(R.string.illegal_zones ), Toast.LENGTH_LONG).show();
            handled = true;
        }
        return  handled;
    }
}
