package com.mivirel.orbitsmarthome.shared;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A simple view holder that you can use in a recycler view when you need to
 * add space between items
 */
public class BlankViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Holds a view that only adds spacing between rows and binds no data.
     */
    public BlankViewHolder(View itemView)
    {
        super(itemView);
    }
}
