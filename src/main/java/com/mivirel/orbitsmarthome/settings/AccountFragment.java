/*
 * Shows the signed-in user's name and email from the Model, and offers log out and a
 * change-password dialog. onCreateView wires the toolbar navigation, logout and change-password
 * rows to onClick, which dispatches on the view id. openChangePasswordDialog builds the dialog's
 * fields in code and stores the builder in mDialog; the getters at the bottom find those fields
 * again through mDialog by their fixed ids. Typing in either field recolors the confirmation field
 * and toggles the Done button. Done runs verifyPasswords and then changePassword, which sends the
 * update through the Model and closes the dialog on success or shows the error in the subtitle.
 */
package com.mivirel.orbitsmarthome.settings;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.User;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Fixed ids given to the views built in code for the password dialog, so getDialogView can
     * find them later; the three must stay distinct for those lookups to return the right view.
     */
    @IdRes private static final int PASSWORD_TEXT_VIEW_ID = 23456;
    @IdRes private static final int PASSWORD_CONFIRMATION_TEXT_VIEW_ID = 23457;
    @IdRes private static final int PASSWORD_SUBTITLE_TEXT_VIEW_ID = 23458;

    /**
     * User taken from the Model in onCreateView. When it is null, the name and email fields keep
     * their layout text. changePassword and getUser both modify this same object.
     */
    private User mUser;
    /**
     * Builder of the current change-password dialog, or null before the first one opens. Every
     * dialog helper checks it first, and it is replaced each time the dialog is opened again.
     */
    private OrbitAlertDialogBuilder mDialog;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_account, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.settings_account_toolbar);
        toolbar.setTitle(R.string.settings_orbit_account);
        toolbar.setNavigationOnClickListener(this);

        root.findViewById(R.id.settings_logout).setOnClickListener(this);
        root.findViewById(R.id.account_change_password).setOnClickListener(this);

        mUser = Model.getInstance().getUser();

        if (mUser != null) {
            TextView lastNameTextView = (TextView) root.findViewById(R.id.account_user_last_name);
            lastNameTextView.setText(mUser.getLastName());

            TextView firstNameTextView = (TextView) root.findViewById(R.id.account_user_first_name);
            firstNameTextView.setText(mUser.getFirstName());

            TextView emailTextView = (TextView) root.findViewById(R.id.account_user_email);
            emailTextView.setText(mUser.getEmail());
        }

        return root;
    }

    private void openChangePasswordDialog() {
        if (getActivity() != null) {
            LinearLayout content = new LinearLayout(getActivity());
            content.setOrientation(LinearLayout.VERTICAL);

            // One margin value pads all four sides of the dialog content.
            int paddingInt = (int)getResources().getDimension(R.dimen.activity_horizontal_margin);
            content.setPadding(paddingInt, paddingInt, paddingInt, paddingInt);

            TextView contentText = new TextView(getActivity());
            contentText.setId(PASSWORD_SUBTITLE_TEXT_VIEW_ID);
            contentText.setText(R.string.new_password_string);
            contentText.setGravity(Gravity.CENTER);
            contentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
            // getDimensionPixelSize already returns pixels, so the size is given in raw pixel
            // units to avoid scaling it a second time.
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_subtitle));
            content.addView(contentText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            EditText newPasswordEditText = new EditText(getActivity());
            newPasswordEditText.setId(PASSWORD_TEXT_VIEW_ID);
            newPasswordEditText.setHint(R.string.new_password_text_field_hint);
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Both text callbacks compare the passwords. beforeTextChanged sees the old text and
            // onTextChanged follows with the new text, so the last comparison matches what is
            // shown. The mDialog check skips the comparison while no builder exists.
            newPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (mDialog != null) {
                        comparePasswordsForUI(s.toString(), getConfirmationPassword());
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mDialog != null) {
                        comparePasswordsForUI(s.toString(), getConfirmationPassword());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            content.addView(newPasswordEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            EditText newPasswordConfirmEditText = new EditText(getActivity());
            newPasswordConfirmEditText.setId(PASSWORD_CONFIRMATION_TEXT_VIEW_ID);
            newPasswordConfirmEditText.setHint(R.string.password_confirmation_text_field_hint);
            newPasswordConfirmEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordConfirmEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (mDialog != null) {
                        // Compares the confirmation field's text against the current text of the
                        // main password field.
                        comparePasswordsForUI(getPassword(), s.toString());
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mDialog != null) {
                        comparePasswordsForUI(getPassword(), s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            content.addView(newPasswordConfirmEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mDialog = new OrbitAlertDialogBuilder(getActivity(), "account", "input", "new_password");
            // The button handlers below call dismissDialog explicitly; Done only reaches it after
            // a successful request.
            mDialog.setOverrideDismiss(true);
            mDialog.addButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
            mDialog.addButton(R.string.done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // verifyPasswords yields null for a mismatch or an empty entry, and
                    // changePassword then does nothing.
                    changePassword(verifyPasswords());
                }
            });
            mDialog.setTitleId(R.string.change_password);
            mDialog.setContentView(content);
            mDialog.show();
        }
    }

    /**
     * Tints the confirmation field's background green when the two strings are equal and red
     * otherwise, using a SRC_ATOP filter. It also enables button index 1 only on a match; Cancel
     * was added first and Done second. For example, "abc" against "ab" gives red and a disabled
     * Done. Two empty fields count as a match here, but verifyPasswords still rejects an empty
     * password. Nothing happens if the confirmation field can't be found.
     */
    private void comparePasswordsForUI(String password, String confirmation) {
        EditText confirmationTextView = getPasswordConfirmationTextView();
        if (confirmationTextView != null) {
            boolean goodPassword = password.equals(confirmation);
            if (goodPassword) {
                confirmationTextView.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green_button_background), PorterDuff.Mode.SRC_ATOP);
            } else {
                confirmationTextView.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_button_background), PorterDuff.Mode.SRC_ATOP);
            }
            if (mDialog != null) {
                mDialog.enableButton(1, goodPassword);
            }
        }
    }

    /**
     * Returns the new password only when both fields are found, non-empty and equal. For example,
     * "abc" and "abc" yield "abc", while "" and "", or "abc" and "abd", yield null. Null also
     * comes back when no dialog exists.
     */
    private String verifyPasswords() {
        if (mDialog == null) {
            return null;
        } else {
            String password = getPassword();
            String passwordConfirmation = getConfirmationPassword();

            if ((password != null) && (passwordConfirmation != null) && (password.length() != 0) && password.equals(passwordConfirmation)) {
                return password;
            } else {
                return null;
            }
        }
    }

    /**
     * Stores the new password on mUser before the request, then shows the builder's loading state
     * around Model.updateUserInfo. On success the dialog closes; on failure the subtitle is
     * replaced with the returned message.
     */
    private void changePassword(String newPassword) {
        if (newPassword != null) {
            showLoadingDialog();
            mUser.setPassword(newPassword);
            Model.getInstance().updateUserInfo(getActivity(), mUser, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                    hideLoadingDialog();

                    if (success) {
                        dismissDialog();
                    } else {
                        TextView subtitleTextView = getSubtitleTextView();
                        subtitleTextView.setText(message);
                    }
                }
            });
        }
    }

    /**
     * Clears the green or red tint from the confirmation field before closing, so the tint set by
     * comparePasswordsForUI does not stay on that view.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            TextView confirmationTextView = getPasswordConfirmationTextView();
            if (confirmationTextView != null) {
                confirmationTextView.getBackground().clearColorFilter();
            }
            mDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (mDialog != null) {
            mDialog.showLoading();
        }
    }

    private void hideLoadingDialog() {
        if (mDialog != null) {
            mDialog.hideLoading();
        }
    }

    /**
     * Copies the displayed first and last name back into mUser and returns it. Before the view
     * exists, or after it is destroyed, mUser comes back unchanged. The email field is not copied.
     */
    public User getUser() {
        View root = getView();

        if (root != null) {
            TextView lastNameTextView = (TextView) root.findViewById(R.id.account_user_last_name);
            TextView firstNameTextView = (TextView) root.findViewById(R.id.account_user_first_name);

            mUser.setLastName(lastNameTextView.getText().toString());
            mUser.setFirstName(firstNameTextView.getText().toString());
        }

        return mUser;
    }

    @Override
    public void onClick(View v) {
        // Handles the rows registered in onCreateView. Any id not matched, such as the toolbar
        // navigation button, falls to default and acts as back.
        switch (v.getId()) {
            case R.id.settings_logout: {
                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                        "account",
                        "confirmation",
                        "log_out");
                builder.setTitleId(R.string.logout_title)
                        .setMessageId(R.string.are_you_sure_logout)
                        .addButton(R.string.cancel, null)
                        .addButton(R.string.logout,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The confirmation can be clicked after the fragment has
                                        // left its activity, so the host is checked first. Only
                                        // then does it log out, open onboarding and finish the
                                        // current activity, so back does not return to it.
                                        if (getActivity() != null && !isDetached()) {
                                            Model.getInstance().logout(getActivity());

                                            Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }
                                });
                builder.show();
                break;
            }
            // Follows the same flow as logout with its own title and button text; confirming calls
            // Model.logout and returns to onboarding.
            case R.id.delete_account: {
                OrbitAlertDialogBuilder deleteAccountBuilder = new OrbitAlertDialogBuilder(getActivity(),
                        "account",
                        "confirmation",
                        "delete_account");
                deleteAccountBuilder.setTitleId(R.string.delete_account)
                        .setMessageId(R.string.are_you_sure_logout)
                        .addButton(R.string.cancel, null)
                        .addButton(R.string.delete_account,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (getActivity() != null && !isDetached()) {
                                            Model.getInstance().logout(getActivity());

                                            Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }
                                });
                deleteAccountBuilder.show();
                break;
            }
            case R.id.account_change_password: {
                openChangePasswordDialog();
                break;
            }
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Looks up a view inside the current dialog by id; it returns null when no dialog exists or
     * the id is not in it. The getters below cast the result to the type created in
     * openChangePasswordDialog.
     */
    private View getDialogView(@IdRes int id) {
        return (mDialog == null) ? null : mDialog.findViewById(id);
    }

    private TextView getPasswordTextView() {
        return (TextView)getDialogView(PASSWORD_TEXT_VIEW_ID);
    }

    private EditText getPasswordConfirmationTextView() {
        return (EditText)getDialogView(PASSWORD_CONFIRMATION_TEXT_VIEW_ID);
    }

    private TextView getSubtitleTextView() {
        return (TextView)getDialogView(PASSWORD_SUBTITLE_TEXT_VIEW_ID);
    }

    /**
     * Returns the field's text, or null when the dialog or the field is missing.
     */
    private String getPassword() {
        TextView passwordTextView = getPasswordTextView();
        return (passwordTextView == null) ? null : passwordTextView.getText().toString();
    }

    private String getConfirmationPassword() {
        TextView passwordConfirmationTextView = getPasswordConfirmationTextView();
        return (passwordConfirmationTextView == null) ? null : passwordConfirmationTextView.getText().toString();
    }
}
