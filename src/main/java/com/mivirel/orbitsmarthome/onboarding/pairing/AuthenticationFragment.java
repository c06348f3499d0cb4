/*
 * Shows the email and password screen in either login or account-creation mode, picked by a
 * boolean fragment argument. Every edit in a text field re-runs verifyEmailAndPassword, which
 * relabels and enables the login and create-account buttons. The Done key on the password fields
 * starts the same actions as the buttons. Account creation has two stages: createAccount checks
 * the password rules and the network, then asks the host to show the EULA, and the public
 * createServerAccount sends the request. Login calls Model.login and then loadAllTheActiveThings,
 * and afterwards either opens HomeActivity or reports to the host that there are no timers. The
 * host activity must implement all three listener interfaces, and they are held only between
 * onAttach and onDetach.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.networking.Networker;

import java.lang.ref.WeakReference;

public class AuthenticationFragment extends Fragment {
    public interface OnAuthenticationPerformedListener {
        /**
         * newAccount is true after createServerAccount succeeds, and false when a login succeeds
         * but the server reports "No timers exist".
         */
        void onAuthenticationPerformed(boolean newAccount);
    }

    public interface OnForgotPasswordListener {
        void onForgotPassword();
    }

    public interface OnShowEULAListener {
        void onShowEULA();
    }

    /**
     * Argument key that sets the mode; onCreateView, onResume and verifyEmailAndPassword all read
     * it directly, while mCreatingAccount only mirrors it once onResume has run.
     */
    private static final String CREATE_ACCOUNT_KEY = "create_account";

    /**
     * Written only by setCreatingAccount; the Done key handler reads it to choose between
     * createAccount and login.
     */
    private boolean mCreatingAccount = false;

    private OnAuthenticationPerformedListener mOnAuthenticationPerformedListener = null;
    private OnForgotPasswordListener mOnForgotPasswordListener = null;
    private OnShowEULAListener mOnShowEULAListener = null;

    /**
     * Stores the mode in the arguments so it survives fragment re-creation, unlike a field set
     * after construction.
     */
    public static AuthenticationFragment newInstance(boolean createAccount) {
        AuthenticationFragment fragment = new AuthenticationFragment();

        Bundle args = new Bundle();
        args.putBoolean(CREATE_ACCOUNT_KEY, createAccount);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (!getArguments().containsKey(CREATE_ACCOUNT_KEY)) {
            getArguments().putBoolean(CREATE_ACCOUNT_KEY, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each cast fails fast at attach time with a message naming the missing interface, rather
        // than failing later at the first click.
        try {
            mOnAuthenticationPerformedListener = (OnAuthenticationPerformedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAuthenticationPerformedListener");
        }

        try {
            mOnForgotPasswordListener = (OnForgotPasswordListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnForgotPasswordListener");
        }

        try {
            mOnShowEULAListener = (OnShowEULAListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnShowEULAListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the references to the departing activity; callbacks that arrive later guard
        // against this with null or isDetached checks.
        mOnAuthenticationPerformedListener = null;
        mOnForgotPasswordListener = null;
        mOnShowEULAListener = null;

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_authentication, container, false);

        // Set up the create account button
        final Button createAccountButton = (Button)(rootView.findViewById(R.id.create_account_button));
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates locally and may show the EULA; it does not contact the server itself.
                createAccount();
            }
        });

        // Set up the login button
        Button loginButton = (Button)(rootView.findViewById(R.id.login_button));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Set up text fields
        TextWatcher verificationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            // Re-validates after every change to any watched field, so the button labels and
            // enabled states always reflect the current input.
            @Override
            public void afterTextChanged(Editable editable) {
                verifyEmailAndPassword();
            }
        };
        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // In create mode the submit goes ahead only if verifyEmailAndPassword left the
                // create button enabled; in login mode login() runs without looking at the button
                // state.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mCreatingAccount) {
                        if (createAccountButton.isEnabled()) {
                            createAccount();
                        }
                    }
                    else {
                        login();
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        };

        TextView emailTextView = (TextView)rootView.findViewById(R.id.email_text_field);
        emailTextView.addTextChangedListener(verificationTextWatcher);
        TextView passwordTextView = (TextView)rootView.findViewById(R.id.password_text_field);
        passwordTextView.addTextChangedListener(verificationTextWatcher);
        passwordTextView.setOnEditorActionListener(actionListener);
        TextView passwordConfirmationTextView = (TextView)rootView.findViewById(R.id.password_confirmation_text_field);
        passwordConfirmationTextView.addTextChangedListener(verificationTextWatcher);
        passwordConfirmationTextView.setOnEditorActionListener(actionListener);

        // The name fields are shown and watched only when creating an account; in login mode the
        // forgot-password link appears instead.
        if(getArguments().getBoolean(CREATE_ACCOUNT_KEY)) {
            TextView firstNameTextView = (TextView) rootView.findViewById(R.id.first_name_text_field);
            firstNameTextView.setVisibility(View.VISIBLE);
            firstNameTextView.addTextChangedListener(verificationTextWatcher);
            TextView lastName = (TextView) rootView.findViewById(R.id.last_name_text_field);
            lastName.setVisibility(View.VISIBLE);
            lastName.addTextChangedListener(verificationTextWatcher);


        }
        else {
            View forgotPassword = rootView.findViewById(R.id.authentication_forgot_password);
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is non-null here because clicks can only arrive while the view
                    // exists, which is between attach and detach.
                    mOnForgotPasswordListener.onForgotPassword();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied in onResume rather than onCreate because setCreatingAccount needs getView() to
        // be non-null to change visibility.
        setCreatingAccount(getArguments().getBoolean(CREATE_ACCOUNT_KEY));

        // Sets the initial button state before any typing; for example, an empty email gives both
        // buttons the enter-email label, disabled.
        verifyEmailAndPassword();

        // The analytics screen name follows the mode flag that was just set.
        ScreenActivityManager.getInstance().startScreen(mCreatingAccount ? "Create_Account" : "Login");
    }

    /**
     * Always updates the flag, but changes visibility only when a view exists; a later onResume
     * overwrites the flag from the arguments again.
     */
    public void setCreatingAccount(boolean creatingAccount) {
        mCreatingAccount = creatingAccount;

        ViewGroup rootView = (ViewGroup) getView();
        if(rootView != null) {
            // The confirmation field is hidden in login mode; verifyEmailAndPassword compares
            // passwords only while this field is visible.
            rootView.findViewById(R.id.password_confirmation_text_field).setVisibility(creatingAccount ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.create_account_button).setVisibility(creatingAccount ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.login_button).setVisibility(creatingAccount ? View.GONE : View.VISIBLE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void verifyEmailAndPassword() {
        ViewGroup rootView = (ViewGroup)getView();
        if(rootView == null) return;

        TextView emailTextField = (TextView)rootView.findViewById(R.id.email_text_field);
        TextView passwordTextField = (TextView)rootView.findViewById(R.id.password_text_field);
        TextView passwordConfirmationTextField = (TextView)rootView.findViewById(R.id.password_confirmation_text_field);
        TextView firstNameTextField = (TextView) rootView.findViewById(R.id.first_name_text_field);
        TextView lastNameTextField = (TextView) rootView.findViewById(R.id.last_name_text_field);

        Button createAccountButton = (Button)rootView.findViewById(R.id.create_account_button);
        Button loginButton = (Button)rootView.findViewById(R.id.login_button);

        // The later code dereferences loginButton and the name fields without checks, relying on
        // the layout to contain them.
        if(emailTextField == null || passwordTextField == null || passwordConfirmationTextField == null || createAccountButton == null) return;

        String email = emailTextField.getText().toString();
        String password = passwordTextField.getText().toString();
        String passwordConfirmation = passwordConfirmationTextField.getText().toString();

        // Check email and password and configure buttons accordingly
        createAccountButton.setEnabled(false);
        // Both buttons start disabled, and only the success branches below re-enable them.
        loginButton.setEnabled(false);

        if(email.isEmpty()) {
            createAccountButton.setText(R.string.enter_email);
            loginButton.setText(R.string.enter_email);
            rootView.findViewById(R.id.auth_button_container).setBackground(null);
        }
        else if(!email.matches(".+@.+\\..+")) {
            createAccountButton.setText(R.string.invalid_email);
            loginButton.setText(R.string.invalid_email);
            rootView.findViewById(R.id.auth_button_container).setBackground(null);
        }
        else if(password.isEmpty()) {
            createAccountButton.setText(R.string.enter_a_password);
            loginButton.setText(R.string.enter_a_password);
            rootView.findViewById(R.id.auth_button_container).setBackground(null);
        }
        else {
            // Login is enabled as soon as the email and password pass; the white border marks the
            // ready state.
            loginButton.setText(R.string.login_button);
            loginButton.setEnabled(true);
            rootView.findViewById(R.id.auth_button_container).setBackgroundResource(R.drawable.white_border);

            if(getArguments().getBoolean(CREATE_ACCOUNT_KEY)) {
                // A mismatch leaves the create button disabled from the earlier reset, while the
                // login button stays enabled.
                if (passwordConfirmationTextField.getVisibility() == View.VISIBLE && !password.equals(passwordConfirmation)) {
                    createAccountButton.setText(R.string.passwords_do_not_match);
                    rootView.findViewById(R.id.auth_button_container).setBackground(null);
                }
                else if(firstNameTextField.getText().length() == 0) {
                    createAccountButton.setText(R.string.first_name_empty);
                    createAccountButton.setEnabled(false);
                    rootView.findViewById(R.id.auth_button_container).setBackground(null);
                }
                else if(lastNameTextField.getText().length() == 0) {
                    createAccountButton.setText(R.string.last_name_empty);
                    createAccountButton.setEnabled(false);
                    rootView.findViewById(R.id.auth_button_container).setBackground(null);
                }
                else {
                    createAccountButton.setText(R.string.create_account_button);
                    createAccountButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Adds rules that verifyEmailAndPassword does not check: at least 8 characters and one digit.
     * For example, "pass1" is too short and "password" has no digit. Only the first failure is
     * toasted, and the EULA is shown only when all checks pass.
     */
    private void createAccount() {
        final ViewGroup rootView = (ViewGroup)getView();
        if(rootView == null) return;

        final TextView passwordTextField = (TextView)rootView.findViewById(R.id.password_text_field);
        final String password = passwordTextField.getText().toString();
        if(password.length() < 8) {
            Toast.makeText(getActivity(), R.string.password_too_short, Toast.LENGTH_LONG).show();
        }
        else if(!password.matches(".*[0-9].*")) {
            Toast.makeText(getActivity(), R.string.password_no_number, Toast.LENGTH_LONG).show();
        }
        else if(!Networker.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_network_connected, Toast.LENGTH_LONG).show();
        }
        else {
            // Show the licensing agreement before creating an account
            mOnShowEULAListener.onShowEULA();
        }
    }

    /**
     * Reads all four fields again from the current view at call time and returns silently if the
     * view is gone.
     */
    public void createServerAccount() {
        final ViewGroup rootView = (ViewGroup)getView();
        if(rootView == null) return;

        TextView emailTextField = (TextView)rootView.findViewById(R.id.email_text_field);
        TextView passwordTextField = (TextView)rootView.findViewById(R.id.password_text_field);
        TextView firstNameTextField = (TextView) rootView.findViewById(R.id.first_name_text_field);
        TextView lastNameTextField = (TextView) rootView.findViewById(R.id.last_name_text_field);

        final String email = emailTextField.getText().toString();
        final String password = passwordTextField.getText().toString();
        final String firstName = firstNameTextField.getText().toString();
        final String lastName = lastNameTextField.getText().toString();

        // Throbber
        final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setInverseBackgroundForced(true);
        dialog.setMessage(getString(R.string.logging_in));
        dialog.show();
        // The callback holds the dialog only weakly and dismisses it only if it is still showing.
        final WeakReference<ProgressDialog> progressDialog = new WeakReference<>(dialog);

        // Call it
        Model.getInstance().createUser(new WeakReference<>(getActivity()), email, password, firstName, lastName, new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                if(progressDialog.get() != null) {
                    if(progressDialog.get().isShowing()) {
                        progressDialog.get().dismiss();
                    }
                }

                final Activity activity = getActivity();
                // The dialog is dismissed first; then nothing else runs if the activity was
                // destroyed or the fragment detached during the request.
                if(activity == null || activity.isDestroyed() || isDetached()) {
                    // The activity was destroyed while we were retrieving data, so just abort.
                    return;
                }

                if(!success) {
                    // A server error containing "must be unique" becomes the email-in-use message;
                    // any other message is shown as received.
                    Toast.makeText(activity, errorMessage != null && errorMessage.contains("must be unique") ? getString(R.string.email_in_use) : errorMessage, Toast.LENGTH_LONG).show();
                }
                else {

                    // Reports a newly created account; this runs only after the host check above
                    // has passed.
                    mOnAuthenticationPerformedListener.onAuthenticationPerformed(true);

                }
            }
        });
    }
    @SuppressWarnings("ConstantConditions")
    private void login() {
        ViewGroup rootView = (ViewGroup)getView();
        if(rootView == null) return;

        TextView emailTextField = (TextView)rootView.findViewById(R.id.email_text_field);
        TextView passwordTextField = (TextView)rootView.findViewById(R.id.password_text_field);

        final String email = emailTextField.getText().toString();
        final String password = passwordTextField.getText().toString();

        if(!Networker.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_network_connected, Toast.LENGTH_LONG).show();
        }
        else {
            // Throbber
            final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setInverseBackgroundForced(true);
            dialog.setMessage(getString(R.string.logging_in));

            try {
                // Showing the dialog can throw, and the login continues without it.
                dialog.show();
            } catch (Exception e1) {
                // Failing to show the dialog should not stop the login
            }

            final WeakReference<ProgressDialog> progressDialog = new WeakReference<>(dialog);

            // Call it
            Model.getInstance().login(new WeakReference<>(getActivity()), email, password, new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {

                    // Failures show only generic messages, and the dialog is dismissed only while
                    // an activity is still present.
                    if(!success) {
                        if(getActivity() != null) {
                            if(errorMessage != null) {
                                //errorMessage is returned directly from the server. It could be html, be to safe just go with being generic
                                Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
                            }
                            else {
                                // This is a networking error, just go with the network error message
                                Toast.makeText(getActivity(), R.string.unable_to_login, Toast.LENGTH_LONG).show();
                            }

                            if(progressDialog.get() != null) {
                                if(progressDialog.get().isShowing()) {
                                    progressDialog.get().dismiss();
                                }
                            }
                        }
                    }
                    else {
                        // Runs while the dialog is still up, so the user stays on this screen
                        // until the account data has loaded.
                        Model.getInstance().loadAllTheActiveThings(getActivity(), new Model.ModelNetworkCallback() {
                            @Override
                            public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                                // The dialog is cancelable, so finding it not showing here means
                                // the user backed out; the session is logged out and the flow
                                // stops.
                                if(progressDialog.get() != null && getActivity() != null && !getActivity().isDestroyed() && !isDetached()) {
                                    if (!progressDialog.get().isShowing()) {
                                        // User has cancelled the login operation, abort and log the user out
                                        Model.getInstance().logout(getActivity());
                                        return;

                                    }
                                    progressDialog.get().dismiss();
                                }

                                //No timers exist
                                boolean noTimersRegisteredError = false;

                                // The server returns a plain text error message, so it is matched directly

                                if (errorMessage != null && errorMessage.equals("No timers exist")) {
                                    // Exact match on the server's text: the login succeeded, but
                                    // the account has no timers.
                                    noTimersRegisteredError = true;
                                }

                                // The home screen is also chosen when the activity is gone or the
                                // fragment detached, and loadHome then does nothing because
                                // getActivity() is null. A toast appears only for other errors
                                // while the host is still live.
                                if (success || noTimersRegisteredError || getActivity() == null || getActivity().isDestroyed() || isDetached()) {
                                    if(noTimersRegisteredError) {
                                        //User has logged in just fine, but the account has no things associated with it
                                        if (mOnAuthenticationPerformedListener != null) {
                                            // Null-checked because the fragment may have detached
                                            // during the request.
                                            mOnAuthenticationPerformedListener.onAuthenticationPerformed(false);
                                        }

                                    }
                                    else {
                                        loadHome();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }

                        });
                    }
                }
            });
        }
    }

    private void loadHome() {
        if(getActivity() != null) {
            Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
            // Finishing the host afterwards removes the onboarding screen from the back stack.
            startActivity(homeIntent);
            getActivity().finish();
        }
    }
}
