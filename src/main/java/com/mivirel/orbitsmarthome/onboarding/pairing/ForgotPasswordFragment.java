/*
 * Runs a two-step password reset inside one view. The email step sends a reset request, and the
 * code step takes the emailed code plus a new password entered twice. showCode and hideCode swap
 * the steps with sliding animations. No field records which step is current: it is read back from
 * the code container's visibility, so onResume, onSaveInstanceState and onBackPressed all depend
 * on that view state. Both network calls report through Model callbacks, and these check that the
 * activity is still alive before showing a toast. mFinished is set after a successful reset and
 * stops a back press from returning to the email step.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;

/**
 * <p>Fragment to handle password recovery.</p>
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_CODE_SHOWING = "CODE_SHOWING";
    private static final String KEY_FINISHED = "FINISHED";

    /**
     * Results of checkPasswords: PASSWORD_SAME (0) means every check passed, while PASSWORD_ERROR
     * covers both a confirm mismatch and a missing view.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int PASSWORD_ERROR = -1;
    private static final int PASSWORD_SAME = 0;
    private static final int PASSWORD_SHORT = 1;
    private static final int PASSWORD_NO_NUMBER = 2;

    /**
     * Maximum length the text watcher allows in the code field.
     */
    private static final int CODE_LIMIT = 6;

    /**
     * True once the server accepted the new password; it is saved and restored so that
     * onBackPressed stops reverting to the email step after recreation.
     */
    private boolean mFinished = false;

    public static ForgotPasswordFragment newInstance() {
        Bundle args = new Bundle();
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_forgot, container, false);
        if (savedInstanceState != null) {
            // When the code step was showing, the containers are switched directly, without
            // animation, so the restored screen matches the saved one.
            if (savedInstanceState.getBoolean(KEY_CODE_SHOWING, false)) {
                view.findViewById(R.id.forgot_email_container).setVisibility(View.GONE);
                view.findViewById(R.id.forgot_code_container).setVisibility(View.VISIBLE);
            }
            // A missing key reads as false, so a bundle lacking it counts as not finished.
            mFinished = savedInstanceState.getBoolean(KEY_FINISHED);
        }

        view.findViewById(R.id.forgot_code_button).setOnClickListener(this);
        view.findViewById(R.id.forgot_email_button).setOnClickListener(this);
        view.findViewById(R.id.forgot_code_already).setOnClickListener(this);

        EditText codeText = (EditText)view.findViewById(R.id.forgot_code);
        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                View view = getView();
                if (view != null) {
                    EditText codeText = (EditText) view.findViewById(R.id.forgot_code);
                    // Pasting "12345678" leaves "123456" with the cursor at 6; setText fires
                    // onTextChanged again, but the new length of 6 passes, so it does not loop.
                    if (s.length() > CODE_LIMIT) {
                        codeText.setText(s.subSequence(0, CODE_LIMIT));
                        codeText.setSelection(CODE_LIMIT);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reported screen name follows whichever step is visible when the fragment resumes.
        ScreenActivityManager.getInstance().startScreen(isCodeVisible() ? "Forgot_Token" : "Forgot_Email");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // isCodeVisible returns false when there is no view, so a save made without a view records
        // the email step.
        outState.putBoolean(KEY_CODE_SHOWING, isCodeVisible());
        outState.putBoolean(KEY_FINISHED, mFinished);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //If the code link is clicked, change the content view and wait for the user to get the code in their email.
            case R.id.forgot_code_already:
                showCode();
                break;
            //When the button is clicked on the email page, send the reset request and show the token page.
            case R.id.forgot_email_button:
                // On success the code step slides in; on failure the only feedback is a toast.
                Model.getInstance().sendResetRequest(getEmail(), new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                        if(success) {
                            showCode();
                        } else {
                            Activity activity = getActivity();
                            // The callback can arrive after the fragment has left its activity;
                            // the toast needs a live context, so it is skipped in that case.
                            if(activity != null && !activity.isDestroyed() && !isDetached()) {
                                Toast.makeText(getActivity(), R.string.forgot_email_invalid, Toast.LENGTH_LONG).show();
                                Log.d("pixio", "Failed Reset Request - Message: " + message);
                            }
                        }
                    }
                });
                break;
            //Reset the password
            case R.id.forgot_code_button:
                String token = getToken();
                // An empty code never reaches the password checks or the network and shows the
                // forgot_code_short toast instead.
                if(token != null && token.length() != 0) {
                    int passwordAreDifferent = checkPasswords();
                    // Any nonzero result is turned into a message by getPasswordErrorString, and
                    // the break skips the reset request.
                    if(passwordAreDifferent != PASSWORD_SAME) {
                        Toast.makeText(getActivity(), getPasswordErrorString(passwordAreDifferent), Toast.LENGTH_LONG).show();
                        break;
                    }
                    Model.getInstance().sendReset(getPassword(), token, new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                            Activity activity = getActivity();
                            if(success) {
                                // Set before the activity check, so success is remembered even
                                // when the UI is already gone.
                                mFinished = true;
                                if(activity != null && !activity.isDestroyed() && !isDetached()) {
                                    Toast.makeText(activity, R.string.forgot_password_reset, Toast.LENGTH_SHORT).show();
                                    // Leaves the screen through the activity's back handling; if
                                    // that calls this fragment's onBackPressed, mFinished makes it
                                    // return false.
                                    activity.onBackPressed();
                                }
                            } else {
                                if(activity != null && !activity.isDestroyed() && !isDetached()) {
                                    Toast.makeText(getActivity(), R.string.forgot_code_invalid, Toast.LENGTH_LONG).show();
                                }
                                Log.d("pixio", "Failed Reset - Message: " + message);
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.forgot_code_short, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * showCode sets the code container to VISIBLE at once, and hideCode only hides it when its
     * slide-out ends, so this reads true for the whole of both animations.
     */
    private boolean isCodeVisible() {
        View view = getView();
        return view != null && view.findViewById(R.id.forgot_code_container).getVisibility() == View.VISIBLE;
    }

    private String getEmail() {
        View view = getView();
        return (view != null ? ((EditText)view.findViewById(R.id.forgot_email)).getText().toString() : null);
    }

    private String getPassword() {
        View view = getView();
        return (view != null ? ((EditText)view.findViewById(R.id.forgot_new_password)).getText().toString() : null);
    }

    private String getToken() {
        View view = getView();
        return (view != null ? ((EditText)view.findViewById(R.id.forgot_code)).getText().toString() : null);
    }

    //Return an int based on the validity of the password
    private int checkPasswords() {
        View view = getView();
        if(view == null) {
            return PASSWORD_ERROR;
        }
        String password = ((EditText)view.findViewById(R.id.forgot_new_password)).getText().toString();
        String passwordConfirm = ((EditText)view.findViewById(R.id.forgot_new_password_confirm)).getText().toString();
        // Checks run in order: length, then digit, then match. For example, "abc" gives
        // PASSWORD_SHORT even if the confirm differs, "abcdefgh" gives PASSWORD_NO_NUMBER, and
        // "abcdefg1" against "abcdefg2" gives PASSWORD_ERROR.
        if(password.length() < MIN_PASSWORD_LENGTH) {
            return PASSWORD_SHORT;
        } else if (!password.matches(".*[0-9].*")) {
            return PASSWORD_NO_NUMBER;
        } else if(!password.equals(passwordConfirm)) {
            return PASSWORD_ERROR;
        }
        return PASSWORD_SAME;
    }

    //Return the correct string for the requested password error
    @StringRes
    private int getPasswordErrorString(int passwordError) {
        // PASSWORD_SAME and any unknown value fall to the default message.
        switch(passwordError) {
            case PASSWORD_ERROR:
                return R.string.passwords_do_not_match;
            case PASSWORD_NO_NUMBER:
                return R.string.password_no_number;
            case PASSWORD_SHORT:
                return R.string.password_too_short;
            default:
                return R.string.unexpected_error;
        }
    }

    //Return true if the back press was handled here
    public boolean onBackPressed() {
        // Back is only consumed while the code step shows and no reset has succeeded; the steps
        // then slide back and the email screen name is reported.
        if(isCodeVisible() && !mFinished) {
            hideCode();
            ScreenActivityManager.getInstance().startScreen("Forgot_Email");
            return true;
        }
        return false;
    }

    private void showCode() {
        ScreenActivityManager.getInstance().startScreen("Forgot_Token");
        View view = getView();
        if(view != null) {
            // These are the email container, the code container and the link for users who already
            // have a code.
            final View email = view.findViewById(R.id.forgot_email_container), token = view.findViewById(R.id.forgot_code_container), already = view.findViewById(R.id.forgot_code_already);
            // The email container's right edge, in parent coordinates, is the slide distance, so
            // translating by its negative moves the container fully off to the left.
            int width = email.getRight();
            // The end action fetches the view again because the fragment's view may be gone by the
            // time the animation ends.
            email.animate().translationX(width * -1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if(view != null)
                        view.findViewById(R.id.forgot_email_container).setVisibility(View.GONE);
                }
            });
            token.setVisibility(View.VISIBLE);
            // setX(width) places the container at the old right edge; animating translationX to 0
            // slides it into its laid-out position.
            token.setX(width);
            token.animate().translationX(0);
            // The link slides out with the email step and is then hidden, so it cannot be tapped
            // while the code step shows.
            already.animate().translationX(width * -1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if(view != null)
                        view.findViewById(R.id.forgot_code_already).setVisibility(View.GONE);
                }
            });
        }
    }

    private void hideCode() {
        View view = getView();
        if(view != null) {
            final View email = view.findViewById(R.id.forgot_email_container), token = view.findViewById(R.id.forgot_code_container), already = view.findViewById(R.id.forgot_code_already);
            // Translating by twice the code container's right edge pushes it past the right side
            // whatever its left offset.
            int width = token.getRight();
            // showCode left the email container GONE and translated negative, so it must be made
            // visible before sliding back to 0.
            email.setVisibility(View.VISIBLE);
            email.animate().translationX(0);
            token.animate().translationX(width * 2).withEndAction(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if(view != null)
                        view.findViewById(R.id.forgot_code_container).setVisibility(View.GONE);
                }
            });
            // The link is made visible again and slides back alongside the email step.
            already.setVisibility(View.VISIBLE);
            already.animate().translationX(0);
        }
    }
}
