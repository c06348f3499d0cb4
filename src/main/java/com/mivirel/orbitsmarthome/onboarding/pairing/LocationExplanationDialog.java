/*
 * Shows an alert that explains why location access is needed, or says that it was denied, picking
 * one of four messages from the denied and Bluetooth flags given to newInstance. The host context
 * must implement LocationExplanationListener, which onAttach enforces. Both cancelling and the
 * okay button report through onCancel with the denied flag.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

public class LocationExplanationDialog extends DialogFragment {

    private static final String DENIED_KEY = "denied";
    private static final String BLUETOOTH_KEY = "bluetooth";

    public interface LocationExplanationListener {
        void onDismiss(boolean denied);
    }

    private LocationExplanationListener mListener;

    /**
     * Flags go into the arguments bundle, so they persist when the dialog is recreated.
     */
    public static LocationExplanationDialog newInstance(boolean denied, boolean isBluetoothPairing) {
        LocationExplanationDialog dialog = new LocationExplanationDialog();
        Bundle args = new Bundle();
        args.putBoolean(DENIED_KEY, denied);
        args.putBoolean(BLUETOOTH_KEY, isBluetoothPairing);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getContext(), "pairing", "info", "location");
        builder.setCancelListener(this);
        builder.addButton(R.string.okay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null so the okay button gives the listener the same callback as a cancel.
                onCancel(null);
            }
        });
        Bundle args = getArguments();
        // Denied with Bluetooth gives location_denied_bluetooth, denied alone gives
        // location_denied, and the two explanation messages follow the same split.
        if(args.getBoolean(DENIED_KEY)) {
            builder.setMessageId(args.getBoolean(BLUETOOTH_KEY) ? R.string.location_denied_bluetooth : R.string.location_denied);
        } else {
            builder.setMessageId(args.getBoolean(BLUETOOTH_KEY) ? R.string.location_explanation_bluetooth : R.string.location_explanation);
        }
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host lacking the interface fails at attach, with a message naming the context.
            mListener = (LocationExplanationListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LocationExplanationListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The denied flag from creation is passed back so the host can tell which case was
        // dismissed.
        if(mListener != null)
            mListener.onDismiss(getArguments().getBoolean(DENIED_KEY));
        super.onCancel(dialog);
    }
}
