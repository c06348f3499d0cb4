/*
 * Shows one timer event in a notifications list row and, when the row is tapped, a dialog with
 * that event's raw JSON. onBindView fills the type, time and timer-name views. onClick looks the
 * event up again in the Model's event list by the holder's adapter position, so that list has to
 * be in the same order as the adapter's data.
 */
package com.mivirel.orbitsmarthome.settings;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.event.TimerSocketEvent;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import java.util.Locale;

import org.json.JSONException;

public class NotificationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mTypeView;
    private TextView mTimeView;
    private TextView mNameView;

    public NotificationsViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        mTypeView = (TextView) itemView.findViewById(R.id.notification_type);
        mTimeView = (TextView) itemView.findViewById(R.id.notification_time);
        mNameView = (TextView) itemView.findViewById(R.id.notification_timer_name);
    }

    public void onBindView(TimerSocketEvent event) {
        mTypeView.setText(event.getEventString(itemView.getContext()));
        try {
            // A formatting error leaves the previous time text in place instead of failing the
            // bind.
            mTimeView.setText(event.getTimestamp().toString("dd MMM yyyy, hh:mm a", Locale.getDefault()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        BaseTimer timer = Model.getInstance().getTimerById(event.getDeviceId());
        // When no timer matches the event's device id, the name view keeps whatever text it
        // already had.
        if (timer != null) {
            mNameView.setText(timer.getName());
        }
    }

    @Override
    public void onClick(View v) {
        TimerSocketEvent event = (TimerSocketEvent) Model.getInstance().getEvents().get((getAdapterPosition()));
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(itemView.getContext(), "home", "help", "notification");
        builder.setTitle(event.getEventString(itemView.getContext()));
        try {
            // The JSON is pretty-printed with four-space indentation, and the message is aligned
            // to the start edge so the nesting stays readable.
            builder.setMessage(event.getJSON().toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.addButton(R.string.done, null);
        builder.setMessageGravity(Gravity.START);
        builder.show();
    }
}
