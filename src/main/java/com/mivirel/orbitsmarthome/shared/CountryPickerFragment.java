/*
 * Shows a searchable list of countries and records the CCA2 code of the one the user taps. The
 * optional timer ID given to newInstance is kept in the fragment arguments. On a tap, the code
 * goes to that timer if the model finds it, otherwise to the model itself, and a simulated back
 * press then closes the picker. Search text flows from the toolbar's SearchView through
 * onQueryTextChange into the adapter. The adapter narrows its displayed copy of the model's
 * country list in place and notifies the RecyclerView of each removal and insertion.
 */
package com.mivirel.orbitsmarthome.shared;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Country;
import com.mivirel.orbitsmarthome.model.Model;

import java.util.ArrayList;
import java.util.List;

public class CountryPickerFragment extends Fragment implements SearchView.OnQueryTextListener, View.OnClickListener
{
    private static final String TIMER_ID_KEY = "timer_id";

    /**
     * A null ID is stored as-is, and getTimerId later reads it back as null.
     */
    public static CountryPickerFragment newInstance(@Nullable String timerId)
    {
        Bundle bundle = new Bundle();
        bundle.putString(TIMER_ID_KEY, timerId);

        CountryPickerFragment pickerFragment = new CountryPickerFragment();
        pickerFragment.setArguments(bundle);

        return pickerFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_picker_country, container, false);
        Toolbar toolbar = view.findViewById(R.id.country_toolbar);

        toolbar.setTitle(R.string.device_country_search_title);
        toolbar.inflateMenu(R.menu.menu_search_picker);
        toolbar.setNavigationOnClickListener(this);

        SearchView searchView = null;
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = toolbar.getMenu().findItem(R.id.search_item);

        if (item != null)
        {
            searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(this);
        }

        if (searchView != null)
        {
            // The searchable info comes from the hosting activity's component, so that activity's
            // searchable configuration governs this SearchView.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        RecyclerView recyclerView = view.findViewById(R.id.country_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter loads every country when it is created, so the full list shows before any
        // query is typed.
        recyclerView.setAdapter(new CountryRecyclerAdapter(getActivity()));

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Detach the search listener before the view goes away
        View view = getView();
        if(view != null)
        {
            Toolbar toolbar = view.findViewById(R.id.country_toolbar);
            if (toolbar != null)
            {
                MenuItem item = toolbar.getMenu().findItem(R.id.search_item);
                if (item != null)
                {
                    View itemView = item.getActionView();
                    if(itemView != null)
                    {
                        SearchView searchView = (SearchView) itemView;
                        searchView.setOnQueryTextListener(null);
                    }
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // happens only as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Skips the update when the view, fragment or activity is already gone, because then there
        // is no recycler to look up.
        if(getView() != null && !isDetached() && getActivity() != null && !getActivity().isDestroyed())
        {
            RecyclerView recycler = getView().findViewById(R.id.country_recycler);
            CountryRecyclerAdapter adapter = (CountryRecyclerAdapter) recycler.getAdapter();
            // Lowercasing here pairs with the lowercasing of each country field in
            // filterCountries, which makes the match case-insensitive.
            adapter.filterCountries(newText.toLowerCase());
            // Jumps back to the top so the first matches are visible after the list shrinks or
            // grows.
            recycler.scrollToPosition(0);
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // In onCreateView, only the toolbar navigation icon is registered with this listener, and
        // every id falls through to default, so any click here goes back.
        switch (v.getId())
        {
            default:
            {
                if (getActivity() != null && !getActivity().isDestroyed() && !isDetached())
                {
                    getActivity().onBackPressed();
                }
                break;
            }
        }
    }

    public String getTimerId()
    {
        // Assumes the fragment was built through newInstance; without arguments, getArguments
        // returns null and this call throws.
        return getArguments().getString(TIMER_ID_KEY, null);
    }

    public class CountryRecyclerAdapter extends RecyclerView.Adapter<CountryRecyclerViewHolder>
    {
        /**
         * mCountriesArray is the full list in model order. mFilteredCountriesArray is the list on
         * screen, kept as a subsequence of it in the same order, which updateList relies on.
         */
        private List<Country> mCountriesArray;
        private List<Country> mFilteredCountriesArray;

        CountryRecyclerAdapter(Context context)
        {
            mCountriesArray = Model.getInstance().getCountries(context);
            // This is a separate copy, so removals made while filtering never change the list held
            // by the model.
            mFilteredCountriesArray = new ArrayList<>(mCountriesArray);
        }

        @Override
        public CountryRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_country_picker,
                    parent, false);
            CountryRecyclerViewHolder holder = new CountryRecyclerViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(CountryRecyclerViewHolder holder, int position)
        {
            holder.onBindView(mFilteredCountriesArray.get(position));
        }

        @Override
        public int getItemCount()
        {
            return mFilteredCountriesArray == null ? 0 : mFilteredCountriesArray.size();
        }

        void filterCountries(String filterQuery)
        {
            // A null or empty query restores the full list. Otherwise a country matches when the
            // query appears anywhere in its name, its English name or its CCA2 code.
            if(filterQuery != null && filterQuery.length() != 0)
            {
                List<Country> filteredCountries = new ArrayList<>();
                for(Country country : mCountriesArray)
                {
                    if(country.getName().toLowerCase().contains(filterQuery) ||
                       country.getEnglishName().toLowerCase().contains(filterQuery) ||
                       country.getCCA2Code().toLowerCase().contains(filterQuery))
                    {
                        filteredCountries.add(country);
                    }
                }

                updateList(filteredCountries);
            }
            else
            {
                updateList(mCountriesArray);
            }
        }

        /**
         * Turns the displayed list into newList in two passes so the RecyclerView gets per-item
         * changes instead of a full refresh. For example, with displayed [A, C] and new [B, C],
         * removal drops A and leaves [C]; the add pass then inserts B at 0 and finds C already at
         * 1.
         */
        private void updateList(List<Country> newList)
        {
            removeItems(newList);
            addItems(newList);
        }

        private void removeItems(List<Country> newList)
        {
            // Walks backwards so that removing index i does not shift the indices still to be
            // checked.
            for(int i = mFilteredCountriesArray.size() - 1; i >= 0; i--)
            {
                if(!newList.contains(mFilteredCountriesArray.get(i)))
                {
                    mFilteredCountriesArray.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        private void addItems(List<Country> newList)
        {
            for(int i = 0; i < newList.size(); i++)
            {
                Country currentCountry = newList.get(i);
                // Inserts when the displayed list is shorter than i or holds a different country
                // at i. After removeItems every displayed item is in newList, so a mismatch is
                // taken to mean newList's country is missing here.
                if(mFilteredCountriesArray.size() <= i || !currentCountry.equals(mFilteredCountriesArray.get(i)))
                {
                    mFilteredCountriesArray.add(i, currentCountry);
                    notifyItemInserted(i);
                }
            }
        }
    }


    /**
     * This is an inner class, so each holder can reach the enclosing fragment's getTimerId and
     * getActivity.
     */
    public class CountryRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private Country mCountry;
            private TextView mCountryNameView;

            CountryRecyclerViewHolder(View itemView)
            {
                super(itemView);
                itemView.setOnClickListener(this);
                mCountryNameView = itemView.findViewById(R.id.holder_country_name);
            }

            public void onBindView(Country country)
            {
                mCountry = country;
                mCountryNameView.setText(country.getName());
            }

            @Override
            public void onClick(View v)
            {
                // The timer is looked up at tap time using the ID from the fragment arguments;
                // when the model finds none, the code is stored on the model instead.
                BaseTimer timer = Model.getInstance().getTimerById(getTimerId());

                if(timer != null)
                {
                    timer.setCountryCode(mCountry.getCCA2Code());
                }
                else
                {
                    Model.getInstance().setCountryCode(mCountry.getCCA2Code());
                }

                // Closes the picker with a back press, skipped once the activity is destroyed or
                // the fragment is detached.
                if(getActivity() != null && !getActivity().isDestroyed() && !isDetached())
                {
                    getActivity().onBackPressed();
                }
            }
        }

}
