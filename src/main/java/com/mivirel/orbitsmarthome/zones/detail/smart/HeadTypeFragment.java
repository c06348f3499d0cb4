/*
 * Lets the user pick a sprinkler head type for one zone of the active timer from three cells,
 * highlighting the chosen cell in orange and writing the matching type string into the zone at
 * once. The zone is looked up in onCreate from the station argument, and the cells and the initial
 * highlight are set up only when that lookup succeeded. mSelectedHeadType remembers the current
 * index so the previous cell can be cleared before a new one is highlighted. Indexes, view ids and
 * stored strings are converted by three switch helpers, and only spray, rotor and drip convert in
 * all three directions.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart;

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
import com.mivirel.orbitsmarthome.shared.views.CellView;

public class HeadTypeFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_ZONE_STATION = "zone station";

    /**
     * Index codes; mixed and the unnamed indexes 2 and 3 have strings in headTypeIndexToString but
     * no cell and no reverse mapping.
     */
    private static final int HEAD_TYPE_SPRAY = 0;
    private static final int HEAD_TYPE_ROTOR = 1;
    private static final int HEAD_TYPE_DRIP = 4;
    private static final int HEAD_TYPE_MIXED = 5;

    /**
     * -1 means no cell is highlighted yet; selectView replaces it with a real index.
     */
    private int mSelectedHeadType = -1;
    private Zone mZone;

    public static HeadTypeFragment newInstance(int station) {
        HeadTypeFragment fragment = new HeadTypeFragment();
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
                // A failed lookup is only logged and leaves mZone null, so only the toolbar title
                // and navigation are set up.
                mZone = Model.getInstance().getActiveTimer().getZone(station);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_head_type, container, false);
        Toolbar headTypeToolbar = (Toolbar) rootView.findViewById(R.id.head_type_toolbar);
        headTypeToolbar.setNavigationOnClickListener(this);
        headTypeToolbar.setTitle(R.string.zone_head_type);

        if (mZone != null) {
            headTypeToolbar.setSubtitle(mZone.getName());
            TextView textView = (TextView) rootView.findViewById(R.id.head_type_header_question);
            textView.setText(String.format(getString(R.string.zone_head_type_header_question), String.format(getString(R.string.zone_detail_info), mZone.getStation())));
            CellView headTypeSpray = (CellView) rootView.findViewById(R.id.head_type_cell_view_spray);
            headTypeSpray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, HEAD_TYPE_SPRAY);
                }
            });

            CellView headTypeRotor = (CellView) rootView.findViewById(R.id.head_type_cell_view_rotor);
            headTypeRotor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, HEAD_TYPE_ROTOR);
                }
            });

            CellView headTypeDrip = (CellView) rootView.findViewById(R.id.head_type_cell_view_drip);
            headTypeDrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view, HEAD_TYPE_DRIP);
                }
            });

            // A null or unrecognised stored type maps to null and leaves every cell unhighlighted.
            Integer prevSelectedHeadType = headTypeStringToIndex(mZone.getSprinklerType());

            if (prevSelectedHeadType != null) {
                int id = headTypeIndexToId(prevSelectedHeadType);

                if (id != 0) {
                    View headTypeView = rootView.findViewById(id);
                    // Restoring the highlight goes through selectView, so the same type string is
                    // also written back to the zone.
                    selectView(headTypeView, prevSelectedHeadType);
                }
            }
        }
        return rootView;
    }

    /**
     * The old cell is cleared using the old index before mSelectedHeadType is overwritten;
     * reversing these steps would clear the new cell instead.
     */
    private void selectView(View view, int headTypeIndex) {
        unhighlightLastCellView();

        mSelectedHeadType = headTypeIndex;
        mZone.setSprinklerType(headTypeIndexToString(headTypeIndex));
        CellView thisView = (CellView) view;
        thisView.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange));
    }

    private void unhighlightLastCellView() {
        int lastSelectedHeadType = mSelectedHeadType;

        // During onCreateView getView() is still null, so nothing is cleared on the initial
        // restore.
        if (mSelectedHeadType != -1) {
            View containingView = getView();

            if (containingView != null) {
                int id = headTypeIndexToId(lastSelectedHeadType);

                if (id != 0) {
                    CellView lastSelected = (CellView) containingView.findViewById(id);
                    lastSelected.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                }
            }
        }
    }

    /**
     * Returns 0 for null and for any index without a cell; callers treat 0 as no cell to touch.
     */
    private int headTypeIndexToId(Integer headTypeIndex) {
        if (headTypeIndex != null) {
            switch (headTypeIndex) {
                case HEAD_TYPE_SPRAY:
                    return R.id.head_type_cell_view_spray;
                case HEAD_TYPE_ROTOR:
                    return R.id.head_type_cell_view_rotor;
                case HEAD_TYPE_DRIP:
                    return R.id.head_type_cell_view_drip;
            }
        }
        return 0;
    }

    /**
     * Covers indexes 0 to 5; any other value or null gives null.
     */
    private String headTypeIndexToString(Integer headTypeIndex) {
        if (headTypeIndex != null) {
            switch (headTypeIndex) {
                case HEAD_TYPE_SPRAY:
                    return "spray";
                case HEAD_TYPE_ROTOR:
                    return "rotor";
                case 2:
                    return "rotory";
                case 3:
                    return "impact";
                case HEAD_TYPE_DRIP:
                    return "drip";
                case HEAD_TYPE_MIXED:
                    return "mixed";
            }
        }
        return null;
    }

    /**
     * Only three strings are recognised; anything else, including the other strings
     * headTypeIndexToString can produce, gives null.
     */
    private Integer headTypeStringToIndex(String headTypeString) {
        if (headTypeString != null) {
            switch (headTypeString) {
                case "spray":
                    return HEAD_TYPE_SPRAY;
                case "rotor":
                    return HEAD_TYPE_ROTOR;
                case "drip":
                    return HEAD_TYPE_DRIP;
            }
        }
        return null;
    }

    /**
     * Toolbar navigation listener; it acts like the back button.
     */
    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }
}
