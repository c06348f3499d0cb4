/*
 * Feeds the model's timers into a RecyclerView as a settings list with a fixed number of rows. It
 * keeps a second, filtered list that search queries and model refreshes edit in place. Rows inside
 * the filtered list's size are bound to timers, later rows to a null timer, and the last row to an
 * empty holder. The adapter also holds a selection-mode flag and a set of selected timer IDs,
 * which row callbacks toggle and report as a count to a weakly held listener.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.User;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.shared.BlankViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DevicesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DevicesViewHolder.OnHelpClickedListener, ProDevicesViewHolder.OnTimerSelectionToggledListener{
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the
     * values only need to be distinct.
     */
    private static final int DEVICE_VIEW_TYPE = 0;
    private static final int BLANK_VIEW_TYPE = 1;
    private static final int PRO_DEVICE_VIEW_TYPE = 2;
    /**
     * Fixed number of device rows; getItemCount adds one trailing blank row, so the list always
     * has six positions however many timers exist.
     */
    private static final int MAX_DEVICE_COUNT = 5;

    /**
     * Full timer list as last read from the model, and the source that filter queries search.
     */
    private List<Timer> mTimersArray;
    /**
     * Rows currently shown, in display order: a subset of mTimersArray that updateList and
     * updateToModelTimers edit in place.
     */
    private List<Timer> mFilteredTimersArray;
    private WeakReference<SettingsFragment.OnShowSettingsOptionListener> mListenerWeakReference;
    private WeakReference<OnRequestShowHelpListener> mShowHelpListenerWeakReference;
    private WeakReference<OnSelectedTimerCountChangedListener> mTimerCountChangedListenerWeakReference;
    /**
     * Replaced wholesale by setSelectedTimerIDs and pruned in updateToModelTimers of IDs the model
     * can no longer resolve.
     */
    private Set<String> mSelectedTimerIDs;
    private Boolean mInSelectionMode;

    /**
     * Both lists start as copies, so editing them does not touch the list the model returned.
     */
    DevicesRecyclerAdapter(SettingsFragment.OnShowSettingsOptionListener onShowSettingsOptionListener) {
        mListenerWeakReference = new WeakReference<>(onShowSettingsOptionListener);
        mTimersArray = new ArrayList<>(Model.getInstance().getAllTimers());
        mFilteredTimersArray = new ArrayList<>(mTimersArray);
        mSelectedTimerIDs = new HashSet<>();
        mInSelectionMode = false;
    }

    /**
     * Reconciles with the model without re-running the filter: rows whose timer left the model are
     * dropped, newly seen timers are appended, and surviving rows keep their order. Example: shown
     * [A,B], old [A,B,C], model now [A,C,D] gives B removed and D appended, so [A,D].
     */
    void updateToModelTimers() {
        Model model = Model.getInstance();
        // Snapshot taken before mTimersArray is replaced, so the later loop can tell which timers
        // are new.
        List<Timer> oldTimers = new ArrayList<>(mTimersArray);
        mTimersArray = model.getAllTimers();

        // Remove old timers
        List<Timer> removedFilteredTimers = new ArrayList<>();
        for (Timer timer : mFilteredTimersArray) {
            if (!mTimersArray.contains(timer)) {
                removedFilteredTimers.add(timer);
            }
        }
        mFilteredTimersArray.removeAll(removedFilteredTimers);

        // Add new timers to tail
        for (Timer timer : mTimersArray) {
            if (!oldTimers.contains(timer)) {
                mFilteredTimersArray.add(timer);
            }
        }

        // Remove selections for deleted timers
        List<String> removedSelectedTimerIds = new ArrayList<>();
        for (String timerId : mSelectedTimerIDs) {
            // A selection is kept only while the model can still resolve its ID.
            if (model.getTimerById(timerId) == null) {
                removedSelectedTimerIds.add(timerId);
            }
        }
        mSelectedTimerIDs.removeAll(removedSelectedTimerIds);

        // Full rebind, since none of these changes are tracked per position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With six positions, 0 to 4 are device rows and 5 is the blank row.
        return position == (getItemCount() - 1) ? BLANK_VIEW_TYPE : DEVICE_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case DEVICE_VIEW_TYPE:
                holder = new DevicesViewHolder(inflater.inflate(R.layout.view_holder_device, parent, false), mListenerWeakReference, this);
                break;
            case BLANK_VIEW_TYPE:
                holder = new BlankViewHolder(inflater.inflate(R.layout.fab_invisible, parent, false));
                break;
            case PRO_DEVICE_VIEW_TYPE:
                holder = new ProDevicesViewHolder(inflater.inflate(R.layout.view_holder_device_pro, parent, false), mListenerWeakReference, this);
                break;
            // Unknown view types get the same invisible layout as BLANK_VIEW_TYPE.
            default:
                holder = new BlankViewHolder(inflater.inflate(R.layout.fab_invisible, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Timer timer = null;
        // Positions past the filtered list yield a null timer, which the device holder shows as an
        // add-timer placeholder. Example: two filtered timers bind positions 0 and 1, positions 2
        // to 4 get null, and 5 is blank.
        if (mFilteredTimersArray.size() > position) {
            timer = mFilteredTimersArray.get(position);
        }

        switch (getItemViewType(position)) {
            case DEVICE_VIEW_TYPE:
                ((DevicesViewHolder)holder).onBind(timer);
                break;
            case BLANK_VIEW_TYPE:
               break;
            case PRO_DEVICE_VIEW_TYPE:
                ((ProDevicesViewHolder)holder).onBind(timer, mInSelectionMode, mSelectedTimerIDs.contains(timer.getId()));
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return MAX_DEVICE_COUNT + 1;
    }

    @Override
    public void onHelpClicked() {
        // Nothing happens if the help listener has been garbage collected.
        if (mShowHelpListenerWeakReference.get() != null) {
            mShowHelpListenerWeakReference.get().onRequestShowHelp();
        }
    }

    /**
     * Toggles membership, reports the new set size to the count listener if it is still alive,
     * then rebinds so rows show the change.
     */
    @Override
    public void onTimerSelectionToggled(String timerID) {
        if (mSelectedTimerIDs.contains(timerID)) {
            mSelectedTimerIDs.remove(timerID);
        } else {
            mSelectedTimerIDs.add(timerID);
        }

        if (mTimerCountChangedListenerWeakReference != null && mTimerCountChangedListenerWeakReference.get() != null) {
            mTimerCountChangedListenerWeakReference.get().onSelectedTimerCountChanged(mSelectedTimerIDs.size());
        }

        notifyDataSetChanged();
    }

    void setShowHelpListener(OnRequestShowHelpListener onRequestShowHelpListener) {
        mShowHelpListenerWeakReference = new WeakReference<>(onRequestShowHelpListener);
    }

    void setTimerCountChangedListener(OnSelectedTimerCountChangedListener onSelectedTimerCountChangedListener) {
        mTimerCountChangedListenerWeakReference = new WeakReference<>(onSelectedTimerCountChangedListener);
    }

    /**
     * A null or empty query restores the full list; otherwise it keeps timers whose name, address
     * text or joined user strings contain the query, ignoring case. Example: "ga" matches a timer
     * named "Garden".
     */
    void filterCountries(String filterQuery) {
        if (filterQuery != null && filterQuery.length() != 0) {
            String lowerFilterFuery = filterQuery.toLowerCase();
            final List<Timer> filteredCountries = new ArrayList<>();
            for (Timer timer : mTimersArray) {

                // Users are fetched from the model for every timer on each query.
                List<User> deviceUsers = Model.getInstance().getUsersForTimer(timer.getId());
                StringBuilder usersString = new StringBuilder();
                for (User user : deviceUsers) {
                    usersString.append(user.toString());
                }

                // Match by name, address or users
                if (timer.getName().toLowerCase().contains(lowerFilterFuery) ||
                        timer.getAddress().toString().toLowerCase().contains(lowerFilterFuery) ||
                        usersString.toString().toLowerCase().contains(lowerFilterFuery)) {
                    filteredCountries.add(timer);
                }
            }

            updateList(filteredCountries);
        } else {
            updateList(mTimersArray);
        }
    }

    /**
     * Entering selection mode always starts with an empty selection.
     */
    void startSelectionMode() {
        mInSelectionMode = true;
        mSelectedTimerIDs.clear();
        notifyDataSetChanged();
    }

    /**
     * Selections are kept on exit, so getSelectedTimerIDs still returns them.
     */
    void endSelectionMode() {
        mInSelectionMode = false;
        notifyDataSetChanged();
    }

    boolean isInSelectionMode() {
        return mInSelectionMode;
    }

    int getSelectedTimerCount() {
        return mSelectedTimerIDs.size();
    }

    /**
     * Null leaves selection mode and clears the set; otherwise the IDs are copied into a new set
     * and selection mode starts. The count listener is not notified here.
     */
    void setSelectedTimerIDs(Collection<String> timerIDs) {
        if (timerIDs == null) {
            mInSelectionMode = false;
            mSelectedTimerIDs.clear();
        } else {
            mInSelectionMode = true;
            mSelectedTimerIDs = new HashSet<>(timerIDs);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own set rather than a copy, so a caller's changes reach the adapter
     * without a rebind.
     */
    Set<String> getSelectedTimerIDs() {
       return mSelectedTimerIDs;
    }


    /**
     * Brings the filtered list in line with newList by removing absent rows, then inserting
     * missing ones at newList's positions, so rows that survive keep their place.
     */
    private void updateList(List<Timer> newList) {
        removeItems(newList);
        addItems(newList);
        notifyDataSetChanged();
    }

    private void removeItems(List<Timer> newList) {
        // Walks backwards so removing by index does not shift entries not yet visited.
        for (int i = mFilteredTimersArray.size() - 1; i >= 0; --i) {
            final Timer timer = mFilteredTimersArray.get(i);
            if (!newList.contains(timer)) {
                mFilteredTimersArray.remove(i);
            }
        }
    }

    /**
     * After removeItems the filtered list holds only newList's timers in newList's order, so a
     * mismatch at i means newList[i] is missing and belongs there. Example: [A,C] against [A,B,C]:
     * at i=1 B differs from C and is inserted, giving [A,B,C]; at i=2 C matches.
     */
    private void addItems(List<Timer> newList) {
        for (int i = 0; i < newList.size(); ++i) {
            final Timer currentCountry = newList.get(i);
            if (mFilteredTimersArray.size() <= i || !currentCountry.equals(mFilteredTimersArray.get(i))) {
                mFilteredTimersArray.add(i, currentCountry);
            }
        }
    }


    /**
     * Called through onHelpClicked when the help button in a placeholder row's dialog is pressed.
     */
    interface OnRequestShowHelpListener {
        void onRequestShowHelp();
    }

    /**
     * Receives the size of the selected-ID set after each toggle.
     */
    interface OnSelectedTimerCountChangedListener {
        void onSelectedTimerCountChanged(int newCount);
    }

}
