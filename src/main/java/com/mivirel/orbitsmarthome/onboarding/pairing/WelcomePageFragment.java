/*
 * Runs a two-step welcome screen for pairing. The first tap on the confirm view slides the first
 * message off to the left and slides the second message in from the right. A tap after that tells
 * the host activity through OnWelcomeAcceptedListener. The toolbar navigation button and the
 * confirm view share one click handler, which tells them apart by view id. The listener is taken
 * from the context in onAttach and cleared in onDetach.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;

import com.mivirel.orbitsmarthome.R;

public class WelcomePageFragment extends
        Fragment implements Toolbar.OnClickListener {

    /**
     * The host activity must implement this; onAttach throws if it does not.
     */
    public interface OnWelcomeAcceptedListener {
        void OnWelcomeAccepted();
    }

    /**
     * Delay in milliseconds before the second message starts moving, so it enters after the first
     * one has begun to leave.
     */
    private static final int ANIMATION_DELAY = 300;
    /**
     * A factor above 1 makes the exit start slowly and then speed up sharply.
     */
    private static final float ACCELERATION_FACTOR = 3f;
    private static final float OVERSHOOT_TENSION = 1.25f;
    private AnticipateOvershootInterpolator mOvershootInterpolator;
    OnWelcomeAcceptedListener mOnWelcomeAccepetedListener = null;

    public static WelcomePageFragment newInstance() {
        WelcomePageFragment fragment = new WelcomePageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails at attach time with a message naming
        // the context, not later on the first tap.
        try {
            mOnWelcomeAccepetedListener = (OnWelcomeAcceptedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnWelcomeAcceptedListener.");
        }
    }

    @Override
    public void onDetach() {
        mOnWelcomeAccepetedListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.onboarding_setup_finished_toolbar);
        toolbar.setTitle(R.string.onboarding_zone_finished_toolbar);
        toolbar.setNavigationOnClickListener(this);

        View confirmView = rootView.findViewById(R.id.confirm_view);

        // With the null check, a layout without confirm_view still works, with only the toolbar
        // clickable.
        if (confirmView != null) {
            confirmView.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_view:
                if(getView() != null) {
                    final View messageView = getView().findViewById(R.id.welcome_message);
                    // The first message's visibility holds the step: visible means the first tap
                    // has not happened yet. The end action sets it to GONE, so later taps reach
                    // the else branch.
                    if (messageView.getVisibility() == View.VISIBLE) {
                        final ViewPropertyAnimator animator = messageView.animate()
                                .setStartDelay(0)
                                .setInterpolator(new AccelerateInterpolator(ACCELERATION_FACTOR))
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageView.setVisibility(View.GONE);
                                    }
                                });
                        // Moving left by the view's right edge puts it fully off screen. For
                        // example, left 0 and right 1080 gives translationX -1080.
                        animator.translationX(messageView.getRight() * -1);

                        final View messageViewTwo = getView().findViewById(R.id.welcome_message_two);
                        messageViewTwo.setVisibility(View.VISIBLE);
                        // setX(getRight) sets translationX to the view's width, which starts it
                        // just off the right side. Animating translationX to 0 returns it to its
                        // layout position; with width 1080 it slides from 1080 to 0.
                        messageViewTwo.setX(messageViewTwo.getRight());
                        messageViewTwo.animate()
                                .setStartDelay(ANIMATION_DELAY)
                                .translationX(0)
                                .setInterpolator(mOvershootInterpolator);
                    } else {
                        // Second step: the first message is gone, so the host is told the welcome
                        // was accepted.
                        mOnWelcomeAccepetedListener.OnWelcomeAccepted();
                    }
                }
                break;
            default:
                // The toolbar navigation button, like any click that is not on the confirm view,
                // acts as back.
                getActivity().onBackPressed();
                break;
        }
    }
}
