/*
 * Offers the first onboarding choice between creating an account and signing in, and reports the
 * choice through OnAuthenticationRouteChosenListener. The host activity must implement that
 * interface, or attaching fails with a ClassCastException. If Model reports the user as already
 * logged in when the fragment attaches, EXISTING_ACCOUNT is reported immediately, before any view
 * is built.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AuthenticationRouteFragment extends Fragment {
    public interface OnAuthenticationRouteChosenListener {
        /**
         * Source-retention marker for the route parameter; it is discarded at compile time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface AuthenticationRoute{}
        /**
         * The route values: 0 is an already logged-in user, 1 is create account and 2 is sign in.
         */
        int EXISTING_ACCOUNT = 0;
        int CREATE_ACCOUNT = 1;
        int LOGIN_ACCOUNT = 2;

        void onAuthenticationRouteChosen(@AuthenticationRoute int route);
    }

    /**
     * Package-private; set in onAttach and cleared in onDetach.
     */
    OnAuthenticationRouteChosenListener mOnAuthenticationRouteChosenListener = null;

    public static AuthenticationRouteFragment newInstance() {
        AuthenticationRouteFragment fragment = new AuthenticationRouteFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnAuthenticationRouteChosenListener = (OnAuthenticationRouteChosenListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAuthenticationRouteChosenListener");
        }

        // If the user is already logged in, then don't allow them to do it again, just move on
        if(Model.getInstance().isUserLoggedIn(context)) {
            // Fires from inside onAttach, so the host receives this route while the fragment is
            // still being attached.
            mOnAuthenticationRouteChosenListener.onAuthenticationRouteChosen(OnAuthenticationRouteChosenListener.EXISTING_ACCOUNT);
        }
    }

    @Override
    public void onDetach() {
        mOnAuthenticationRouteChosenListener = null;

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout and show it to the user
        View rootView = inflater.inflate(R.layout.fragment_authentication_route, container, false);

        // Set up the create account button
        Button createAccountRouteButton = (Button)(rootView.findViewById(R.id.create_account_route_button));
        createAccountRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button passes only its route constant, and all navigation is left to the
                // host.
                mOnAuthenticationRouteChosenListener.onAuthenticationRouteChosen(OnAuthenticationRouteChosenListener.CREATE_ACCOUNT);
            }
        });

        // Set up the sign in button
        Button loginRouteButton = (Button)(rootView.findViewById(R.id.login_route_button));
        loginRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnAuthenticationRouteChosenListener.onAuthenticationRouteChosen(OnAuthenticationRouteChosenListener.LOGIN_ACCOUNT);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen tracking here passes the fragment itself instead of a name string.
        ScreenActivityManager.getInstance().startScreen(this);
    }
}
