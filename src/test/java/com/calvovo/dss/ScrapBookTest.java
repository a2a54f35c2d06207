/*
 * Tests the scrapbook list for the READER account. It covers paging thirty scraps at a time with a
 * trailing "more" row, thumbnails, select-all and per-row ticks, sharing one or several scraps,
 * deletion, and ticks passed back from the image viewer. Every test starts from setUp, which opens
 * the screen and waits for the first page. counts joins the selected and total labels into strings
 * like "2/35", tick clicks a row's image by adapter position, and scraps exposes the server's list
 * for comparison.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static com.calvovo.dss.StandInServer.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The scrapbook of the signed-in reader (35 scraps on the stand-in)
@RunWith(RobolectricTestRunner.class)
public class ScrapBookTest
{
    @Rule
    public StandInServer server = new StandInServer(StandInServer.READER);
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<ScrapBook> controller;
    ScrapBook book;
    ListView list;

    @Before
    public void setUp() throws Exception
    {
        // As the home screen's scrapbook button opens it
        controller = Robolectric.buildActivity(ScrapBook.class, new Intent(context, ScrapBook.class)).setup();
        book = controller.get();
        list = book.findViewById(R.id.scrap_content);
        // 31 entries are the first 30 scraps plus the "more" row, and more than one child means
        // the rows have been laid out.
        await(() -> book.mListAdapter.getCount() == 31 && list.getChildCount() > 1);
    }

    String counts()
    {
        // Concatenates the selected-count and total-count labels; the tests expect results such as
        // "0/35".
        return ((TextView) book.findViewById(R.id.scrap_select_count)).getText() + "" + ((TextView) book.findViewById(R.id.scrap_total_count)).getText();
    }

    void tick(int position)
    {
        // Converts the adapter position to a child index by subtracting the first visible
        // position, so the row must be on screen. Each click toggles that row's tick.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.article_list_item_image).performClick();
    }

    List<Map<String, Object>> scraps()
    {
        return server.account(StandInServer.READER).scraps;
    }

    @Test
    @Config(qualifiers = "h1280dp")
    public void scrapsPageByThirtyWithThumbnailsTicksAndShare() throws Exception
    {
        assertEquals("0/35", counts());
        assertEquals(scraps().get(0).get("subject"), ((ArticleInfo) book.mListAdapter.getItem(0)).subject);
        ArticleInfo first = (ArticleInfo) book.mListAdapter.getItem(0);
        // The first scrap's thumbnail path: the external cache dir, then imagePath, then "thumb_"
        // and imageName.
        File thumb = new File(book.getExternalCacheDir() + first.imagePath + "thumb_" + first.imageName);
        // Real thumbnails, 86 dp wide, not the failure icon, also where rows of one page download to one path
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ImageView image = list.getChildAt(i).findViewById(R.id.article_list_item_image);
            await(() -> image.getDrawable() != null);
            // dp(86) in pixels, cast to int, must equal the bitmap width.
            assertEquals((int) CommonUtils.dp(86), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
        assertTrue(thumb.isFile());

        // The "more" row coming into view loads the other 5 by their udnos, once however often it is bound
        list.setSelection(30);
        shadowOf(list).populateItems();
        book.mListAdapter.notifyDataSetChanged();
        shadowOf(list).populateItems();
        // 36 entries are all 35 scraps plus the "more" row.
        await(() -> book.mListAdapter.getCount() == 36);
        // Half a second and an idle loop give any second load time to land before the counts are
        // checked.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(35, book.mListAdapter.getArticleCount());
        assertEquals(scraps().get(34).get("udno"), ((ArticleInfo) book.mListAdapter.getItem(34)).udno);
        assertEquals(35, book.mListAdapter.getTotalCount());
        list.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Select-all toggles: the first click ticks all 35 and the second clears them.
        book.findViewById(R.id.scrap_select_all).performClick();
        assertEquals("35/35", counts());
        book.findViewById(R.id.scrap_select_all).performClick();
        assertEquals("0/35", counts());

        tick(0);
        tick(1);
        assertEquals("2/35", counts());
        book.findViewById(R.id.scrap_share_btn).performClick();
        // The share starts a chooser whose EXTRA_INTENT holds the send intent; two ticks give
        // ACTION_SEND_MULTIPLE with two JPEG stream Uris and files under the cache's temp folder.
        Intent send = awaitStarted(book).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(new File(book.getExternalCacheDir(), "temp").list().length > 0);

        // The ticks survive the pause and resume; un-ticking row 1 leaves only the first scrap,
        // which is shared by ACTION_SEND with its subject and a single stream Uri.
        controller.pause().resume();
        tick(1);
        book.findViewById(R.id.scrap_share_btn).performClick();
        send = awaitStarted(book).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(first.subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void deleteRemovesTheTickedScrapsAndShowsTheRest() throws Exception
    {
        // Index 3 is the first scrap left unticked, so once 0 to 2 are deleted it must head the
        // list.
        long kept = (Long) scraps().get(3).get("udno");
        tick(0);
        tick(1);
        tick(2);
        book.findViewById(R.id.scrap_delete_btn).performClick();
        await(() -> book.getString(R.string.del_success_multi, 3).equals(ShadowToast.getTextOfLatestToast()));
        // 35 - 3 = 32 scraps remain on the server, while the adapter again holds 31 entries: 30
        // scraps plus the "more" row.
        assertEquals(32, scraps().size());
        assertEquals(kept, ((ArticleInfo) book.mListAdapter.getItem(0)).udno);
        assertEquals(31, book.mListAdapter.getCount());
        assertEquals("0/32", counts());

        tick(0);
        book.findViewById(R.id.scrap_delete_btn).performClick();
        await(() -> book.getString(R.string.del_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(31, scraps().size());
        assertEquals("0/31", counts());

        // A removal the server can't make is no success, and the list stays
        server.data.stop();
        // Clears the earlier success toast, so a null toast afterwards means this failed deletion
        // showed none.
        ShadowToast.reset();
        tick(0);
        book.findViewById(R.id.scrap_delete_btn).performClick();
        await(() -> !GlobalVariables.isProcessExist());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The tick on row 0 stays after the failure, hence "1/31".
        assertEquals("1/31", counts());
    }

    @Test
    public void viewerTicksComeBackToTheList() throws Exception
    {
        list.getChildAt(2).findViewById(R.id.article_list_item_article_layer).performClick();
        Intent intent = awaitStarted(book);
        // Clicking row 2's article layer opens the viewer in scrap-with-select mode at page index
        // 2.
        assertEquals(ImageViewer.VIEWER_OPT_SCRAP_WITH_SELECT, intent.getIntExtra(ImageViewer.INTENT_VIEWER_OPTION, 0));
        assertEquals(2, intent.getIntExtra(ImageViewer.INTENT_PAGE_INDEX, -1));

        // The viewer's tick on its current scrap comes back as the list's tick
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        // The viewer has the 30 loaded scraps, not all 35.
        assertEquals(30, viewer.mPageList.size());
        viewer.findViewById(R.id.image_viewer_control_scrap).performClick();
        // Hands the viewer's result code and intent back to the list, where the viewer's tick must
        // mark row 2 only.
        shadowOf(book).receiveResult(intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals("1/35", counts());
        assertTrue(((ArticleInfo) book.mListAdapter.getItem(2)).isChecked);
        assertFalse(((ArticleInfo) book.mListAdapter.getItem(1)).isChecked);
        assertEquals(35, ((ArticleInfo) book.mListAdapter.getItem(30)).totalCount);    // the "more" row stays
    }
}
