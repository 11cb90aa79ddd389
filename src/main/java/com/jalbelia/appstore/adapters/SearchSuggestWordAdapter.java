package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbelia.appstore.R;

import java.util.List;

/**
 * Adapter for search suggestions. Each row is search_suggest_item, whose root id
 * suggest_word_layout tells SearchActivity that a suggestion was tapped.
 */
public class SearchSuggestWordAdapter extends BaseAdapter {
    private List<String> mData;
    private Context mContext;

    public SearchSuggestWordAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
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
        TextView suggestWord;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_suggest_item, parent, false);
            suggestWord = (TextView) convertView.findViewById(R.id.suggest_word);
            convertView.setTag(suggestWord);
        } else {
            suggestWord = (TextView) convertView.getTag();
        }
        suggestWord.setText(mData.get(position));
        return convertView;
    }
}
