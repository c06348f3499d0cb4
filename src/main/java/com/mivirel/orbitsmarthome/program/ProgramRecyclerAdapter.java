/*
 * Builds the single scrolling list for editing one watering program: a name header, up to four
 * start-time rows plus an add row, one row per zone run time plus an add-zone row, a schedule
 * section and a watering-budget slider. Row positions are recomputed from the sizes of the
 * program's start-time and run-time lists on every call, so the helpers getStartTimeCount,
 * getZoneStartIndex and getMidIndex must stay in step with getItemCount and getItemViewType.
 * Clicks come back through the two holder listener interfaces and the name click listener.
 * Start-time and name clicks are posted on the default EventBus, while zone clicks call the
 * HomeActivity directly. When isNoProgramSelected holds, the schedule and budget rows are bound
 * disabled, and start-time clicks and the add-zone row show a toast instead.
 */
package com.mivirel.orbitsmarthome.program;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.OrbitApplication;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.ZoneDurationViewHolder;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

class ProgramRecyclerAdapter extends RecyclerView.Adapter implements ProgramTimeViewHolder.OnItemClickListener, ZoneDurationViewHolder.OnItemClickListener, View.OnClickListener
{
	private static final int TYPE_TOP = 0;
	private static final int TYPE_MID = 1;
	private static final int TYPE_BOTTOM = 2;
	/**
	 * These view types also serve as id bases in getItemId: time rows get 0x01000000 plus their
	 * position and zone rows 0x02000000 plus their station, keeping them above the small fixed ids
	 * 0 to 4.
	 */
	private static final int TYPE_TIME = 0x01000000;
	private static final int TYPE_ZONE = 0x02000000;
	/**
	 * Fixed ids for the add-start-time and add-zone rows; ids 0, 1 and 2 go to the top, mid and
	 * bottom rows.
	 */
	private static final int TIME_ADD_ID = 3;
	private static final int ZONE_ADD_ID = 4;

	private Program mProgram = null;
	private String mProgramId = null;
	/**
	 * With -1 this never counts as "no program selected"; see isNoProgramSelected.
	 */
	private int mActiveProgramIndex = -1;
	private boolean mMakingNewProgram = false;
	/**
	 * Holds the adapter position of the last clicked start-time row, not its index in the
	 * start-time list, so it is one higher than that index.
	 */
	private int mActiveStartTimeIndex;

	/**
	 * get() may return null once the fragment is gone; the value is handed to the mid and bottom
	 * holders as their listener.
	 */
	private WeakReference<ProgramFragment> mFragment = null;
	private HomeActivity mActivity = null;

	ProgramRecyclerAdapter(Program program, int activeProgramIndex, String programId, boolean makingNewProgram,  ProgramFragment fragment, HomeActivity activity)
	{
		mProgram = program;
		mProgramId = programId;
		mActivity = activity;
		mActiveProgramIndex = activeProgramIndex;
		mMakingNewProgram = makingNewProgram;
		mFragment = new WeakReference<>(fragment);

		// Stable ids make RecyclerView match rows by getItemId, so each id must follow its row
		// across inserts and removals.
		setHasStableIds(true);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// An unknown viewType falls through every case and returns null.
		RecyclerView.ViewHolder viewHolder = null;
		View itemView = null;
		switch(viewType)
		{
			case TYPE_TOP:
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_program_top, parent, false);
				viewHolder = new ProgramRecyclerTopViewHolder(itemView, this);
				break;
			}
			case TYPE_MID:
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_program_mid, parent, false);
				// The holder keeps its own weak reference, so a null fragment here only disables
				// its callbacks.
				viewHolder = new ProgramRecyclerMidViewHolder(itemView, mFragment.get());
				break;
			}
			case TYPE_BOTTOM:
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_program_bottom, parent, false);
				// The budget is read only when the holder is created; later binds change only the
				// enabled state, so the slider value is not refreshed on rebind.
				viewHolder = new ProgramRecyclerBottomViewHolder(itemView, mProgram.getWateringBudget(null), mFragment.get());
				break;
			}
			case TYPE_TIME:
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_program_time, parent, false);
				viewHolder = new ProgramTimeViewHolder(itemView);
				break;
			}
			case TYPE_ZONE:
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_remote_lineup_cell, parent, false);
				viewHolder = new ZoneDurationViewHolder(itemView);
			}
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		switch(getItemViewType(position))
		{
			case TYPE_TOP:
			{
				ProgramRecyclerTopViewHolder topHolder = (ProgramRecyclerTopViewHolder) holder;
				topHolder.onBindView(mProgram.getName() );
				break;
			}
			case TYPE_MID:
			{
				ProgramRecyclerMidViewHolder midHolder = (ProgramRecyclerMidViewHolder) holder;
				// The row is enabled unless no program is selected.
				midHolder.onBindView(mProgram, isNoProgramSelected() ? false : true);
				break;
			}
			case TYPE_BOTTOM:
			{
				ProgramRecyclerBottomViewHolder botHolder = (ProgramRecyclerBottomViewHolder) holder;
				botHolder.onBindView(isNoProgramSelected() ? false : true);
				break;
			}
			case TYPE_TIME:
			{
				int timeIndex = getTimeIndex(position);

				ProgramTimeViewHolder timeHolder = (ProgramTimeViewHolder) holder;
				timeHolder.setOnItemClickListener(this);

				// An index equal to the list size is the add row, which exists only while there
				// are fewer than four times.
				if( timeIndex == mProgram.getStartTimes().size() )
				{
					timeHolder.onBindView(null, timeIndex);
				}
				else
				{
					timeHolder.onBindView(mProgram.getStartTimes().get(timeIndex), timeIndex);
				}

				break;
			}
			case TYPE_ZONE:
			{
				ZoneDurationViewHolder zoneHolder = (ZoneDurationViewHolder) holder;
				zoneHolder.setOnItemClickListener(this);

				// The add-zone row is always third from the end, ahead of the mid and bottom rows.
				if( position == (getItemCount() - 3) )
				{
					zoneHolder.onBindView(null);
				}
				else
				{
					int zoneIndex = getZoneIndex(position);
					zoneHolder.onBindView( mProgram.getRunTimes().get(zoneIndex), mProgram.getWateringBudget(null));
				}
				break;
			}
		}
	}

	@Override
	public int getItemCount()
	{
		// Layout example with 2 start times and 3 run times: the start-time count is 3 and the
		// total is 3 + 4 + 3 = 10. The rows are 0 top, 1-2 times, 3 add time, 4-6 zones, 7 add
		// zone, 8 mid and 9 bottom.
		return mProgram.getRunTimes().size() + 4 + getStartTimeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The checks run in order: the header first, then the time rows including the add row,
		// then mid, then bottom. Anything left over, including the add-zone row, is a zone row.
		if (position == 0)
			return TYPE_TOP;
		else if (position > 0 && position <= getStartTimeCount())
			return TYPE_TIME;
		else if (position == getMidIndex())
			return TYPE_MID;
		else if (position == getItemCount() - 1)
			return TYPE_BOTTOM;
		else
			return TYPE_ZONE;
	}

	@Override
	public long getItemId(int position)
	{
		// With the same 10-row layout the ids are 0 for the top, 0x01000001 and 0x01000002 for the
		// times, 3 for the row just before the zones, the zone ids for 4-6, 4 for the add-zone
		// row, 1 for mid and 2 for bottom.
		long id = 0;
		if ( position == 0 )
		{
			id = 0L;
		}
		else if( position == getMidIndex() )
		{
			id = 1L;
		}
		else if ( position == getBottomIndex() )
		{
			id = 2L;
		}
		else if( position < getZoneStartIndex() ) //times
		{
			if( position == (getZoneStartIndex() - 1 ))
			{
				id = TIME_ADD_ID;
			}
			else
			{
				id = TYPE_TIME + position;
			}
		}
		else
		{
			if( position == getBottomIndex() - 2 ) //add zone
			{
				id = ZONE_ADD_ID;
			}
			else //zone
			{
				int zoneIndex = getZoneIndex(position);
				// Keying zone ids by station keeps a zone row's identity when an earlier zone is
				// removed and its position shifts.
				id = TYPE_ZONE + mProgram.getRunTimes().get(zoneIndex).zone.getStation();
			}
		}

		return id;
	}

	private int getStartTimeCount()
	{
		int startTimesCount = mProgram.getStartTimes().size();
		return startTimesCount + (startTimesCount >= 4 ? 0 : 1); //always display add button except if limit is hit
	}

	private int getZoneCount()
	{
		return mProgram.getRunTimes().size() + 1; //always show add zone
	}

	int getMidIndex()
	{
		// The mid row comes after the header, every start-time row and every zone row, including
		// add zone.
		return getStartTimeCount() + 1 + getZoneCount();
	}

	private int getZoneStartIndex()
	{
		return getStartTimeCount() + 1 ;
	}

	private int getBottomIndex()
	{
		return getItemCount() - 1;
	}

	private int getTimeIndex(int position)
	{
		// Position 0 is the header, so the first time row maps to index 0.
		return position - 1;
	}

	private int getZoneIndex( int index ) {
		// Converts an adapter position to an index in the run-time list; the inverse is
		// getIndexFromZoneIndex.
		return index - getZoneStartIndex();
	}

	private int getIndexFromZoneIndex(int zoneIndex)
	{
		return getZoneStartIndex() + zoneIndex;
	}

	private boolean isNoProgramSelected()
	{
		// All three must hold: an active index is set, no program id was given, and no new program
		// is being made.
		if( mActiveProgramIndex != -1 && mProgramId == null && !mMakingNewProgram)
		{
			return true;
		}

		return false;
	}

	private void showNoProgramToast()
	{
		// Uses the application context, so the toast does not depend on the fragment still being
		// attached.
		Toast.makeText(OrbitApplication.getContext(), OrbitApplication.getContext().getString(R.string.program_none_selected), Toast.LENGTH_LONG).show();
	}

	int getActiveIndex()
	{
		// Returns the adapter position stored by onItemClick.
		return mActiveStartTimeIndex;
	}

	void zoneUpdated(ZoneDurationItem item)
	{
		// Matches run times by station number, copies only the duration into the first match and
		// redraws that row. If nothing matches, nothing changes.
		List<ZoneDurationItem> zones = mProgram.getRunTimes();
		for(int i=0;i<zones.size();i++)
		{
			ZoneDurationItem current = zones.get(i);
			if( current.zone.getStation() == item.zone.getStation() )
			{
				current.duration = item.duration;
				notifyItemChanged( getIndexFromZoneIndex(i));
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		if( isNoProgramSelected() )
		{
			showNoProgramToast();
		}
		else
		{
			// Stored before the branch, so the add row's position is recorded too.
			mActiveStartTimeIndex = position;
			int timeIndex = position - 1;
			// A click on the add row; existing times go to the else branch.
			if( timeIndex == mProgram.getStartTimes().size() )
			{
				final ProgramFragment programFragment = ((ProgramFragment) mFragment.get());

				SharedPreferences startTimePopUpPrefs = programFragment.getActivity().getSharedPreferences("program start time key prefs", Context.MODE_PRIVATE);
				// The default is true, so the confirmation shows until "don't ask" stores false.
				boolean showPopupKey = startTimePopUpPrefs.getBoolean("program start time key", true);

				// The first start time is added without confirmation.
				if( timeIndex == 0 || !showPopupKey )
				{
					postStartTimeSelectedEvent(null);
				}
				else
				{
					// Cancel has no listener and posts nothing; "don't ask" and okay both post the
					// new-time event.
					new OrbitAlertDialogBuilder(((ProgramFragment)mFragment.get()).getActivity(), "program", "confirmation", "add_second_start_time").setTitleId(R.string.program_zone_detail_multiple_start_time_title)
							.setMessageId(R.string.program_zone_detail_multiple_start_time_message)
							.addButton(R.string.cancel, null)
							.addButton(R.string.dont_ask, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									SharedPreferences startTimePopUpPrefs = v.getContext().getSharedPreferences("program start time key prefs", Context.MODE_PRIVATE);
									// Writes the same file and key that are read above, so later
									// adds skip the dialog.
									startTimePopUpPrefs.edit().putBoolean("program start time key", false).apply();
									postStartTimeSelectedEvent(null);
								}
							})
							.addButton(R.string.okay, R.color.background_dialog_blue, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									postStartTimeSelectedEvent(null);
								}
							}).

							show();
				}
			}
			else
			{
				// An existing time is posted as itself; a null time means a new one is wanted.
				postStartTimeSelectedEvent(mProgram.getStartTimes().get(timeIndex));
			}
		}
	}

	private void postStartTimeSelectedEvent(DateTime time)
	{
		// Whoever subscribes on the default bus receives this; the adapter keeps no reference to
		// them.
		EventBus.getDefault().post(new ProgramStartTimeSelectedEvent(time));
	}

	@Override
	public void onItemClick(int position, boolean deleteClicked, Context context)
	{
		if( deleteClicked )
		{
			// Removes the run time first, so getItemCount already reflects the smaller list when
			// the removal is announced.
			mProgram.removeRunTime(getZoneIndex(position));
			notifyItemRemoved(position);
		}
		else
		{
			// getItemCount() - 3 is the add-zone row; see the layout example at getItemCount.
			if (position == (getItemCount() - 3)) //add zone
			{
				if( isNoProgramSelected() )
				{
					showNoProgramToast();
				}
				else
				{
					mActivity.showRemoteFragment(mProgramId);
				}
			}
			else //update zone
			{
				// Passes the live ZoneDurationItem from the program; a returned duration goes back
				// in through zoneUpdated.
				mActivity.onShowDurationPicker(mProgram.getRunTimes().get(getZoneIndex(position)), false);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Reached through the name click in the top holder; posts the program's current name.
		ProgramChangeNameEvent event = new ProgramChangeNameEvent(mProgram.getName());
		EventBus.getDefault().post(event);
	}
}
