/*
 * Renders one start-time row, showing either an existing time or the add row, and reports clicks
 * to the listener the adapter sets on each bind.
 */
package com.mivirel.orbitsmarthome.program;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class ProgramTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private TextView mTimeTitle;
	private CellView mAddButton;
	private View mDividerLine;

	private OnItemClickListener mOnItemClickListener;

	/**
	 * Receives the adapter position, so an implementer must subtract the header row to get a
	 * start-time index.
	 */
	interface OnItemClickListener {
		public void onItemClick(int position);
	}

	ProgramTimeViewHolder(View itemView) {
		super(itemView);

		mTimeTitle = (TextView) itemView.findViewById(R.id.program_start_time_title);
		mAddButton = (CellView) itemView.findViewById(R.id.program_start_time_add_cell);
		mDividerLine = itemView.findViewById(R.id.program_start_time_divider);
		itemView.setOnClickListener(this);
	}

	public void onBindView(DateTime time, int index) {
		// A null time marks the add row, which always shows its add cell and divider.
		if( time == null ) {
			mTimeTitle.setText(itemView.getContext().getString(R.string.program_add_start_time));
			mAddButton.setVisibility(View.VISIBLE);
			mDividerLine.setVisibility(View.VISIBLE);
		}
		else {
			// Formats with Joda's short time style for the default locale, for example 6:30 PM or
			// 18:30.
			DateTimeFormatter fmt = DateTimeFormat.shortTime();
			mTimeTitle.setText(fmt.print(time));
			mAddButton.setVisibility(View.GONE);

			// Index 3 is the fourth time, the last row once the add row is hidden, so it keeps the
			// divider that the add row would otherwise show.
			if( index == 3 ) {
				mDividerLine.setVisibility(View.VISIBLE);
			}
			else {
				mDividerLine.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if( mOnItemClickListener != null )
		{
			// If the row is being removed this can be RecyclerView.NO_POSITION (-1), which is
			// passed on unchanged.
			int position = getAdapterPosition();
			mOnItemClickListener.onItemClick( position );
		}
	}

	void setOnItemClickListener(OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}
}
