/*
 * Lists suggestion words for the user's partial input and forwards row taps to the hosting
 * activity. newInstance stores the word list under "searchInput", and onCreateView reads it back
 * and binds it through setData. setData also records a page access when a network is available.
 */
package com.jalbelia.appstore.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.SearchSuggestWordAdapter;
import com.jalbelia.appstore.utils.Network;

import java.io.Serializable;
import java.util.List;

/**
 * 搜索用户输入时提示信息
 */
public class SearchSuggestWordFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView mSuggestListView;
	private SearchSuggestWordAdapter mSuggestAdapter;
	private List<String> mSuggestWordList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.search_suggest_word_fragment, container, false);

		mSuggestListView = (ListView) view
				.findViewById(R.id.search_suggest_listview);
		mSuggestListView.setOnItemClickListener(this);

		// The key must match the one used in newInstance, and the cast to List<String> is
		// unchecked.
		mSuggestWordList = (List<String>) getArguments().getSerializable(
				"searchInput");
		setData();

		return view;
	}

	public void setData() {
		// The adapter is created once. Later calls notify it of changes to mSuggestWordList; every
		// call sets it on the list view, which is a new one when the view was rebuilt.
		if (mSuggestAdapter == null) {
			mSuggestAdapter = new SearchSuggestWordAdapter(getActivity(),
					mSuggestWordList);
		} else {
			mSuggestAdapter.notifyDataSetChanged();
		}
		mSuggestListView.setAdapter(mSuggestAdapter);
		
		// The access is recorded only when mDownloadRequest exists and a network is available.
		if (mDownloadRequest != null && Network.checkNetWork(mActivity.getApplicationContext())) {
			mDownloadRequest.addAccessPage(mActivity.getApplicationContext().getString(R.string.search_suggest_page),
					23);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		// Taps are forwarded only when the host activity implements
		// SuggestWordOnItemClickListener; otherwise they are ignored.
		if(getActivity() instanceof SuggestWordOnItemClickListener){
			((SuggestWordOnItemClickListener)getActivity()).onItemClick(parent, view, position, id);
		}
	}
	
	public static SearchSuggestWordFragment newInstance(List<String> searchInput) {
		Bundle args = new Bundle();
		// The cast throws ClassCastException if the list implementation is not Serializable;
		// ArrayList is Serializable.
		args.putSerializable("searchInput", (Serializable) searchInput);
		SearchSuggestWordFragment fragment = new SearchSuggestWordFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The host activity implements this interface to receive suggestion taps with the list view's
	 * own arguments.
	 */
	public interface SuggestWordOnItemClickListener{		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}
}
