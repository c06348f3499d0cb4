/*
 * Shows a Program's interval in a text row and changes it with an OrbitStepperView: each click
 * reads which half was tapped, steps the interval by one within 1 to 32 or shows a toast at a
 * bound, writes it back and refreshes the text.
 */
package com.mivirel.orbitsmarthome.shared.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Program;

public class OrbitStepperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Program mProgram;
    private TextView mTextView;
    private OrbitStepperView mStepper;

    public OrbitStepperViewHolder(View itemView, Program program) {
        super(itemView);
        mProgram = program;
        mTextView = (TextView) itemView.findViewById(R.id.interval_text_info);
        mStepper = (OrbitStepperView) itemView.findViewById(R.id.program_stepper);
        // Setting the listener also makes the stepper clickable, which its onTouchEvent needs
        // before it handles touches.
        mStepper.setOnClickListener(this);
    }

    public void onBindView() {
        mTextView.setText(itemView.getContext().getString(R.string.program_interval_details, mProgram.getInterval()));
    }

    @Override
    public void onClick(View v) {
        boolean isAdding = ((OrbitStepperView) v).wasLastClickedAdd();
        int interval = mProgram.getInterval();
        if (isAdding) {
            if (interval < 32) {
                interval++;
            } else {
                Toast.makeText(itemView.getContext(), R.string.program_interval_too_high, Toast.LENGTH_LONG).show();
            }
        } else {
            if (interval > 1) {
                interval--;
            } else {
                Toast.makeText(itemView.getContext(), R.string.program_interval_too_low, Toast.LENGTH_LONG).show();
            }
        }
        // Written back and rebound even when a bound left the value unchanged.
        mProgram.setInterval(interval);
        onBindView();
    }

}
