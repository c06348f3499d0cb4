/*
 * Shows a single-line text box in a styled dialog so the user can enter or edit a name, and passes
 * the result to the host activity through NoticeDialogListener. Arguments set by newInstance
 * supply the starting text, the title string resource and an optional character limit. The name
 * reaches the host in one of two ways: the Done button sends the text last recorded by the text
 * watcher, and the keyboard's Done or Enter action sends the box's current text and dismisses the
 * dialog. The host is attached as listener in onAttach and cleared in onDetach.
 */
package com.mivirel.orbitsmarthome.shared.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;

import java.lang.ref.WeakReference;

public class NameDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * A fixed view id for the text box; EditText only saves and restores its own state when it has
     * an id.
     */
    @IdRes
    private static final int NAME_ID = 4817;
    private static final String NAME_KEY = "name";
    private static final String TITLE_KEY = "title";
    private static final String LIMIT_KEY = "limit";

    /**
     * Leaves out the limit key, so text watcher truncation never applies to dialogs made here.
     */
    public static NameDialogFragment newInstance(String name, int stringTitleId) {
        NameDialogFragment zoneNameDialogFragment = new NameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NAME_KEY, name);
        bundle.putInt(TITLE_KEY, stringTitleId);
        zoneNameDialogFragment.setArguments(bundle);
        return zoneNameDialogFragment;
    }

    /**
     * Stores the limit alongside the name and title; a limit of -1 is treated the same as having
     * no limit.
     */
    public static NameDialogFragment newInstance(String name, int stringTitleId, int characterLimit) {
        NameDialogFragment zoneNameDialogFragment = new NameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NAME_KEY, name);
        bundle.putInt(TITLE_KEY, stringTitleId);
        bundle.putInt(LIMIT_KEY, characterLimit);
        zoneNameDialogFragment.setArguments(bundle);
        return zoneNameDialogFragment;
    }

    /**
     * Must be implemented by the host activity; onAttach casts the context to this type and throws
     * if it does not match.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, String zoneName);
    }

    /**
     * This field is static, so it is shared by every instance. It is reset to null when each dialog
     * is created and stays null until the first edit, so pressing Done without typing sends nothing.
     */
    private static String mNameEnteredString;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mNameEnteredString = null;
        Bundle args = getArguments();
        String name = null;
        // -1 marks a missing title, and below it makes the dialog fall back to the program name
        // hint title.
        int titleResourceId = -1;
        if (args != null) {
            name = args.getString(NAME_KEY);
            titleResourceId = args.getInt(TITLE_KEY);
        }

        LinearLayout layout = new LinearLayout(getActivity());

        final EditText nameBox = new EditText(getActivity());
        nameBox.setId(NAME_ID);
        nameBox.setText(name);
        nameBox.setSingleLine(true);
        nameBox.setGravity(Gravity.CENTER_HORIZONTAL);
        nameBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameBox.setImeOptions(EditorInfo.IME_ACTION_DONE);

        nameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the one made by setText below; that nested call
                // sees text already at the limit and just records it.
                Bundle args = getArguments();
                if (args != null && args.containsKey(LIMIT_KEY)) {
                    int limit = args.getInt(LIMIT_KEY, -1);
                    // Example: with a limit of 20, pasting into 25 characters keeps the first 20
                    // and puts the cursor after character 20.
                    if (limit != -1 && s.length() > limit) {
                        //truncate the word to the character limit
                        nameBox.setText(s.subSequence(0, limit));
                        //move the cursor to the end of the word.
                        nameBox.setSelection(limit);
                    }
                }
                mNameEnteredString = nameBox.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        int padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // The margin dimension pads the left, right and bottom of the box, but not the top.
        params.setMargins(padding, 0, padding, padding);
        nameBox.setLayoutParams(params);

        // Puts the cursor after the prefilled name, so typing adds to it instead of going in front
        // of it.
        if (name != null) {
            nameBox.setSelection(name.length());
        }

        layout.addView(nameBox);

        OrbitAlertDialogBuilder builder;
        // Picks the context, type and details strings that the builder passes along with its
        // button click events; any title other than the two hints is reported as "home" and
        // "error".
        if (titleResourceId == R.string.program_name_hint) {
            builder = new OrbitAlertDialogBuilder(getContext(), "program",
                    "input", "name");
        } else if (titleResourceId == R.string.zone_name_hint) {
            builder = new OrbitAlertDialogBuilder(getContext(), "zone",
                    "input", "name");
        } else {
            builder = new OrbitAlertDialogBuilder(getContext(), "home",
                    "error", "name");
        }
        builder.setContentView(layout);
        if (titleResourceId != -1) {
            builder.setTitleId(titleResourceId);
        } else {
            builder.setTitleId(R.string.program_name_hint);
        }
        // Lets the Done click listener reach the fragment without holding a strong reference to
        // it.
        final WeakReference<NameDialogFragment> fragmentRef = new WeakReference<>(this);

        builder.addButton(R.string.cancel, R.color.background_dialog_red, null);
        // The builder dismisses the dialog before it runs this listener, so onDoneClicked runs
        // after the dialog is already closing.
        builder.addButton(R.string.done, R.color.background_dialog_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentRef.get() != null) {
                    fragmentRef.get().onDoneClicked();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Asks for the soft keyboard to be visible as soon as the dialog window gets focus.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        nameBox.setOnEditorActionListener(this);

        return alertDialog;
    }

    /**
     * Sends nothing if there has been no edit since the dialog was created, so an unchanged name
     * is not reported from the Done button.
     */
    public void onDoneClicked() {
        if (mNameEnteredString != null) {
            mListener.onDialogPositiveClick(this, mNameEnteredString);
        }
    }

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep a detached activity alive.
        mListener = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Sends the text when the key event is Enter or the action is Done; any other action or
        // key falls into the empty branch.
        if ((event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) && actionId != EditorInfo.IME_ACTION_DONE) {
            //no-op
        } else {
            mListener.onDialogPositiveClick(this, v.getText().toString());
            this.getDialog().dismiss();
        }

        // Returning false leaves the event unconsumed, so the editor's default handling for the
        // action still runs.
        return false;
    }

}
