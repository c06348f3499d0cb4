/*
 * Lets the user pick a soil type for one zone of the active timer, found by the station number
 * passed as a fragment argument. onCreate looks up the zone; onCreateView fills the toolbar and
 * header, wires six cells to selectView with indices 0 to 5, and re-highlights the zone's stored
 * soil type. Three switch tables convert between cell index, view id and the zone's soil string,
 * so they must stay aligned. Help taps and toolbar navigation share the fragment's own onClick.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class SoilFragment extends Fragment implements View.OnClickListener {
	@Nullable
	private Zone mZone;

	/**
	 * Index 0 to 5 of the highlighted cell, or null before any selection; unhighlightLastCellView
	 * reads it to find the cell to reset.
	 */
	@Nullable
	private Integer mSelectedSoilType;

	/**
	 * The station goes under the "zone station" key, which onCreate reads back.
	 */
	public static SoilFragment newInstance(int station) {
		SoilFragment fragment = new SoilFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("zone station", station);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			int station = args.getInt("zone station");

			// A failed lookup is only logged and leaves mZone null, so onCreateView then sets up
			// the toolbar but wires no cells.
			try {
				mZone = Model.getInstance().getActiveTimer().getZone(station);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_soil, container, false);

		Toolbar toolbar = root.findViewById(R.id.soil_toolbar);
		toolbar.setTitle(R.string.zone_soil_type);
		toolbar.setNavigationOnClickListener(this);

		if (mZone != null) {
			toolbar.setSubtitle(mZone.getName());

			TextView textView = root.findViewById(R.id.soil_header_question);
			// The station number is first formatted into the zone detail string, and that result
			// is then placed into the header question.
			textView.setText(String.format(
					getString(R.string.zone_soil_header_question),
					String.format(getString(R.string.zone_detail_info), mZone.getStation())
			));

			CellView soilTypeClay = root.findViewById(R.id.soil_cell_view_clay);
			soilTypeClay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 0);
				}
			});

			CellView soilTypeClayLoam = root.findViewById(R.id.soil_cell_view_clay_loam);
			soilTypeClayLoam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 1);
				}
			});

			CellView soilTypeLoam = root.findViewById(R.id.soil_cell_view_loam);
			soilTypeLoam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 2);
				}
			});

			CellView soilTypeSandyLoam = root.findViewById(R.id.soil_cell_view_sandy_loam);
			soilTypeSandyLoam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 3);
				}
			});

			CellView soilTypeSand = root.findViewById(R.id.soil_cell_view_sand);
			soilTypeSand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 4);
				}
			});

			CellView soilTypeUnknown = root.findViewById(R.id.soil_cell_view_unknown);
			soilTypeUnknown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectView(v, 5);
				}
			});

			// A stored string maps back to an index and cell id, e.g. "sandy_loam" gives 3 and the
			// sandy loam cell; a null or unknown string gives null, and no cell is highlighted.
			Integer prevSelectedSoilType = soilStringToIndex(mZone.getSoilType());
			if (prevSelectedSoilType != null) {
				selectView(root.findViewById(soilIndexToId(prevSelectedSoilType)), prevSelectedSoilType);
			}

			root.findViewById(R.id.soil_cell_help).setOnClickListener(this);
		}

		return root;
	}

	/**
	 * Clears the old highlight before recording the new index, because unhighlightLastCellView
	 * reads mSelectedSoilType. It also writes the soil string to the zone at once, so each tap
	 * updates the model.
	 */
	private void selectView(View v, int soilTypeIndex) {
		unhighlightLastCellView();

		mSelectedSoilType = soilTypeIndex;
		mZone.setSoilType(soilIndexToString(soilTypeIndex));

		CellView thisView = (CellView) v;

		thisView.setContentDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check_mark_large));
		thisView.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange));
	}

	/**
	 * Returns null for a null index or any value outside 0 to 5.
	 */
	@Nullable
	private Integer soilIndexToId(@Nullable Integer index) {
		Integer id = null;
		if (index != null) {
			switch (index) {
				case 0: id = R.id.soil_cell_view_clay;        break;
				case 1: id = R.id.soil_cell_view_clay_loam;   break;
				case 2: id = R.id.soil_cell_view_loam;        break;
				case 3: id = R.id.soil_cell_view_sandy_loam;  break;
				case 4: id = R.id.soil_cell_view_sand;        break;
				case 5: id = R.id.soil_cell_view_unknown;     break;
			}
		}
		return id;
	}

	/**
	 * The stored strings do not always match the view names: index 4 is "sandy" while its cell is
	 * the sand cell, and 5 is "other".
	 */
	@Nullable
	private String soilIndexToString(@Nullable Integer index) {
		String soilType = null;
		if (index != null) {
			switch (index) {
				case 0: soilType = "clay";        break;
				case 1: soilType = "clay_loam";   break;
				case 2: soilType = "loam";        break;
				case 3: soilType = "sandy_loam";  break;
				case 4: soilType = "sandy";       break;
				case 5: soilType = "other";       break;
			}
		}
		return soilType;
	}

	/**
	 * Inverse of soilIndexToString; both switches must list the same strings at the same indices
	 * for a saved type to round-trip.
	 */
	@Nullable
	private Integer soilStringToIndex(@Nullable String soilType) {
		Integer index = null;
		if (soilType != null) {
			switch (soilType) {
				case "clay":       index = 0;  break;
				case "clay_loam":  index = 1;  break;
				case "loam":       index = 2;  break;
				case "sandy_loam": index = 3;  break;
				case "sandy":      index = 4;  break;
				case "other":      index = 5;  break;
			}
		}
		return index;
	}

	/**
	 * Does nothing when no index is stored yet, as during the restore in onCreateView, or when the
	 * fragment has no view.
	 */
	private void unhighlightLastCellView() {
		Integer oldSelectedIndex = soilIndexToId(mSelectedSoilType);
		if (oldSelectedIndex != null) {
			View containingView = getView();
			if (containingView != null) {
				CellView oldSoilType = containingView.findViewById(soilIndexToId(mSelectedSoilType));
				// Removes the check mark and restores the translucent background, undoing what
				// selectView applies.
				oldSoilType.setContentDrawable(null);
				oldSoilType.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_black_background));
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.soil_cell_help:
				Activity activity = getActivity();
				// The help transaction is only built while the fragment is attached and its
				// activity is not destroyed.
				if (!this.isDetached() && activity != null && !activity.isDestroyed()) {
					FragmentManager manager = getFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.setCustomAnimations(
							R.anim.slide_in_bottom,
							R.anim.slide_out_bottom,
							R.anim.slide_in_bottom,
							R.anim.slide_out_bottom
					);

					// The help page is added on top of the frame rather than replacing it, and its
					// back stack entry lets the back button remove it with the reverse slide.
					ft.add(R.id.fragment_frame, OrbitHelpFragment.newInstance("http://help.example/soil-types/"), "soil_help");
					ft.addToBackStack("soil_help");

					ft.commit();
				}
				break;
			// Any other click, here only the toolbar navigation icon, acts as the back button.
			default:
				getActivity().onBackPressed();
				break;
		}
	}
}
