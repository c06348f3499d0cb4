/*
 * Runs the remote screen for the active timer, which is used either to start and stop manual
 * watering of zones or, when a program id argument is present, to pick zones and durations for a
 * program. onCreateView builds the toolbar, a bottom button bar, a pager of zones and a lineup
 * list, all seeded from getProgramZoneDurations. The host activity supplies the duration picker
 * and calls back into zoneAdded, zoneAddedAndStarted, zoneCanceled and zoneSelected. Bottom bar
 * presses go through onButtonClicked to the Model. Starting watering shows a progress dialog held
 * in mProgressDialog, which either onWateringEvent or a 15 second timeout clears, and this
 * fragment listens on EventBus and Model between onCreate and onDestroy.
 */
package com.mivirel.orbitsmarthome.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.dialogs.TimeSliderDialogFragment;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class RemoteFragment extends Fragment
		implements
			View.OnClickListener,
			Toolbar.OnMenuItemClickListener,
			RemoteBottomBar.OnButtonClickedListener,
			Model.WateringEventWatcher {


	private static final String REMOTE_PROGRAM_PICKER_DIALOG = "remote program picker";
	private static final String PROGRAM_ID = "program index";

	/**
	 * Non-null only while a manual start is waiting for confirmation; onWateringEvent and the
	 * timeout runnable each set it to null, so whichever runs second finds nothing left to do.
	 */
	private WeakReference<ProgressDialog> mProgressDialog = null;

	public interface OnSaveToProgramClickedListener
	{
		public void onSaveToProgramClicked(List<ZoneDurationItem> programZones);
	}

	/**
	 * Both listeners are set from the host in onAttach and nulled in onDetach, so callers must
	 * allow for null after detach.
	 */
	private TimeSliderDialogFragment.OnShowDurationPickerListener mShowDurationListener;
	private OnSaveToProgramClickedListener mSaveListener;

	public static RemoteFragment newInstance()
	{
		RemoteFragment fragment = new RemoteFragment();
		// an empty bundle means no program is being edited.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public static RemoteFragment newInstance(String programId)
	{
		RemoteFragment fragment = new RemoteFragment();
		// create a bundle to hold the argument for the program index.
		Bundle args = new Bundle();
		args.putString(PROGRAM_ID, programId);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// EventBus delivers to the onEvent methods below; both registrations are undone in
		// onDestroy, so they must stay paired.
		EventBus.getDefault().register(this);
		Model.getInstance().addWateringEventWatcher(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		Model.getInstance().removeWateringEventWatcher(this);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context != null) {
			try {
				// The duration picker listener is cast from getContext(), while the save listener
				// below is cast from getActivity(); a host implementing neither fails at attach
				// with a ClassCastException naming the missing interface.
				mShowDurationListener = (TimeSliderDialogFragment.OnShowDurationPickerListener) getContext();
			} catch (ClassCastException e) {
				throw new ClassCastException(getActivity().toString() + " must implement OnShowDurationPickerListener");
			}

			try {
				mSaveListener = (OnSaveToProgramClickedListener) getActivity();
			} catch (ClassCastException e) {
				throw new ClassCastException(getActivity().toString() + " must implement OnSaveToProgramClickedListener");
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ScreenActivityManager.getInstance().startScreen(this);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mShowDurationListener = null;
		mSaveListener = null;

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// determine if we are editing a program's zones.
		boolean addingProgram = getArguments().containsKey("program index");

		View rootView = inflater.inflate(R.layout.fragment_remote, container, false);

		// Set the toolbar title and close button.
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.remote_toolbar);
		// The literal "program index" above is the same key as PROGRAM_ID; in program mode no
		// close icon is set, unlike the plain remote.
		if(addingProgram){
			toolbar.setTitle(R.string.title_set_zones);
			toolbar.setLogo(R.drawable.header_timer_icon);
		}else{
			toolbar.setTitle(R.string.title_remote);
			toolbar.setLogo(R.drawable.header_remote_icon);
			toolbar.setNavigationIcon(R.drawable.cancel_x_small);
		}

		if (!addingProgram) {
			try {
				Timer timer = (Timer) Model.getInstance().getActiveTimer();

				// Checks program slots 0 to 2 of the active timer, and the program picker menu is
				// inflated once if any slot has an active program; any exception is printed and
				// leaves the menu out.
				for (int i = 0; i < 3; ++i) {
					if (timer.getActiveProgram(i) != null) {
						toolbar.inflateMenu(R.menu.menu_remote);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		toolbar.setOnMenuItemClickListener(this);

		toolbar.setNavigationOnClickListener(this);

		boolean isPlaying = false;
		try {
			// Program mode never shows as playing, even while the timer is manually watering.
			isPlaying = Model.getInstance().isTimerManuallyWatering() && !addingProgram;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		RemoteBottomBar bar = (RemoteBottomBar) rootView.findViewById(R.id.remote_tab_bar);
		bar.setCanPlay(!addingProgram);
		bar.setOnButtonClickedListener(this);
		bar.setIsPlaying(isPlaying);

		// The pager gets the station numbers of the same zones the lineup shows, in the same
		// order; the array is null when not manually watering in plain remote mode.
		RemoteZonePagerAdapter zoneTabPagerAdapter = new RemoteZonePagerAdapter(getChildFragmentManager(), getProgramZonesPositionArray(), isPlaying, addingProgram);

		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.remote_viewpager);
		viewPager.setAdapter(zoneTabPagerAdapter);
		viewPager.setCurrentItem(0);

		CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.remote_circle_indicator);
		indicator.setViewPager(viewPager);

		RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.remote_lineup_recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The second argument is true only for the plain remote.
		recycler.setAdapter(new RemoteZoneLineupAdapter(getProgramZoneDurations(), !addingProgram));

		// When there is nothing to show, or the plain remote finds station 0 or below, the lineup is
		// cleared and the bar is reset so no stale run shows as playing. Each call rebuilds the
		// list, and the timer cast runs even when no list was loaded.
		if (getProgramZoneDurations() == null || getProgramZoneDurations().size() <= 0 || (!addingProgram && ((Timer) Model.getInstance().getActiveTimer()).getTimerStatus().getCurrentStation() <= 0)) {
			clearRunTimes((RemoteZoneLineupAdapter)recycler.getAdapter());
		}
		return rootView;
	}


	@Override
	public void onClick(View v)
	{
		getActivity().onBackPressed(); // to kill the fragment
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean retVal = false;

		int id = item.getItemId();

		switch(id)
		{
			// The picker is a child fragment, so it is tied to this fragment's lifecycle;
			// returning true consumes the click.
			case R.id.action_remote_programs: {
				DialogFragment newFragment = RemoteProgramPickerDialogFragment.newInstance();

				newFragment.show(getChildFragmentManager(), REMOTE_PROGRAM_PICKER_DIALOG);
				retVal = true;
			}
			break;
		}

		return retVal;
	}


	/**
	 * Returns null unless the timer is manually watering. Otherwise it reads the current program's
	 * run times, or the Model's queued list when there is no program or no timer. It returns new
	 * items starting at the currently watering station. Example: stations 1, 2 and 3 with station
	 * 2 watering give 2 and 3. With station -1 or no timer, every zone is kept; a station not in
	 * the list keeps none, giving an empty list.
	 */
	private List<ZoneDurationItem> getCurrentProgramZoneDurations()
	{
		List<ZoneDurationItem> retList;

		if (!Model.getInstance().isTimerManuallyWatering()) {
			retList = null;
		} else {
			Timer timer = null;
			try {
				timer = (Timer) Model.getInstance().getActiveTimer();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Program program = null;
			if (timer != null) {
				program = timer.getCurrentProgram();
			}

			List<ZoneDurationItem> zones;

			if (program == null) {
				zones = Model.getInstance().getQueuedZoneList();
			} else {
				zones = program.getRunTimes();
			}


			if (zones == null) {
				retList = null;
			} else {
				retList = new ArrayList<>(zones.size());
				// don't show zones that have already run. To do this we find the currently watering Station
				// set skip true if the current station is -1 because then we are between zones.
				int watringStation = timer == null ? -1 : timer.getTimerStatus().getCurrentStation() ;
				boolean skip = watringStation == -1;
				// run times are scaled by the program's watering budget; zones from the
				// manual queue keep their run time.
				float origWorkingBudget = program == null ? 1.0f : (float)program.getWateringBudget(null) / 100.0f;

				for (int i = 0; i < zones.size(); ++i) {
					ZoneDurationItem runTime = zones.get(i);
					if(runTime.zone.getStation() == watringStation){
						skip = true;
					}
					if (skip) {
						retList.add(new ZoneDurationItem(new Zone(runTime.zone), (int)((float)runTime.duration *origWorkingBudget)));
					}
				}
			}
		}
		return retList;
	}

	/**
	 * With no arguments or no PROGRAM_ID key this shows the current run. In program mode it starts
	 * empty, takes the stored program's run times when the id is found, then lets a HomeActivity
	 * host's getProgramRunTimes replace them. The result is built from fresh ZoneDurationItem
	 * objects rather than returning the source list.
	 */
	private List<ZoneDurationItem> getProgramZoneDurations()
	{
		List<ZoneDurationItem>retList;
		if (getArguments() == null) {
			retList = getCurrentProgramZoneDurations();
		} else {
			String id = getArguments().getString(PROGRAM_ID, null);

			// if there is no "Program" argument passed then we want to show what is currently
			// watering
			if (!getArguments().containsKey(PROGRAM_ID)) {
				retList = getCurrentProgramZoneDurations();
			} else {
				List<ZoneDurationItem> zones = new ArrayList<>();
				// The timer count check guards the active timer cast; a null id leaves the list
				// empty unless the host replaces it.
				if (id != null && Model.getInstance().getTimerCount() > 0) {
					Program program = ((Timer) Model.getInstance().getActiveTimer()).getProgram(id);
					if (program != null) {
						zones = program.getRunTimes();
					}
				}

				// for creating a new program we have to find out what's on the home screen.
				Activity activity = getActivity();
				if (activity != null && activity instanceof HomeActivity) {
					zones = ((HomeActivity) activity).getProgramRunTimes();
				}
				retList = new ArrayList<>(zones.size());
				for (ZoneDurationItem zone : zones) {
					retList.add(new ZoneDurationItem(new Zone(zone.zone), zone.duration));
				}
			}
		}
		return retList;
	}

	/**
	 * Maps the current run's items to their station numbers in order; null when
	 * getCurrentProgramZoneDurations is null.
	 */
	private int[] getCurrentProgramZonesPositionArray()
	{
		int[] positionList;
		List<ZoneDurationItem> runTimes = getCurrentProgramZoneDurations();
		if (runTimes == null) {
			positionList = null;
		} else {
			positionList = new int[runTimes.size()];
			for (int i = 0; i < positionList.length; ++i) {
				positionList[i] = runTimes.get(i).zone.getStation();
			}
		}
		return positionList;
	}
	/**
	 * Same mapping as above but over getProgramZoneDurations, so it follows program mode.
	 */
	private int[] getProgramZonesPositionArray()
	{
		int[] positionList;
		List<ZoneDurationItem> zoneList = getProgramZoneDurations();

		if (zoneList == null) {
			positionList = null;
		} else {
			positionList = new int[zoneList.size()];
			for (int i = 0; i < positionList.length; ++i) {
				positionList[i] = zoneList.get(i).zone.getStation();
			}

		}
		return positionList;
	}

	/**
	 * Hands this up to method up to an activity.  This activity should create this duration picker in the correct
	 * context. Programs can't add zones.
	 * @param item   The zone that we are showing the position picker for.
	 */
	private void showDurationPickerDialog(ZoneDurationItem item)
	{
		// A null listener means the fragment is detached; the extra checks skip the call while the
		// host is finishing. The flag passed is true only for the plain remote.
		if (mShowDurationListener != null) {
			if (isDetached() || getActivity() == null || getActivity().isDestroyed())
			{
				return;
			}
			mShowDurationListener.onShowDurationPicker(item, !getArguments().containsKey("program index"));
		}
	}

	@Nullable
	private RemoteZonePagerAdapter getPagerAdapter()
	{
		// Returns null before the view exists or after it is destroyed, so every caller checks for
		// null.
		RemoteZonePagerAdapter adapter = null;
		if (getView() != null) {
			ViewPager pager = (ViewPager) getView().findViewById(R.id.remote_viewpager);
			adapter = (RemoteZonePagerAdapter) pager.getAdapter();
		}
		return adapter;
	}

	@Nullable
	public RemoteZoneLineupAdapter getLineupAdapter()
	{
		RemoteZoneLineupAdapter adapter = null;
		if (getView() != null) {
			RecyclerView recycler = (RecyclerView) getView().findViewById(R.id.remote_lineup_recycler);
			adapter = (RemoteZoneLineupAdapter) recycler.getAdapter();
		}
		return adapter;
	}


	/**
	 * A null zone or station -1 means every zone of the active timer: all are added with the given
	 * duration and watering starts directly. A single zone is added and then the bar's play button
	 * is pressed.
	 */
	public void zoneAddedAndStarted(ZoneDurationItem item)
	{
		if (item.zone == null || item.zone.getStation() == -1) {
			addAllActiveTimerZones(item.duration);

			playClicked();
		} else {
			zoneAdded(item);
			// we have just added a zone which means the zone list is not empty
			// click the play button to start watering.
			View root = this.getView();
			if (root != null) {
				RemoteBottomBar bottomBar = (RemoteBottomBar) root.findViewById(R.id.remote_tab_bar);
				if (bottomBar != null) {
					bottomBar.clickPlayButton();
				}
			}
		}
	}

	/**
	 * For the every-zone case the bar is reset to not playing before each timer zone is fed back
	 * through this method one by one; otherwise the lineup updates that one item.
	 */
	public void zoneAdded(ZoneDurationItem item)
	{
		if (item.zone == null || item.zone.getStation() == -1) {

			setBottomBarToPlaying(false);
			addAllActiveTimerZones(item.duration);
		} else {
			RemoteZoneLineupAdapter adapter = getLineupAdapter();
			if (adapter != null) {
				adapter.updateLineupItem(item, getArguments().containsKey(PROGRAM_ID));
			}
		}

	}
	/**
	 * Does nothing when there are no timers; after adding, the pager is marked running and its
	 * zones are cleared.
	 */
	private void addAllActiveTimerZones(int duration)
	{
		if (Model.getInstance().getTimerCount() > 0) {
			List<Zone> zones = Model.getInstance().getActiveTimer().getZones();

			for (int i = 0; i < zones.size(); ++i) {
				Zone zone = zones.get(i);
				zoneAdded(new ZoneDurationItem(zone, duration));
			}

			RemoteZonePagerAdapter pagerAdapter = getPagerAdapter();
			if (pagerAdapter != null) {
				pagerAdapter.setIsRunning(true);
				pagerAdapter.clearZones();
			}
		}
	}

	/**
	 * Cancelling every zone only resets the bar. For a single zone, a delete event is posted when
	 * the lineup lacks that station or there is no lineup, and this fragment's onEvent and any
	 * other subscriber receive it.
	 */
	public void zoneCanceled(ZoneDurationItem item)
	{
		if (item.zone == null || item.zone.getStation() == -1) {
			setBottomBarToPlaying(false);
		} else {
			RemoteZoneLineupAdapter adapter = getLineupAdapter();

			if(adapter == null || !adapter.containsZone(item.zone.getStation())) {
				EventBus.getDefault().post(new RemoteZoneDeleteEvent(item.zone.getStation()));
			}
		}
	}

	/**
	 * In program mode a smart zone first shows an over-watering warning: Cancel posts a delete
	 * event to undo the selection, while "add anyway" opens the picker. Every other path opens the
	 * picker directly. Each path starts with a default duration of 10.
	 */
	public void zoneSelected(final Zone zone)
	{
		if(getArguments().containsKey(PROGRAM_ID)){
			if(zone.isSmart()){
				Activity activity = getActivity();
				if(activity != null && !activity.isDestroyed() && !isDetached()) {
					new OrbitAlertDialogBuilder(activity, "program", "help", "slot_enable_over_watering")
							.setTitleId(R.string.zone_potential_over_watering)
							.setMessageId(R.string.zone_potential_over_watering_remote_message)
							.addButton(R.string.cancel, new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									EventBus.getDefault().post(new RemoteZoneDeleteEvent(zone.getStation()));
								}
							}).addButton(R.string.add_anyway, R.color.background_dialog_blue, new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									ZoneDurationItem zoneDurationItem = new ZoneDurationItem(zone, 10);
									showDurationPickerDialog(zoneDurationItem);
								}
							}).show();
				}
			}else{
				ZoneDurationItem zoneDurationItem = new ZoneDurationItem(zone, 10);
				showDurationPickerDialog(zoneDurationItem);
			}
		}else{
			ZoneDurationItem zoneDurationItem = new ZoneDurationItem(zone, 10);
			showDurationPickerDialog(zoneDurationItem);
		}
	}

	private void setBottomBarToPlaying(boolean playing)
	{
		if (getView() != null) {
			RemoteBottomBar bar = (RemoteBottomBar) getView().findViewById(R.id.remote_tab_bar);
			bar.setIsPlaying(playing);
		}
	}


	/**
	 * Tapping a lineup item reopens the duration picker for it.
	 */
	public void onEvent(RemoteZoneSelectedEvent event)
	{
		showDurationPickerDialog(event.getZoneLineupItem());
	}


	public void onEvent(RemoteZoneDeleteEvent event)
	{
		RemoteZoneLineupAdapter adapter = getLineupAdapter();
		if (adapter != null) {
			adapter.removeLineupItem(event.getZoneStation());
		}
	}


	/**
	 * Button codes are 0 clear all, 1 play, 2 program and 3 stop. Play with an empty lineup opens
	 * the picker for every zone (null zone) instead of starting. In the plain remote, program pops
	 * this screen and then hands the lineup, read from the adapter fetched earlier, to
	 * HomeActivity's program screen.
	 */
	@Override
	public void onButtonClicked(int whichButton)
	{
		RemoteZoneLineupAdapter lineupAdapter = getLineupAdapter();
		RemoteZonePagerAdapter pagerAdapter = getPagerAdapter();
		switch (whichButton) {
			case 2: // program
				if (getArguments().containsKey(PROGRAM_ID) && lineupAdapter != null) {
					showDurationPickerDialog(new ZoneDurationItem(null, 10));
				} else if (getActivity() != null && getActivity() instanceof HomeActivity && lineupAdapter != null && !getActivity().isDestroyed() && !isDetached()) {
					Activity activity = getActivity();
					activity.onBackPressed();
					((HomeActivity) activity).showProgramFragment(lineupAdapter.getLineup());
				}
				break;
			case 3: // stop
				if (pagerAdapter != null) {
					pagerAdapter.setIsRunning(false);
					pagerAdapter.clearZones();
				}
				if (lineupAdapter != null) {
					lineupAdapter.clearLineup();
				}
				// The local pager and lineup are cleared before the Model is told to stop, so the
				// screen empties at once, without waiting for a watering event.
				Model.getInstance().stopWatering();

				break;
			case 1: // play
				if (lineupAdapter != null) {
					List<ZoneDurationItem> lineup = lineupAdapter.getLineup();
					if (lineup == null || lineup.size() == 0) {
						showDurationPickerDialog(new ZoneDurationItem(null, 10));
						return;
					}
				}

				playClicked(pagerAdapter, lineupAdapter);
				break;
			case 0: // clear all
				if (lineupAdapter != null) {
					clearRunTimes(lineupAdapter);
				}
				break;
		}
	}


	private void playClicked()
	{
		RemoteZonePagerAdapter pagerAdapter = getPagerAdapter();
		RemoteZoneLineupAdapter lineupAdapter = getLineupAdapter();
		playClicked(pagerAdapter, lineupAdapter);
	}
	/**
	 * The pager is marked running even without a lineup adapter, but the Model start and the
	 * sending dialog need one.
	 */
	private void playClicked(RemoteZonePagerAdapter pagerAdapter, RemoteZoneLineupAdapter lineupAdapter)
	{
		if (pagerAdapter != null) {
			pagerAdapter.setIsRunning(true);
		}
		if(lineupAdapter != null) {
			Model.getInstance().startManualZones(lineupAdapter.getLineup());
			showSendingDialog();
		}
	}

	/**
	 * Shows a dialog the user cannot cancel and posts a 15000 ms check on the main looper. If
	 * mProgressDialog is still set when it fires, no watering event arrived. It then dismisses the
	 * dialog if the host is alive, calls startManualZones(null), shows a failure toast and resets
	 * the screen with setNotRunning.
	 */
	public void showSendingDialog()
	{
		ProgressDialog dialog = new ProgressDialog(getContext(), R.style.AppTheme_AlertDialog);
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.remote_starting_watering));
		dialog.setCancelable(false);
		dialog.show();
		mProgressDialog = new WeakReference<>(dialog);

		// if no watering event has cleared the dialog in time, treat the start as failed.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (mProgressDialog != null) {
					if (mProgressDialog.get() != null && mProgressDialog.get().isShowing() && !isDetached() && getActivity() != null && !getActivity().isDestroyed()) {
						mProgressDialog.get().dismiss();
					}
					mProgressDialog = null;
					Model.getInstance().startManualZones(null);

					if (!isDetached() && getActivity() != null && !getActivity().isDestroyed()) {
						Toast.makeText(getContext(), R.string.remote_watering_failed, Toast.LENGTH_LONG).show();
					}
					setNotRunning();

				}
			}
		}, 15000L);
	}

	/**
	 * Unlike clearRunTimes, this keeps the lineup items and only redraws them, while the pager and
	 * bar go back to not running.
	 */
	public void setNotRunning()
	{
		RemoteZonePagerAdapter pagerAdapter = getPagerAdapter();
		RemoteZoneLineupAdapter lineupAdapter = getLineupAdapter();
		if (pagerAdapter != null) {
			pagerAdapter.setIsRunning(false);
		}
		if (lineupAdapter != null) {
			lineupAdapter.notifyDataSetChanged();
		}

		if (getView() != null) {
			RemoteBottomBar bar = (RemoteBottomBar) getView().findViewById(R.id.remote_tab_bar);
			bar.setIsPlaying(false);
		}
	}

	/**
	 * Empties the lineup and the pager zones and shows the bar as stopped; the adapter must be
	 * non-null.
	 */
	private void clearRunTimes(@NonNull RemoteZoneLineupAdapter adapter)
	{
		adapter.clearLineup();

		RemoteZonePagerAdapter pagerAdapter = getPagerAdapter();
		if (pagerAdapter != null) {
			pagerAdapter.setIsRunning(false);
			pagerAdapter.clearZones();
		}

		if (getView() != null) {
			RemoteBottomBar bar = (RemoteBottomBar) getView().findViewById(R.id.remote_tab_bar);
			bar.setIsPlaying(false);
		}
	}


	/**
	 * Acts only when timers exist, the event names the active timer, its run mode is 1 and no
	 * program id is stored (key absent or holding null). A pending start is confirmed by
	 * dismissing the dialog, clearing the reference so the timeout does nothing, and going back.
	 * The lineup is then cleared if no program runs or the run completed, or else rebuilt from the
	 * zones still to water.
	 */
	@Override
	public void onWateringEvent(String deviceId, boolean completed)
	{
		// the watering event only matters if it is for the running timer and if we aren't working
		// with a program
		if (Model.getInstance().getTimerCount() > 0) {
			Timer timer = (Timer) Model.getInstance().getActiveTimer();
			if (timer.getId().equals(deviceId) && timer.getTimerStatus().getRunMode() == 1 &&
					(getArguments().getString(PROGRAM_ID, null) == null || !getArguments().containsKey(PROGRAM_ID))) {
				// now finally if we are not programming a timer we can stop the progress dialog.
				View root = this.getView();
				if (root != null) {
					if (mProgressDialog != null && !isDetached()) {
						if (mProgressDialog.get() != null) {
							mProgressDialog.get().dismiss();
						}
						// Clearing the reference here disarms the timeout runnable from
						// showSendingDialog.
						mProgressDialog = null;
						Activity activity = getActivity();
						if (activity != null && !activity.isDestroyed() && !isDetached()) {
							try {
								// Any exception from going back is swallowed so the lineup refresh
								// below still runs.
								activity.onBackPressed();
							} catch (Exception e) {
							}
						}
					}
					// now we should show what is still watering.

					Program program = ((Timer) Model.getInstance().getActiveTimer()).getCurrentProgram();
					RecyclerView recycler = (RecyclerView) root.findViewById(R.id.remote_lineup_recycler);
					ViewPager pager = (ViewPager) root.findViewById(R.id.remote_viewpager);

					if (program == null || completed) {
						clearRunTimes((RemoteZoneLineupAdapter) recycler.getAdapter());
					} else {
						List<ZoneDurationItem> currentRunTimes = getCurrentProgramZoneDurations();
						RemoteBottomBar bar = (RemoteBottomBar) root.findViewById(R.id.remote_tab_bar);
						bar.setIsPlaying(true);
						RemoteZoneLineupAdapter adapter = new RemoteZoneLineupAdapter(currentRunTimes, !getArguments().containsKey(PROGRAM_ID));

						// A new adapter replaces the old one because the remaining zones can
						// shrink from the front; passing true drops the old item views.
						recycler.swapAdapter(adapter, true);

						int[] queuedStations = getCurrentProgramZonesPositionArray();
						RemoteZonePagerAdapter pagerAdapter = (RemoteZonePagerAdapter) pager.getAdapter();
						if (pagerAdapter != null) {
							pagerAdapter.setIsRunning(true);
							// The pager keeps only the stations still queued, in step with the
							// rebuilt lineup.
							pagerAdapter.clearZonesExcept(queuedStations);
						}
					}
				}
			}
		}
	}
}
