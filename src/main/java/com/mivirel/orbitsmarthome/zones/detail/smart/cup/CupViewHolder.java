/*
 * Binds one cup cell of a RecyclerView: a CupView at a given volume plus formatted volume text.
 * Clicks reach a listener with the adapter position. View type 0 is a new-cup cell that shows the
 * new button and hides the text, and type 2 shows a delete button. Delete clicks pass the button
 * to the listener; any other click passes the cup view.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.views.CellView;

class CupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CupView mCupView;
    private TextView mVolumeText;
    private CellView mDeleteButton, mNewButton;
    private OnItemClickListener mListener;

    CupViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);

        mCupView = itemView.findViewById(R.id.cup_overview_holder_cup_view);
        mVolumeText = itemView.findViewById(R.id.cup_view_holder_volume);
        mDeleteButton = itemView.findViewById(R.id.cup_overview_holder_delete_cell_view);
        mNewButton = itemView.findViewById(R.id.cup_overview_holder_new_cell_view);
        mListener = listener;
        itemView.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
    }

    public void onBindViewHolder(float cupVol, String volMessage, String transitionName, int viewType) {

        // Skips the update when the whole number already matches, which avoids a redraw.
        if(mCupView.getWaterVolume() != (int)cupVol) {
            mCupView.setWaterVolume(cupVol);
        }
        if(Build.VERSION.SDK_INT >= 21) {

            // Transition names are set only on API 21+ and never on the new-cup cell.
            if(viewType != 0) {
                mCupView.setTransitionName(transitionName);
            }
        }
        mVolumeText.setText(String.format(volMessage, (int)cupVol));

        // Other view types leave visibility as it was, so a recycled holder keeps what an earlier
        // bind set.
        switch(viewType) {

            // "new cup" cell
            case 0: {

                mNewButton.setVisibility(View.VISIBLE);
                mVolumeText.setVisibility(View.GONE);
                break;
            }
            // deletable cell
            case 2: {

                mDeleteButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        if(mListener != null) {
            if(v.getId() != R.id.cup_overview_holder_delete_cell_view) {
                mListener.onItemClick(getAdapterPosition(), mCupView);
            } else {
                mListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }

    interface OnItemClickListener {
        void onItemClick(int position, View fromView);
    }
}
