/*
 * Lets the user set the water volume of one catch cup of a zone, chosen by station and cup index
 * in the arguments. onCreate looks up the zone in the model's active timer. onCreateView seeds a
 * CupView with that cup's stored volume and keeps a label in step with the view's volume changes.
 * Nothing is written to the model here; when the fragment stops, the current volume and cup index
 * go to the listener set through setOnVolumePickedListener.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.views.CellView;

public class CupEditFragment extends Fragment {


    /**
     * Arguments key for the cup index; the station sits under a literal key written in newInstance
     * and read in onCreate.
     */
    private static final String CUP_INDEX = "CUP_INDEX";
    private CupView mCupView;
    private Zone mZone;
    private TextView mVolumeText;
    private String mVolumeString;
    private OnVolumePickedListener mListener;
    private int mCatchCupIndex;

    public CupEditFragment() {
    }

    public static CupEditFragment newInstance(int station, int cupIndex) {
        CupEditFragment fragment = new CupEditFragment();
        Bundle args = new Bundle();
        args.putInt("zone station", station);
        args.putInt(CUP_INDEX, cupIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            int station = args.getInt("zone station");
            // If the lookup throws a RuntimeException, mZone stays null, the view shows only the
            // toolbar, and onStop reports nothing.
            try {
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mCatchCupIndex = args.getInt(CUP_INDEX);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cup_edit, container, false);

        Toolbar toolbar = v.findViewById(R.id.cup_edit_toolbar);
        toolbar.setTitle(R.string.zone_catch_cups);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (mZone != null) {
            // The cup index must lie within the zone's catch cup volume array.
            int volume = mZone.getCatchCupVolumes()[mCatchCupIndex];

            mCupView = v.findViewById(R.id.cup_edit_cup_view);
            mCupView.setWaterVolume(volume);
            mVolumeString = getString(R.string.smart_watering_catch_cups_volume);
            mVolumeText = v.findViewById(R.id.cup_edit_volume_text);
            // Fills the volume string resource with the stored volume; the listener below reuses
            // the same format as the user changes the cup.
            mVolumeText.setText(String.format(mVolumeString, volume));
            mCupView.setOnVolumeChangedListener(new CupView.OnVolumeChangedListener() {
                @Override
                public void onChanged(int volume) {
                    mVolumeText.setText(String.format(mVolumeString, volume));
                }
            });

            toolbar.setSubtitle(mZone.getName());
            CellView nextButton = v.findViewById(R.id.circle_view);
            // This button only navigates back; the picked volume is reported from onStop.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            // Transition names for shared element transitions on API 21 and up; the cup's name
            // carries its index, e.g. index 2 gives "cupEdit2".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCupView.setTransitionName(String.format("cupEdit%s", mCatchCupIndex));
                toolbar.setTransitionName("toolbar");
                v.findViewById(R.id.background_image).setTransitionName("backgroundImage");
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls startScreen on every resume, not only the first.
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onStop() {
        if (mListener != null && mCupView != null) {
            // Reports the picked volume every time the fragment stops, not only on Back, so a
            // listener may get the same value more than once. mCupView is null if the zone was
            // never found, and then nothing is reported.
            mListener.onPicked(mCupView.getWaterVolume(), mCatchCupIndex);
        }
        super.onStop();
    }

    /**
     * The listener is a plain field, not kept in the arguments, so a recreated fragment has none
     * until it is set again.
     */
    public void setOnVolumePickedListener(OnVolumePickedListener listener) {
        mListener = listener;
    }

    public interface OnVolumePickedListener {
        void onPicked(int volume, int catchCupIndex);
    }
}
