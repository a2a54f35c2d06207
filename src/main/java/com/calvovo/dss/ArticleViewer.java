/*
 * Displays articles from a list passed through GlobalVariables. Each article can appear as a page
 * image in a PaperView or RenderView, as HTML text in a WebView, or both, and a toggle button
 * switches between the two. initialize picks the starting entry and calls loadArticle, which
 * builds a page view, renders the text with parseArticle and refreshes the title and the scrap
 * button. Horizontal flings reach loadPrevArticle and loadNextArticle, which walk the list to the
 * nearest entry with negative totalCount. Sharing and scrapping run as PriorityAsyncTask work and
 * report back on the UI thread, where isDestroyed keeps them from touching a finished activity.
 */
package com.calvovo.dss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.HighlightParser;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.common.view.PaperView;
import com.calvovo.common.view.RenderView;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class ArticleViewer extends Activity
{
    static final String	TAG	= "BF_ArticleViewer";

    /**
     * Intent extra keys read in initialize; INTENT_USE_GUESTURE defaults to true, and the start
     * index is read with the literal key "articleIndex" rather than through a constant.
     */
    public static final String INTENT_MEDIA_CODE = "mediaCode";
    public static final String INTENT_MEDIA_NAME = "mediaName";
    public static final String INTENT_KEYWORD = "searchKeyword";
    public static final String INTENT_FROM_VIEWER = "fromViewer";
    public static final String INTENT_USE_GUESTURE = "useGeusture";

    /**
     * Values from the intent: mMediaName starts the share title, and mGcc and mKeyword are sent
     * with a new scrap; all three are nulled in onDestroy.
     */
    String							mMediaName		= null;
    String							mGcc			= null;
    String 							mKeyword 		= null;

    /**
     * loadArticle fills one of these two, chosen by the application's textureSize; lifecycle calls
     * go to mGLView when it is set and to mSFView otherwise.
     */
    RenderView 						mGLView 		= null;
    PaperView                       mSFView     	= null;
    /**
     * Null when the intent turns gestures off, in which case dispatchTouchEvent does no flick
     * detection.
     */
    GestureDetector 				mFlickGesture	= null;

    /**
     * Entries with a totalCount of zero or more are not articles, so navigation skips them and
     * loadArticle ignores them; mArticleIndex is the index of the entry being shown.
     */
    ArrayList<ArticleInfo> 			mArticle 		= null;
    int								mBackgroundColor= 0xffe4e4e4;
    /**
     * mBackgroundColor is passed to the page view as its background, and mHighlight is the colour
     * handed to HighlightParser for keyword markers on the page image.
     */
    int								mHighlight		= 0x3414fa14;
    int 							mArticleIndex 	= 0;
    /**
     * Text zoom percentage for the WebView. prepareTextView loads it from the "fontSize"
     * preference, and the zoom buttons keep it between 50 and 300 in steps of 10.
     */
    int								mFontSize		= 100;

    /**
     * isFromViewer only changes the wording of the first and last toasts; isScrappedArticle
     * mirrors the shown article's isScrapped and decides whether the scrap button adds or removes.
     */
    boolean							isFromViewer 	= false;
    boolean                         isScrappedArticle = false;
    boolean                         isTextMode      = false;

    /**
     * Set in onDestroy and checked by every onPostExecute here, so finished tasks do not touch
     * views or the progress view once the activity is gone.
     */
    boolean                         isDestroyed  	= false;
    boolean							isTouchDisabled	= false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent)
    {
        // While another activity is being launched, events are consumed here and reach neither the
        // gesture detector nor the views.
        if( isTouchDisabled )
        {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        // The detector sees every event first, but its result is ignored, so the page view and
        // buttons still receive the same events.
        if( mFlickGesture != null )
            mFlickGesture.onTouchEvent(touchEvent);

        return super.dispatchTouchEvent(touchEvent);
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Routing plain launches through startActivityForResult puts them under the same duplicate
        // guard; a negative request code means no result is delivered back.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // A second launch before onResume clears the flag is dropped. For example, if two share
        // tasks finish close together, only the first chooser opens.
        if( isTouchDisabled )
        {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }

        isTouchDisabled = true;

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // FLAG_SECURE blocks screenshots and screen recording of the article and blanks it in the
        // recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_article);

        // initialize may call finish() when no article is available, and in that case no buttons
        // or views are set up.
        initialize();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears the lock that startActivityForResult set, once the launched activity has handed
        // control back here.
        isTouchDisabled = false;

        // Both page views are SurfaceView subclasses with their own onResume and onPause, which
        // are forwarded from the activity lifecycle.
        if( mGLView != null )
            mGLView.onResume();
        else if( mSFView != null )
            mSFView.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only text mode is re-rendered, because parseArticle caps inline image widths from the
        // current screen width, which changes on rotation.
        if( isTextMode == true )
            prepareTextView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if( mGLView != null )
            mGLView.onPause();
        else if( mSFView != null )
            mSFView.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        isDestroyed = true;

        // Removes any progress view still up from a share or scrap task; that task's onPostExecute
        // then returns early because isDestroyed was set just before.
        GlobalVariables.removeProgressView();

        // Releases the page view. Nulling the fields also makes a highlight task still in the
        // background skip its work.
        if( mGLView != null )
        {
            mGLView.clear();
            mGLView = null;
        }
        else if( mSFView != null )
        {
            mSFView.clear();
            mSFView = null;
        }

        this.mGcc			= null;
        this.mMediaName 	= null;
        this.mKeyword 		= null;
        this.mFlickGesture  = null;
        this.mArticle 		= null;
    }

    private void initialize()
    {
        // The list is taken from a global and the global is cleared, so each list handed over is
        // used by one viewer only.
        mArticle 	= GlobalVariables.tempArticleList;
        GlobalVariables.tempArticleList = null;

        mGcc 		= getIntent().getStringExtra(INTENT_MEDIA_CODE);
        mMediaName 	= getIntent().getStringExtra(INTENT_MEDIA_NAME);
        mKeyword 	= getIntent().getStringExtra(INTENT_KEYWORD);
        isFromViewer 	= getIntent().getBooleanExtra(INTENT_FROM_VIEWER, false);
        mArticleIndex 	= getIntent().getIntExtra("articleIndex", 0);

        // Falls back to the single GlobalVariables.tempArticle when the list is missing or the
        // index is past its end, e.g. index 5 with a 5-entry list. With neither available, the
        // activity closes.
        if( mArticle == null || mArticle.size() <= mArticleIndex )
        {
            if( GlobalVariables.tempArticle == null )
            {
                Log.w(TAG, "No article list or index out of bound");
                finish();
                return;
            }

            mArticle 		= new ArrayList<ArticleInfo>();

            mArticle.add(GlobalVariables.tempArticle);
            GlobalVariables.tempArticle 	= null;
            mArticleIndex 	= 0;
        }

        // Gestures stay on unless the caller passes false for INTENT_USE_GUESTURE.
        if( getIntent().getBooleanExtra(INTENT_USE_GUESTURE, true) == true )
            mFlickGesture = new GestureDetector(getBaseContext(), new FlickGestureListener());

        // Buttons are wired before the first load because loadArticle sets the state of the toggle
        // and scrap buttons.
        initButtons();
        loadArticle(mArticle.get(mArticleIndex));
    }

    private void initButtons()
    {
        TextView v = (TextView) findViewById(R.id.article_subject);
        v.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the article url in another app only when it contains "http". The launch
                // goes through the overridden startActivity, so touches stay locked until this
                // activity resumes.
                ArticleInfo art = mArticle.get(mArticleIndex);
                if( art.url != null && art.url.contains("http") )
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(art.url));
                    startActivity(intent);
                }
            }
        });

        ImageButton zoomButton = (ImageButton) findViewById(R.id.article_zoom_in);
        zoomButton.setOnClickListener(new OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                // Each press adds 10 percent. Reaching 300 clamps the value and disables this
                // button until zoom out is pressed, e.g. going from 290 to 300 disables it.
                mFontSize += 10;
                if( mFontSize >= 300 )
                {
                    mFontSize = 300;
                    v.setEnabled(false);
                }

                // The size is saved so that prepareTextView restores it for the next article and
                // the next launch; apply() writes it asynchronously.
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putInt("fontSize", mFontSize);
                editor.apply();

                ImageButton b = (ImageButton) findViewById(R.id.article_zoom_out);
                b.setEnabled(true);

                // setTextZoom exists only from API 14, the level below which both zoom buttons are
                // hidden further down.
                WebView wv = (WebView) findViewById(R.id.article_text_viewer);
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                    wv.getSettings().setTextZoom(mFontSize);
            }
        });

        zoomButton = (ImageButton) findViewById(R.id.article_zoom_out);
        zoomButton.setOnClickListener(new OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                // Mirror of zoom in: steps down by 10 and stops at 50. For example, going from 60
                // to 50 disables this button and re-enables zoom in.
                mFontSize -= 10;
                if( mFontSize <= 50 )
                {
                    mFontSize = 50;
                    v.setEnabled(false);
                }

                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putInt("fontSize", mFontSize);
                editor.apply();

                ImageButton b = (ImageButton) findViewById(R.id.article_zoom_in);
                b.setEnabled(true);

                WebView wv = (WebView) findViewById(R.id.article_text_viewer);
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                    wv.getSettings().setTextZoom(mFontSize);
            }
        });

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            findViewById(R.id.article_zoom_in).setVisibility(View.GONE);
            findViewById(R.id.article_zoom_out).setVisibility(View.GONE);
        }

        ImageButton b = (ImageButton) findViewById(R.id.article_close);
        b.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        b = (ImageButton) findViewById(R.id.article_share);
        b.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareArticle();
            }
        });

        b = (ImageButton) findViewById(R.id.article_scrap);
        b.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scrapArticle();
            }
        });

        // The scrap listener is still attached when the hide_scrapbook resource hides the button.
        if( this.getResources().getBoolean(R.bool.hide_scrapbook) == true )
            b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.article_toggle);
        b.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only visibility and the icon change here. Both views were filled by loadArticle,
                // which disables this button when either one is missing.
                if( isTextMode == true )
                {
                    setImageMode();
                }
                else
                {
                    setTextMode();
                }
            }
        });
    }

    private void shareArticle()
    {
        // The progress view stays up until onPostExecute removes it, or until onDestroy does if
        // the activity finishes first.
        GlobalVariables.createProgressView(this, R.string.crop_page_progress);

        // The work runs off the UI thread on the clone() of the shown article, while the page
        // views are read directly from the activity fields.
        new PriorityAsyncTask<ArticleInfo, Void, Intent>()
        {
            @Override
            protected Intent doInBackground(ArticleInfo... params)
            {
                ArticleInfo ai = params[0];

                if( ai == null )
                    return null;

                // The share image is written under the external cache. Without that directory the
                // task returns null and the user sees the error toast.
                File ext = getExternalCacheDir();
                if( ext == null || ext.exists() == false )
                    return null;

                // Builds the path cache/temp/gcode_hex.jpg. For example, a millisecond value of
                // 255 gives the suffix _ff, so shares made at different milliseconds get distinct
                // files.
                StringBuilder imageName = new StringBuilder();
                imageName.append(ext.getAbsolutePath());
                imageName.append("/temp/");
                IOUtils.getDirectory(imageName.toString());

                imageName.append(GlobalVariables.account().gcode);
                imageName.append(String.format(Locale.getDefault(), "_%x", System.currentTimeMillis()));
                imageName.append(".jpg");

                // Title drawn on the shared image. For example, media "M", category "C" and page
                // "3" give "M [C 3P] " plus the date when page_post is "P"; with neither category
                // nor page, the brackets are left out.
                StringBuilder title = new StringBuilder();
                if( mMediaName != null )
                    title.append(mMediaName);

                String cat = null;
                String page = null;
                // The category is used only when the show_category resource allows it, as in the
                // title that loadArticle builds.
                if( getResources().getBoolean(R.bool.show_category) && ai.nctName != null )
                    cat = ai.nctName;

                if( ai.pageName != null )
                    page = ai.pageName + getString(R.string.page_post);

                if( cat != null || page != null )
                {
                    title.append(" [");
                    if( cat != null )
                        title.append(cat);
                    if( cat != null && page != null )
                        title.append(" ");
                    if( page != null )
                        title.append(page);
                    title.append("]");
                }

                if( ai.publishDate > 0 )
                {
                    title.append(" ");
                    title.append(ConvertUtils.millisToDateString(ai.publishDate, ConvertUtils.FORMAT_DATE));
                }

                String titleText    = title.toString();
                String caption      = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));
                SurfaceView sv      = null;
                boolean isGl        = false;

                // The image to share comes from the page view in use, with mGLView checked first;
                // with neither view, the result is null and the error toast appears.
                if( mGLView != null )
                {
                    sv = mGLView;
                    isGl = true;
                }
                else
                {
                    sv = mSFView;
                    isGl = false;
                }

                if( sv == null )
                    return null;

                String orgName = null;
                if( isGl == true )
                    orgName = ((RenderView) sv).getMainPageImagePath();
                else
                    orgName = ((PaperView) sv).getMainPageImagePath();

                if( orgName == null )
                    return null;

                MediaUtils.createShareImage(orgName, imageName.toString(), titleText, caption, 32, 80);

                Uri uri = null;

                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
                    uri = Uri.fromFile(new File(imageName.toString()));
                else
                    uri = FileProvider.getUriForFile(ArticleViewer.this, "com.calvovo.dss.etnews.provider", new File(imageName.toString()));

                // The caption is set both as EXTRA_TEXT and as sms_body, so messaging apps that
                // read only sms_body still get it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_SUBJECT, ai.subject == null ? "" : ai.subject);
                intent.putExtra(Intent.EXTRA_TEXT, caption);
                intent.putExtra("sms_body", caption);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra("com.calvovo.common.intent.saveFolderPath", getString(R.string.save_path));
                return intent;
            }

            @Override
            protected void onPostExecute(Intent intent)
            {
                // After onDestroy the progress view is already gone, so the result is dropped
                // without showing any UI.
                if( isDestroyed == true )
                    return;

                GlobalVariables.removeProgressView();

                if( intent != null )
                {
                    // The chooser opens through the overridden startActivity, which locks touches
                    // until the user returns here.
                    intent = Intent.createChooser(intent, getString(R.string.share));
                    startActivity(intent);
                }
                else
                {
                    CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_LONG);
                }
            }
        }.execute(mArticle.get(mArticleIndex).clone());
    }

    private boolean scrapArticle()
    {
        // isScrappedArticle picks the action. checkScrappedArticle refreshes it after each load
        // and after each successful task.
        if( isScrappedArticle == true )
        {
            GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);

            // The task keeps the passed article in a field so that onPostExecute updates the same
            // ArticleInfo object held in mArticle. That way the scrap state is still there when
            // the user navigates back to it.
            new PriorityAsyncTask<ArticleInfo, Void, ArrayList<ArticleInfo>>()
            {
                ArticleInfo article = null;

                @Override
                protected ArrayList<ArticleInfo> doInBackground(ArticleInfo... params)
                {
                    article = params[0];
                    if( article == null )
                        return null;

                    ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();

                    // With free_version set, scraps are kept locally through DatabaseManager.
                    // Otherwise WebAPI.removeScrap gets the empty list and the article's udno, and
                    // a false return becomes a null result, which shows no toast.
                    if( getResources().getBoolean(R.bool.free_version) == true )
                    {
                        DatabaseManager.removeScrap(article);
                        list = DatabaseManager.getScrapList();
                    }
                    else if( WebAPI.removeScrap(getBaseContext(), list, GlobalVariables.account().scrapFolderNo, true, article.udno) == false )
                    {
                        return null;
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<ArticleInfo> list)
                {
                    if( isDestroyed == true )
                        return;

                    GlobalVariables.removeProgressView();

                    // Success is judged by a returned list; it is empty after the last scrap.
                    if( list != null )
                    {
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_removed, Toast.LENGTH_SHORT);

                        // Updates the stored article so its state survives navigation.
                        // checkScrappedArticle then reads whichever entry is shown now, which may
                        // differ if the user has moved on in the meantime.
                        article.isScrapped = false;
                        checkScrappedArticle();
                    }

                    article = null;
                }
            }.execute(mArticle.get(mArticleIndex));
        }
        else
        {
            GlobalVariables.createProgressView(this, R.string.scrap_progress);

            new PriorityAsyncTask<ArticleInfo, Void, ArrayList<ArticleInfo>>()
            {
                ArticleInfo article = null;

                @Override
                protected ArrayList<ArticleInfo> doInBackground(ArticleInfo... params)
                {
                    article = params[0];
                    if( article == null )
                        return null;

                    ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();

                    // Same storage choice as for removal. The return value of sendScrapData is not
                    // used, so success is judged only by what ends up in list.
                    if( getResources().getBoolean(R.bool.free_version) == true )
                    {
                        DatabaseManager.scrapArticle(article);
                        list = DatabaseManager.getScrapList();
                    }
                    else
                    {
                        WebAPI.sendScrapData(getBaseContext(),
                                list,
                                true,
                                article.subject,
                                mGcc,
                                article.cno,
                                article.imageWidth,
                                article.imageHeight,
                                article.pageNo,
                                GlobalVariables.account().scrapFolderNo,
                                GlobalVariables.account().scrapFolderType,
                                null,
                                (ArrayList)article.poly,
                                mKeyword);
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<ArticleInfo> list)
                {
                    if( isDestroyed == true )
                        return;

                    GlobalVariables.removeProgressView();

                    // A null or empty list counts as failure here, unlike removal, where an empty
                    // list is success.
                    if( list != null && list.size() > 0 )
                    {
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_success, Toast.LENGTH_SHORT);

                        article.isScrapped = true;

                        // A new scrap has no udno yet. It is copied from the returned entry with
                        // the same cno, so a later removal can pass it to WebAPI.removeScrap.
                        if( article.udno < 0 )
                        {
                            for( ArticleInfo ai : list )
                            {
                                if( article.cno == ai.cno )
                                {
                                    article.udno = ai.udno;
                                    break;
                                }
                            }
                        }

                        checkScrappedArticle();
                    }
                    else
                    {
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_failed, Toast.LENGTH_SHORT);
                    }

                    article = null;
                }
            }.execute(mArticle.get(mArticleIndex));
        }

        return true;
    }

    private boolean prepareSFView()
    {
        // A fresh PaperView is created before any check, so loadArticle has a view to add even
        // when this returns false because the image name, path or cache directory is missing.
        ArticleInfo ai = mArticle.get(mArticleIndex);

        mSFView = new PaperView(getBaseContext());
        mSFView.setBackgroundColor(mBackgroundColor);
        mSFView.setProgressResource(R.drawable.progress);
        mSFView.setNoImageResource(R.drawable.no_image);
        mSFView.setScrollAdjustment(true);
        mSFView.clear();

        if( ai.imagePath == null || ai.imagePath.length() < 1 || ai.imageName == null || ai.imageName.length() < 1 )
            return false;

        File ext = getExternalCacheDir();

        if( ext == null || ext.exists() == false )
            return false;

        // The view's image slot gets the url from NetworkConnection.cdn and a local path joined
        // without separators. For example, cache /c, imagePath /a/ and imageName p.jpg give
        // /c/a/p.jpg.
        PaperView.ImageData id = mSFView.obtain();

        id.imageUrl = NetworkConnection.cdn(ai.imagePath, ai.imageName);

        id.imagePath 	= ext.getAbsolutePath() + ai.imagePath + ai.imageName;
        id.pageKey 		= ai.pageNo;
        id.fileSize		= ai.fileSize;

        mSFView.updateImages();

        // Keyword markers are loaded only when the article carries a keyword; without one, the
        // view is ready.
        if( ai.keyword == null || ai.keyword.length() < 1 )
            return true;

        // Marker data is parsed in a task built with 10 as its PriorityAsyncTask argument. The
        // view is re-read from the field in case onDestroy nulled it.
        new PriorityAsyncTask<ArticleInfo, Void, Void>(10)
        {
            @Override
            protected Void doInBackground(ArticleInfo... params)
            {
                ArticleInfo ai = params[0];

                if( ai == null )
                    return null;

                if( mSFView != null )
                {
                    mSFView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), ai.imagePath, ai.imageName, ai.keyword, ai.pageNo, mHighlight, mSFView);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if( isDestroyed == true )
                    return;

                // setMarkerLifeTime(0) is applied only after the parse has finished, and only
                // while the activity is still alive.
                if( mSFView != null )
                    mSFView.setMarkerLifeTime(0);
            }
        }.execute(ai);

        return true;
    }

    private boolean prepareGLView()
    {
        // Same steps as prepareSFView, for the RenderView that loadArticle uses when textureSize
        // is 4096 or more.
        ArticleInfo ai = mArticle.get(mArticleIndex);

        mGLView = new RenderView(getBaseContext());
        mGLView.setBackgroundColor(mBackgroundColor);
        mGLView.setProgressResource(R.drawable.progress);
        mGLView.setNoImageResource(R.drawable.no_image);
        mGLView.setScrollAdjustment(true);
        mGLView.clear();

        if( ai.imagePath == null || ai.imagePath.length() < 1 || ai.imageName == null || ai.imageName.length() < 1 )
            return false;

        File ext = getExternalCacheDir();

        if( ext == null || ext.exists() == false )
            return false;

        RenderView.ImageData id = mGLView.obtain();

        id.imageUrl = NetworkConnection.cdn(ai.imagePath, ai.imageName);

        id.imagePath 	= ext.getAbsolutePath() + ai.imagePath + ai.imageName;
        id.pageKey 		= ai.pageNo;
        id.fileSize		= ai.fileSize;

        mGLView.updateImages();

        if( ai.keyword == null || ai.keyword.length() < 1 )
            return true;

        new PriorityAsyncTask<ArticleInfo, Void, Void>(10)
        {
            @Override
            protected Void doInBackground(ArticleInfo... params)
            {
                ArticleInfo ai = params[0];

                if( ai == null )
                    return null;

                if( mGLView != null )
                {
                    mGLView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), ai.imagePath, ai.imageName, ai.keyword, ai.pageNo, mHighlight, mGLView);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if( isDestroyed == true )
                    return;

                if( mGLView != null )
                    mGLView.setMarkerLifeTime(0);
            }
        }.execute(ai);

        return true;
    }

    @SuppressLint("NewApi")
    private boolean prepareTextView()
    {
        // Text mode needs content of at least two characters; with shorter content the toggle
        // stays disabled.
        ArticleInfo ai = mArticle.get(mArticleIndex);

        if( ai.content == null || ai.content.length() < 2 )
            return false;

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The saved font size is reloaded for each article, so a zoom set with the buttons carries
        // over.
        mFontSize = settings.getInt("fontSize", 100);

        WebView wv = (WebView) findViewById(R.id.article_text_viewer);
        String text = parseArticle(ai);

        wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            wv.getSettings().setTextZoom(mFontSize);

        return true;
    }

    /**
     * Hides the page view, shows the WebView and sets the toggle icon to the mode a press would
     * switch to; setImageMode does the reverse.
     */
    private void setTextMode()
    {
        isTextMode = true;

        if( mGLView != null )
            mGLView.setVisibility(View.GONE);
        else if( mSFView != null )
            mSFView.setVisibility(View.GONE);

        View v = findViewById(R.id.article_text_viewer);
        v.setVisibility(View.VISIBLE);

        ImageButton b = (ImageButton) findViewById(R.id.article_toggle);
        b.setImageResource(R.drawable.button_image);
    }

    private void setImageMode()
    {
        isTextMode = false;

        if( mGLView != null )
            mGLView.setVisibility(View.VISIBLE);
        else if( mSFView != null )
            mSFView.setVisibility(View.VISIBLE);

        View v = findViewById(R.id.article_text_viewer);
        v.setVisibility(View.GONE);

        ImageButton b = (ImageButton) findViewById(R.id.article_toggle);
        b.setImageResource(R.drawable.button_text);
    }

    private String parseArticle(ArticleInfo ai)
    {
        // Returns an empty string for missing content, using the same two-character minimum that
        // prepareTextView checks first.
        if( ai == null || ai.content == null || ai.content.length() < 2 )
        {
            Log.w(TAG, "Can not parse article: no article info or no content");
            return "";
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<Integer> numList = new ArrayList<Integer>();

        int imgEndPosition = 0;
        // Cap for the width attribute of inline images. It is derived from the current screen
        // width, which is why a rotation in text mode re-renders the text.
        int imgWidth = (int)((float)dm.widthPixels / CommonUtils.density() - CommonUtils.dp(10));

        if( ai.imageList != null && ai.imageList.length() > 0 )
        {
            // imageList holds entries separated by spaces or newlines, each written as url#fields
            // with the fields split on ']': the first is the width and the third a 1-based
            // position. For example, a.jpg#400]x]12 gives url a.jpg, width 400 and position 11;
            // entries without '#' are skipped.
            String[] list = ai.imageList.replace("\n", " ").split(" ");

            for( String entry : list )
            {
                String[] array = entry.split("#");
                if( array.length > 1 )
                {
                    String[] t = array[1].split("]");

                    int w = ConvertUtils.toInteger(t[0]);
                    int p = ConvertUtils.toInteger(t[2]) - 1;

                    // Wider images are reduced to the cap, e.g. a width of 400 with a cap of 350
                    // gives 400 * (350 / 400) = 350.
                    if( w > imgWidth )
                    {
                        float f = (float)w;
                        w = (int)(f * ((float)imgWidth / f));
                    }

                    // Positions below 1 become 0, which places the image before the first byte.
                    if( p < 0 )
                        p = 0;

                    if( p > imgEndPosition )
                        imgEndPosition = p;

                    // numList holds two values per strList entry, the position at index 2j and the
                    // width at 2j+1, which the loop below reads back with j << 1.
                    strList.add(array[0]);
                    numList.add(p);
                    numList.add(w);
                }
            }
        }

        // Positions are used as indexes into the EUC-KR bytes of the content. So the text is
        // encoded, images are spliced in byte by byte, and the result is decoded back.
        byte[] in = ai.content.getBytes(Charset.forName("EUC-KR"));
        ArrayList<Byte> out = new ArrayList<Byte>();

        // The loop runs up to the larger of the text length and the last image position,
        // inclusive, so images placed at or past the end are still emitted.
        if( imgEndPosition < in.length )
            imgEndPosition = in.length;

        for( int i=0; i<=imgEndPosition; i++ )
        {
            // Each image whose position equals i is emitted before byte i, in list order. Position
            // 0 puts it before all the text, and a position equal to in.length appends it after
            // the text with an extra <br>.
            for( int j=0; j<strList.size(); j++ )
            {
                if( numList.get(j << 1) == i )
                {
                    if( i >= in.length )
                        utf8StringToEucBytes("<br>", out);

                    utf8StringToEucBytes("<br><img src=\"", out);
                    utf8StringToEucBytes(strList.get(j), out);
                    utf8StringToEucBytes("\" width=\"" + numList.get((j << 1) + 1), out);
                    utf8StringToEucBytes("\" /><br>", out);
                }
            }

            if( i < in.length )
                out.add(in[i]);
        }

        byte[] trans = new byte[out.size()];

        for( int i=0; i<out.size(); i++ )
            trans[i] = out.get(i);

        String content = new String(trans, Charset.forName("EUC-KR"));
        // Newlines become <br> only after splicing, so the image positions count each newline as
        // one byte.
        content = content.replace("\n", "<br>");

        if( ai.keyword != null && ai.keyword.length() > 0 )
        {
            // Keywords may be separated by ';', a space or ','. Each occurrence in the HTML is
            // wrapped in a red font tag, e.g. "tax,rate" marks tax and rate separately.
            String[] keywordList = ai.keyword.split("[; ,]");
            for( String keyword : keywordList )
            {
                // 연속된 구분자로 생긴 빈 문자열은 건너뜀
                if( keyword.length() == 0 )
                    continue;

                content = content.replace(keyword, "<font color='red'>" + keyword + "</font>");
            }
        }

        return content;
    }


    /**
     * Appends the EUC-KR bytes of str to out, for markup inserted between content bytes in
     * parseArticle.
     */
    private void utf8StringToEucBytes(String str, ArrayList<Byte> out)
    {
        byte[] str_byte = str.getBytes(Charset.forName("EUC-KR"));

        for( int i=0; i<str_byte.length; i++ )
            out.add(str_byte[i]);
    }

    private void loadPrevArticle()
    {
        ArticleInfo ai = null;
        boolean isLeft = false;

        // In image mode a swipe changes article only when the page view's isLeftSide() returns
        // true; in text mode it always does.
        if( mGLView != null )
            isLeft = mGLView.isLeftSide();
        else if( mSFView != null )
            isLeft = mSFView.isLeftSide();

        if( isTextMode == false && isLeft == false )
            return;

        // At the first entry only a toast is shown, with wording that depends on isFromViewer.
        if( mArticleIndex == 0 )
        {
            if( isFromViewer )
                CommonUtils.centerToast(getBaseContext(), R.string.first_article, Toast.LENGTH_SHORT);
            else
                CommonUtils.centerToast(getBaseContext(), R.string.first_article_page, Toast.LENGTH_SHORT);
            return;
        }

        // Walks backward to the nearest entry with negative totalCount, skipping every other
        // entry. If none is found, ai is the entry at index 0, loadArticle ignores it and the
        // index goes back to the article shown.
        int shownIndex = mArticleIndex;
        // Each step checks the entry just reached. For example, from index 4 with articles at 1
        // and 3, the walk stops at 3.
        while( mArticleIndex > 0 )
        {
            mArticleIndex--;
            ai = mArticle.get(mArticleIndex);

            if( ai.totalCount < 0 ) // 음수면 기사임.
                break;
        }

        if( ai.totalCount > -1 )
            mArticleIndex = shownIndex;

        loadArticle(ai);
    }

    private void loadNextArticle()
    {
        ArticleInfo ai = null;
        boolean isRight = false;

        // Mirrors loadPrevArticle using isRightSide() and walks forward.
        if( mGLView != null )
            isRight = mGLView.isRightSide();
        else if( mSFView != null )
            isRight = mSFView.isRightSide();

        if( isTextMode == false && isRight == false )
            return;

        int shownIndex = mArticleIndex;
        // For example, from index 2 in a 6-entry list where only 0 and 2 are articles, the walk
        // visits 3, 4 and 5, finds none, and is undone below.
        while( mArticleIndex < mArticle.size() - 1 )
        {
            mArticleIndex++;
            ai = mArticle.get(mArticleIndex);

            if( ai.totalCount < 0 ) // 음수면 기사임.
                break;
        }

        // ai stays null when the index was already the last one; otherwise the walk ran off the
        // end without finding an article, and the index goes back to the article shown.
        if( ai == null || ai.totalCount > -1 ) // 음수면 기사임.
        {
            mArticleIndex = shownIndex;
            if( isFromViewer )
                CommonUtils.centerToast(getBaseContext(), R.string.last_article, Toast.LENGTH_SHORT);
            else
                CommonUtils.centerToast(getBaseContext(), R.string.last_article_page, Toast.LENGTH_SHORT);
        }

        loadArticle(ai);
    }

    private void loadArticle(ArticleInfo ai)
    {
        // A null entry or a non-article entry (totalCount of zero or more) is ignored without
        // changing any view.
        if( ai == null )
            return;

        if( ai.totalCount > -1 ) // 음수면 기사임.
            return;

        // The page number becomes the result code returned to the caller. It is set again for
        // every article shown, so the caller gets the page of the last one.
        setResult(ai.pageNo);

        FrameLayout fl = (FrameLayout) findViewById(R.id.article_image_viewer);
        // Each load drops the previous page view and adds a newly created one.
        fl.removeAllViews();
        boolean isImagePrepared = false;

        // A textureSize below 4096 selects PaperView; otherwise RenderView is used and stored in
        // mGLView.
        if(((DSApplication)getApplication()).textureSize < 4096)
        {
            isImagePrepared = prepareSFView();
            fl.addView(mSFView);
        }
        else
        {
            isImagePrepared = prepareGLView();
            fl.addView(mGLView);
        }

        boolean isTextPrepared = prepareTextView();

        // The title is sctName, then " [nct] " or " / ", then the date. For example, "Economy
        // [Stocks] " plus the date, or "Economy / " plus the date when categories are hidden; the
        // time is added only when no page image is ready.
        StringBuilder title = new StringBuilder();

        if( ai.sctName != null )
            title.append(ai.sctName);

        if( this.getResources().getBoolean(R.bool.show_category) == true && ai.nctName != null && ai.nctName.length() > 0 )
        {
            title.append(" [");
            title.append(ai.nctName);
            title.append("] ");
        }
        else
        {
            title.append(" / ");
        }

        if( isImagePrepared == true )
            title.append(ConvertUtils.millisToDateString(ai.publishDate, ConvertUtils.FORMAT_DATE));
        else
            title.append(ConvertUtils.millisToDateString(ai.publishDate, ConvertUtils.FORMAT_DATE_TIME));

        TextView v = (TextView) findViewById(R.id.article_title);
        v.setText(title.toString());

        v = (TextView) findViewById(R.id.article_subject);
        v.setText(ai.subject);

        ImageButton b = (ImageButton) findViewById(R.id.article_toggle);
        // Switching is possible only when both forms are ready, and the image form is shown first
        // whenever it exists.
        b.setEnabled(isImagePrepared && isTextPrepared);

        if( isImagePrepared )
            setImageMode();
        else
            setTextMode();

        checkScrappedArticle();
    }

    private void checkScrappedArticle()
    {
        // Skips non-article entries; otherwise it syncs isScrappedArticle and the scrap icon with
        // the entry now shown.
        ArticleInfo ai = mArticle.get(mArticleIndex);
        if( ai == null || ai.totalCount > -1 ) // 음수면 기사임.
            return;

        isScrappedArticle = ai.isScrapped;

        ImageButton b = (ImageButton) findViewById(R.id.article_scrap);
        b.setImageResource(isScrappedArticle ? R.drawable.button_scrap_cancel : R.drawable.button_scrap);
    }

    class FlickGestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * Set during a gesture once any scroll step is more vertical than horizontal, and reset by
         * onDown at the start of each new touch.
         */
        boolean isScrolling = false;

        @Override
        public boolean onDown(MotionEvent e)
        {
            isScrolling = false;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if( isScrolling == true )
                return false;

            float absVx = velocityX < 0 ? -velocityX : velocityX;
            float absVy = velocityY < 0 ? -velocityY : velocityY;

            // A fling navigates only when it is mostly horizontal and fast enough. For example, if
            // FLING_ADJUSTMENT were 2, velocities -3000 and 500 pass because 3000 > 1000, and
            // -3000 loads the next article when it is below -FLING_THRESHOLD.
            if( absVx > absVy * GlobalVariables.FLING_ADJUSTMENT )
            {
                // A rightward fling (positive velocityX) goes to the previous article, and a
                // leftward one goes to the next.
                if( velocityX > GlobalVariables.FLING_THRESHOLD )
                    loadPrevArticle();
                else if( velocityX < -GlobalVariables.FLING_THRESHOLD )
                    loadNextArticle();
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e){}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            float absDx = distanceX < 0 ? -distanceX : distanceX;
            float absDy = distanceY < 0 ? -distanceY : distanceY;

            // A single vertical scroll step blocks navigation for the rest of the gesture, so a
            // vertical scroll that ends in a fling does not change the article.
            if( absDx < absDy )
                isScrolling = true;

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e){}

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }
    }
};
