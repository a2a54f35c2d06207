/*
 * Searches the articles of one medium and publish date by keyword, paging through the server's
 * results as the list is scrolled. search resets the state and loads page 1. loadPage fetches a
 * page on a background task, and onPostExecute appends the article rows and reads the total and
 * the highlight words from the trailer row. The isLoading flag keeps to one request in flight. A
 * tap on a result opens ImageViewer with one entry per distinct page among the loaded results,
 * starting at the tapped result's page.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.WebAPI;

import java.util.ArrayList;
import java.util.Locale;

// Keyword search in the articles of one medium and date, opened from ImageViewer.
public class Search extends Activity
{
    /**
     * Callers pass the GCC code, the medium name and the publish date through these extras.
     * Without a date, the current time is used.
     */
    public static final String INTENT_DATE_LONG = "searchDate";
    public static final String INTENT_GCC_STR = "searchGcc";
    public static final String INTENT_MEDIA_STR = "searchMedia";

    // Values of PREF_SEARCH_OPERATOR_INT, as the server takes them
    public static final int OPERATOR_AND = 0;
    public static final int OPERATOR_OR = 1;

    String mGcc = null;
    String mMediaName = null;
    /**
     * Set once in initialize and read from the background task without being copied.
     */
    long mPublishDate = -1;

    String mKeyword = null;         // Keyword of the shown results
    String mHighlight = null;       // Search words, separated by spaces
    int mOperator = OPERATOR_AND;
    /**
     * mPage counts loaded pages and mTotal is the server's total hit count. Together with
     * mList.size() they decide whether scrolling loads more.
     */
    int mPage = 0;                  // Pages loaded so far
    int mTotal = 0;
    /**
     * Set before a request starts and cleared when it completes. While it is true, both a new
     * search and any further paging are ignored.
     */
    boolean isLoading = false;

    final ArrayList<ArticleInfo> mList = new ArrayList<>();
    ResultAdapter mAdapter = null;

    boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonUtils.setLandscapeSupport(this);
        setContentView(R.layout.activity_search);
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isDestroyed = true;
        GlobalVariables.removeProgressView();
    }

    private void initialize()
    {
        Intent intent = getIntent();
        mGcc = intent.getStringExtra(INTENT_GCC_STR);
        mMediaName = intent.getStringExtra(INTENT_MEDIA_STR);
        mPublishDate = intent.getLongExtra(INTENT_DATE_LONG, System.currentTimeMillis());

        String title = GlobalVariables.dateFormSimple(getBaseContext(), mPublishDate);
        if (mMediaName != null)
            title = mMediaName + " " + title;
        ((TextView) findViewById(R.id.search_title)).setText(title);

        findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        InputText keywordView = findViewById(R.id.search_keyword);
        keywordView.setDeleteIcon(R.drawable.btn_listdelete);
        keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    search();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search();
            }
        });

        // The AND/OR choice is kept in settings
        final SharedPreferences pref = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // The operator is read again on every creation. A change in the RadioGroup is saved at
        // once and applies to the next request.
        mOperator = pref.getInt(GlobalVariables.PREF_SEARCH_OPERATOR_INT, OPERATOR_AND);
        RadioGroup operatorGroup = findViewById(R.id.search_operator);
        operatorGroup.check(mOperator == OPERATOR_OR ? R.id.search_or : R.id.search_and);
        operatorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                mOperator = (checkedId == R.id.search_or) ? OPERATOR_OR : OPERATOR_AND;
                pref.edit().putInt(GlobalVariables.PREF_SEARCH_OPERATOR_INT, mOperator).apply();
            }
        });

        mAdapter = new ResultAdapter();
        ListView listView = findViewById(R.id.search_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showResult(position);
            }
        });
        // More results are loaded when the list is scrolled to its end
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // For example, with 20 rows loaded, mTotal 45 and the last row visible, page mPage
                // + 1 is requested. isLoading stops the repeated scroll callbacks from sending
                // more requests until it returns.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mList.size() < mTotal)
                    loadPage(mPage + 1);
            }
        });
    }

    // Starts a new search with the typed keyword
    private void search()
    {
        InputText keywordView = findViewById(R.id.search_keyword);
        // Surrounding spaces are trimmed. A keyword that is only spaces gets the no-keyword toast.
        String keyword = keywordView.getText().toString().trim();
        if (keyword.length() < 1)
        {
            CommonUtils.centerToast(getBaseContext(), R.string.search_no_keyword, Toast.LENGTH_SHORT);
            return;
        }
        // A search typed while a page is loading is dropped, not queued.
        if (isLoading)
            return;

        mKeyword = keyword;
        // The highlight starts as the typed text and is replaced if the server returns its own
        // search words.
        mHighlight = keyword;
        mList.clear();
        mPage = 0;
        mTotal = 0;
        mAdapter.notifyDataSetChanged();
        // mKeyword is set first, so the null guard in loadPage lets this request through.
        loadPage(1);
    }

    private void loadPage(final int page)
    {
        if (isLoading || mKeyword == null)
            return;
        isLoading = true;

        // Only the first page shows the progress overlay, so loading more while scrolling does not
        // block the list.
        if (page == 1)
            GlobalVariables.createProgressView(this, R.string.search_progress);

        // The keyword and operator are captured now, so a change to the radio buttons during the
        // request does not change this request.
        final String keyword = mKeyword;
        final int operator = mOperator;
        new PriorityAsyncTask<Void, Void, ArrayList<ArticleInfo>>()
        {
            @Override
            protected ArrayList<ArticleInfo> doInBackground(Void... params)
            {
                ArrayList<ArticleInfo> list = new ArrayList<>();
                if (!WebAPI.searchArticle(getBaseContext(), list, mGcc, mPublishDate, keyword, operator, page))
                    return null;
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ArticleInfo> list)
            {
                if (isDestroyed)
                    return;

                GlobalVariables.removeProgressView();
                // On failure mPage stays as it was, so the next scroll to the end asks for the
                // same page again. A failed first page leaves mTotal at 0, so only a new search
                // retries it.
                isLoading = false;

                if (list == null)
                {
                    CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                    return;
                }

                // Article rows have a negative totalCount; the trailer row holds the total and the words
                for (ArticleInfo info : list)
                {
                    if (info.totalCount < 0)
                        mList.add(info);
                }
                mPage = page;
                // The total is taken from the whole reply, trailer row included, while mList keeps
                // only article rows.
                mTotal = ArticleInfo.getTotalCount(list);
                ArrayList<String> words = ArticleInfo.getSearchList(list);
                if (words != null && words.size() > 0)
                    mHighlight = TextUtils.join(" ", words);

                TextView totalView = findViewById(R.id.search_total);
                // The search_total string is used as a format with the count as its only argument.
                totalView.setText(String.format(Locale.getDefault(), getString(R.string.search_total), mTotal));
                totalView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    // Opens ImageViewer in search mode on the result's page, with the pages of all loaded results
    private void showResult(int position)
    {
        // Positions outside mList are ignored.
        if (position < 0 || position >= mList.size())
            return;

        ArticleInfo target = mList.get(position);
        ArrayList<ArticleInfo> pageList = new ArrayList<>();
        int pageIndex = 0;
        for (ArticleInfo info : mList)
        {
            boolean isAdded = false;
            // Pages are matched by pageNo only, keeping the first result found for each page. For
            // example, results on pages 3, 3, 5, 3 and 7 give three entries, 3, 5 and 7, and a tap
            // on a page-5 result gives pageIndex 1.
            for (ArticleInfo page : pageList)
            {
                if (page.pageNo == info.pageNo)
                {
                    isAdded = true;
                    break;
                }
            }
            if (isAdded)
                continue;

            if (info.pageNo == target.pageNo)
                pageIndex = pageList.size();
            // Each entry is cloned, so setting keyword for the viewer leaves the rows in mList
            // unchanged.
            ArticleInfo page = info.clone();
            page.keyword = mHighlight;
            pageList.add(page);
        }

        Intent intent = new Intent(getBaseContext(), ImageViewer.class);
        intent.putExtra(ImageViewer.INTENT_VIEWER_OPTION, ImageViewer.VIEWER_OPT_SEARCH);
        intent.putExtra(ImageViewer.INTENT_ARTICLE_LIST, pageList);
        intent.putExtra(ImageViewer.INTENT_PAGE_INDEX, pageIndex);
        // The viewer gets both the original keyword and the highlight words set on each page
        // entry.
        intent.putExtra(GlobalVariables.BUNDLE_SEARCH_KEYWORD_STR, mKeyword);
        intent.putExtra(ImageViewer.INTENT_GCC_STR, mGcc);
        intent.putExtra(ImageViewer.INTENT_SCT_NAME_STR, mMediaName);
        intent.putExtra(ImageViewer.INTENT_PUBLISH_DATE_LONG, mPublishDate);
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left, R.anim.stay);
    }

    class ResultAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = View.inflate(getBaseContext(), R.layout.item_search, null);

            ArticleInfo info = mList.get(position);
            ((TextView) convertView.findViewById(R.id.item_search_subject)).setText(info.subject);

            StringBuilder pageText = new StringBuilder();
            if (info.pageName != null)
                pageText.append(info.pageName);
            // The category is added as " [name]" after the page name only when the show_category
            // resource is true and the category is not empty.
            if (getResources().getBoolean(R.bool.show_category) && info.nctName != null && info.nctName.length() > 0)
                pageText.append(" [").append(info.nctName).append("]");
            ((TextView) convertView.findViewById(R.id.item_search_page)).setText(pageText.toString());
            return convertView;
        }
    }
}
