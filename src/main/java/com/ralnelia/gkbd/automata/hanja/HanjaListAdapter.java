/*
 * Supplies Hanja candidates from a HanjaData to a list or grid view. getView reuses the recycled
 * view or inflates the "tskorhanjaoneitem" layout through ConfigStore, then fills it with the
 * Hanja and meaning at that position. getCount and getItem swallow exceptions, so a null or
 * failing data source reads as empty, but getView calls the data directly.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnelia.gkbd.util.ConfigStore;

public class HanjaListAdapter extends BaseAdapter {

    private Context context;
    private HanjaData data;

    public HanjaListAdapter (Context context, HanjaData mData) {
        this.context = context;
        this.data = mData;
    }

    @Override
    public int getCount() {
        // Returns 0 when data is missing or getCount() throws, so the list shows empty.
        int ret = 0;
        try {
            ret = this.data.getCount ();
        } catch (Exception ignore) {}
        return ret;
    }

    @Override
    public Object getItem(int location) {
        // Yields null when data is null or getHanja throws for this location.
        try {
            return this.data.getHanja (location);
        } catch (Exception ignore) {}
        return null;
    }

    @Override
    public long getItemId(int location) {
        // The item id is simply the position.
        return location;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent) {
        TSKorHanjaOneItemView cView = null;

        // A recycled view must be a TSKorHanjaOneItemView; any other type throws
        // ClassCastException on this cast.
        cView = (TSKorHanjaOneItemView) convertView;
        if (cView == null) {
            cView = (TSKorHanjaOneItemView) ConfigStore.inflate(context,
                    "tskorhanjaoneitem");
        }

        // The position is passed for both of the last two arguments.
        cView.setItem (data.getHanja (location), data.getMeaning (location),
                location, location);

        return cView;
    }
}
