/*
 * Lets the user pick the plant type of one zone of the active timer from six cells, highlighting
 * the chosen cell in orange and writing the matching landscape string into the zone at once. The
 * zone is looked up in onCreate from the station argument, and the cells, initial highlight and
 * help cell are wired only when that lookup succeeded. mSelectedPlantType remembers the current
 * index so the previous cell can be cleared first. Index, view id and stored string are converted
 * by three switch helpers covering the same six types, so every selection round-trips. The help
 * cell stacks a help page over fragment_frame that the back button removes.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.OrbitHelpFragment;
import com.mivirel.orbitsmarthome.shared.views.CellView;

public class PlantFragment extends Fragment implements View.OnClickListener {
    /**
     * Key for the station number in the arguments bundle, shared by newInstance and onCreate.
     */
    private static final String ARG_ZONE_STATION = "zone station";

    private static final int PLANT_TYPE_COOL = 0;
    private static final int PLANT_TYPE_WARM = 1;
    private static final int PLANT_TYPE_ANNUAL = 2;
    private static final int PLANT_TYPE_TREES = 3;
    private static final int PLANT_TYPE_SHRUBS = 4;
    private static final int PLANT_TYPE_DESERT = 5;

    /**
     * Null until the first selection, meaning no cell is highlighted yet.
     */
    private Integer mSelectedPlantType;
    private Zone mZone;

    public static PlantFragment newInstance(int station) {
        PlantFragment fragment = new PlantFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ZONE_STATION, station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            int station = args.getInt(ARG_ZONE_STATION);
            try {
                // A failed lookup is only logged and leaves mZone null, so onCreateView sets up
                // just the toolbar.
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plant, container, false);
        Toolbar plantToolbar = (Toolbar) rootView.findViewById(R.id.plant_toolbar);
        plantToolbar.setTitle(R.string.zone_plant_type);
        plantToolbar.setNavigationOnClickListener(this);

        if (mZone != null) {
            plantToolbar.setSubtitle(mZone.getName());
            TextView textView = (TextView) rootView.findViewById(R.id.plant_type_header_question);
            textView.setText(String.format(getString(R.string.zone_plant_type_header_question), String.format(getString(R.string.zone_detail_info), mZone.getStation())));
            CellView plantTypeCool = (CellView) rootView.findViewById(R.id.plant_type_cell_view_cool_season_turf);
            plantTypeCool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_COOL);
                }
            });
            CellView plantTypeWarm = (CellView) rootView.findViewById(R.id.plant_type_cell_view_warm_season_turf);
            plantTypeWarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_WARM);
                }
            });
            CellView plantTypeAnnual = (CellView) rootView.findViewById(R.id.plant_type_cell_view_annual_flowers);
            plantTypeAnnual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_ANNUAL);
                }
            });
            CellView plantTypeTrees = (CellView) rootView.findViewById(R.id.plant_type_cell_view_trees);
            plantTypeTrees.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_TREES);
                }
            });
            CellView plantTypeShrubs = (CellView) rootView.findViewById(R.id.plant_type_cell_view_shrubs_perennials);
            plantTypeShrubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_SHRUBS);
                }
            });
            CellView plantTypeOther = (CellView) rootView.findViewById(R.id.plant_type_cell_view_desert_plants);
            plantTypeOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, PLANT_TYPE_DESERT);
                }
            });

            // Restores the saved choice, e.g. a stored "trees" gives index 3, then the trees cell
            // id, which selectView highlights while writing "trees" back to the zone.
            Integer plantTypeIndex = plantStringToIndex(mZone.getLandscapeType());

            if (plantTypeIndex != null) {
                // plantIndexToId cannot return null here because plantStringToIndex only yields
                // the six indexes it maps.
                selectView(rootView.findViewById(plantIndexToId(plantTypeIndex)), plantTypeIndex);
            }

            // The help cell shares onClick with the toolbar navigation; onClick tells them apart
            // by view id.
            rootView.findViewById(R.id.plant_cell_help).setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * The previous cell is cleared with the old index before mSelectedPlantType is overwritten, so
     * the new cell keeps its highlight.
     */
    private void selectView(View view, int index) {
        unselectLastView();
        mSelectedPlantType = index;
        mZone.setLandscapeType(plantIndexToString(index));
        CellView thisView = (CellView) view;
        thisView.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange));
    }

    private void unselectLastView() {
        Integer lastSelectedIndex = mSelectedPlantType;

        // Unhighlight the selected background
        if (lastSelectedIndex != null) {
            // During onCreateView getView() is still null, so the initial restore clears nothing.
            View containerView = getView();

            if (containerView != null) {
                CellView oldView = (CellView) containerView.findViewById(plantIndexToId(lastSelectedIndex));
                oldView.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            }
        }
    }

    /**
     * Returns an Integer so an unknown index can yield null; the inner switch covers the same six
     * values as plantStringToIndex.
     */
    private Integer plantIndexToId(Integer index) {
        if (index != null) {
            switch (index) {
                case PLANT_TYPE_COOL:
                    return R.id.plant_type_cell_view_cool_season_turf;
                case PLANT_TYPE_WARM:
                    return R.id.plant_type_cell_view_warm_season_turf;
                case PLANT_TYPE_ANNUAL:
                    return R.id.plant_type_cell_view_annual_flowers;
                case PLANT_TYPE_TREES:
                    return R.id.plant_type_cell_view_trees;
                case PLANT_TYPE_SHRUBS:
                    return R.id.plant_type_cell_view_shrubs_perennials;
                case PLANT_TYPE_DESERT:
                    return R.id.plant_type_cell_view_desert_plants;
            }
        }
        return null;
    }

    /**
     * Any unrecognised or null landscape string gives null, which leaves all cells unhighlighted.
     */
    private Integer plantStringToIndex(String plantString) {
        if (plantString != null) {
            switch (plantString) {
                case "cool_season_turf":
                    return PLANT_TYPE_COOL;
                case "warm_season_turf":
                    return PLANT_TYPE_WARM;
                case "annual_flowers":
                    return PLANT_TYPE_ANNUAL;
                case "trees":
                    return PLANT_TYPE_TREES;
                case "shrubs_perennials":
                    return PLANT_TYPE_SHRUBS;
                case "desert_plants":
                    return PLANT_TYPE_DESERT;
            }
        }
        return null;
    }

    /**
     * The literal cases equal the PLANT_TYPE values, making this the exact inverse of
     * plantStringToIndex.
     */
    private String plantIndexToString(Integer index) {
        if (index != null) {
            switch (index) {
                case 0:
                    return "cool_season_turf";
                case 1:
                    return "warm_season_turf";
                case 2:
                    return "annual_flowers";
                case 3:
                    return "trees";
                case 4:
                    return "shrubs_perennials";
                case 5:
                    return "desert_plants";
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();

        // Clicks arriving after the fragment is detached or its activity destroyed are ignored.
        if (!isDetached() && activity != null && !activity.isDestroyed()) {
            switch (v.getId()) {
                case R.id.plant_cell_help:
                    // The help page is added rather than replacing this fragment, so this screen
                    // stays underneath; the four animations cover enter, exit and both back-stack
                    // transitions.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    ft.add(R.id.fragment_frame, OrbitHelpFragment.newInstance("http://help.example/plant-types/"), "plant_help");
                    // The back-stack entry makes the back button remove the help page and return
                    // here.
                    ft.addToBackStack("plant_help");
                    ft.commit();
                    break;
                default:
                    // Any other view, in practice the toolbar navigation icon, acts like the back
                    // button.
                    activity.onBackPressed();
            }
        }
    }
}
