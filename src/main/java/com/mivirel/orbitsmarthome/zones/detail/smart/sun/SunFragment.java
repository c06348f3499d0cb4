/*
 * Shows one zone's sun exposure editor, where a slider drives a SunView and writes whole hours of
 * sun back to the zone. newInstance stores the station number in the arguments. onCreate resolves
 * that number to a Zone from the model's active timer. onCreateView always sets up the toolbar,
 * and sets up the header, slider, sun drawing and label only when that lookup succeeded. The
 * fragment and its listeners share mZone, which the slider listener changes directly.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.sun;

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

public class SunFragment extends Fragment implements View.OnClickListener {

    /**
     * Hours in a day; SunView amounts are fractions of this, so 24 hours maps to amount 1.
     */
    private static final int MAX_HOURS_PER_DAY = 24;

    private Zone mZone;

    public SunFragment() {
    }

    /**
     * The station is kept in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static SunFragment newInstance(int station) {
        SunFragment fragment = new SunFragment();
        Bundle args = new Bundle();
        args.putInt("zone station", station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            int station = args.getInt("zone station");
            // A failed lookup is only logged, so mZone stays null and onCreateView builds the
            // screen without any zone content.
            try {
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sun, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.sun_toolbar);
        toolbar.setTitle(R.string.zone_sun);
        // The navigation icon routes to onClick, which acts like the back button.
        toolbar.setNavigationOnClickListener(this);

        if(mZone != null) {
            toolbar.setSubtitle(mZone.getName());

            TextView headerQuestion = (TextView) view.findViewById(R.id.sun_header_question);
            headerQuestion.setText(String.format(getString(R.string.zone_sun_header_question),
                    String.format(getString(R.string.zone_detail_info), mZone.getStation())));

            final FunSlider slider = (FunSlider) view.findViewById(R.id.sun_slider);
            final SunView sunView = (SunView) view.findViewById(R.id.sun_view);

            // A value of -1 is treated as unset and replaced with a full day before the slider can
            // overwrite it.
            if (mZone.getHoursSun() == -1)
                mZone.setHoursSun(MAX_HOURS_PER_DAY);

            // The drawing's starting position comes from the sun/shade string, not from the stored
            // hours: full_sun gives 24 hours (amount 1), full_shade gives 1 hour, which
            // setHoursSun snaps to 0, and anything else gives 12 hours (amount 0.5).
            switch (mZone.getSunShade()) {
                case "full_sun":
                    sunView.setHoursSun(MAX_HOURS_PER_DAY);
                    break;
                case "full_shade":
                    sunView.setHoursSun(1);
                    break;
                default:
                    sunView.setHoursSun(MAX_HOURS_PER_DAY / 2);
                    break;
            }

            // The slider copies the sun view's snapped amount so that slider and drawing begin at
            // the same position.
            slider.setSliderValue(sunView.getSunAmount());

            // While dragging, the drawing follows the raw slider value and the zone gets the
            // floored hour count, e.g. 0.6 becomes 14 hours.
            slider.setOnFunSliderChangeListener(new FunSlider.OnFunSliderChangeListener() {
                @Override
                public void onValueChanged(FunSlider slider, float sliderValue, boolean fromUser) {
                    sunView.setSunAmount(sliderValue);
                    mZone.setHoursSun(sunView.getIntSunAmount());
                }
            });

            // On release the value snaps to the nearest half (0, 0.5 or 1) and the slider moves
            // there; snapAmount also stores that value as the drawing's amount.
            slider.setOnFunSliderReleasedListener(new FunSlider.OnFunSliderReleasedListener() {
                @Override
                public void onReleased(FunSlider slider, float sliderValue) {
                    float val = sunView.snapAmount(sliderValue);
                    slider.setSliderValue(val);
                }
            });

            slider.setLeftBarColor(ContextCompat.getColor(getContext(), R.color.sun_yellow));
            slider.setRightBarColor(ContextCompat.getColor(getContext(), R.color.sun_slider_gray));
            slider.setSliderFillColor(ContextCompat.getColor(getContext(), R.color.sun_slider_fill));
            slider.setSliderStrokeColor(ContextCompat.getColor(getContext(), R.color.sun_slider_border));

            // The three label strings run from shade to full, one for each position that snapping
            // allows.
            FunSliderLabel label = (FunSliderLabel) view.findViewById(R.id.sun_slider_label);
            label.setFunSlider(slider);
            label.setStrings(new String[]{getString(R.string.zone_sun_shade),
                    getString(R.string.zone_sun_partial), getString(R.string.zone_sun_full)});
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        getActivity().onBackPressed();
    }
}
