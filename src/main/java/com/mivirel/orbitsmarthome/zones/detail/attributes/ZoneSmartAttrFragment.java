/*
 * Shows the smart-watering attributes of one zone of the model's active timer as a list, and opens
 * an editor screen for the attribute the user taps. The station number and a setup flag come in
 * through the fragment arguments. The view is built only when the active timer has a zone for that
 * station. The adapter reads the zone from the model on every bind rather than caching it, so
 * edits made in the editor screens show up when rows are rebound. Row 0 holds a smart switch:
 * turning it on can raise an over-watering dialog, and that dialog may reset the timer's water
 * mode to 0 over the network. In setup mode, a Done action leaves the screen only once the zone
 * passes its lite setup check.
 */
package com.mivirel.orbitsmarthome.zones.detail.attributes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.zones.detail.smart.HeadNumberFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.HeadTypeFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.PlantFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.SoilFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupAdvancedDetailsFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.slope.SlopeFragment;
import com.mivirel.orbitsmarthome.zones.detail.smart.sun.SunFragment;

public class ZoneSmartAttrFragment extends Fragment {
    /**
     * Argument key for the setup flag, shared by newInstance and onCreateView. The station uses an
     * inline key literal, so that literal must stay the same in newInstance and getStation.
     */
    private static final String ZONE_SETUP_KEY = "settings up zone";

    /**
     * The station is saved in the arguments rather than in a field, so it survives the fragment
     * being recreated. getStation reads it back, returning -1 if it is absent.
     */
    public static ZoneSmartAttrFragment newInstance(int station, boolean zoneSetup) {
        ZoneSmartAttrFragment fragment = new ZoneSmartAttrFragment();

        Bundle args = new Bundle();
        args.putInt("zone station", station);
        args.putBoolean(ZONE_SETUP_KEY, zoneSetup);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the two-argument factory with the setup flag off, so the toolbar gets no Done menu.
     */
    public static ZoneSmartAttrFragment newInstance(int station) {
        return newInstance(station, false);
    }

    /**
     * When the station is -1, there is no active timer, or the timer has no zone for the station,
     * this returns the bare inflated layout: no toolbar title or listeners and no adapter on the
     * list.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_attr_smart_zone, container, false);
        // Final so that the Done listener below can capture it.
        final int station = getStation();

        // A station other than -1 also means the arguments exist, so the getArguments() call at
        // the setup-flag check cannot return null once this branch is entered.
        if (station != -1 && Model.getInstance().hasActiveTimer()) {
            Zone zone = Model.getInstance().getActiveTimer().getZone(station);

            if (zone != null) {
                Toolbar toolbar = (Toolbar) layout.findViewById(R.id.smart_attr_toolbar);
                toolbar.setTitle(R.string.zone_smart_attr_title);
                toolbar.setSubtitle(getString(R.string.zone_smart_attr_subtitle, station, zone.getName()));
                // Back navigation is forwarded only while the activity is still alive and this
                // fragment is attached. This guards against a late click after the screen has been
                // torn down.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isDestroyed() && !isDetached()) {
                            activity.onBackPressed();
                        }
                    }
                });

                // The Done menu is added only in setup mode, which the two-argument factory turns
                // on.
                if (getArguments().getBoolean(ZONE_SETUP_KEY)) {
                    toolbar.inflateMenu(R.menu.menu_smart_attributes);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_done:
                                    // The timer and zone are fetched again at click time instead
                                    // of reusing the ones from view creation, so the check runs
                                    // against the current model state.
                                    BaseTimer timer = Model.getInstance().getActiveTimer();
                                    if (timer != null) {
                                        Zone toSave = timer.getZone(station);
                                        if (toSave != null) {
                                            // An incomplete zone keeps the user here with an
                                            // alert, and the click then falls through to return
                                            // false. For example, a zone that fails isSetupForLite
                                            // shows the dialog and stays on this screen.
                                            if (!toSave.isSetupForLite()) {
                                                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getContext(), "zonesetup", "error", "incomplete_zone_setup");
                                                builder.setMessageId(R.string.onboarding_zone_setup_incomplete_message);
                                                builder.addButton(R.string.okay, null);
                                                builder.show();
                                            } else {
                                                // Two synchronous pops: the first removes this
                                                // fragment's back-stack entry and the second removes
                                                // the entry below it. Returning true marks the menu
                                                // click as handled only in this branch.
                                                getFragmentManager().popBackStackImmediate();
                                                getFragmentManager().popBackStackImmediate();
                                                return true;
                                            }
                                        }
                                    }
                                    break;
                            }

                            return false;
                        }
                    });
                }

                // The adapter is attached only when a zone exists. getAdapter later finds it
                // through this same view id.
                RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.smart_attr_recycler);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(new ZoneSmartAttrAdapter());
            }
        }

        return layout;
    }

    /**
     * Returns -1 when there are no arguments or the station key is missing. Callers treat -1 as no
     * station.
     */
    private int getStation() {
        return getArguments() != null ? getArguments().getInt("zone station", -1) : -1;
    }

    /**
     * Receives the adapter position minus one from ZoneSmartAttrViewHolder and passes it straight
     * through to the lite mapping.
     */
    private void onSmartAttrClicked(int position) {
        onLiteSmartAttrClicked(position);
    }

    /**
     * The index is the adapter position minus one, so row 1 (soil) arrives as 0 and row 9
     * (advanced) arrives as 8. Index 3 has no case because row 4 is the optional-settings toggle,
     * which is not an attribute holder. Any other value, such as -2 from a holder with no
     * position, opens nothing.
     */
    private void onLiteSmartAttrClicked(int position) {
        switch (position) {
            case 0:
                showSoilFragment();
                break;
            case 1:
                showPlantFragment();
                break;
            case 2:
                showHeadTypeFragment();
                break;
            case 4:
                showSunFragment();
                break;
            case 5:
                showSlopeFragment();
                break;
            case 6:
                showHeadNumberFragment();
                break;
            case 7:
                showCupFragment();
                break;
            case 8:
                showAdvancedDetails();
                break;
        }
    }

    private void showSoilFragment() {
        showFragment(SoilFragment.newInstance(getStation()), "soil");
    }

    private void showCupFragment() {
        showFragment(CupFragment.newInstance(getStation()), "cup");
    }

    private void showPlantFragment() {
        showFragment(PlantFragment.newInstance(getStation()), "plant");
    }

    private void showSunFragment() {
        showFragment(SunFragment.newInstance(getStation()), "sun");
    }

    private void showSlopeFragment() {
        showFragment(SlopeFragment.newInstance(getStation()), "slope");
    }

    private void showHeadTypeFragment() {
        showFragment(HeadTypeFragment.newInstance(getStation()), "head_type");
    }

    private void showHeadNumberFragment() {
        showFragment(HeadNumberFragment.newInstance(getStation()), "head_number");
    }

    private void showAdvancedDetails() {
        showFragment(CupAdvancedDetailsFragment.newInstance(getStation()), "advanced");
    }

    /**
     * The screen is reported to ScreenActivityManager before the duplicate check, so that call
     * happens even when no transaction follows. A fragment that already exists under the same tag
     * is not added again, which stops a quick double tap from stacking two copies.
     */
    private void showFragment(Fragment frag, String tag) {
        ScreenActivityManager.getInstance().startScreen(frag);
        FragmentManager manager = getFragmentManager();
        Fragment zoneFrag = manager.findFragmentByTag(tag);
        if (zoneFrag == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            // Enter slides in from the bottom and pop-exit slides out to the bottom. Exit and
            // pop-enter use 0, so the screen underneath does not animate.
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
            // add, not replace, keeps this list alive under the editor. Popping the tagged
            // back-stack entry returns to it.
            transaction.add(R.id.fragment_frame, frag, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    /**
     * Drives the list from the mExpanded flag alone. Collapsed it shows 5 rows (header, three
     * basic attributes, toggle). Expanded it shows 10. It also acts as the toggle row's click
     * listener.
     */
    private class ZoneSmartAttrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnOptionalSettingsClickedListener {
        private static final int HEADER_TYPE = 0;
        private static final int SMART_ATTR_TYPE = 1;
        private static final int LITE_COLLAPSED_HEADER = 2;

        /**
         * Row counts used by getItemCount. LITE_SMART_ITEM_COUNT is also both the start and the
         * size of the range inserted or removed on toggle, which works only because the optional
         * block starts at position 5 and holds 5 rows.
         */
        static final int SMART_ITEM_COUNT = 10;
        static final int LITE_SMART_ITEM_COUNT = 5;

        /**
         * Starts collapsed. It is not saved, so a new adapter, created whenever the view is
         * rebuilt, is collapsed again.
         */
        private boolean mExpanded = false;
        private RotateAnimation animation;
        private RotateAnimation reverseAnimation;

        /**
         * Must run while the fragment is attached, because it reads the duration from getContext()
         * resources. It is built inside onCreateView, which meets that rule.
         */
        ZoneSmartAttrAdapter() {
            int animDuration = getContext().getResources().getInteger(R.integer.duration_animation_rotation);
            // Both rotations pivot on the caret's centre (0.5 of its own size on each axis).
            // fillAfter keeps the caret at the end angle after the animation finishes.
            animation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(animDuration);
            animation.setFillAfter(true);
            reverseAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            reverseAnimation.setInterpolator(new LinearInterpolator());
            reverseAnimation.setDuration(animDuration);
            reverseAnimation.setFillAfter(true);
        }

        /**
         * Creates a holder for each of the three row types from getItemViewType. Only the toggle
         * holder gets this adapter as its click listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View layout;

            switch (viewType) {
                case HEADER_TYPE:
                    layout = inflater.inflate(R.layout.view_holder_attr_smart_header, parent, false);
                    holder = new ZoneSmartAttrHeaderViewHolder(layout);
                    break;
                case SMART_ATTR_TYPE:
                    layout = inflater.inflate(R.layout.view_holder_attr_smart, parent, false);
                    holder = new ZoneSmartAttrViewHolder(layout);
                    break;
                case LITE_COLLAPSED_HEADER:
                    layout = inflater.inflate(R.layout.view_holder_collapsed_header, parent, false);
                    holder = new LiteCollapsedHeaderViewHolder(layout, this);
                    break;
            }

            return holder;
        }

        /**
         * Binds nothing when there is no active timer, so the holder keeps whatever it last
         * showed. The zone can be null here, and both the header and the attribute binder accept
         * null.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (Model.getInstance().hasActiveTimer()) {
                Zone zone = Model.getInstance().getActiveTimer().getZone(getStation());

                switch (getItemViewType(position)) {
                    case HEADER_TYPE:
                        ((ZoneSmartAttrHeaderViewHolder) holder).onBindView(zone);
                        break;
                    case SMART_ATTR_TYPE:
                        bindLiteAttributeHolder(((ZoneSmartAttrViewHolder) holder), zone, position);
                        break;
                    case LITE_COLLAPSED_HEADER:
                        ((LiteCollapsedHeaderViewHolder) holder).onBindView(mExpanded);
                        break;
                }
            }
        }

        /**
         * The value must change before the notify calls in onOptionalSettingsClicked, so the
         * counts RecyclerView sees before and after differ by exactly the notified range: 5 to 10
         * on expand, 10 to 5 on collapse.
         */
        @Override
        public int getItemCount() {
            return mExpanded ? SMART_ITEM_COUNT : LITE_SMART_ITEM_COUNT;
        }

        /**
         * The row layout is fixed: row 0 is the zone header and row 4 is the "optional settings"
         * toggle. Every other row is an attribute cell. Collapsed, the list shows rows 0-4.
         * Expanded, it shows rows 0-9.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER_TYPE;
            } else if (position == 4) {
                return LITE_COLLAPSED_HEADER;
            } else {
                return SMART_ATTR_TYPE;
            }
        }

        /**
         * Positions here are raw adapter positions, not shifted ones. 1-3 are the basic attributes
         * and 5-9 are the optional ones shown after expanding. A null zone binds an empty,
         * unchecked row instead of throwing.
         */
        private void bindLiteAttributeHolder(ZoneSmartAttrViewHolder holder, Zone zone, int position) {
            String title = "", value = "";
            boolean checkMarkVisible = false;
            Context context = holder.itemView.getContext();

            if (zone == null) {
                holder.onBindView(checkMarkVisible, title, value);
            } else {
                switch (position) {
                    case 1: // soil
                        title = context.getString(R.string.zone_soil_type);
                        value = zone.getSoilTypeString(context);
                        checkMarkVisible = zone.getSoilType() != null;
                        break;
                    case 2: // plant
                        title = context.getString(R.string.zone_plant_type);
                        value = zone.getLandscapeTypeString(context);
                        checkMarkVisible = zone.getLandscapeType() != null;
                        break;
                    case 3: // head type
                        title = context.getString(R.string.zone_head_type);
                        value = zone.getSprinklerTypeString(context);
                        checkMarkVisible = zone.getSprinklerType() != null;
                        break;
                    case 5: // sun
                        title = context.getString(R.string.zone_sun);
                        value = zone.getSunString(context);
                        checkMarkVisible = zone.getHoursSun() != -1;
                        break;
                    case 6: // slope
                        title = context.getString(R.string.zone_slope);
                        value = zone.getSlopeString(context);
                        checkMarkVisible = zone.getSlopeGrade() != -1;
                        break;
                    case 7: // head number
                        title = context.getString(R.string.zone_head_number);
                        value = zone.getSprinklerCountString(context);
                        checkMarkVisible = zone.getSprinklerCount() > 0;
                        break;
                    case 8: // cups
                        title = context.getString(R.string.zone_catch_cups);
                        value = zone.getCatchCupString(context);
                        // The check mark needs a non-null array with at least one volume. An empty
                        // array counts as not set.
                        checkMarkVisible = zone.getCatchCupVolumes() != null && zone.getCatchCupVolumes().length > 0;
                        break;
                    case 9: // advanced details
                        title = context.getString(R.string.zone_advanced_details);
                        // Advanced details has no summary value and never shows a check mark. The
                        // row only opens its screen.
                        break;
                }

                holder.onBindView(checkMarkVisible, title, value);
            }
        }

        /**
         * Maps a shifted index (position minus one), unlike bindLiteAttributeHolder, so case 3
         * here is sun and case 7 is advanced details. The zone must be non-null, since every case
         * before the last calls into it without a check.
         */
        private void bindAttributeHolder(ZoneSmartAttrViewHolder holder, Zone zone, int position) {
            String title = "", value = "";
            boolean checkMarkVisible = false;
            Context context = holder.itemView.getContext();

            switch (position - 1) {
                case 0: // soil
                    title = context.getString(R.string.zone_soil_type);
                    value = zone.getSoilTypeString(context);
                    checkMarkVisible = zone.getSoilType() != null;
                    break;
                case 1: // plant
                    title = context.getString(R.string.zone_plant_type);
                    value = zone.getLandscapeTypeString(context);
                    checkMarkVisible = zone.getLandscapeType() != null;
                    break;
                case 2: // head type
                    title = context.getString(R.string.zone_head_type);
                    value = zone.getSprinklerTypeString(context);
                    checkMarkVisible = zone.getSprinklerType() != null;
                    break;
                case 3: // sun
                    title = context.getString(R.string.zone_sun);
                    value = zone.getSunString(context);
                    checkMarkVisible = zone.getHoursSun() != -1;
                    break;
                case 4: // slope
                    title = context.getString(R.string.zone_slope);
                    value = zone.getSlopeString(context);
                    checkMarkVisible = zone.getSlopeGrade() != -1;
                    break;
                case 5: // head number
                    title = context.getString(R.string.zone_head_number);
                    value = zone.getSprinklerCountString(context);
                    checkMarkVisible = zone.getSprinklerCount() > 0;
                    break;
                case 6: // cups
                    title = context.getString(R.string.zone_catch_cups);
                    value = zone.getCatchCupString(context);
                    checkMarkVisible = zone.getCatchCupVolumes() != null && zone.getCatchCupVolumes().length > 0;
                    break;
                case 7: // advanced details
                    title = context.getString(R.string.zone_advanced_details);
                    break;
            }

            holder.onBindView(checkMarkVisible, title, value);
        }

        @Override
        public void onOptionalSettingsClicked(View caret) {
            // Clears any rotation still running, so a fast second tap starts the new animation
            // from a clean state instead of piling on top.
            caret.clearAnimation();
            mExpanded = !mExpanded;
            if (mExpanded) {
                // Expanding inserts 5 rows starting at position 5, giving rows 5-9. Collapsing
                // removes the same range.
                notifyItemRangeInserted(LITE_SMART_ITEM_COUNT, LITE_SMART_ITEM_COUNT);
                caret.startAnimation(animation);
            } else {
                notifyItemRangeRemoved(LITE_SMART_ITEM_COUNT, LITE_SMART_ITEM_COUNT);
                caret.startAnimation(reverseAnimation);
            }
        }
    }

    /**
     * The contract between the adapter and the toggle holder. The adapter passes itself to the
     * holder, and the holder calls back with the caret view to rotate.
     */
    private interface OnOptionalSettingsClickedListener {
        void onOptionalSettingsClicked(View caret);
    }

    /**
     * The optional-settings toggle row at position 4. Its caret shows the current state, and a tap
     * reports back to the adapter.
     */
    public class LiteCollapsedHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnOptionalSettingsClickedListener mClickedListener;
        private View mCarrotView;

        LiteCollapsedHeaderViewHolder(View itemView, OnOptionalSettingsClickedListener listener) {
            super(itemView);
            mClickedListener = listener;
            // The click is set on the optional-settings layout, not on the whole row, so only that
            // area toggles the list.
            mCarrotView = itemView.findViewById(R.id.imageView2);
            itemView.findViewById(R.id.optional_settings_layout).setOnClickListener(this);
        }

        /**
         * Sets the resting angle when bound: 270 degrees when expanded, 90 when collapsed. The
         * click animation is drawn on top of this angle.
         */
        public void onBindView(boolean expanded) {
            mCarrotView.setRotation(expanded ? 270.0f : 90.0f);
        }

        @Override
        public void onClick(View v) {
            // The caret is looked up inside the clicked layout, so the caret view must be a
            // descendant of that layout for the callback to get it.
            mClickedListener.onOptionalSettingsClicked(v.findViewById(R.id.imageView2));
        }
    }

    /**
     * The zone header in row 0. It shows the zone image, and its switch writes the zone's smart
     * flag back to the model.
     */
    public class ZoneSmartAttrHeaderViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private CellView mZoneCell;
        private Switch mSmartSwitch;
        private View mSmartCheckLayout;
        private View mSmartWateringTalk;

        ZoneSmartAttrHeaderViewHolder(View itemView) {
            super(itemView);
            mZoneCell = (CellView) itemView.findViewById(R.id.zone_smart_attr_cell);
            mSmartSwitch = (Switch) itemView.findViewById(R.id.zone_smart_attr_smart_switch);
            mSmartCheckLayout = itemView.findViewById(R.id.smart_check_layout);
            mSmartWateringTalk = itemView.findViewById(R.id.smart_watering_talk_text);
            // The listener is set once here, before any bind, so the setChecked call in onBindView
            // also triggers it. For example, binding a zone whose isSmart() is true calls
            // updateZoneSmart(true). Because the old value equals the new one, no dialog appears.
            mSmartSwitch.setOnCheckedChangeListener(this);
        }

        public void onBindView(Zone zone) {
            if (zone != null) {
                mSmartSwitch.setChecked(zone.isSmart());

                // An image already in memory is used directly. Otherwise the cell is cleared and
                // the image is loaded from the URL without blocking. If the zone has neither, the
                // cell's content bitmap is left unchanged.
                if (zone.getImage() != null) {
                    mZoneCell.setContentBitmap(zone.getImage());
                } else if (zone.getImageUrl() != null) {
                    mZoneCell.setContentBitmap(null);
                    Ion.with(itemView.getContext())
                            .load(zone.getImageUrl())
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // Ion calls back on failure too, and the bitmap may then be
                                    // null, which leaves the cell empty.
                                    mZoneCell.setContentBitmap(result);
                                    mZoneCell.invalidate();
                                }
                            });
                }

                // The header always uses the lite look here: the smart check block and the
                // watering text are hidden, the content drawable is cleared, and a fixed message
                // is centred.
                mSmartCheckLayout.setVisibility(View.GONE);
                mSmartWateringTalk.setVisibility(View.GONE);
                mZoneCell.setContentDrawable(null);

                TextView headerText = (TextView) itemView.findViewById(R.id.watering_detail_header_text);
                headerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                headerText.setText(R.string.zone_lite_smart_header_text);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateZoneSmart(isChecked);
        }
    }

    /**
     * Writes the switch state into the zone first. The dialog helper runs only on a change from
     * off to on, so switching off, or a rebind that repeats the current value, never prompts.
     */
    private void updateZoneSmart(boolean isChecked) {
        if (Model.getInstance().hasActiveTimer()) {
            Zone zone = Model.getInstance().getActiveTimer().getZone(getStation());

            if (zone != null) {
                final boolean oldValue = zone.isSmart();
                zone.setSmart(isChecked);

                if (!oldValue && isChecked) {
                    showSmartDialogHelper(getActivity(), zone);
                }
            }
        }
    }

    /**
     * Shows a dialog only when the zone reports over-watering. Otherwise enabling smart mode needs
     * no more steps.
     */
    private void showSmartDialogHelper(Context context, final Zone zone) {
        if (zone.isOverWatering()) {
            OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(context, "zone", "error", "smart_enable_over_watering")
                    .setTitleId(R.string.zone_potential_over_watering)
                    .setMessageId(R.string.zone_potential_over_watering_smart_message)
                    .addButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel undoes the switch in the model, then rebinds row 0. That
                            // rebind sets the switch to false through setChecked, which runs
                            // updateZoneSmart(false). The old value is already false, so no new
                            // dialog opens.
                            zone.setSmart(false);
                            RecyclerView.Adapter adapter = getAdapter();
                            if (adapter != null) {
                                adapter.notifyItemChanged(0);
                            }
                        }
                    })
                    .addButton(R.string.enable_anyway, R.color.background_dialog_blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Enable anyway keeps smart on and passes the water-mode reset to
                            // updateTimer.
                            updateTimer();
                        }
                    });

            builder.show();
        }
    }

    /**
     * Returns null when the activity is gone or destroyed, the fragment is detached, or there is
     * no view. Any exception from the lookup is swallowed, so callbacks that arrive late find
     * nothing to refresh.
     */
    private RecyclerView.Adapter getAdapter() {
        RecyclerView.Adapter adapter = null;
        if (getActivity() != null && !getActivity().isDestroyed() && !isDetached() && getView() != null) {
            try {
                RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.smart_attr_recycler);
                adapter = recyclerView.getAdapter();
            } catch (Exception ignore) {
            }
        }
        return adapter;
    }

    /**
     * Does nothing when the water mode is already 0. Otherwise it sets the mode to 0 on the local
     * timer, then sends the timer through Model.updateTimer.
     */
    private void updateTimer() {
        Model model = Model.getInstance();
        if (model.hasActiveTimer()) {
            // The active timer is cast to Timer because getTimerStatus is called on that type.
            Timer activeTimer = (Timer) model.getActiveTimer();
            if (activeTimer.getTimerStatus().getWaterMode() != 0) {
                activeTimer.getTimerStatus().setWaterMode(0);
                Model.getInstance().updateTimer(activeTimer, new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                        // The list is redrawn whether or not the request succeeded, and the
                        // message is ignored. getAdapter returns null once the view is gone, so a
                        // late response updates nothing.
                        RecyclerView.Adapter adapter = getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * An attribute cell for adapter positions 1-3 and 5-9. The whole row is clickable.
     */
    public class ZoneSmartAttrViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CellView mAttrCell;
        private TextView mAttrTitle;
        private TextView mAttrValue;

        ZoneSmartAttrViewHolder(View itemView) {
            super(itemView);
            mAttrCell = (CellView) itemView.findViewById(R.id.holder_smart_attr_cell_view);
            mAttrTitle = (TextView) itemView.findViewById(R.id.holder_smart_attr_title);
            mAttrValue = (TextView) itemView.findViewById(R.id.holder_smart_attr_value);
            itemView.setOnClickListener(this);
        }

        /**
         * Both the background colour and the drawable are set in each branch, so a recycled holder
         * never keeps the previous row's check mark.
         */
        public void onBindView(boolean showCheckMark, String title, String attrValue) {
            mAttrTitle.setText(title);
            mAttrValue.setText(attrValue);
            Context context = itemView.getContext();

            if (showCheckMark) {
                mAttrCell.setContentBackgroundColor(ContextCompat.getColor(context, R.color.green_button_background));
                mAttrCell.setContentDrawable(ContextCompat.getDrawable(context, R.drawable.check_mark_large));
            } else {
                mAttrCell.setContentBackgroundColor(ContextCompat.getColor(context, R.color.transparent_black_background));
                mAttrCell.setContentDrawable(null);
            }
        }

        /**
         * Subtracts one to turn the adapter position into the index that onLiteSmartAttrClicked
         * expects. For example, the slope row at position 6 sends 5, which opens SlopeFragment.
         */
        @Override
        public void onClick(View v) {
            onSmartAttrClicked(getAdapterPosition() - 1);
        }
    }
}
