/*
 * Tests the notice screens: the notice list, the notice popup in its display types, and the
 * contract agreement popup. The list test opens a row and then checks the read and unread colours.
 * The popup tests put a NoticeInfo into GlobalVariables, build PopupNotice with a plain intent,
 * and judge by whether it finishes at once whether the notice was suppressed by the choice saved
 * in preferences. GlobalVariables.tempNotice is static, so it is cleared before each test.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.NoticeInfo;
import com.calvovo.dss.utils.WebAPI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// NoticeList (from Setting), PopupNotice (from Home/Login) and PopupContractAgree
@RunWith(RobolectricTestRunner.class)
public class NoticeTest
{
    @Rule
    public StandInServer server = new StandInServer();
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        GlobalVariables.tempNotice = null;
    }

    // Started as MainActivity and Login start it
    PopupNotice popup()
    {
        // The intent carries no extras, so what the popup shows comes from the state set up
        // beforehand.
        return Robolectric.buildActivity(PopupNotice.class, new Intent(context, PopupNotice.class)).setup().get();
    }

    @Test
    public void listShowsNoticesAndMarksTheReadOne() throws Exception
    {
        ActivityController<NoticeList> controller = Robolectric.buildActivity(NoticeList.class, new Intent(context, NoticeList.class)).setup();
        NoticeList list = controller.get();
        ListView listView = list.findViewById(R.id.notice_list);
        // The list loads in the background, and it is ready once the adapter holds the server's
        // two notices and no process is running.
        await(() -> listView.getAdapter().getCount() == 2 && !GlobalVariables.isProcessExist());
        TextView row = (TextView) listView.getAdapter().getView(0, null, listView);
        assertEquals("지면보기 개편 안내", row.getText().toString());
        assertEquals(NoticeList.COLOR_UNREAD, row.getCurrentTextColor());

        // Clicking row 0 starts PopupNotice from the list, where its option button is hidden.
        listView.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PopupNotice.class.getName(), next.getComponent().getClassName());
        PopupNotice popup = Robolectric.buildActivity(PopupNotice.class, next).setup().get();
        assertFalse(popup.isFinishing());
        assertEquals(View.GONE, popup.findViewById(R.id.popup_notice_option).getVisibility());

        // After a pause and resume, only the opened row turns COLOR_READ, and row 1 stays
        // COLOR_UNREAD.
        controller.pause().resume();
        row = (TextView) listView.getAdapter().getView(0, null, listView);
        assertEquals(NoticeList.COLOR_READ, row.getCurrentTextColor());
        row = (TextView) listView.getAdapter().getView(1, null, listView);
        assertEquals(NoticeList.COLOR_UNREAD, row.getCurrentTextColor());
    }

    @Test
    public void currentEveryDayNoticeCanBeHiddenForToday()
    {
        // The notice the server has now, fetched as Intro fetches it
        server.data.currentNotice = 1;
        NoticeInfo info = new NoticeInfo();
        assertTrue(WebAPI.getNoticeInfo(context, info));
        GlobalVariables.get().noticeInfo = info;

        PopupNotice popup = popup();
        WebView web = popup.findViewById(R.id.popup_notice_web);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("지면보기 서비스가 새로워졌습니다."));
        Button option = popup.findViewById(R.id.popup_notice_option);
        assertEquals(context.getString(R.string.notice_not_today), option.getText().toString());
        // The not-today option finishes the popup and saves the day, so the next popup finishes at
        // once.
        option.performClick();
        assertTrue(popup.isFinishing());

        assertTrue(popup().isFinishing());
        // Another day shows it again
        context.getSharedPreferences("settings", 0).edit().putLong(GlobalVariables.PREF_NO_MORE_POPUP_LONG, PopupNotice.today() - 1).apply();
        assertFalse(popup().isFinishing());
    }

    @Test
    public void noMoreIsRememberedAndForcedAlwaysShows()
    {
        // A notice built by hand, of TYPE_NO_MORE with a URL, which the web view must load as that
        // URL and not as inline data.
        NoticeInfo info = new NoticeInfo();
        info.no = 2;
        info.type = NoticeInfo.TYPE_NO_MORE;
        info.url = "https://www.paperviewer.example/notice/2";
        GlobalVariables.get().noticeInfo = info;

        PopupNotice popup = popup();
        assertEquals(info.url, shadowOf((WebView) popup.findViewById(R.id.popup_notice_web)).getLastLoadedUrl());
        Button option = popup.findViewById(R.id.popup_notice_option);
        assertEquals(context.getString(R.string.notice_no_more), option.getText().toString());
        // The no-more choice is saved for this notice, so a new popup for it finishes at once.
        option.performClick();
        assertTrue(popup().isFinishing());

        // Changing the same notice to TYPE_FORCED_SHOW overrides the saved choice: the popup stays
        // and has no option button.
        info.type = NoticeInfo.TYPE_FORCED_SHOW;
        popup = popup();
        assertFalse(popup.isFinishing());
        assertEquals(View.GONE, popup.findViewById(R.id.popup_notice_option).getVisibility());
    }

    @Test
    public void contractPopupShowsAgreementAndCloses()
    {
        PopupContractAgree popup = Robolectric.buildActivity(PopupContractAgree.class, new Intent(context, PopupContractAgree.class)).setup().get();
        popup.findViewById(R.id.popup_contract_agree).performClick();
        assertTrue(popup.isFinishing());
    }
}
