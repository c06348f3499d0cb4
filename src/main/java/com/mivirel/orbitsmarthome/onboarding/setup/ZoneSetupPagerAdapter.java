/*
 * Pages the active timer's stations into a ViewPager, six toggleable number cells per page. Every
 * page shares one ascending list of selected station numbers, and tapping a cell adds or removes
 * its station. Callers read the result as a list or as a braced string. Pages are rebuilt from
 * that shared list each time they are instantiated, so a page that was paged away and recreated
 * shows its earlier selections.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.shared.CellLayout;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.util.ArrayList;
import java.util.List;

class ZoneSetupPagerAdapter extends PagerAdapter {

    interface OnStationCountChangedListener {
        void onStationCountChanged(boolean isEmpty);
    }

    private OnStationCountChangedListener mStationListener;

    /**
     * Station numbers start at 1; clicks insert them in ascending order.
     */
    private List<Integer> mStations;

    ZoneSetupPagerAdapter(OnStationCountChangedListener listener) {
        mStations = new ArrayList<>();
        mStationListener = listener;
    }

    ZoneSetupPagerAdapter(OnStationCountChangedListener listener, List<Integer> selectedStations) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        mStations = new ArrayList<>(selectedStations);
        mStationListener = listener;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial page still shows; for example, 8 stations give ceil(8 / 6.0) = 2
        // pages.
        return Model.getInstance().getTimerCount() > 0 ? (int) Math.ceil(Model.getInstance().getActiveTimer().getStationCount() / 6.0) : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();

        final CellLayout view = (CellLayout) LayoutInflater.from(context).inflate(R.layout.view_onboarding_zone_setup_picker, container, false);
        int textColor = ContextCompat.getColor(context, R.color.text_white);
        int backgroundColor = ContextCompat.getColor(context, R.color.orange);
        int textSize = (int) context.getResources().getDimension(R.dimen.text_cell);
        final int padding = (int) context.getResources().getDimension(R.dimen.button_padding_large);
        int numZones = 0;

        try {
            // For 8 stations, page 0 gets 8 and is clamped to 6 below, while page 1 gets 2. If
            // reading the timer throws, numZones stays 0 and the page is empty.
            numZones = Model.getInstance().getActiveTimer().getStationCount() - (position * 6);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Each page shows at most six stations
        if (numZones > 6) {
            numZones = 6;
        }

        for (int i = 0; i < numZones; i++) {

            // Numbers are 1-based across pages: page 1, i = 0 gives station 7.
            final int station = (position * 6) + (i + 1);

            final CellView cell = new CellView(container.getContext());
            cell.setBorderColor(textColor);
            cell.setContentColor(textColor);
            cell.setCanToggleState(true);
            cell.setActiveContentColor(textColor);
            cell.setContentText("" + station);
            cell.setActiveBackgroundColor(backgroundColor);
            cell.setContentTextSizeAsPX(textSize);
            cell.setPadding(padding, padding, padding, padding);

            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!mStations.contains(station)) {
                        // Keep the selection sorted by station number
                        for (int i = 0; i < mStations.size(); i++) {
                            // Inserts before the first larger number; for example, adding 3 to [2,
                            // 5] gives [2, 3, 5], and a number larger than all falls through to
                            // the append.
                            if (station < mStations.get(i)) {
                                mStations.add(i, station);
                                return;
                            }
                        }
                        mStations.add(station);
                    } else {
                        // Integer.valueOf makes this call remove(Object), matching the value
                        // rather than treating station as an index.
                        mStations.remove(Integer.valueOf(station));
                    }
                    if(mStationListener != null) {
                        mStationListener.onStationCountChanged(mStations.isEmpty());
                    }
                }
            });

            // Restores the active state for stations selected before this page was last created.
            if(mStations.contains(station)) {
                cell.setCellState(CellView.CellViewState.ACTIVE);
            }

            view.addView(cell);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Removes the page view that instantiateItem added.
        container.removeView((View) object);
    }

    public String getSelectedStations() {
        // Requires at least one selected station, since get(0) throws on an empty list; [2, 5]
        // yields "{2, 5}".
        String string = "{" + String.valueOf(mStations.get(0));

        for (int i = 1; i < mStations.size(); i++) { // Already done the first one
            string = string + ", " + String.valueOf(mStations.get(i));
        }

        string += "}";

        return string;
    }

    public List<Integer> getStations() {
        // Returns the live list, so changes made by the caller alter the adapter's selection.
        return mStations;
    }
}
