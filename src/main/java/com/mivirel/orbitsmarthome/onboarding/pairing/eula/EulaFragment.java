/*
 * Shows the end-user licence agreement in a screen built in code: a vertical LinearLayout holding
 * a Toolbar with accept and reject menu items above an EulaWebView. The web view is filled from a
 * raw HTML resource. Its bottom-reached callback is where the accept item gets enabled, which ties
 * acceptance to scrolling to the end of the text. Both toolbar items report the user's choice to
 * the host activity, which must implement OnEulaAcceptedListener or onAttach throws. The fixed
 * view ids let the callback find the toolbar again through getView() and let the toolbar keep its
 * state.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing.eula;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.networking.Networker;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * Shows the EULA to the user, or an error webpage if it fails.
 */
public class EulaFragment extends Fragment implements Toolbar.OnMenuItemClickListener{

    //variable to deal with dismissing the popup while the dialog is opening asynchronously
    private WeakReference<ProgressDialog> mDialog = null;

    /**
     * Hard-coded ids are used because these views are built in code rather than inflated;
     * onBottomReached finds the toolbar by TOOLBAR_ID.
     */
    @IdRes private static final int TOOLBAR_ID = 1221;
    @IdRes private static final int WEBVIEW_ID = 1222;

    /**
     * Set in onAttach; onMenuItemClick still checks it for null before reporting a choice.
     */
    private OnEulaAcceptedListener mEulaListener = null;

    public interface OnEulaAcceptedListener {
        void onEulaAccepted(boolean accepted);
    }

    public static EulaFragment newInstance() {

        // See the javadoc of Fragment for details on this design pattern
        // The fragment Manager can re-instantiate the fragment at any time,
        // we want to make sure the same argument set it passed back.

        Bundle args = new Bundle();

        EulaFragment fragment = new EulaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Check that the context (Activity) implements the interface, if not, throw an exception
        try {
            mEulaListener = (OnEulaAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEulaAcceptedListener.");
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Layout contains a toolbar and a WebView
        LinearLayout eulaLayout = new LinearLayout(getActivity());
        eulaLayout.setOrientation(LinearLayout.VERTICAL);

        // Create a toolbar for this view.
        Toolbar toolbar = new Toolbar(getActivity());
        toolbar.setId(TOOLBAR_ID);  // Giving an id means the ToolBar can save state and restore it
        toolbar.setBackgroundResource(R.color.primary);
        // The menu is inflated before the listener is attached; its item clicks arrive in
        // onMenuItemClick below.
        toolbar.inflateMenu(R.menu.menu_eula);
        toolbar.setTitle(R.string.eula_title);
        toolbar.setOnMenuItemClickListener(this);

        // Create the webview to show the EULA.
        EulaWebView eulaWebView = new EulaWebView(getActivity());
        eulaWebView.setId(WEBVIEW_ID);        // Just to find it.
        eulaWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  // Width and Height
        eulaWebView.getSettings().setBuiltInZoomControls(true);
        // This callback is the only code here that enables the accept item.
        eulaWebView.setOnBottomReachedListener(new EulaWebView.OnBottomReachedListener(){
            /**
             * Since we know that we have an actual EULA, activate the agree button.
             */
            @Override
            public void onBottomReached() {

                // Locate the toolbar button and enable
                View eulaView = getView();
                // getView() is null once the fragment's view is gone, so a late callback does
                // nothing instead of crashing.
                if (eulaView != null) {
                    Toolbar toolbar = (Toolbar) eulaView.findViewById(TOOLBAR_ID);
                    MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_accept);
                    menuItem.setEnabled(true);
                }
            }
        });

        // The third argument is the encoding; null means the HTML is not base64-encoded, and the
        // charset is carried in the MIME type string.
        eulaWebView.loadData(getEulaHtml(), "text/html; charset=UTF-8", null);
        // Adding the toolbar first puts it on top in the vertical layout; the WebView's
        // MATCH_PARENT height then takes the rest of the space.
        eulaLayout.addView(toolbar);
        eulaLayout.addView(eulaWebView);

        return eulaLayout;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Report the screen start
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        boolean handled = false;  // Returning false passes event toolbar's parent -- the activity.
        // Only the accept and reject items are consumed; each reports true or false to the host,
        // and any other item leaves handled false.
        switch (menuItem.getItemId()) {
            case R.id.action_reject:
                // Rejection goes to the same callback as acceptance, with false, so the host
                // decides what follows.
                if (mEulaListener != null) mEulaListener.onEulaAccepted(false);
                handled = true;
                break;

            case R.id.action_accept:
                if (mEulaListener != null) mEulaListener.onEulaAccepted(true);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Asynchronously load the EULA into the WebView On Bottom reached will get called (maybe)
     */
    private void loadEula(){
        //preparing the async task to determine if the eula site is up or not
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                //when the asynch task first starts we will populate the webview so we can see what's up
                final Activity a = getActivity();
                if(a == null || isDetached()){
                    return null;
                }

                String url = "http://help.vendor.example/eula/";
                final boolean eulaUp = Networker.isWebsiteUp(url);

                //make sure to run this on the UI thread
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //also make sure the activity is in good shape and the fragment is attached
                        if (getActivity() == null || isDetached() ){
                            return;
                        }

                        EulaWebView eulaWebView = (EulaWebView) getActivity().findViewById(WEBVIEW_ID);
                        if(eulaUp){
                            //the site is up, so load it and hope for the best
                            eulaWebView.loadUrl(url);
                        }
                        else {
                            //the site is down! let's log it to crashlytics so we know and show the local file instead
                            Crashlytics.logException(new RuntimeException("Showing built in EULA"));
                            eulaWebView.loadData(getEulaHtml(), "text/html; charset=UTF-8", null);
                        }

                        //no matter what, hide the dialog
                        if(mDialog != null && mDialog.get() != null && mDialog.get().isShowing()){
                            mDialog.get().hide();
                        }
                    }
                });
                return null;
            }
        };

        //show a dialog so the user knows something is happening
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.eula_loading));
        dialog.show();
        mDialog = new WeakReference<>(dialog);
        asyncTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Load the built in EULA HTML page from the raw resources.
     *
     * @return Returns the HTML version of the EULA to display, if the document cannot be
     * read, just displays a one word error message.
     */
    private String getEulaHtml() {
        // Returned when opening or reading the resource throws; every exception is caught, so the
        // caller always gets a non-null string.
        String eula = "error";
        try {
            InputStream input = getResources().openRawResource(R.raw.eula);
            // The buffer is sized from available() and filled by a single read; new String(raw)
            // decodes it with the platform default charset.
            byte[] raw = new byte[input.available()];
            input.read(raw);
            eula = new String(raw);
        } catch (Exception e) {
        }
        return eula;
    }
}
