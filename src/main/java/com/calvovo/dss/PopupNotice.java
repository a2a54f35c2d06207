/*
 * Shows one notice in a WebView and records its number in the read set in the "settings"
 * preferences. The notice is either the one handed over by NoticeList through
 * GlobalVariables.tempNotice or, when none was handed over, GlobalVariables.noticeInfo(). A notice
 * opened from the list is always shown and has no option button. The current notice honours the
 * user's earlier "no more" or "not today" choice, which is stored in one long preference and
 * checked by isTurnedOff.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.NoticeInfo;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

// Shows the current notice (GlobalVariables.noticeInfo), or the one picked in NoticeList (tempNotice).
public class PopupNotice extends Activity
{
    static final String TAG = "BF_PopupNotice";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // tempNotice is cleared straight away, so the next plain launch falls back to the current
        // notice.
        NoticeInfo notice = GlobalVariables.tempNotice;
        final boolean isFromList = (notice != null);
        GlobalVariables.tempNotice = null;
        if (notice == null)
            notice = GlobalVariables.noticeInfo();

        // The current notice is not shown again once the user turned it off
        if (notice == null || (!isFromList && isTurnedOff(this, notice)))
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_popup_notice);

        Set<String> readList = readNoticeList(this);
        // getStringSet's result must not be modified, and readNoticeList returns a new HashSet, so
        // adding to it here is allowed. A notice opened twice is stored once.
        readList.add(String.valueOf(notice.no));
        getSharedPreferences("settings", Activity.MODE_PRIVATE).edit()
                .putStringSet(GlobalVariables.PREF_READ_NOTICE_LIST_STR_ARR, readList).apply();

        // src is the notice's own HTML (its links relative to url); without it the url page is shown
        WebView webView = findViewById(R.id.popup_notice_web);
        // With a plain WebViewClient, links open inside this WebView and are not handed to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        if (notice.src != null && notice.src.length() > 0)
            webView.loadDataWithBaseURL(notice.url, notice.src, "text/html", "UTF-8", null);
        else if (notice.url != null)
            webView.loadUrl(notice.url);

        findViewById(R.id.popup_notice_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Button optionButton = findViewById(R.id.popup_notice_option);
        // Forced notices and list-opened notices cannot be turned off, so the button is hidden.
        if (isFromList || notice.type == NoticeInfo.TYPE_FORCED_SHOW)
        {
            optionButton.setVisibility(View.GONE);
            return;
        }
        // Any type other than TYPE_NO_MORE gets the "not today" label, and the click stores
        // today's stamp for it.
        optionButton.setText(notice.type == NoticeInfo.TYPE_NO_MORE ? R.string.notice_no_more : R.string.notice_not_today);
        final NoticeInfo shown = notice;
        optionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // "No more" keeps the notice no, "not today" keeps today's stamp
                long value = (shown.type == NoticeInfo.TYPE_NO_MORE) ? shown.no : today();
                // One key holds both kinds of value, so a later "not today" overwrites an earlier
                // "no more" choice, and the other way round.
                getSharedPreferences("settings", Activity.MODE_PRIVATE).edit()
                        .putLong(GlobalVariables.PREF_NO_MORE_POPUP_LONG, value).apply();
                finish();
            }
        });
    }

    static boolean isTurnedOff(Context context, NoticeInfo notice)
    {
        SharedPreferences pref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // The default of -1 means no choice has been saved yet. For example, if a TYPE_NO_MORE
        // notice numbered 12 was turned off, 12 is stored, and a new notice numbered 13 compares
        // unequal and shows again.
        long value = pref.getLong(GlobalVariables.PREF_NO_MORE_POPUP_LONG, -1);
        if (notice.type == NoticeInfo.TYPE_NO_MORE)
            return value == notice.no;
        if (notice.type == NoticeInfo.TYPE_EVERY_DAY)
            return value == today();
        // Every other type, including forced notices, is always shown.
        return false;
    }

    // Day stamp like 20240131
    static long today()
    {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. The year times 10000 plus the month times 100
        // plus the day gives one number per calendar day, and it changes at local midnight.
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
    }

    // Notice numbers the user has seen
    static Set<String> readNoticeList(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        return new HashSet<>(pref.getStringSet(GlobalVariables.PREF_READ_NOTICE_LIST_STR_ARR, new HashSet<String>()));
    }
}
