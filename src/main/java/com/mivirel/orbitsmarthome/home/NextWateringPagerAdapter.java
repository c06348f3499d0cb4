/*
 * Shows a list of strings as pager pages, each one a centred TextView that instantiateItem creates
 * and destroyItem removes. Adding or clearing strings notifies the pager, and getItemPosition then
 * makes it drop every page and rebuild the pages it needs.
 */
package com.mivirel.orbitsmarthome.home;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One centred message page per watering string.
 */
class NextWateringPagerAdapter extends PagerAdapter {

    /**
     * Page i shows string i; the page count follows the list size.
     */
    private final List<String> mWateringStrings;

    NextWateringPagerAdapter() {
        mWateringStrings = new ArrayList<>();
    }

    void addWateringString(String wateringString) {
        mWateringStrings.add(wateringString);
        // Each add notifies the pager, so adding several strings rebuilds the pages several times.
        notifyDataSetChanged();
    }

    void clearWateringStrings() {
        mWateringStrings.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWateringStrings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the TextView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        // The padding is applied only on the left and right, so the text stays centred vertically.
        int padding = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, 0, padding, 0);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_title));
        textView.setText(mWateringStrings.get(position));

        container.addView(textView);
        return textView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after every change, so a cleared list never shows stale text.
        return POSITION_NONE;
    }
}
