package com.mivirel.orbitsmarthome.zones;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

/**
 * An alert dialog displaying zone deletion info.
 */
public class ZonesDeleteProgramDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by newInstance and onCreateDialog; both must use the same string or the
     * names come back null.
     */
    private static final String PROGRAM_NAMES = "program names";

    /**
     * Interface that host activity needs to implement to receive alert messages
     */
    public interface ZoneDeleteOnDialogPositiveClick {

        /**
         * Called when the positive button was clicked
         *
         * @param dialog the dialog whose positive button was clicked
         */
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private ZoneDeleteOnDialogPositiveClick mListener;

    /**
     * @param programNames the names of the programs a zone is attached to.
     * @return an instance of the zone delete program dialog
     */
    public static ZonesDeleteProgramDialogFragment newInstance(String[] programNames) {
        // Names travel through the arguments bundle rather than a field, so they survive the
        // fragment being recreated.
        ZonesDeleteProgramDialogFragment fragment = new ZonesDeleteProgramDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(PROGRAM_NAMES, programNames);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each name is prefixed with two line breaks, so ["A", "B"] gives "\n\nA\n\nB"; a null
        // array leaves the list empty.
        String programList = "";
        String[] programs = getArguments().getStringArray(PROGRAM_NAMES);
        if (programs != null) {
            for (String s : programs) {
                programList += "\n\n" + s;
            }
        }

        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(), "zone", "confirmation", "program_delete");
        builder.setTitleId(R.string.are_you_sure_delete_zone_title);
        // The program list is formatted into an inner string, which is then formatted into the
        // outer message.
        builder.setMessage(getString(R.string.are_you_sure_delete_zone, getString(R.string.are_you_sure_delete_zone_programs, programList)));

        // Cancel has no listener, so it only dismisses the dialog.
        builder.addButton(R.string.cancel, null);
        builder.addButton(R.string.delete_all, R.color.red_button_background, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The listener is cleared in onDetach, so a click arriving after detach is
                // dropped.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(ZonesDeleteProgramDialogFragment.this);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // The host context must implement ZoneDeleteOnDialogPositiveClick; any other host fails
        // here on attach instead of silently ignoring the delete button.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            mListener = (ZoneDeleteOnDialogPositiveClick) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the dialog holds no detached activity.
        mListener = null;
    }
}
