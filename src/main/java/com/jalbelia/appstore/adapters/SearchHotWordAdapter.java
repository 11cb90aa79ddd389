/*
 * Lists hot search words, each drawn in a text color from a fixed cycle of nine color resources
 * built in the constructor. getView inflates or reuses a row, keeps its TextView as the row's tag,
 * sets the word and picks the color from the row's position. Neighbouring words therefore differ
 * in color, and the pattern repeats every nine rows. setData swaps the list and refreshes the
 * view.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbelia.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class SearchHotWordAdapter extends BaseAdapter {
    private List<String> mData;
    private Context mContext;
    /**
     * This is scratch state overwritten on each getView call; it holds only the most recently
     * bound row's text view, not per-row state.
     */
    private TextView mHotWord;
    private List<Integer> mHotwordColorResList;

    public SearchHotWordAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mData = data;
        initHotWordColorRes();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setData(List<String> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_hotword_item, null);
            mHotWord = (TextView) convertView.findViewById(R.id.hot_word);
            // The row has a single view to update, so the TextView itself serves as the tag
            // instead of a holder object.
            convertView.setTag(mHotWord);
        } else {
            mHotWord = (TextView) convertView.getTag();
        }
        mHotWord.setText(mData.get(position));

        // cycle through the nine hot word colors
        position = position < 9 ? position : position % 9;
        mHotWord.setTextColor(mContext.getResources().getColor(mHotwordColorResList.get(position)));
        return convertView;
    }

    /**
     * The order of the adds sets the order in which colors appear. The list must keep at least
     * nine entries, because getView indexes up to 8.
     */
    private void initHotWordColorRes() {
        this.mHotwordColorResList = new ArrayList<Integer>();
        mHotwordColorResList.add(R.color.search_hotword1_text_color);
        mHotwordColorResList.add(R.color.search_hotword2_text_color);
        mHotwordColorResList.add(R.color.search_hotword3_text_color);
        mHotwordColorResList.add(R.color.search_hotword4_text_color);
        mHotwordColorResList.add(R.color.search_hotword5_text_color);
        mHotwordColorResList.add(R.color.search_hotword6_text_color);
        mHotwordColorResList.add(R.color.search_hotword7_text_color);
        mHotwordColorResList.add(R.color.search_hotword8_text_color);
        mHotwordColorResList.add(R.color.search_hotword9_text_color);
    }
}
