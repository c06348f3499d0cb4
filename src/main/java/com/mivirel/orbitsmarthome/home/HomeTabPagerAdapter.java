/*
 * Supplies the five home pages as fragments at positions matching the HomeTabBar button constants,
 * and remembers the current primary fragment. getItemPosition returns POSITION_NONE for home,
 * zones and lite program pages, so a data-set change rebuilds them. A calendar page keeps position
 * 0 only while it is current, in which case it is flagged to load data; setPrimaryItem sets the
 * same flag when a calendar becomes current.
 */
package com.mivirel.orbitsmarthome.home;

import static com.mivirel.orbitsmarthome.home.HomeTabBar.BUTTON_CALENDAR;
import static com.mivirel.orbitsmarthome.home.HomeTabBar.BUTTON_HOME;
import static com.mivirel.orbitsmarthome.home.HomeTabBar.BUTTON_SETTINGS;
import static com.mivirel.orbitsmarthome.home.HomeTabBar.BUTTON_TIMER;
import static com.mivirel.orbitsmarthome.home.HomeTabBar.BUTTON_ZONES;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.calendar.CalendarFragment;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.timer.LiteProgramFragment;
import com.mivirel.orbitsmarthome.zones.ZonesFragment;

class HomeTabPagerAdapter extends FragmentPagerAdapter {
    private Fragment mCurrentFragment;

    HomeTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // A calendar fragment that is not the current one keeps this POSITION_NONE.
        int position = POSITION_NONE;

        if (object instanceof HomeFragment || object instanceof ZonesFragment || object instanceof LiteProgramFragment) {
            position = POSITION_NONE;
        } else if (object instanceof CalendarFragment) {
            if (object == mCurrentFragment) {
                ((CalendarFragment) object).setLoadData(true);
                position = 0;
            }
        } else {
            position = super.getItemPosition(object);
        }

        return position;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 4 match the tab constants; any other position yields null.
        return switch (position) {
            case BUTTON_CALENDAR -> CalendarFragment.newInstance();
            case BUTTON_TIMER -> LiteProgramFragment.newInstance();
            case BUTTON_HOME -> HomeFragment.newInstance();
            case BUTTON_ZONES -> ZonesFragment.newInstance();
            case BUTTON_SETTINGS -> SettingsFragment.newInstance();
            default -> null;
        };
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        if (object instanceof Fragment) {
            // Acts only when the primary fragment changes, so setLoadData is not repeated on every
            // call with the same page.
            if (object != mCurrentFragment) {
                mCurrentFragment = (Fragment) object;
                if (mCurrentFragment instanceof CalendarFragment) {
                    ((CalendarFragment) mCurrentFragment).setLoadData(true);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return 5;
    }

    /**
     * Null until setPrimaryItem first receives a Fragment.
     */
    Fragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
