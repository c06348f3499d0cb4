/*
 * Shows and edits the advanced landscape values of one zone, picked by station number, in a
 * toolbar screen whose list comes from a nested adapter. The adapter builds its own
 * LandscapeDescription from the model's active timer and lays out a fixed list of 26 rows: a
 * header, two sub headers, value rows and a trailing blank row. The toolbar's edit item makes
 * editable rows typeable. Typed text flows from each value holder's TextWatcher, through
 * OnItemTextWatcher, into the adapter's description. The done item sends changed values to the
 * model through update. The first sub header's reset action asks the model to restore defaults and
 * then reloads the adapter's description from the model.
 */
package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.LandscapeDescription;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.shared.BlankViewHolder;
import com.mivirel.orbitsmarthome.shared.OrbitHelpFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class CupAdvancedDetailsFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Arguments key holding the station number, read both for the toolbar subtitle and for the
     * adapter.
     */
    private static final String STATION_KEY = "station";

    public static final String ADVANCED_HELP_FRAGMENT_TAG = "advanced_help_fragment_TAG";

    /**
     * Weak handle to the progress dialog shown by update; the request callback checks it first and
     * stops early if the dialog is gone.
     */
    private WeakReference<ProgressDialog> mWeakProgress;

    /**
     * Stores the station in the arguments so it comes back with the fragment; onCreateView reads
     * it through getArguments, so create the fragment through this factory.
     */
    public static CupAdvancedDetailsFragment newInstance(int station) {
        Bundle args = new Bundle();
        args.putInt(STATION_KEY, station);
        CupAdvancedDetailsFragment fragment = new CupAdvancedDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_details_advanced, container, false);

        final Model model = Model.getInstance();
        final int station = getArguments().getInt(STATION_KEY);
        // Without an active timer the subtitle gets an empty zone name, and getZone is not called.
        final String zoneName = model.hasActiveTimer() ? model.getActiveTimer().getZone(station).getName() : "";

        Toolbar toolbar = root.findViewById(R.id.advanced_details_toolbar);
        toolbar.setTitle(R.string.zone_advanced_details);
        toolbar.setSubtitle(getString(R.string.zone_smart_attr_subtitle, station, zoneName));
        toolbar.inflateMenu(R.menu.menu_details_advanced);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extra state checks before touching the activity
                if (!isDetached() && getActivity() != null && !getActivity().isDestroyed()) {
                    getActivity().onBackPressed();
                }
            }
        });

        root.findViewById(R.id.advanced_details_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the help page into R.id.advanced_help_layout with slide animations for
                // enter, exit and pop, and puts it on the back stack under the same tag so Back
                // removes it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                        R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                ft.add(R.id.advanced_help_layout,
                        OrbitHelpFragment.newInstance("http://help.example/advanced-settings/"),
                        ADVANCED_HELP_FRAGMENT_TAG);
                ft.addToBackStack(ADVANCED_HELP_FRAGMENT_TAG);
                ft.commit();
            }
        });

        RecyclerView recycler = root.findViewById(R.id.advanced_details_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without an active timer the adapter holds no description, and its value rows then bind
        // nothing.
        recycler.setAdapter(new AdvancedDetailRecyclerAdapter(getArguments().getInt(STATION_KEY)));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View rootView = getView();
        if (rootView != null) {
            // Clears the help button's listener; the null check covers the case where no view is
            // present.
            rootView.findViewById(R.id.advanced_details_help).setOnClickListener(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Menu menu = null;
        View root = getView();

        // The menu is looked up only when the view exists; without it the tapped item is still
        // hidden and changeEditMode runs, which itself does nothing without a view.
        if (root != null) {
            Toolbar toolbar = root.findViewById(R.id.advanced_details_toolbar);
            menu = toolbar.getMenu();
        }

        item.setVisible(false);
        switch (item.getItemId()) {
            case R.id.action_edit:
                if (menu != null) {
                    menu.findItem(R.id.action_done).setVisible(true);
                }
                changeEditMode(true);
                break;
            case R.id.action_done:
                if (menu != null) {
                    menu.findItem(R.id.action_edit).setVisible(true);
                }
                changeEditMode(false);
                break;
        }

        return false;
    }

    /**
     * Switches the adapter's mode so rows rebind with the new enabled state. On leaving edit mode
     * it calls update with no callback, so the result shows only as the dialog and the failure
     * toast.
     */
    private void changeEditMode(boolean inEditMode) {
        View rootView = getView();
        if (rootView != null) {
            RecyclerView recycler = rootView.findViewById(R.id.advanced_details_recycler);
            // Halts any fling in progress before rows are rebound.
            recycler.stopScroll();
            AdvancedDetailRecyclerAdapter adapter = (AdvancedDetailRecyclerAdapter) recycler.getAdapter();
            adapter.setInEditMode(inEditMode);
            if (!inEditMode) {
                // Leaving edit mode sends any changed values
                update(null);
            }
        }
    }

    /**
     * Sends the adapter's edited description to the model and reports through callback, which may
     * be null. Reports false with no active timer or no view, and true with no request when
     * nothing changed; otherwise it passes on the model's result once updateLandscapeDescriptions
     * finishes.
     */
    public void update(final Model.ModelNetworkCallback callback) {
        final Model model = Model.getInstance();
        if (!model.hasActiveTimer()) {
            if (callback != null) {
                callback.onNetworkRequestFinished(false, null);
            }
        } else {
            View rootView = getView();
            if (rootView == null) {
                if (callback != null) {
                    callback.onNetworkRequestFinished(false, null);
                }
            } else {
                RecyclerView recycler = rootView.findViewById(R.id.advanced_details_recycler);
                AdvancedDetailRecyclerAdapter adapter = (AdvancedDetailRecyclerAdapter) recycler.getAdapter();
                LandscapeDescription updatedDescription = adapter.getZoneDescription();
                if (!updatedDescription.hasAnyValueChanged()) {
                    if (callback != null) {
                        callback.onNetworkRequestFinished(true, null);
                    }
                } else {
                    // The dialog is shown before the request starts and is held only weakly, so
                    // the callback does not keep it alive.
                    ProgressDialog dialog = new ProgressDialog(getContext(), R.style.AppTheme_AlertDialog);
                    dialog.setIndeterminate(true);
                    dialog.setMessage(getString(R.string.zone_advanced_updating_message));
                    dialog.show();
                    mWeakProgress = new WeakReference<>(dialog);

                    final Model.ModelNetworkCallback internalCallback = new Model.ModelNetworkCallback() {
                        @Override
                        public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                            // When the dialog reference is missing or cleared the callback returns
                            // here, and the caller's callback is then not called either.
                            if (mWeakProgress == null || mWeakProgress.get() == null) {
                                return;
                            }

                            // Extra state checks before touching the activity
                            boolean isValid = !isDetached() && getActivity() != null && !getActivity().isDestroyed();

                            // Dismissing the dialog and showing the failure toast both need the
                            // fragment attached and its activity alive. The caller's callback is
                            // forwarded either way.
                            ProgressDialog dialog = mWeakProgress.get();
                            if (dialog.isShowing() && isValid) {
                                dialog.dismiss();
                            }

                            if (!success && isValid) {
                                Toast.makeText(getActivity(), R.string.zone_advanced_update_failed, Toast.LENGTH_LONG).show();
                            }

                            if (callback != null) {
                                callback.onNetworkRequestFinished(success, errorMessage);
                            }
                        }
                    };

                    model.updateLandscapeDescriptions(updatedDescription, internalCallback);
                }
            }
        }
    }

    /**
     * Header row; its text is set once here from the station, since onBindViewHolder does nothing
     * for header rows.
     */
    private static class AdvancedDetailHeaderViewHolder extends RecyclerView.ViewHolder {
        AdvancedDetailHeaderViewHolder(View itemView, int station) {
            super(itemView);
            TextView headerView = itemView.findViewById(R.id.holder_advanced_header);
            headerView.setText(itemView.getContext().getString(R.string.zone_advanced_header, station));
        }
    }

    /* Internal interface to communicate between adapter <--> subHeaderViewHolder */
    private interface AdvancedDetailsSubHeaderUpdateListener {
        /**
         * Called by the sub header after a successful reset so the adapter reloads its data from
         * the model.
         */
        void update();
    }

    /**
     * Sub header row. Position 1 shows the editable title and the reset action, position 12 the
     * computed title. A reset click asks for confirmation and then resets the description with
     * mLandscapeDescriptionId.
     */
    private static class AdvancedDetailSubHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitleTextView;
        private View mResetTextView;
        private String mLandscapeDescriptionId;
        private AdvancedDetailsSubHeaderUpdateListener mUpdateListener;
        /**
         * Progress handle for the reset request, separate from the fragment's own handle for
         * update.
         */
        private WeakReference<ProgressDialog> mWeakProgress;

        AdvancedDetailSubHeaderViewHolder(View itemView, String landscapeDescriptionId, AdvancedDetailsSubHeaderUpdateListener listener) {
            super(itemView);
            mTitleTextView = itemView.findViewById(R.id.holder_advanced_sub_header);
            mResetTextView = itemView.findViewById(R.id.holder_advanced_reset);
            mResetTextView.setOnClickListener(this);
            mLandscapeDescriptionId = landscapeDescriptionId;
            mUpdateListener = listener;
        }

        /**
         * Chooses by adapter position: position 1 gets the editable title, any other position (12
         * in this list) the computed title.
         */
        public void onBindView() {
            mTitleTextView.setText(getAdapterPosition() == 1 ? R.string.zone_advanced_editable_in_full : R.string.zone_advanced_computed);
            // Reset is offered beside the editable values only.
            mResetTextView.setVisibility(getAdapterPosition() == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Confirmation dialog: cancel does nothing, while the red reset button starts reset
            // with the row's context.
            new OrbitAlertDialogBuilder(itemView.getContext(), "zone", "prompt", "advanced_update")
                    .setTitleId(R.string.zone_advanced_reset_defaults)
                    .setMessageId(R.string.zone_advanced_reset_defaults_message)
                    .addButton(R.string.cancel, null)
                    .addButton(R.string.zone_advanced_reset, R.color.background_dialog_red, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reset(itemView.getContext());
                        }
                    })
                    .show();
        }

        /**
         * Shows a progress dialog and asks the model to reset the description with this holder's
         * id, which is null when the adapter had no description.
         */
        private void reset(final Context context) {
            ProgressDialog dialog = new ProgressDialog(context, R.style.AppTheme_AlertDialog);
            dialog.setIndeterminate(true);
            dialog.setMessage(context.getString(R.string.zone_advanced_updating_message));
            dialog.show();
            mWeakProgress = new WeakReference<>(dialog);

            final Model.ModelNetworkCallback callback = new Model.ModelNetworkCallback() {
                @Override
                public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                    if (mWeakProgress == null || mWeakProgress.get() == null) {
                        return;
                    }

                    ProgressDialog dialog = mWeakProgress.get();
                    // On failure a toast is shown when a context exists, and the dialog is
                    // dismissed only if still showing.
                    if (!success) {
                        if (itemView.getContext() != null) {
                            Toast.makeText(itemView.getContext(), R.string.zone_advanced_reset_failed, Toast.LENGTH_LONG).show();
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        // Update first, then dismiss
                        if (mUpdateListener != null) {
                            mUpdateListener.update();
                        }
                        dialog.dismiss();
                    }
                }
            };

            Model.getInstance().resetLandscapeDescription(mLandscapeDescriptionId, callback);
        }
    }

    /**
     * Receives the full text of a value field and its adapter position after each change; the
     * adapter implements it to write values into its description.
     */
    public interface OnItemTextWatcher {
        void onTextEdited(String text, int position);
    }

    /**
     * Value row with unit, value and property title. The value field is enabled only in edit mode
     * for editable attributes, and its text changes are reported through mTextWatcher.
     */
    private static class AdvancedDetailValueViewHolder extends RecyclerView.ViewHolder implements TextWatcher {

        private TextView mUnitView;
        private TextView mValueView;
        private TextView mPropertyView;
        private OnItemTextWatcher mTextWatcher;

        AdvancedDetailValueViewHolder(View itemView, @Nullable OnItemTextWatcher textWatcher) {
            super(itemView);
            mUnitView = itemView.findViewById(R.id.holder_advanced_unit);
            mValueView = itemView.findViewById(R.id.holder_advanced_value);
            mPropertyView = itemView.findViewById(R.id.holder_advanced_property);
            mTextWatcher = textWatcher;
            // The listener is added once per holder; it is detached while bind calls setText, so
            // only typed text is reported back to the adapter.
            if (mTextWatcher != null) {
                mValueView.addTextChangedListener(this);
            }
        }

        /**
         * Formats by unit. A percent unit or a number-of-cycles title gives a whole number with
         * "0", e.g. 42.6 becomes "43". A minute unit truncates to long, e.g. 7.9 becomes "7".
         * Anything else gets two decimals, e.g. 1.234 becomes "1.23". Units are matched against
         * string resources.
         */
        public void onBindView(LandscapeDescription.LandscapeAttribute attribute, boolean inEditMode) {
            String valueString;
            double value = attribute.attributeValue;

            if (attribute.attributeUnit.equals(itemView.getContext().getString(R.string.zone_advanced_unit_percent)) ||
                    attribute.attributeTitle.toString().equalsIgnoreCase(itemView.getContext().getString(R.string.zone_advanced_number_cycles))) {
                valueString = new DecimalFormat("0").format(value);
            } else if (attribute.attributeUnit.equals(itemView.getContext().getString(R.string.zone_advanced_unit_minute))) {
                valueString = String.valueOf((long) value);
            } else {
                valueString = new DecimalFormat("0.00").format(value);
            }

            mUnitView.setText(attribute.attributeUnit);
            mValueView.removeTextChangedListener(this);
            mValueView.setText(valueString);
            if (mTextWatcher != null) {
                mValueView.addTextChangedListener(this);
            }
            mPropertyView.setText(attribute.attributeTitle, TextView.BufferType.SPANNABLE);
            // Enabled with a dark background only when both edit mode and the attribute allow it;
            // otherwise disabled on a transparent background.
            if (inEditMode && attribute.editable) {
                mValueView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent_black_background));
                mValueView.setEnabled(true);
            } else {
                mValueView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                mValueView.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No op default
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mTextWatcher != null) {
                mTextWatcher.onTextEdited(s.toString(), getAdapterPosition());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No op default
        }
    }

    /**
     * Adapter with a fixed 26-row layout of four view types. It implements both callback
     * interfaces and holds the edited description, the edit-mode flag and the station.
     */
    private static class AdvancedDetailRecyclerAdapter extends RecyclerView.Adapter implements OnItemTextWatcher, AdvancedDetailsSubHeaderUpdateListener {
        private static final int HEADER_VIEW_TYPE = 0;
        private static final int VALUE_VIEW_TYPE = 1;
        private static final int BLANK_VIEW_TYPE = 2;
        private static final int SUB_HEADER_VIEW_TYPE = 3;

        private LandscapeDescription mZoneDescription;
        private boolean mInEditMode;
        private int mStation;

        /**
         * Builds a new LandscapeDescription from the active timer's description for the station.
         * Without an active timer mZoneDescription stays null.
         */
        AdvancedDetailRecyclerAdapter(int station) {
            mStation = station;
            if (Model.getInstance().hasActiveTimer()) {
                mZoneDescription = new LandscapeDescription(Model.getInstance().getActiveTimer().getLandscapeDescription(mStation));
            }
        }

        /**
         * Together with the header, the first sub header and the blank row, this makes
         * getItemCount return 26.
         */
        private static final int ADVANCED_ATTRIBUTE_NUMBER = 23;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case HEADER_VIEW_TYPE:
                    View headerView = inflater.inflate(R.layout.view_holder_advanced_details_header, parent, false);
                    holder = new AdvancedDetailHeaderViewHolder(headerView, mStation);
                    break;
                case VALUE_VIEW_TYPE:
                    View valueView = inflater.inflate(R.layout.view_holder_advanced_details_value, parent, false);
                    holder = new AdvancedDetailValueViewHolder(valueView, this);
                    break;
                case SUB_HEADER_VIEW_TYPE:
                    View subHeaderView = inflater.inflate(R.layout.view_holder_advanced_details_sub_header, parent, false);
                    // The sub header gets the description id, or null when no description was
                    // loaded.
                    holder = new AdvancedDetailSubHeaderViewHolder(subHeaderView, mZoneDescription != null ? mZoneDescription.getId() : null, this);
                    break;
                default:
                    // Any other type, here the blank row, gets an invisible CellView that keeps
                    // space at the end of the list.
                    CellView cellView = new CellView(parent.getContext());
                    cellView.setVisibility(View.INVISIBLE);
                    holder = new BlankViewHolder(cellView);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case HEADER_VIEW_TYPE:
                    break;
                case VALUE_VIEW_TYPE:
                    if (mZoneDescription != null) {
                        // Maps the position to an attribute index by skipping the rows above it.
                        // Before 12 it skips the header and first sub header, so position 2 gives
                        // 0 and 11 gives 9. After 12 it also skips the second sub header, so 13
                        // gives 10 and 24 gives 21.
                        int attrIndex = position;
                        if (position < 12) {
                            attrIndex = attrIndex - 2;
                        } else {
                            attrIndex = attrIndex - 3;
                        }

                        LandscapeDescription.LandscapeAttribute attribute =
                                mZoneDescription.getAttribute(attrIndex, holder.itemView.getContext());
                        ((AdvancedDetailValueViewHolder) holder).onBindView(attribute, mInEditMode);
                    }
                    break;
                case SUB_HEADER_VIEW_TYPE:
                    AdvancedDetailSubHeaderViewHolder subHeaderViewHolder = (AdvancedDetailSubHeaderViewHolder) holder;
                    subHeaderViewHolder.onBindView();
                    break;
                default:
                case BLANK_VIEW_TYPE:
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (position == 0) {
                type = HEADER_VIEW_TYPE;
            } else if (position == 1 || position == 12) {
                type = SUB_HEADER_VIEW_TYPE;
            } else if (position == getItemCount() - 1) {
                type = BLANK_VIEW_TYPE;
            } else {
                type = VALUE_VIEW_TYPE;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            // Header (0), sub headers (1, 12), value rows, one blank line (25)
            return 2 + ADVANCED_ATTRIBUTE_NUMBER + 1;
        }

        /**
         * Stores the flag and rebinds the range starting at 2 with count 11, i.e. positions 2
         * through 12, so those rows pick up the new enabled state.
         */
        void setInEditMode(boolean inEditMode) {
            mInEditMode = inEditMode;
            notifyItemRangeChanged(2, 11);
        }

        @Override
        public void onTextEdited(String text, int position) {
            int attrIndex = position - 2;
            if (text.length() > 0) {
                try {
                    mZoneDescription.updateValue(Double.parseDouble(text), attrIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The edited description that update reads and tests with hasAnyValueChanged; null when
         * there was no active timer.
         */
        LandscapeDescription getZoneDescription() {
            return mZoneDescription;
        }

        @Override
        public void update() {
            // Replace our current data with newest from model.
            mZoneDescription = new LandscapeDescription(Model.getInstance().getActiveTimer().getLandscapeDescription(mStation));
            notifyDataSetChanged();
        }
    }
}
