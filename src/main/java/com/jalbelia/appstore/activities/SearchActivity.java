/*
 * Runs the search screen by swapping three fragments in one container: hot words when the box is
 * empty, suggested words while typing, and results once a search starts. The text watcher drives
 * the swaps. Typing asks for hints through mRequest when the network was reported up, and
 * receiveStrLstInfo shows them only if they answer the latest request. A search starts from the
 * Enter key or from tapping a hot or suggested word; a tap sets mStartSearch, so the next text
 * change opens results instead of asking for hints. Starting a search hides the keyboard and
 * clears mHintWord.
 */
package com.jalbelia.appstore.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.fragments.SearchHotWordFragment;
import com.jalbelia.appstore.fragments.SearchResultFragment;
import com.jalbelia.appstore.fragments.SearchSuggestWordFragment;
import com.jalbelia.appstore.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: AppStore</p>
 */
public class SearchActivity extends BaseActivity implements
        SearchHotWordFragment.HotwordOnItemClickListener,
        SearchSuggestWordFragment.SuggestWordOnItemClickListener,
        INetRequest.IStrLstListener {

    private static final String TAG = SearchActivity.class.getName();
    public static final String SEARCH_INPUT = "searchInput";

    private SearchResultFragment mResultFragment;
    private SearchHotWordFragment mHotWordFragment;
    private SearchSuggestWordFragment mSuggestWordFragment;

    private EditText mSearchInput;
    private ImageView mDeleteButton;

    /**
     * Set by a word tap so that the text change it causes is treated as a search; the watcher then
     * clears it.
     */
    private boolean mStartSearch = false;
    // The word of the last hint request; a search clears it, so hints still on their way are
    // dropped.
    private String mHintWord;
    /**
     * Set by informInitComplete; hints are only requested while it is true.
     */
    private Boolean mNetworkConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        initActionBar();

        setDefaultView();
    }


    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.search_actionbar);
        actionBar.setDisplayShowCustomEnabled(true);

        View view = actionBar.getCustomView();

        mSearchInput = (EditText) view.findViewById(R.id.search_inputbox);
        mDeleteButton = (ImageView) view.findViewById(R.id.delete_button);

        mSearchInput.addTextChangedListener(mTextWatcher);
        mDeleteButton.setOnClickListener(mDeleteButtonListener);
        mSearchInput.setOnKeyListener(mSearchInputOnKeyListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView input;
        // The row's id tells which fragment the tap came from; any other row is ignored.
        switch (view.getId()) {
            case R.id.hot_word_layout:
                input = (TextView) view.findViewById(R.id.hot_word);
                break;
            case R.id.suggest_word_layout:
                input = (TextView) view.findViewById(R.id.suggest_word);
                break;
            default:
                return;
        }
        mStartSearch = true;
        // Setting the text fires onTextChanged with mStartSearch set, which opens the results for
        // that word; the cursor then moves to the end.
        mSearchInput.setText(input.getText());
        mSearchInput.setSelection(input.length());
    }

    private void setResultView(String searchInput) {
        //启动搜索的时候关闭Ime
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        // Clearing the hint word makes receiveStrLstInfo drop any hint answer still on its way, so
        // it cannot replace the results.
        mHintWord = null;

        mResultFragment = SearchResultFragment.newInstance(searchInput);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.search_content_view, mResultFragment);
        // commitAllowingStateLoss lets the swap run even after the activity state is saved, at the
        // cost of losing the swap on restore.
        transaction.commitAllowingStateLoss();
    }

    private void setSuggestView(List<String> list) {
        mSuggestWordFragment = SearchSuggestWordFragment.newInstance(list);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.search_content_view, mSuggestWordFragment);
        transaction.commitAllowingStateLoss();
    }

    private void setDefaultView() {
        // Does nothing when the hot word fragment is already visible. If it is added but not
        // visible it is attached; otherwise a new one replaces whatever fills the container.
        if (mHotWordFragment == null || (!mHotWordFragment.isVisible())) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (mHotWordFragment != null && mHotWordFragment.isAdded()) {
                transaction.attach(mHotWordFragment);
                transaction.commitAllowingStateLoss();
            } else {
                mHotWordFragment = new SearchHotWordFragment();
                transaction.replace(R.id.search_content_view, mHotWordFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void getHintWords(String srcStr) {
        // Needs a reported connection and a non-null word; the word is stored so that only its
        // answer is shown.
        if (mNetworkConnected && srcStr != null) {
            mHintWord = srcStr;
            mRequest.getSearchHintWords(srcStr, this);
        }
    }

    @Override
    public void informInitComplete(ResultCode retcode) {
        super.informInitComplete(retcode);
        // Success marks the network as up; only the listed refusal, server and connection errors
        // mark it as down, and any other failure leaves the flag as it was.
        if (retcode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            mNetworkConnected = true;
        } else {
            if (retcode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                    || retcode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                    || retcode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                    || retcode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL
                    ) {
                mNetworkConnected = false;
            }
        }
    }

    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text fires onTextChanged with length 0, which hides this button and
            // shows the hot words; the keyboard is then shown for new input.
            mSearchInput.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchInput, 0);
        }
    };

    private View.OnKeyListener mSearchInputOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret = true;
            final String input = mSearchInput.getText().toString();
            // Only Enter on key up with non-empty text starts a search and consumes the event;
            // everything else, including Enter's key down, returns false for default handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP
                    && (!input.equals(""))) {
                setResultView(input);
            } else {
                ret = false;
            }
            return ret;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text either opens results (after a word tap) or asks for hints; empty text
            // hides the delete button and goes back to the hot words.
            if (s.length() != 0) {
                if (mStartSearch) {
                    setResultView(s.toString());
                    mStartSearch = false;
                } else if (mNetworkConnected) {
                    getHintWords(s.toString());
                }
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mDeleteButton.setVisibility(View.INVISIBLE);
                LogUtil.i(TAG, "onTextChanged setDefaultView");
                setDefaultView();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void receiveStrLstInfo(String type, ArrayList<String> strLst, ResultCode code) {
        // Only the hints of the last hint request count, and none once a search has started.
        if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN && type.equals(mHintWord)) {
            // Null or empty hints, or a box that was cleared in the meantime, fall back to the hot
            // words.
            if (strLst != null && strLst.size() > 0 && mSearchInput.getText().length() > 0) {
                LogUtil.i(TAG, "receiveStrLstInfo setSuggestView");
                setSuggestView(strLst);
            } else {
                LogUtil.i(TAG, "receiveStrLstInfo setDefaultView");
                setDefaultView();
            }
        }
    }



}
