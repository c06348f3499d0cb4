/*
 * Makes a RecyclerView row's whole item view clickable and passes each click to an optional
 * listener, together with the row's current adapter position and the clicked view.
 */
package com.mivirel.orbitsmarthome.shared;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private OnViewHolderClickedListener mClickListener;

    private ClickableViewHolder(View view)
    {
        super(view);
        itemView.setOnClickListener(this);
    }

    public ClickableViewHolder(View view, OnViewHolderClickedListener clickListener)
    {
        this(view);
        mClickListener = clickListener;
    }

    @Override
    public void onClick(View view)
    {
        if(mClickListener != null)
        {
            // The position is read at click time and is NO_POSITION when the row has already been
            // removed.
            mClickListener.onViewHolderClicked(getAdapterPosition(), view);
        }
    }

    public interface OnViewHolderClickedListener
    {
        void onViewHolderClicked(int position, View view);
    }
}
