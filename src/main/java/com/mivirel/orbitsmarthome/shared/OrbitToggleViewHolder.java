/*
 * A RecyclerView row that pairs a title with a Switch and reports each change of the switch to an
 * optional listener, along with the row's adapter position and a context.
 */
package com.mivirel.orbitsmarthome.shared;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;

public class OrbitToggleViewHolder extends RecyclerView.ViewHolder implements Switch.OnCheckedChangeListener
{
    private OnViewCheckChangedListener mCheckChangedListener;
    private Switch mSwitch;
    private TextView mTextView;

    public OrbitToggleViewHolder(View itemView, OnViewCheckChangedListener listener)
    {
        super(itemView);
        mCheckChangedListener = listener;
        mTextView = itemView.findViewById(R.id.view_holder_toggle_title);
        mSwitch = itemView.findViewById(R.id.view_holder_toggle_switch);
        mSwitch.setOnCheckedChangeListener(this);
    }

    public void onBindView(String title, boolean defValue)
    {
        mTextView.setText(title);
        // setChecked calls this holder's change listener whenever the state actually changes, so
        // binding a recycled row to a different value also reaches mCheckChangedListener.
        mSwitch.setChecked(defValue);
    }

    public void onBindView(@StringRes int titleId, boolean defValue)
    {
        mTextView.setText(titleId);
        mSwitch.setChecked(defValue);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(mCheckChangedListener != null)
        {
            // The position is read at the moment of the change and can be NO_POSITION if the row
            // is no longer in the adapter.
            mCheckChangedListener.onViewCheckChanged(isChecked, getAdapterPosition(), buttonView.getContext());
        }
    }

    public interface OnViewCheckChangedListener
    {
        void onViewCheckChanged(boolean isChecked, int position, Context context);
    }
}
