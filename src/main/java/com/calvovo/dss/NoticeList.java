/*
 * Fetches the notice list from the server on a background task and shows each title, grey if read
 * and black if not. The read state lives in the "settings" preferences, which PopupNotice writes.
 * A tap hands the chosen notice to PopupNotice through GlobalVariables.tempNotice. When the user
 * comes back, onResume redraws the rows so newly read titles change colour. The isDestroyed flag
 * keeps a late server reply from touching views after the activity is gone.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.NoticeInfo;
import com.calvovo.dss.utils.WebAPI;

import java.util.ArrayList;
import java.util.Set;

// The server's notices; a tap shows one in PopupNotice, which marks it read.
public class NoticeList extends Activity
{
    /**
     * Both colours are fully opaque ARGB values: grey for read titles and black for unread ones.
     */
    static final int COLOR_READ = 0xFF999999;
    static final int COLOR_UNREAD = 0xFF000000;

    /**
     * Only onPostExecute fills this list, on the UI thread. The adapter reads it directly, so
     * every change must be followed by notifyDataSetChanged.
     */
    final ArrayList<NoticeInfo> mList = new ArrayList<>();
    NoticeAdapter mAdapter = null;

    /**
     * Set in onDestroy and checked when the task finishes, so a reply that arrives after the
     * activity is gone is dropped.
     */
    boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonUtils.setLandscapeSupport(this);
        setContentView(R.layout.activity_notice_list);

        findViewById(R.id.notice_list_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mAdapter = new NoticeAdapter();
        ListView listView = findViewById(R.id.notice_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // PopupNotice reads this field and clears it in its onCreate, so it must be set
                // before startActivity. A null value there would make it show the current notice
                // instead.
                GlobalVariables.tempNotice = mList.get(position);
                startActivity(new Intent(getBaseContext(), PopupNotice.class));
            }
        });

        // Results are appended with addAll, so a second call would list every notice twice.
        loadNoticeList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read marks may have changed in PopupNotice
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isDestroyed = true;
        GlobalVariables.removeProgressView();
    }

    private void loadNoticeList()
    {
        // The progress overlay is removed either when the task finishes or in onDestroy, whichever
        // comes first.
        GlobalVariables.createProgressView(this, R.string.notice_progress);
        new PriorityAsyncTask<Void, Void, ArrayList<NoticeInfo>>()
        {
            @Override
            protected ArrayList<NoticeInfo> doInBackground(Void... params)
            {
                ArrayList<NoticeInfo> list = new ArrayList<>();
                // A false return from WebAPI is turned into null, which onPostExecute treats as a
                // network failure.
                if (!WebAPI.getNoticeList(getBaseContext(), list))
                    return null;
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<NoticeInfo> list)
            {
                // onDestroy has already removed the progress view, so nothing is left to clean up
                // here.
                if (isDestroyed)
                    return;

                GlobalVariables.removeProgressView();
                if (list == null)
                {
                    // On failure mList stays empty and the empty label is left as it was.
                    CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                    return;
                }

                mList.addAll(list);
                mAdapter.notifyDataSetChanged();
                // The empty label appears only after a successful load that returned no notices.
                findViewById(R.id.notice_list_empty).setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    class NoticeAdapter extends BaseAdapter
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
                convertView = View.inflate(getBaseContext(), R.layout.item_notice, null);

            NoticeInfo info = mList.get(position);
            // The read set is read again for every row bind, so marks written by PopupNotice show
            // up after notifyDataSetChanged. Notice numbers are stored as strings, so info.no goes
            // through String.valueOf to match.
            Set<String> readList = PopupNotice.readNoticeList(getBaseContext());
            // The root of item_notice is the TextView itself, so the recycled row view is cast
            // directly.
            TextView title = (TextView) convertView;
            title.setText(info.title);
            title.setTextColor(readList.contains(String.valueOf(info.no)) ? COLOR_READ : COLOR_UNREAD);
            return convertView;
        }
    }
}
