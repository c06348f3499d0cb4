/*
 * Pages the active timer's zones six at a time, building one RemoteZoneFragment per page with the
 * shared used-zones, running and adding-program settings. Live pages are tracked through weak
 * references keyed by position, added in instantiateItem and dropped in destroyItem, so that
 * clearZones, clearZonesExcept and setIsRunning can reach them. Positions that are not live during
 * a clear are recorded, and getItem flags those pages with ignoreRestoreState when it builds them.
 */
package com.mivirel.orbitsmarthome.remote;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class RemoteZonePagerAdapter extends FragmentPagerAdapter {
    private int mCount;
    private int[] mUsedZones;
    private boolean mIsRunning, mIsAddingProgram;
    private SparseArray<WeakReference<Fragment>> mRegisteredFragments;
    /**
     * Positions that were not live during a clear; getItem checks this list when building a page.
     */
    private ArrayList<Integer> mUnreachableFragmentIndices;

    RemoteZonePagerAdapter(FragmentManager fragmentManager, int[] usedZones, boolean isRunning, boolean isAddingProgram) {
        super(fragmentManager);
        mUsedZones = usedZones;
        mIsRunning = isRunning;
        mIsAddingProgram = isAddingProgram;
        mRegisteredFragments = new SparseArray<>();
        mUnreachableFragmentIndices = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        RemoteZoneFragment frag = RemoteZoneFragment.newInstance(getZoneStart(position), mUsedZones, mIsRunning, mIsAddingProgram);
        // A page missed by a clear is told to ignore restored cell state when it is built again.
        if(mUnreachableFragmentIndices.contains((Integer)position)) {
            frag.ignoreRestoreState();
        }
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        // Weak references keep this map from holding fragments alive.
        WeakReference<Fragment> ref = new WeakReference<>(fragment);
        mRegisteredFragments.put(position, ref);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * POSITION_NONE makes each notifyDataSetChanged rebuild the pages, so changes to the zones
     * reach the fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Without an active timer, the last computed count is returned, which is zero before the
        // first computation.
        if(!Model.getInstance().hasActiveTimer()) {
            return mCount;
        }
        int itemCount = 0;
        Timer t = (Timer)Model.getInstance().getActiveTimer();
        int zoneCount = 0;
        if(t != null) {
            zoneCount = t.getZones().size();
        }
        // One page per six zones
        while(zoneCount > 0) {
            // Rounds up: 14 zones leave 14, 8 and 2 at the three passes, giving 3 pages.
            itemCount++;
            zoneCount -= 6;
        }
        mCount = itemCount;
        return mCount;
    }

    private int getZoneStart(int position) {
        return position * 6;
    }

    void clearZones() {
        // Loops up to mCount as cached by the last getCount call.
        for(int i = 0; i < mCount; i++) {
            WeakReference<Fragment> ref = mRegisteredFragments.get(i, null);
            if(ref != null && ref.get() != null) {
                RemoteZoneFragment fragment = (RemoteZoneFragment)ref.get();
                fragment.resetCells();
            } else {
                mUnreachableFragmentIndices.add(i);
            }
        }
    }

    void clearZonesExcept(int[] zoneStations) {
        for(int i = 0; i < mCount; i++) {
            WeakReference<Fragment> ref = mRegisteredFragments.get(i, null);
            if(ref != null && ref.get() != null) {
                RemoteZoneFragment fragment = (RemoteZoneFragment)ref.get();
                fragment.resetCells(zoneStations);
            } else {
                mUnreachableFragmentIndices.add(i);
            }
        }
    }

    void setIsRunning(boolean isRunning) {
        // The stored flag applies to pages built later. Live pages only have their flag set, and
        // they apply it at their next reset or view creation.
        mIsRunning = isRunning;
        for(int i = 0; i < mCount; i++) {
            WeakReference<Fragment> ref = mRegisteredFragments.get(i, null);
            if(ref != null && ref.get() != null) {
                RemoteZoneFragment fragment = (RemoteZoneFragment)ref.get();
                fragment.setIsRunning(mIsRunning);
            }
        }
    }
}
