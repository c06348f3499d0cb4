/*
 * Builds the zone slope screen from a SlopeChanger picture, a FunSlider and a FunSliderLabel
 * showing the four grades. Dragging the slider feeds raw values into the picture. Releasing it
 * snaps the picture to the nearest level, and the snap listener then moves the slider to that
 * level and writes the matching grade to the zone. The zone is looked up by station in onCreate;
 * if none was found, all this wiring is skipped and only the toolbar is set up.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.slope;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.zones.detail.smart.slider.FunSlider;
import com.mivirel.orbitsmarthome.zones.detail.smart.slider.FunSliderLabel;

/**
 * Displays the UI for the zone slope screen
 */
public class SlopeFragment extends Fragment implements View.OnClickListener
{
    /**
     * Null when there were no arguments or the lookup threw; onCreateView checks it before
     * touching zone data.
     */
    private Zone mZone;

    /**
     * Fragment initializer
     *
     * @param station the station of the zone to edit
     * @return a new instance of SlopeFragment.
     */
    public static SlopeFragment newInstance(int station)
    {
        SlopeFragment fragment = new SlopeFragment();
        Bundle args = new Bundle();
        // onCreate reads the station back under this same key.
        args.putInt("zone station", station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            int station = args.getInt("zone station");
            // A failed lookup is only logged, leaving mZone null, so the screen opens without zone
            // content.
            try
            {
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_slope, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.slope_toolbar);
        toolbar.setTitle(R.string.zone_slope);
        // Toolbar navigation clicks go to onClick, which performs a back press.
        toolbar.setNavigationOnClickListener(this);
        if (mZone != null)
        {
            // Add zone name here
            toolbar.setSubtitle(mZone.getName());

            // Add question here
            TextView headerQuestion = (TextView) root.findViewById(R.id.slope_header_question);
            // The station text is formatted first and then inserted into the question string.
            headerQuestion.setText(
                    String.format(
                            getString(R.string.zone_slope_header_question),
                            String.format(getString(R.string.zone_detail_info), mZone.getStation())));

            // Load up slider, set up its change listeners, and ensure it has graphics that match the graphics for the grade labels
            final FunSlider slider = (FunSlider) root.findViewById(R.id.slope_slider);

            final SlopeChanger slope = (SlopeChanger) root.findViewById(R.id.slope_graphic);

            // A zone without a grade gets 0 here, so opening the screen writes that default to the
            // zone even if the user changes nothing.
            if (mZone.getSlopeGrade() == -1)
                mZone.setSlopeGrade(0);

            // Must come before the slider's starting value below, which is read back from the
            // picture.
            slope.setSlopeGrade(mZone.getSlopeGrade());

            slider.setOnFunSliderChangeListener(new FunSlider.OnFunSliderChangeListener()
            {
                // Fires both for drags and for code-driven setSliderValue calls, so the picture
                // follows the slider in both cases, unsnapped.
                @Override
                public void onValueChanged(FunSlider s, float value, boolean fromUser)
                {
                    slope.setFillAmount(value);
                }
            });

            slider.setOnFunSliderReleasedListener(new FunSlider.OnFunSliderReleasedListener()
            {
                // Snapping happens only on release, so the slider moves freely during the drag.
                @Override
                public void onReleased(FunSlider slider, float value)
                {
                    slope.snapAmount(value);
                }
            });

            // The change listener is already attached, so this also passes the same value back
            // into the picture. The snap listener is not set yet, so no grade is written here.
            slider.setSliderValue(slope.getFillAmount());

            slope.setOnSnapListener(new SlopeChanger.OnSnapListener()
            {
                // Moves the slider to the snapped level, which the change listener passes back to
                // the picture unchanged. Then it stores the grade read from that level on the
                // zone.
                @Override
                public void onSnap(SlopeChanger slopeChanger, float fillAmount)
                {
                    slider.setSliderValue(fillAmount);
                    mZone.setSlopeGrade(slopeChanger.getSlopeGrade());
                }
            });

            // The part left of the handle uses the same color resource as the triangle, so the
            // filled part of the bar matches the filled slope.
            slider.setLeftBarColor(ContextCompat.getColor(getActivity(), R.color.slope_yellow));
            slider.setRightBarColor(ContextCompat.getColor(getActivity(), R.color.slope_slider_gray));
            slider.setSliderFillColor(ContextCompat.getColor(getActivity(), R.color.slope_slider_fill));
            slider.setSliderStrokeColor(ContextCompat.getColor(getActivity(), R.color.slope_slider_border));

            // Grade label set up
            FunSliderLabel label = (FunSliderLabel) root.findViewById(R.id.slope_slider_label);
            // The label reads the slider's bar positions each time it draws, so its ticks line up
            // with the handle at each level.
            label.setFunSlider(slider);

            // Four labels, one per snap level, in grade order 0, 4, 7 and 13; the label places
            // them at fractions 0, 1/3, 2/3 and 1.
            label.setStrings(new String[]{
                    getString(R.string.zone_slope_grade_zero),
                    getString(R.string.zone_slope_grade_four),
                    getString(R.string.zone_slope_grade_seven),
                    getString(R.string.zone_slope_grade_thirteen)});
        }
        return root;
    }

    @Override
    public void onClick(View view)
    {
        // Only the toolbar registers this listener, so any click here is the navigation button.
        getActivity().onBackPressed();
    }
}
