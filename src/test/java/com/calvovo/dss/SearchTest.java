/*
 * Tests the Search screen against the local server that the StandInServer rule starts, with READER
 * already signed in on this device. open builds Search with the date, gcc and media extras it
 * takes from ImageViewer, and search types a keyword, clicks search and idles the main looper
 * until the result total is shown. The tests check three things. An OR search gives two rows, and
 * clicking one opens ImageViewer in search mode on that row's page. A blank keyword is refused.
 * The AND/OR choice is stored in the "settings" preferences and read back by the next Search.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

// Search, started as ImageViewer's search button starts it, against the stand-in
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Before each test the rule starts fresh server data and signs READER in, so every Search
     * opened here already has a session.
     */
    @Rule
    public StandInServer server = new StandInServer(StandInServer.READER);
    Context context = RuntimeEnvironment.getApplication();

    Search open()
    {
        Intent intent = new Intent(context, Search.class);
        intent.putExtra("searchDate", System.currentTimeMillis());
        intent.putExtra("searchGcc", "ETNWS99");
        intent.putExtra("searchMedia", "테크일보");
        // setup runs the activity through create, start and resume, so its views and listeners
        // exist when the test touches them.
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    /**
     * Static and returning the total view, so each test can read the result text after any search,
     * including on a second Search instance.
     */
    static TextView search(Search search, String keyword) throws InterruptedException
    {
        ((EditText) search.findViewById(R.id.search_keyword)).setText(keyword);
        search.findViewById(R.id.search_button).performClick();
        TextView total = search.findViewById(R.id.search_total);
        // Waiting on both conditions means the total and the list are read only after the search's
        // background work has ended, not just when the view turns visible.
        await(() -> total.getVisibility() == View.VISIBLE && !GlobalVariables.isProcessExist());
        return total;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultOpensViewerInSearchModeOnItsPage() throws Exception
    {
        Search search = open();
        ((RadioGroup) search.findViewById(R.id.search_operator)).check(R.id.search_or);
        // OR is chosen first because the server's data matches these two keywords on two pages
        // together; the AND search in operatorIsKeptAndSent gets zero for the same words.
        assertEquals("검색 결과 2건", search(search, "반도체 인공지능").getText().toString());

        ListView list = search.findViewById(R.id.search_list);
        assertEquals(2, list.getAdapter().getCount());
        // Clicks position 1, the second row, so the check below proves the page index follows the
        // clicked row rather than defaulting to the first.
        list.performItemClick(null, 1, 1);

        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), next.getComponent().getClassName());
        assertEquals(ImageViewer.VIEWER_OPT_SEARCH, next.getIntExtra(ImageViewer.INTENT_VIEWER_OPTION, 0));
        assertEquals("반도체 인공지능", next.getStringExtra(GlobalVariables.BUNDLE_SEARCH_KEYWORD_STR));
        assertEquals("ETNWS99", next.getStringExtra(ImageViewer.INTENT_GCC_STR));
        // The whole result list is passed along, and INTENT_PAGE_INDEX points into it at the
        // clicked row's page, here the one named "2".
        ArrayList<ArticleInfo> pages = (ArrayList<ArticleInfo>) next.getSerializableExtra(ImageViewer.INTENT_ARTICLE_LIST);
        int index = next.getIntExtra(ImageViewer.INTENT_PAGE_INDEX, -1);
        assertEquals(2, pages.size());
        assertEquals("2", pages.get(index).pageName);
        assertEquals("반도체 인공지능", pages.get(index).keyword);
        // A negative totalCount and a set imageName are what each search result entry carries.
        assertTrue(pages.get(index).totalCount < 0 && pages.get(index).imageName != null);
    }

    @Test
    public void emptyKeywordIsRefused()
    {
        Search search = open();
        ((EditText) search.findViewById(R.id.search_keyword)).setText("  ");
        search.findViewById(R.id.search_button).performClick();

        assertEquals(context.getString(R.string.search_no_keyword), ShadowToast.getTextOfLatestToast());
        // The total stays GONE because no search ran, and no activity was started.
        assertEquals(View.GONE, search.findViewById(R.id.search_total).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void operatorIsKeptAndSent() throws Exception
    {
        Search search = open();
        // With no saved preference the operator defaults to AND.
        assertEquals(R.id.search_and, ((RadioGroup) search.findViewById(R.id.search_operator)).getCheckedRadioButtonId());
        assertEquals("검색 결과 0건", search(search, "반도체 인공지능").getText().toString());

        ((RadioGroup) search.findViewById(R.id.search_operator)).check(R.id.search_or);
        // Checking the radio button writes OPERATOR_OR to the preferences at once, without a
        // search.
        assertEquals(Search.OPERATOR_OR, context.getSharedPreferences("settings", 0).getInt(GlobalVariables.PREF_SEARCH_OPERATOR_INT, -1));

        // A second Search reads the stored operator back and sends it, giving the two OR results.
        Search again = open();
        assertEquals(R.id.search_or, ((RadioGroup) again.findViewById(R.id.search_operator)).getCheckedRadioButtonId());
        assertEquals("검색 결과 2건", search(again, "반도체 인공지능").getText().toString());
    }
}
