/*
 * Shows one page of up to six zone cells from the active timer, starting at the list index given
 * in its arguments, and reports taps to the host activity through OnZoneSelectedListener. While
 * running, every cell is drawn disabled; otherwise only cells of zones listed as used are
 * disabled. Smart zones also show a smart sub-cell while a program is being added. The fragment
 * stays registered on the default EventBus from onCreate to onDestroy so a RemoteZoneDeleteEvent
 * can make a removed zone's cell selectable again. The pager adapter calls resetCells,
 * setIsRunning and ignoreRestoreState on live pages.
 */
package com.mivirel.orbitsmarthome.remote;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.CellLayout;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RemoteZoneFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read in onCreate, onCreateView and the reset
     * methods.
     */
    private static final String ARG_USED_ZONES = "used_zones";
    private static final String ARG_IS_RUNNING = "is_running";
    private static final String ARG_IS_ADDING_PROGRAM = "is_adding_program";
    private static final String ARG_START_NUMBER = "start_number";

    private OnZoneSelectedListener mZoneSelectedListener;
    private int[] mUsedZones;
    /**
     * Set by ignoreRestoreState before the view is built. onCreateView then tells each cell to
     * skip restoring saved state, and clears the flag when it reaches the end of the method.
     */
    private boolean mIgnoreRestore = false;
    private boolean mIsRunning = false;
    private boolean mIsAddingProgram = false;

    public interface OnZoneSelectedListener {
        void onZoneSelected(int zone);
    }

    /**
     * usedZones holds station numbers, not list indices. When it is null it is left out of the
     * arguments, and no cell is disabled for being used.
     */
    public static RemoteZoneFragment newInstance(int startNumber, int[] usedZones, boolean isRunning, boolean isAddingProgram) {
        RemoteZoneFragment remoteZoneFragment = new RemoteZoneFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_RUNNING, isRunning);
        args.putBoolean(ARG_IS_ADDING_PROGRAM, isAddingProgram);
        args.putInt(ARG_START_NUMBER, startNumber);
        if(usedZones != null) {
            args.putIntArray(ARG_USED_ZONES, usedZones);
        }
        remoteZoneFragment.setArguments(args);
        return remoteZoneFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so delete events can still arrive after the view is
        // gone; onEvent checks getView for that case.
        EventBus.getDefault().register(this);
        if(getArguments() != null) {
            mUsedZones = getArguments().getIntArray(ARG_USED_ZONES);
            mIsRunning = getArguments().getBoolean(ARG_IS_RUNNING);
            mIsAddingProgram = getArguments().getBoolean(ARG_IS_ADDING_PROGRAM);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zone_grid, container, false);
        Bundle args = getArguments();
        if(args != null && Model.getInstance().getTimerCount() > 0) {
            // startNumber is an index into the timer's zone list. The pager passes page times six,
            // so page 1 shows indices 6 to 11.
            int startNumber = args.getInt(ARG_START_NUMBER, 1);
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();
            for(int i = 0; i < 6; i++) {
                // Stops at the end of the zone list: with 8 zones, page 1 shows indices 6 and 7
                // and returns on the third pass.
                if(zones.size() > (startNumber + i)) {
                    Zone zone = zones.get(startNumber + i);
                    View parent = inflater.inflate(R.layout.view_remote_zone_cell, (ViewGroup)view, false);
                    CellView cellView = (CellView)parent.findViewById(R.id.view_holder_cell);
                    // The cell id and its content text both carry the station number; onClick
                    // parses the text back to report the station.
                    cellView.setId(zone.getStation());
                    cellView.setLabelText(zone.getName());
                    cellView.setContentText("" + zone.getStation());
                    cellView.setOnClickListener(this);
                    cellView.setContentTextSizeAsPX(getResources().getDimension(R.dimen.text_cell));
                    if(mIgnoreRestore) {
                        cellView.ignoreRestoreState();
                    }
                    // While running, every cell and its smart sub-cell are disabled; otherwise
                    // only those whose station appears in mUsedZones.
                    if(mIsRunning) {
                        cellView.setCellState(CellView.CellViewState.DISABLED);
                        CellView smartCellView = (CellView) parent.findViewById(R.id.view_holder_cell_smart);
                        smartCellView.setCellState(CellView.CellViewState.DISABLED);
                    } else {
                        if(mUsedZones != null) {
                            for(int usedZone : mUsedZones) {
                                if(zone.getStation() == usedZone) {
                                    cellView.setCellState(CellView.CellViewState.DISABLED);
                                    CellView smartCellView = (CellView) parent.findViewById(R.id.view_holder_cell_smart);
                                    smartCellView.setCellState(CellView.CellViewState.DISABLED);
                                }
                            }
                        }
                    }
                    // The smart container keeps its inflated visibility unless the zone is smart
                    // and a program is being added.
                    if(zone.isSmart() && mIsAddingProgram) {
                        View smartContainer = parent.findViewById(R.id.view_holder_cell_smart_container);
                        smartContainer.setVisibility(View.VISIBLE);
                    }
                    ((CellLayout)view).addView(parent);
                } else {
                    return view;
                }
            }
        }
        mIgnoreRestore = false;
        return view;
    }

    @Override
    public void onClick(View view) {
        // A tapped cell is disabled together with the smart sub-cell in the same inflated parent,
        // so a zone can be picked only once until a reset. Its station number is then sent to the
        // listener.
        if(view instanceof CellView) {
            // Disable the cell in each layout being displayed
            CellView cell = (CellView)view;
            cell.setCellState(CellView.CellViewState.DISABLED);
            ViewGroup parent = (ViewGroup)view.getParent();
            if(parent != null) {
                CellView cellView = (CellView) parent.findViewById(R.id.view_holder_cell_smart);
                cellView.setCellState(CellView.CellViewState.DISABLED);
            }
            int zonePosition = Integer.parseInt(cell.getContentText());
            // mZoneSelectedListener is set in onAttach and cleared in onDetach, so it is present
            // only while the fragment is attached.
            mZoneSelectedListener.onZoneSelected(zonePosition);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast itself is the check: a context that does not implement the listener raises a
        // ClassCastException naming that context.
        try {
            mZoneSelectedListener = (OnZoneSelectedListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnZoneSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mZoneSelectedListener = null;
    }

    /**
     * EventBus calls this for each RemoteZoneDeleteEvent posted by the lineup adapter. Only the
     * page whose index range holds that station changes anything.
     */
    public void onEvent(RemoteZoneDeleteEvent zoneDeleteEvent) {
        View pagerItem = getView();
        Bundle args = getArguments();
        if(pagerItem != null && args != null && Model.getInstance().getTimerCount() > 0) {
            ViewGroup viewGroup = (ViewGroup)pagerItem;
            int startNumber = args.getInt(ARG_START_NUMBER, 0);
            int zoneToDelete = zoneDeleteEvent.getZoneStation();
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();
            int stationsSize = zones.size();
            // Scans only this page's slice of the zone list, from startNumber through at most six
            // entries.
            for (int i = startNumber; i < stationsSize && i < startNumber + 6; i++) {
                Zone z = zones.get(i);
                if(z.getStation() == zoneToDelete) {
                    // Child i % 6 is the inflated parent of that zone's cell, because children
                    // were added in list order starting from a multiple of six. With startNumber
                    // 6, index 8 is child 2. The parent's first child is taken as the main
                    // CellView.
                    ViewGroup targetViewGroup = (ViewGroup)viewGroup.getChildAt(i % 6);
                    CellView cellView = (CellView)targetViewGroup.getChildAt(0);
                    // The removed zone's main and smart cells go back to INACTIVE so the zone can
                    // be chosen again.
                    cellView.setCellState(CellView.CellViewState.INACTIVE);
                    CellView smartCellView = (CellView)targetViewGroup.findViewById(R.id.view_holder_cell_smart);
                    smartCellView.setCellState(CellView.CellViewState.INACTIVE);
                    break;
                }
            }
        }
    }

    /**
     * Puts each cell on the page back to its base state: DISABLED while running, INACTIVE
     * otherwise. The null checks skip slots that have no inflated cell.
     */
    public void resetCells() {
        View pagerItem = getView();
        Bundle args = getArguments();
        if(pagerItem != null && args != null && Model.getInstance().getTimerCount() > 0) {
            ViewGroup viewGroup = (ViewGroup) pagerItem;
            int startNumber = args.getInt(ARG_START_NUMBER, 0);
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();
            int stationsSize = zones.size();
            for (int i = startNumber; i < stationsSize && i <= startNumber + 6; i++) {
                ViewGroup targetViewGroup = (ViewGroup) viewGroup.getChildAt(i % 6);
                if(targetViewGroup != null) {
                    CellView cellView = (CellView) targetViewGroup.getChildAt(0);
                    if (cellView != null) {
                        if(mIsRunning) {
                            cellView.setCellState(CellView.CellViewState.DISABLED);
                            CellView smartCellView = (CellView) targetViewGroup.findViewById(R.id.view_holder_cell_smart);
                            smartCellView.setCellState(CellView.CellViewState.DISABLED);
                        } else {
                            cellView.setCellState(CellView.CellViewState.INACTIVE);
                            CellView smartCellView = (CellView) targetViewGroup.findViewById(R.id.view_holder_cell_smart);
                            smartCellView.setCellState(CellView.CellViewState.INACTIVE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs the same reset as resetCells(). When not running, cells whose station appears in
     * exceptions keep their current state; a null array preserves none.
     */
    public void resetCells(int[] exceptions) {
        View pagerItem = getView();
        Bundle args = getArguments();
        if(pagerItem != null && args != null && Model.getInstance().getTimerCount() > 0) {
            ViewGroup viewGroup = (ViewGroup) pagerItem;
            int startNumber = args.getInt(ARG_START_NUMBER, 0);
            List<Zone> zones = Model.getInstance().getActiveTimer().getZones();
            int stationsSize = zones.size();
            for (int i = startNumber; i < stationsSize && i < startNumber + 6; i++) {
                boolean preserveCell = false;
                if(exceptions != null) {
                    for (int exception : exceptions) {
                        if (zones.get(i).getStation() == exception) {
                            preserveCell = true;
                            break;
                        }
                    }
                }
                ViewGroup targetViewGroup = (ViewGroup) viewGroup.getChildAt(i % 6);
                if(targetViewGroup != null) {
                    CellView cellView = (CellView) targetViewGroup.getChildAt(0);
                    if (cellView != null) {
                        if(mIsRunning) {
                            cellView.setCellState(CellView.CellViewState.DISABLED);
                            CellView smartCellView = (CellView) targetViewGroup.findViewById(R.id.view_holder_cell_smart);
                            smartCellView.setCellState(CellView.CellViewState.DISABLED);
                        } else {
                            if(!preserveCell) {
                                cellView.setCellState(CellView.CellViewState.INACTIVE);
                                CellView smartCellView = (CellView) targetViewGroup.findViewById(R.id.view_holder_cell_smart);
                                smartCellView.setCellState(CellView.CellViewState.INACTIVE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only stores the flag; it takes effect at the next onCreateView or resetCells call.
     */
    public void setIsRunning(boolean running) {
        mIsRunning = running;
    }

    /**
     * Must be called before onCreateView for the flag to reach the cells.
     */
    public void ignoreRestoreState() {
        mIgnoreRestore = true;
    }
}
