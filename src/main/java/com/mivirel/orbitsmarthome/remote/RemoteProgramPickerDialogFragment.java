/*
 * Builds an alert dialog with vertical buttons that lets the user start watering one manual
 * program of the active timer, or all of them at once. The hosting activity must implement
 * OnWateringProgramListener. onAttach checks this, and each program button casts the activity to
 * it after calling the Model, then dismisses the dialog. onCreateDialog reads the timer's program
 * slots 0 to 2, and getCell draws the lettered, colored badge shown beside each button.
 */
package com.mivirel.orbitsmarthome.remote;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;

public class RemoteProgramPickerDialogFragment extends DialogFragment{

    /**
     * Implemented by the host activity and called after a program button has asked the Model to
     * water, just before the dialog dismisses.
     */
    public interface OnWateringProgramListener {
        void onWateringProgram();
    }

    public static RemoteProgramPickerDialogFragment newInstance() {
        return new RemoteProgramPickerDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs at attach time so the casts in the click handlers below cannot fail
        // later; a null context skips it.
        if(context != null) {
            if(context instanceof OnWateringProgramListener) {
                // NOP!
            } else {
                throw new ClassCastException(getActivity().toString() + " must implement OnWateringProgramListener");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        // Use the Builder class for convenient dialog construction
        final OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(), "remote", "prompt", "manual_program");
        builder.setTitleId(R.string.remote_manual_programs_title);
        builder.setMessageId(R.string.remote_manual_programs_message);
        builder.setButtonLayoutOrientation(LinearLayout.VERTICAL);

        // With no timers the dialog has only its title and message, with neither program buttons
        // nor a cancel button.
        if(Model.getInstance().getTimerCount() <= 0) {
            dialog = builder.create();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The active timer is cast to Timer to reach its program slots.
            Timer t = (Timer) Model.getInstance().getActiveTimer();

            final LinearLayout allProgramsSlotTypeContainer;
            // The "All" button appears only when more than one program is active. Its slot
            // container is filled by the loop below with one badge per active program, so programs
            // in slots 0 and 2 show A and C.
            if(t.getActiveProgramCount() > 1) {
                final View allProgramsView = inflater.inflate(R.layout.view_holder_program_picker, null, false);
                TextView name = (TextView) allProgramsView.findViewById(R.id.program_picker_name);
                name.setText(R.string.remote_all);
                allProgramsSlotTypeContainer = (LinearLayout) allProgramsView.findViewById(R.id.program_picker_slot_type);
                builder.addButton(allProgramsView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Model.getInstance().waterAllPrograms();
                        ((OnWateringProgramListener) getActivity()).onWateringProgram();
                        dismiss();
                    }
                });
            } else {
                allProgramsSlotTypeContainer = null;
            }

            // Slots 0 to 2 map to the A, B and C badges; an empty slot gets neither a button nor a
            // badge.
            for(int i = 0; i < 3; i++) {
                if(t.getActiveProgram(i) != null) {
                    if(allProgramsSlotTypeContainer != null) {
                        allProgramsSlotTypeContainer.addView(getCell(getContext(), i));
                    }
                    // Copied into a final local so each click handler waters the slot its button
                    // was built for.
                    final int index = i;
                    final View indiProgView = inflater.inflate(R.layout.view_holder_program_picker, null, false);
                    TextView name = (TextView) indiProgView.findViewById(R.id.program_picker_name);
                    name.setText(t.getActiveProgram(index).getName());
                    LinearLayout linearLayout = (LinearLayout) indiProgView.findViewById(R.id.program_picker_slot_type);
                    linearLayout.addView(getCell(getContext(), index));
                    builder.addButton(indiProgView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Model.getInstance().waterProgram(index);
                            ((OnWateringProgramListener) getActivity()).onWateringProgram();
                            dismiss();
                        }
                    });
                }
            }
            // A cancel button with no listener goes last, under the program buttons.
            builder.addButton(R.string.cancel, null);
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Builds a non-clickable badge for a program slot. Index 0, 1 and 2 get the upper-cased A, B
     * or C label on a green, red or yellow background. Any other index gets only the shared white
     * border and text, the small text size and margin padding.
     */
    private View getCell(Context context, final int programIndex) {
        final int white = ContextCompat.getColor(getContext(), R.color.white);
        int margins = (int)getResources().getDimension(R.dimen.default_margin);
        CellView cell = new CellView(context);
        if(programIndex == 0) {
            cell.setContentText(getString(R.string.program_a).toUpperCase());
            cell.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_button_background));
        } else if(programIndex == 1) {
            cell.setContentText(getString(R.string.program_b).toUpperCase());
            cell.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_button_background));
        } else if(programIndex == 2) {
            cell.setContentText(getString(R.string.program_c).toUpperCase());
            cell.setContentBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_button_background));
        }
        cell.setIsButton(false);
        cell.setContentTextSizeAsPX(getResources().getDimension(R.dimen.text_cell_small));
        cell.setBorderColor(white);
        cell.setContentColor(white);
        cell.setPadding(margins, margins, margins, margins);
        return cell;
    }
}
