/*
 * Builds the app's styled alert dialogs by inflating one custom layout and filling its title,
 * message, content area and button row through chained setters before create wraps the view in an
 * AlertDialog. The context is held weakly, and the steps that need it return null or do nothing
 * once it is gone. Each button click first posts an alert event with the button label, the seconds
 * since the dialog was shown and the three strings given to the constructor, then dismisses the
 * dialog unless dismissal is overridden, then calls the caller's listener. On dismiss it clears
 * the dialog's listeners and every button's click listener before forwarding to an optional
 * dismiss listener. Buttons and options must be set before create, because create fixes the button
 * margins and the cancelable flag at that point.
 */
package com.mivirel.orbitsmarthome.shared.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.AnswerCustomEvent;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

public class OrbitAlertDialogBuilder implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Held weakly, so the builder does not keep an activity alive after the builder outlives it.
     */
    private WeakReference<Context> mContext;
    private View mAlertView;
    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mContentHolder;
    private LinearLayout mButtonContainer;
    private View mLoadingContainer;

    private boolean mCancelable = true;
    /**
     * When true, button clicks leave the dialog open, and the button listener or dismiss() must
     * close it.
     */
    private boolean mOverrideDismiss = false;
    private DialogInterface.OnCancelListener mCancelListener;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Set by create to the dialog it most recently built; stays null until create runs.
     */
    private WeakReference<AlertDialog> mDialog;
    private String mAlertContext;
    private String mAlertType;
    private String mAlertDetails;
    /**
     * Set when the dialog is shown and used to work out how long it was on screen when a button is
     * clicked.
     */
    private DateTime mStartShowTime;


    /**
     * Only inflates the layout and looks up its parts; title and message stay hidden in the layout
     * until a setter makes them visible.
     */
    @SuppressLint("InflateParams")
    public OrbitAlertDialogBuilder(Context context, String cid,
                                   String tid, String alertDetails) {
        mContext = new WeakReference<>(context);
        this.mAlertContext = cid;
        this.mAlertType = tid;
        this.mAlertDetails = alertDetails;
        mAlertView = LayoutInflater.from(context).inflate(R.layout.dialog_alert_orbit, null, false);

        mTitleView = (TextView) mAlertView.findViewById(R.id.orbit_dialog_title);
        mMessageView = (TextView) mAlertView.findViewById(R.id.orbit_dialog_message);
        mContentHolder = (FrameLayout) mAlertView.findViewById(R.id.orbit_dialog_content_holder);

        mButtonContainer = (LinearLayout) mAlertView.findViewById(R.id.orbit_dialog_button_container);
        mLoadingContainer = mAlertView.findViewById(R.id.orbit_dialog_loading);
    }

    @Nullable
    private Button newButton() {
        Context context = mContext.get();
        if (context == null) {
            return null;
        }

        LinearLayout.LayoutParams params;
        // In a horizontal row each button gets width 0 and weight 1, so the buttons split the
        // width equally; in a vertical column each spans the full width.
        if (mButtonContainer.getOrientation() == LinearLayout.HORIZONTAL) {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        Button button = new Button(context);
        // Two fixed lines keep buttons the same height whether their labels wrap or not.
        button.setLines(2);
        button.setLayoutParams(params);
        button.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_subtitle));
        button.setAllCaps(false);
        return button;
    }

    private void setButtonBackgroundColor(@NonNull View button, @ColorRes int colorId) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        int color = ContextCompat.getColor(context, colorId);
        // Uses a layered selectable background so the pressed-state feedback stays and only the
        // colour layer changes.
        LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.dialog_transparent_background_selectable);
        Drawable colorDrawable = drawable.findDrawableByLayerId(R.id.dialog_background_color);
        // If the colour layer is a plain ColorDrawable only that layer is recoloured; otherwise
        // the whole drawable is tinted with SRC_ATOP, which keeps its shape and alpha but replaces
        // its colour.
        if (colorDrawable != null && colorDrawable instanceof ColorDrawable) {
            ((ColorDrawable) colorDrawable).setColor(color);
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        button.setBackground(drawable);
    }

    /**
     * Adds margins only between buttons, not at the outer edges. Example with three horizontal
     * buttons: the first gets an end margin, the middle gets both, the last gets a start margin,
     * so each gap is twice the margin. A single button gets none.
     */
    private void solidifyButtonMargins(@NonNull Context context) {
        int childCount = mButtonContainer.getChildCount();
        int margin = (int) context.getResources().getDimension(R.dimen.orbit_dialog_button_margin);

        boolean horizontalLayout = mButtonContainer.getOrientation() == LinearLayout.HORIZONTAL;

        for (int i = 0; i < childCount; i++) {
            View child = mButtonContainer.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();

            if (i < childCount - 1) {
                if (horizontalLayout) {
                    lp.setMarginEnd(margin);
                } else {
                    lp.bottomMargin = margin;
                }
            }

            if (i != 0) {
                if (horizontalLayout) {
                    lp.setMarginStart(margin);
                } else {
                    lp.topMargin = margin;
                }
            }
        }
    }

    @NonNull
    public OrbitAlertDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setOverrideDismiss(boolean overrideDismiss) {
        mOverrideDismiss = overrideDismiss;
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setTitleId(int stringId) {
        mTitleView.setText(stringId);
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setTitle(@NonNull String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setMessageId(int stringId) {
        mMessageView.setText(stringId);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setMessage(@NonNull String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    public OrbitAlertDialogBuilder setMessageGravity(int gravity) {
        mMessageView.setGravity(gravity);
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder setContentView(@NonNull View contentView) {
        // Appends to the FrameLayout, so several calls stack views on top of each other instead of
        // replacing them.
        mContentHolder.addView(contentView);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public OrbitAlertDialogBuilder setButtonLayoutOrientation(int orientation) {
        mButtonContainer.setOrientation(orientation);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public OrbitAlertDialogBuilder addButton(int textResId, View.OnClickListener listener) {
        return addButton(textResId, R.color.background_dialog, listener);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public OrbitAlertDialogBuilder addButton(int textResId, int colorResId, View.OnClickListener listener) {
        Button button = newButton();
        if (button != null) {
            button.setText(textResId);
            addButton(button, colorResId, listener);
        }
        return this;
    }

    @NonNull
    public OrbitAlertDialogBuilder addButton(View button, View.OnClickListener listener) {
        return addButton(button, R.color.background_dialog, listener);
    }

    @NonNull
    public OrbitAlertDialogBuilder addButton(View button, int selectableColor, final View.OnClickListener listener) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonCLicked(v, listener);
                }
            });
            setButtonBackgroundColor(button, selectableColor);
            mButtonContainer.addView(button);
        }
        return this;
    }

    /**
     * Works out the time on screen in seconds from milliseconds, e.g. 2500 ms gives 2.5. Any
     * exception while logging is caught and printed, including a non-Button view that fails the
     * cast or a missing show time, so a logging failure never stops the dismiss or the listener.
     */
    private void buttonCLicked(View v, View.OnClickListener listener) {
        try {
            String buttonString = ((Button)v).getText().toString();
            DateTime now = DateTime.now();
            float timeOnScreen = (now.getMillis() - mStartShowTime.getMillis())/1000f;//in seconds
            AnswerCustomEvent.postAlertEvent(timeOnScreen, mAlertContext, mAlertType, mAlertDetails, buttonString);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Dismisses before the listener runs, so the listener sees the dialog already closing.
        if (mDialog.get() != null && !mOverrideDismiss) {
            mDialog.get().dismiss();
        }

        if (listener != null) {
            listener.onClick(v);
        }
    }

    public OrbitAlertDialogBuilder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
        return this;
    }

    public OrbitAlertDialogBuilder setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
        return this;
    }

    /**
     * Does nothing if the context has been collected, since create then returns null.
     */
    public void show() {
        AlertDialog dialog = create();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Nullable
    public AlertDialog create() {
        Context context = mContext.get();
        if (context == null) {
            return null;
        }
        // Margins are applied here to the buttons present at this moment; buttons added later get
        // none.
        solidifyButtonMargins(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog_NoBackground);
        builder.setCancelable(mCancelable);
        builder.setView(mAlertView);
        builder.setOnCancelListener(this);
        builder.setOnDismissListener(this);

        final AlertDialog alertDialog = builder.create();
        mDialog = new WeakReference<>(alertDialog);
        // Records the show time only when the dialog actually appears, not when it is created.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mStartShowTime = DateTime.now();
            }
        });
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detaches the builder from the dialog and the buttons so that neither holds callbacks
        // into it after dismissal.
        if (mDialog != null && mDialog.get() != null) {
            mDialog.get().setOnDismissListener(null);
            mDialog.get().setOnCancelListener(null);
            mDialog.get().setOnShowListener(null);
        }
        if (mButtonContainer != null) {
            for (int i = 0; i < mButtonContainer.getChildCount(); i++) {
                View child = mButtonContainer.getChildAt(i);
                if (child != null) {
                    child.setOnClickListener(null);
                }
            }
        }
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void dismiss() {
        if (mDialog != null && mDialog.get() != null) {
            mDialog.get().dismiss();
        }
    }

    /**
     * Looks in the built dialog's view tree, so it returns null before create has run.
     */
    @Nullable
    public View findViewById(@IdRes int id) {
        if (mDialog != null && mDialog.get() != null) {
            return mDialog.get().findViewById(id);
        }
        return null;
    }

    public void showLoading() {
        // Fades the content out and the loading view in over 500 ms; hideLoading reverses the two
        // alpha values.
        mContentHolder.animate().setDuration(500).alpha(0);
        mLoadingContainer.animate().setDuration(500).alpha(1);
    }

    public void hideLoading() {
        mContentHolder.animate().alpha(1);
        mLoadingContainer.animate().alpha(0);
    }

    public void disableButton(int index) {
        enableButton(index, false);
    }

    public void enableButton(int index) {
        enableButton(index, true);
    }

    /**
     * The index counts buttons in the order they were added; an index out of range makes
     * getChildAt return null and nothing changes.
     */
    public void enableButton(int index, boolean enabled) {
        View v  = mButtonContainer.getChildAt(index);
        if (v != null) {
            v.setEnabled(enabled);
        }
    }
}
