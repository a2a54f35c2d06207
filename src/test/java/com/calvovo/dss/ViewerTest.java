package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static com.calvovo.dss.StandInServer.awaitStarted;
import static com.calvovo.dss.StandInServer.tap;
import static com.calvovo.dss.StandInServer.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvovo.common.DSApplication;
import com.calvovo.common.HighlightParser;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.view.GalleryView;
import com.calvovo.common.view.PaperView;
import com.calvovo.dss.utils.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

// An issue, its articles, crop/share/scrap, from a cover tap
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
    /**
     * The rule starts fresh server data, points the app at it and signs the reader in before each
     * test, then stops the server after it.
     */
    @Rule
    public StandInServer server = new StandInServer(StandInServer.READER);
    /**
     * The application, cast to DSApplication when a test sets the texture size the viewers read on
     * creation.
     */
    Context context = RuntimeEnvironment.getApplication();

    // The viewer as a cover tap in MainActivity opens it (today's ETNWS99 issue), its page shown
    ActivityController<ImageViewer> openIssue(int textureSize) throws Exception
    {
        ((DSApplication) context).textureSize = textureSize;
        // The texture size is set first; with 0 the first test finds a plain PaperView, while
        // tests with 4096 read mGLView.
        Intent intent = new Intent(context, ImageViewer.class);
        intent.putExtra("mediaCode", "ETNWS99");
        intent.putExtra("mediaName", "테크일보");
        intent.putExtra("publishDate", System.currentTimeMillis());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<ImageViewer> controller = Robolectric.buildActivity(ImageViewer.class, intent).setup();
        PaperView view = page(controller.get());
        // Runs the main looper until the main page image is loaded, failing after 15 s.
        await(() -> view.isMainPageLoaded());
        return controller;
    }

    static PaperView page(ImageViewer viewer)
    {
        // The viewer sets one of the two page views; mGLView is taken when it is not null.
        return viewer.mGLView != null ? viewer.mGLView : viewer.mSFView;
    }

    // A quick horizontal flick across the middle of the view
    static void flick(View view, boolean toLeft)
    {
        // With a width of 1000 a left flick runs from x 800 to 200, a right flick from 200 to 800,
        // at half the height.
        float from = view.getWidth() * (toLeft ? 0.8f : 0.2f), to = view.getWidth() * (toLeft ? 0.2f : 0.8f);
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, 0, from, y);
        // Four moves 10 ms apart, each a quarter further: for a left flick on 1000 x 650, 500, 350
        // and 200, with the up at 50 ms.
        for (int i = 1; i <= 4; i++)
            touch(view, MotionEvent.ACTION_MOVE, i * 10, from + (to - from) * i / 4, y);
        touch(view, MotionEvent.ACTION_UP, 50, to, y);
        // Runs the posted work so the page change is applied before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or it was dismissed; otherwise the text of the custom
        // dialog's message view.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString() : null;
    }

    // Taps the middle of the first article on page 1 (x 60..940, y 80..640 of 1000x1400)
    Intent tapFirstArticle(ImageViewer viewer) throws Exception
    {
        PaperView view = page(viewer);
        // The 1000x1400 page is fitted inside the view and centred; for a 500x1400 view the scale
        // is 0.5, the page 500x700 with a top margin of 350, so the tap lands at x 250, y 530.
        float scale = Math.min(view.getWidth() / 1000f, view.getHeight() / 1400f);
        tap(view, (view.getWidth() - 1000 * scale) / 2 + 500 * scale, (view.getHeight() - 1400 * scale) / 2 + 360 * scale);
        // The started intent, with any permission request skipped.
        return awaitStarted(viewer);
    }

    int scrapCount()
    {
        return server.account(StandInServer.READER).scraps.size();
    }

    @Test
    public void issuePagesTurnByFlickThumbnailAndCalendar() throws Exception
    {
        ImageViewer viewer = openIssue(0).get();
        PaperView view = page(viewer);
        assertEquals(PaperView.class, view.getClass());
        assertEquals(3, viewer.mPageList.size());
        assertTrue(view.getMainPageImagePath().startsWith(viewer.getExternalCacheDir().getPath()));
        assertTrue(new File(view.getMainPageImagePath()).isFile());

        // A left flick shows the next page, index 1.
        flick(view, true);
        assertEquals(1, view.getCurrentPage());
        await(() -> view.isMainPageLoaded());

        viewer.findViewById(R.id.image_viewer_control_thumbnail).performClick();
        View layer = viewer.findViewById(R.id.image_viewer_thumb_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        GalleryView thumbs = viewer.mThumbView;
        // Cover labels count from 1, so the cover at index 1 reads "2".
        assertEquals("2", thumbs.getCoverThumbData(1).iconText);
        assertEquals(viewer.getColor(R.color.theme_color_20pan), thumbs.getCoverThumbData(1).iconTextColor);
        // The listener is private; calling it stands for a tap on the third cover without the
        // gallery's surface.
        Field listener = GalleryView.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((GalleryView.OnGalleryListener) listener.get(thumbs)).onItemClicked(0, 0, 2, thumbs.getCoverThumbData(2));
        assertEquals(2, view.getCurrentPage());
        // With the thumbnails shown, the back key hides their layer and leaves the viewer open.
        viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, layer.getVisibility());
        assertFalse(viewer.isFinishing());

        // 181 days back is refused; 20 days back has no issue; a failing server closes the viewer
        for (int days : new int[] {181, 20, 1})
        {
            // Stopping the server on the last round makes the issue request fail.
            if (days == 1)
                server.data.stop();
            viewer.findViewById(R.id.image_viewer_control_calendar).performClick();
            // The calendar button shows a DatePickerDialog, whose date-set callback is then called
            // directly with the date so many days back.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            java.util.Calendar date = java.util.Calendar.getInstance();
            date.add(java.util.Calendar.DATE, -days);
            // Calendar.MONTH is 0-based, as onDateSet takes it.
            shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DATE));
            // Waits until a message dialog, not the picker, is the latest dialog.
            await(() -> dialogMessage() != null && !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
            // The missing issue's message carries its date in the yyyy.MM.dd form of FORMAT_DATE.
            String expected = days == 181 ? viewer.getString(R.string.can_not_search_message)
                    : days == 20 ? viewer.getString(R.string.no_article_yet, ConvertUtils.millisToDateString(date.getTimeInMillis(), ConvertUtils.FORMAT_DATE))
                    : viewer.getString(R.string.network_error_occur);
            assertEquals(expected, dialogMessage());
            // After the network error this button also closes the viewer, checked below.
            ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        }
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void tapOnAnArticleOpensItWithThePagesArticles() throws Exception
    {
        ImageViewer viewer = openIssue(4096).get();
        Intent intent = tapFirstArticle(viewer);
        assertEquals(ArticleViewer.class.getName(), intent.getComponent().getClassName());
        // The tap hit the first article, and page 1 has five articles in the list passed on.
        assertEquals(0, intent.getIntExtra("articleIndex", -1));
        assertEquals(5, GlobalVariables.tempArticleList.size());

        assertEquals("반도체 수출 역대 최대", GlobalVariables.tempArticleList.get(0).subject);
    }

    @Test
    public void cropSharesAndScrapsAPageOrItsPart() throws Exception
    {
        ActivityController<ImageViewer> controller = openIssue(4096);
        ImageViewer viewer = controller.get();
        viewer.findViewById(R.id.image_viewer_control_crop).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.image_viewer_crop_control).getVisibility());

        viewer.findViewById(R.id.image_viewer_crop_control_share).performClick();
        Intent chooser = awaitStarted(viewer);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // Sharing writes a single JPEG into the temp folder of the external cache.
        File[] shared = new File(viewer.getExternalCacheDir(), "temp").listFiles();
        assertEquals(1, shared.length);
        // Pausing and resuming stands for returning from the chooser.
        controller.pause().resume();
        // a completed share leaves crop mode
        shadowOf(viewer).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        assertEquals(View.GONE, viewer.findViewById(R.id.image_viewer_crop_control).getVisibility());
        viewer.findViewById(R.id.image_viewer_control_crop).performClick();

        int before = scrapCount();
        // A crop scrap asks for confirmation, and its subject is built from the media name and
        // page number with a part marker.
        viewer.findViewById(R.id.image_viewer_crop_control_scrap).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        await(() -> scrapCount() == before + 1);
        assertEquals("테크일보 1면 (부분)", server.account(StandInServer.READER).scraps.get(0).get("subject"));
        await(() -> viewer.getString(R.string.scrap_success).equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the dialogs makes the await below see only the dialog the next tap opens.
        ShadowDialog.reset();
        viewer.findViewById(R.id.image_viewer_control_scrap).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_dialog_input)).setText("오늘의 1면");
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        await(() -> scrapCount() == before + 2);
        assertEquals("오늘의 1면", server.account(StandInServer.READER).scraps.get(0).get("subject"));
        // a whole page is scrapped without a file: the scrap keeps the page's image
        assertTrue(((String) server.account(StandInServer.READER).scraps.get(0).get("imagePath")).startsWith("/page/"));
    }

    @Test
    public void articleShowsImageAndTextFlicksSharesAndScraps() throws Exception
    {
        // Opened with size 0; the size is raised before the article viewer is built, so it uses
        // mGLView.
        ImageViewer viewer = openIssue(0).get();
        Intent intent = tapFirstArticle(viewer);
        ((DSApplication) context).textureSize = 4096;
        // The intent from the tap is passed on as it is.
        ActivityController<ArticleViewer> controller = Robolectric.buildActivity(ArticleViewer.class, intent).setup();
        ArticleViewer article = controller.get();
        PaperView view = article.mGLView;
        // Waits for the article image and its two markers.
        await(() -> view.isMainPageLoaded() && markers(view) == 2);
        TextView subject = article.findViewById(R.id.article_subject);
        assertTrue(((TextView) article.findViewById(R.id.article_title)).getText().toString().startsWith("테크일보 [종합] "));

        // The toggle shows the text in the web view and hides the page view.
        article.findViewById(R.id.article_toggle).performClick();
        WebView text = article.findViewById(R.id.article_text_viewer);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<font color='red'>반도체</font>"));
        assertTrue(html.contains("<img src=\"http://127.0.0.1:"));

        article.findViewById(R.id.article_zoom_in).performClick();
        // One zoom-in step saves a font size of 110 in the settings.
        assertEquals(110, article.getSharedPreferences("settings", 0).getInt("fontSize", 0));

        // Only an article whose subject has a link opens it
        subject.performClick();
        // The first article's subject link is opened as the started intent's data.
        assertEquals("https://www.technews.example/article/semiconductor-exports", shadowOf(article).getNextStartedActivity().getDataString());
        // Pausing and resuming stands for coming back from the opened link.
        controller.pause().resume();
        flick(article.getWindow().getDecorView(), true);
        assertEquals("전기차 배터리 공장 착공", subject.getText().toString());
        subject.performClick();
        // The second article has no link, so a tap on its subject starts nothing.
        assertNull(shadowOf(article).getNextStartedActivity());
        flick(article.getWindow().getDecorView(), false);
        // The first right flick returns to the first article; the second cannot go further and
        // shows a toast.
        flick(article.getWindow().getDecorView(), false);
        assertEquals("반도체 수출 역대 최대", subject.getText().toString());
        assertEquals(article.getString(R.string.first_article), ShadowToast.getTextOfLatestToast());
        // The image container still holds a single view after the flicks, so each article's view
        // replaces the last.
        assertEquals(1, ((android.view.ViewGroup) article.findViewById(R.id.article_image_viewer)).getChildCount());

        // Read again, since the flicks may have put a new view in place.
        PaperView shown = article.mGLView;
        await(() -> shown.isMainPageLoaded());
        article.findViewById(R.id.article_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted(article).getAction());
        controller.pause().resume();

        // Scrap, then the button's second tap removes that scrap; each article shows its own state
        int before = scrapCount();
        ImageButton scrap = article.findViewById(R.id.article_scrap);
        scrap.performClick();
        await(() -> scrapCount() == before + 1 && article.getString(R.string.scrap_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("반도체 수출 역대 최대", server.account(StandInServer.READER).scraps.get(0).get("subject"));
        // The drawable's resource id shows the button now offers to cancel the scrap.
        assertEquals(R.drawable.button_scrap_cancel, shadowOf(scrap.getDrawable()).getCreatedFromResId());
        flick(article.getWindow().getDecorView(), true);
        // The next article is not scrapped, so the plain icon returns, and the cancel icon comes
        // back with the first article.
        assertEquals(R.drawable.button_scrap, shadowOf(scrap.getDrawable()).getCreatedFromResId());
        flick(article.getWindow().getDecorView(), false);
        assertEquals(R.drawable.button_scrap_cancel, shadowOf(scrap.getDrawable()).getCreatedFromResId());
        scrap.performClick();
        await(() -> scrapCount() == before && article.getString(R.string.scrap_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.button_scrap, shadowOf(scrap.getDrawable()).getCreatedFromResId());
    }

    static int markers(PaperView view)
    {
        try
        {
            // The marker list is private; any reflection failure fails the test as an
            // AssertionError.
            Field field = PaperView.class.getDeclaredField("mMarkerList");
            field.setAccessible(true);
            return ((List<?>) field.get(view)).size();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void highlightMarksEachWordHoldingAKeyword() throws Exception
    {
        // today's page 1: 반도체 수출 역대 최대 / 배터리 전기차 공장 착공
        String path = "/page/ETNWS99/" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "/";
        PaperView view = new PaperView(context);
        // Three words hold a keyword, 반도체, 배터리 and 공장; keywords are split on ";" and spaces, and
        // the empty entry marks nothing.
        assertEquals(3, HighlightParser.downloadAndParseBin(context, path, "1.jpg", "반도체;;배터리 공장", 1, 0x3414FA14, view));
        assertEquals(3, markers(view));
        // A keyword that is not on the page gives no marker.
        assertEquals(0, HighlightParser.downloadAndParseBin(context, path, "1.jpg", "서버", 1, 0x3414FA14, view));
    }

    @Test
    public void textModePlacesImagesAtTheirEucKrByteOffsetsAndFlicksStayOnArticles() throws Exception
    {
        GlobalVariables.ArticleInfo info = new GlobalVariables.ArticleInfo();
        info.subject = "시험";
        info.content = "가나다abc";
        info.keyword = "abc";
        // byte 3 (after 가), and past the end of the 9 bytes
        info.imageList = "a.jpg#100]50]3 b.jpg#100]50]20";
        // then an entry that is no article
        GlobalVariables.ArticleInfo trailer = new GlobalVariables.ArticleInfo();
        // An entry with only a total count and no subject or content.
        trailer.totalCount = 1;
        // The list is set before the viewer is built, which reads it since no intent names a page.
        GlobalVariables.tempArticleList = new java.util.ArrayList<>(List.of(info, trailer));
        ArticleViewer article = Robolectric.buildActivity(ArticleViewer.class).setup().get();
        // Loaded as it is, not as a URL-encoded data url, where '%' and '#' would be cut or changed
        String html = shadowOf((WebView) article.findViewById(R.id.article_text_viewer)).getLastLoadDataWithBaseURL().data;
        // In EUC-KR each of 가나다 takes two bytes, so the text is 9 bytes; offset 3 falls inside 나
        // and a.jpg goes before it, after 가, while offset 20 puts b.jpg at the end.
        assertEquals("가<br><img src=\"a.jpg\" width=\"100\" /><br>나다<font color='red'>abc</font>"
                + "<br><br><img src=\"b.jpg\" width=\"100\" /><br>", html);

        // A flick onto no article stays on the article shown
        flick(article.getWindow().getDecorView(), true);
        // A left flick onto the trailer shows the last-article toast and keeps the article.
        assertEquals(article.getString(R.string.last_article_page), ShadowToast.getTextOfLatestToast());
        flick(article.getWindow().getDecorView(), false);
        // A right flick from the first article shows the first-article toast.
        assertEquals(article.getString(R.string.first_article_page), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPassedPageListKeepsALocalPageInItsPlace() throws Exception
    {
        // A local page (a path, no name) before a server page, as a list the viewer is handed
        GlobalVariables.ArticleInfo local = new GlobalVariables.ArticleInfo();
        // A path with no image name marks a local page.
        local.imagePath = new File(context.getExternalCacheDir(), "local.jpg").getPath();
        GlobalVariables.ArticleInfo remote = new GlobalVariables.ArticleInfo();
        remote.imagePath = "/page/ETNWS99/";
        remote.imageName = "1.jpg";
        Intent intent = new Intent(context, ImageViewer.class);
        // Both pages go in one serializable list, the local one first.
        intent.putExtra(ImageViewer.INTENT_ARTICLE_LIST, new java.util.ArrayList<>(List.of(local, remote)));
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        // The local page is shown from its own path, not from a download into the cache.
        assertEquals(local.imagePath, page(viewer).getMainPageImagePath());
    }
}
