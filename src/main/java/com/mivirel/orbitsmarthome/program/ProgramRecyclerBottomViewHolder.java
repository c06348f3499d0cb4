/*
 * Shows the watering-budget slider row. Its value is set once, at construction, from the number
 * the adapter passes; binding only enables or disables it, and changes go to the listener given at
 * construction.
 */
package com.mivirel.orbitsmarthome.program;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivirel.orbitsmarthome.R;

class ProgramRecyclerBottomViewHolder extends RecyclerView.ViewHolder
{
	private DiscreteSlider mWateringBudgetBar;

	ProgramRecyclerBottomViewHolder(View itemView, int progress, DiscreteSlider.OnSliderValueChangedListener listener)
	{
		super(itemView);
		mWateringBudgetBar = (DiscreteSlider) itemView.findViewById(R.id.program_watering_budget);
		mWateringBudgetBar.setSliderValue(progress);
		mWateringBudgetBar.setOnSliderValueChangedListener(listener);
	}

	public void onBindView(boolean enabled)
	{
		mWateringBudgetBar.setEnabled(enabled);
	}
}
