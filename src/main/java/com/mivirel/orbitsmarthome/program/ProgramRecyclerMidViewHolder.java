/*
 * Binds the schedule section of the program editor: the weekday cells, the odd, even, weekdays and
 * interval switches, the watering-restrictions switch and the interval stepper. onBindView first
 * sets switch states with listeners detached, then tells the fragment which day-mode switch is on,
 * then attaches the fragment as the checked-change and stepper click listener. Weekday cell clicks
 * come back to onClick, which finds the cell's child index and forwards it to the fragment's
 * modifyWeekday.
 */
package com.mivirel.orbitsmarthome.program;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.shared.views.OrbitStepperView;

import java.lang.ref.WeakReference;

class ProgramRecyclerMidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
	private Switch mOdd;
	private Switch mEven;
	private Switch mWeekdays;
	private Switch mInterval;
	private Switch mWateringRestrictions;
	private View mIntervalLayout;
	private OrbitStepperView mStepper;
	private TextView mIntervalText;
	private LinearLayout mCellParent;
	/**
	 * A weak reference, so a recycled holder does not keep the fragment alive; each use checks or
	 * tolerates null.
	 */
	private WeakReference<ProgramFragment> mFragment;

	ProgramRecyclerMidViewHolder(View itemView, ProgramFragment fragment)
	{
		super(itemView);

		mOdd = (Switch) itemView.findViewById(R.id.program_odd);
		mEven = (Switch) itemView.findViewById(R.id.program_even);
		mWeekdays = (Switch) itemView.findViewById(R.id.program_weekdays);
		mInterval = (Switch) itemView.findViewById(R.id.program_interval);
		mWateringRestrictions = (Switch) itemView.findViewById(R.id.program_watering_restrictions);
		mIntervalLayout = itemView.findViewById(R.id.program_interval_info);
		mStepper = (OrbitStepperView) itemView.findViewById(R.id.program_stepper);
		mIntervalText = (TextView) itemView.findViewById(R.id.interval_text_info);
		mCellParent = (LinearLayout)itemView.findViewById(R.id.program_weekdays_cells);
		mFragment = new WeakReference<>(fragment);
	}

	private void setSwitchStatus(Switch switchView, boolean isChecked, boolean isEnabled)
	{
		// Detaching first keeps setChecked from firing the fragment's listener for a change the
		// user did not make; onBindView re-attaches it afterwards.
		switchView.setOnCheckedChangeListener(null);
		switchView.setChecked(isChecked);
		switchView.setEnabled(isEnabled);
	}

	public void onBindView(Program program, boolean isEnabled)
	{
		//days of the week
		mCellParent.setVisibility(program.isWeekdaysEnabled() ? View.VISIBLE : View.GONE);
		// Child i maps to weekday i, so getWeekdays() must have at least as many entries as there
		// are cells.
		for(int i=0;i<mCellParent.getChildCount();i++)
		{
			CellView cell = (CellView)mCellParent.getChildAt(i);
			cell.setOnClickListener(this);
			cell.setCellState( program.getWeekdays()[i] ? CellView.CellViewState.ACTIVE : CellView.CellViewState.INACTIVE );
		}

		//interval
		mIntervalLayout.setVisibility(program.isIntervalEnabled() ? View.VISIBLE : View.GONE);
		mIntervalText.setText(itemView.getContext().getString(R.string.program_interval_details, program.getInterval()));

		setSwitchStatus(mWateringRestrictions, program.isWateringRestrictionsEnabled(), isEnabled);
		setSwitchStatus(mWeekdays, program.isWeekdaysEnabled(), isEnabled);
		setSwitchStatus(mEven, program.isEvenEnabled(), isEnabled);
		setSwitchStatus(mOdd, program.isOddEnabled(), isEnabled);
		setSwitchStatus(mInterval, program.isIntervalEnabled(), isEnabled);

		// With no fragment the active switch is not reported, and the listeners set below become
		// null.
		if(mFragment.get() != null )
		{
			CompoundButton activeSwitch = null;
			// The first enabled mode wins, in the order weekdays, even, odd, interval; if none is
			// enabled, null is passed.
			if( program.isWeekdaysEnabled() )
			{
				activeSwitch = mWeekdays;
			}
			else if( program.isEvenEnabled() )
			{
				activeSwitch = mEven;
			}
			else if( program.isOddEnabled() )
			{
				activeSwitch = mOdd;
			}
			else if( program.isIntervalEnabled() )
			{
				activeSwitch = mInterval;
			}

			mFragment.get().setActiveSwitch(activeSwitch);
		}

		// Attached only after every setSwitchStatus call, so binding does not trigger the
		// fragment.
		mWateringRestrictions.setOnCheckedChangeListener(mFragment.get());
		mWeekdays.setOnCheckedChangeListener(mFragment.get());
		mEven.setOnCheckedChangeListener(mFragment.get());
		mOdd.setOnCheckedChangeListener(mFragment.get());
		mInterval.setOnCheckedChangeListener(mFragment.get());
		mStepper.setOnClickListener(mFragment.get());

		//days of the week
		mCellParent.setVisibility(program.isWeekdaysEnabled() ? View.VISIBLE : View.GONE);
		mIntervalLayout.setVisibility(program.isIntervalEnabled() ? View.VISIBLE : View.GONE);
		mIntervalText.setText(itemView.getContext().getString(R.string.program_interval_details, program.getInterval()));
	}

	@Override
	public void onClick(View v)
	{
		if( mCellParent != null )
		{
			for(int i=0;i<mCellParent.getChildCount();i++)
			{
				// Compares by view identity to find the clicked cell's index among the children.
				if( v == mCellParent.getChildAt(i) )
				{
					if( mFragment != null && mFragment.get() != null )
					{
						// Passes whether the cell reports ACTIVE at the moment of the click.
						mFragment.get().modifyWeekday(i, ((CellView)v).getCellState() == CellView.CellViewState.ACTIVE);
					}
					break;
				}
			}
		}
	}
}
