/*
 * Shows the program name header. The title and spinner are hidden both at creation and on every
 * bind, so only the name appears. A click on the name goes to the listener passed in, which the
 * adapter uses to post a rename event.
 */
package com.mivirel.orbitsmarthome.program;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;

class ProgramRecyclerTopViewHolder extends RecyclerView.ViewHolder
{
	private View mTitle;
	private TextView mName;
	private Spinner mSpinner;

	ProgramRecyclerTopViewHolder(View itemView, View.OnClickListener clickListener)
	{
		super(itemView);

		mTitle = itemView.findViewById(R.id.program_pick_title);
		mName = (TextView) itemView.findViewById(R.id.program_name_edit);
		mSpinner = (Spinner) itemView.findViewById(R.id.program_pick_spinner);

		mName.setOnClickListener(clickListener);

		mTitle.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	public void onBindView(String name)
	{
		mName.setText(name);
		mName.setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
}
