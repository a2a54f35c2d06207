package com.calvovo.dss;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.HighlightParser;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.common.view.GalleryView;
import com.calvovo.common.view.PaperView;
import com.calvovo.common.view.RenderView;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Exactly one of mGLView and mSFView is created, in initialize; most methods below branch on which
 * one is non-null, checking mGLView first.
 */
public class ImageViewer extends Activity {
    static final String TAG = "BF_ImageView";

    /**
     * Keys for the extras read in initialize and initData; INTENT_ARTICLE_LIST is also the key
     * under which scrap-select mode returns the updated page list to the caller.
     */
    public static final String INTENT_GCC_STR = "mediaCode";
    public static final String INTENT_PAGE_INDEX = "pageIndex";
    public static final String INTENT_ARTICLE_LIST = "articleList";
    public static final String INTENT_PUBLISH_DATE_LONG = "publishDate";
    public static final String INTENT_SCT_NAME_STR = "mediaName";
    public static final String INTENT_KEYWORD_STR = "searchKeyword";
    public static final String INTENT_VIEWER_OPTION = "viewerOption";

    /**
     * Accepted values of the INTENT_VIEWER_OPTION extra; any other value, including the default 0,
     * keeps the normal toolbar built by initButtons.
     */
    public static final int VIEWER_OPT_SEARCH = 0x02241301;
    public static final int VIEWER_OPT_SCRAP = 0x02241302;
    public static final int VIEWER_OPT_SCRAP_WITH_SELECT = 0x02241303;

    /**
     * Result codes for the caller: a full refresh is set after a scrap is removed, a partial
     * refresh with the updated page list after a select toggle.
     */
    public static final int RESULT_FULL_REFRESH = 0x02247E00;
    public static final int RESULT_PARTIAL_REFRESH = 0x02247E01;

    /**
     * BACK_KEY_TIMEOUT and NETWORK_DELAYED are handler message codes; the REQUEST_ values are
     * request codes for startActivityForResult.
     */
    static final int BACK_KEY_TIMEOUT = 0x01FFCD00;
    static final int REQUEST_ARTICLE_VIEW = 0x02008900;
    /**
     * Delay of the network check: 60 * 1000 = 60000 ms, so the delay warning can appear at most
     * once a minute.
     */
    static final int NETWORK_DELAYED_TIME = 60 * 1000;
    static final int NETWORK_DELAYED = 0x02008B00;
    /**
     * Days back from today that the calendar accepts; because the check is a strict greater-than,
     * 180 days back is allowed and 181 is refused.
     */
    static final int SEARCHABLE_PREVIOUS_DAY = 180;
    static final int REQUEST_SHARE_ARTICLE = 0x02234B00;


    /**
     * Used by NetworkState, the download group and the network timer; set to null in onDestroy so
     * later timer calls do nothing.
     */
    Handler mHandler = null;
    /**
     * One group per activity; loadPageData queues one item per page in it, and its priority is set
     * to -1 when it is created and again whenever a child activity starts.
     */
    DownloadManager.DownloadGroup mDownloadGroup = null;
    /**
     * Thumbnail entries derived from mPageList by synchronizeThumbnailList and copied into the
     * gallery by createThumbnail.
     */
    ArrayList<ThumbInfo> mThumbList = null;
    /**
     * Pages shown in the viewer; the view's current page index is used to index this list
     * directly, so the two must stay in the same order.
     */
    ArrayList<GlobalVariables.ArticleInfo> mPageList = null;
    /**
     * Rows without a page name from the server list; they become article markers and the list
     * handed to the article viewer.
     */
    ArrayList<GlobalVariables.ArticleInfo> mArticleList = null;

    RenderView mGLView = null;
    PaperView mSFView = null;
    GalleryView mThumbView = null;
    /**
     * Clone of the current page's info, rewritten by createCropImage to describe the temp JPEG and
     * then read by the share and scrap steps.
     */
    GlobalVariables.ArticleInfo mCropData = null;

    String mGcc = null;
    String mKeyword = null;
    String mMediaName = null;
    /**
     * Publish date in milliseconds; initialize replaces the -1 with the intent extra, which
     * defaults to the current time.
     */
    long mPublishDate = -1;

    GlobalVariables.ArticleInfo mTempArticle = null;

    /**
     * Color handed to each article marker by synchronizeTopicList; mHighlight is handed to the
     * keyword highlight parser.
     */
    int mNormColor = 0x000000FF;
    int mHighlight = 0x3414FA14;

    /**
     * Reset to false when a BACK_KEY_TIMEOUT message reaches the handler.
     */
    boolean isBackPressed = false;
    /**
     * Set only by initScrapSelButtons; it makes back finish with the slide animation and makes
     * page changes refresh the check button.
     */
    boolean isSelectMode = false;

    /**
     * Overlay flags; onKeyUp tests thumbnail, then editor, then more menu, so each back press
     * closes only the topmost layer.
     */
    boolean isShowEditor = false;
    boolean isShowThumb = false;
    boolean isShowMoreMenu = false;

    /**
     * Set in onDestroy so onPostExecute of pending tasks and the network check return before
     * touching views.
     */
    boolean isDestroyed = false;

    /**
     * Set when a child activity is started and cleared in onResume; while set, every touch is
     * consumed and further starts are ignored.
     */
    boolean isTouchDisabled = false;

    /**
     * Given mHandler so NETWORK_STATE_CHANGED messages reach the handler callback; the handler is
     * removed again in onDestroy.
     */
    NetworkState networkState = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes the event, so no view receives it until onResume clears the
        // flag.
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void startActivity(Intent intent) {
        // Routes plain starts through the override below so the same double-start guard applies;
        // -1 is the platform value meaning no result is wanted.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }
        // Set before the start so a second tap that arrives before this activity pauses is
        // dropped.
        isTouchDisabled = true;

        if (mDownloadGroup != null) {
            // Priority -1 is the value createHandler also sets; onResume resumes downloads but
            // does not change the priority.
            mDownloadGroup.setPriority(-1);
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler has to exist before NetworkState.setHandler, and createHandler also builds
        // the download group that initialize relies on.
        createHandler();

        networkState = NetworkState.prepare(this);
        networkState.setHandler(mHandler);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // FLAG_SECURE keeps the window content out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_viewer);

        // initialize needs the content view for findViewById and the handler and download group
        // created above.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables touch and child starts that startActivityForResult blocked.
        isTouchDisabled = false;

        // When either global flag is set, the viewer closes as soon as it returns to the
        // foreground, without resuming views or downloads.
        if (GlobalVariables.isLogoutMode) {
            finish();
            return;
        }

        if (GlobalVariables.isMoveToMain) {
            finish();
            return;
        }

        // Only one view exists, so the else branch covers the PaperView path.
        if (mGLView != null) {
            mGLView.onResume();
        } else if (mSFView != null) {
            mSFView.onResume();
        }

        if (mThumbView != null) {
            mThumbView.onResume();
        }

        if (mDownloadGroup != null) {
            mDownloadGroup.resumeDownload();
        }

        // Restarts the one-minute check that onPause stopped.
        startNetworkDelayedTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The more menu is placed from the button's screen position, which changes on rotation, so
        // it is hidden rather than left misplaced.
        if (isShowMoreMenu) {
            hideMoreMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mGLView != null) {
            mGLView.onPause();
        } else if (mSFView != null) {
            mSFView.onPause();
        }

        if (mThumbView != null) {
            mThumbView.onPause();
        }

        if (mDownloadGroup != null) {
            // Downloads pause while the viewer is hidden and resume in onResume.
            mDownloadGroup.suspendDownload();
        }

        stopNetworkDelayedTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before the fields are cleared so pending onPostExecute calls see it and return
        // early.
        isDestroyed = true;

        GlobalVariables.removeProgressView();

        if (networkState != null) {
            networkState.removeHandler();
        }

        // With the handler gone, later start and stop timer calls do nothing.
        mHandler = null;

        if (mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }

        if (mGLView != null) {
            mGLView.clear();
            mGLView = null;
        } else if (mSFView != null) {
            mSFView.clear();
            mSFView = null;
        }

        if (mThumbView != null) {
            mThumbView.clear();
            mThumbView = null;
        }

        if (mPageList != null) {
            mPageList.clear();
            mPageList = null;
        }

        if (mThumbList != null) {
            mThumbList.clear();
            mThumbList = null;
        }

        mGcc = null;
        mMediaName = null;
        mKeyword = null;
        mCropData = null;
        mTempArticle = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the topmost overlay first; in scrap-select mode it finishes with the slide
        // animation; otherwise the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowThumb) {
                toggleThumbnail();
                return true;
            } else if (isShowEditor) {
                setEditMode(false);
                return true;
            } else if (isShowMoreMenu) {
                hideMoreMenu();
                return true;
            } else if (isSelectMode) {
                finishWithAnimation();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the share chooser result is handled, and RESULT_OK leaves edit mode; results from
        // the article viewer are ignored.
        if (requestCode == REQUEST_SHARE_ARTICLE) {
            if (resultCode == Activity.RESULT_OK) {
                setEditMode(false);
            }
        }
    }

    /**
     * 핸들러 생성 (핸들러로 다운로드 대기)
     */
    private void createHandler() {
        // The callback runs on the main thread and returns false for every message.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case DownloadManager.DOWNLOAD_DONE:
                        // Each finished item refreshes the progress bar.
                        updateDownloadPercentage();
                        updateDownloadingFlag();
                        break;

                    case NetworkState.NETWORK_STATE_CHANGED:
                        // Only disconnection shows a toast; a reconnection is silent.
                        if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED) {
                            CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
                        }
                        return false;

                    case DownloadManager.DOWNLOAD_FAILED:
                        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                        // Each failed item is retried at most once, tracked by the item's own
                        // retried flag.
                        if (item != null && !item.isRetried()) {
                            item.retryDownload();
                        }
                        break;

                    case ImageViewer.BACK_KEY_TIMEOUT:
                        isBackPressed = false;
                        break;

                    case ImageViewer.NETWORK_DELAYED:
                        // Fired by the one-minute timer; checkNetworkDelayedState reschedules the
                        // timer itself when needed.
                        checkNetworkDelayedState();
                        break;
                }
                return false;
            }
        });

        // The group is bound to mHandler, whose callback handles the DOWNLOAD_DONE and
        // DOWNLOAD_FAILED cases above.
        mDownloadGroup = DownloadManager.newGroup(mHandler);
        mDownloadGroup.setPriority(-1);
    }

    private void initialize() {
        Intent intent = getIntent();

        mGcc = intent.getStringExtra(INTENT_GCC_STR);
        mMediaName = intent.getStringExtra(INTENT_SCT_NAME_STR);
        mKeyword = intent.getStringExtra(INTENT_KEYWORD_STR);

        FrameLayout renderLayer = (FrameLayout) findViewById(R.id.image_viewer_viewer);

        // The GL view is chosen only when the texture size is at least 4096; for example 2048
        // selects the PaperView.
        if (((DSApplication) getApplication()).textureSize < 4096) {
            initSFViewer();
            renderLayer.addView(mSFView);
        } else {
            initGLViewer();
            renderLayer.addView(mGLView);
        }

        RelativeLayout thumbLayer = (RelativeLayout) findViewById(R.id.image_viewer_thumb_layer);
        // Consuming every touch keeps taps on the thumbnail layer from reaching the page view
        // beneath it.
        thumbLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // Set before initData because loadPageData and createThumbnail read it.
        mPublishDate = intent.getLongExtra(INTENT_PUBLISH_DATE_LONG, System.currentTimeMillis());
        initData();
        initButtons();
        initHiddenBtns();

        // Runs after initButtons so the mode methods can hide or rebind the buttons it already set
        // up.
        int viewerOption = intent.getIntExtra(INTENT_VIEWER_OPTION, 0);
        switch (viewerOption) {
            case VIEWER_OPT_SEARCH:
                initSearchButtons();
                break;

            case VIEWER_OPT_SCRAP:
                initScrapButtons();
                break;

            case VIEWER_OPT_SCRAP_WITH_SELECT:
                initScrapSelButtons();
                break;

            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        Intent intent = getIntent();

        // A non-empty passed list is shown as is, without queuing downloads; otherwise the data is
        // fetched for mGcc and mPublishDate, and the activity closes if the media code is missing.
        mPageList = (ArrayList<GlobalVariables.ArticleInfo>) intent.getSerializableExtra(INTENT_ARTICLE_LIST);
        if (mPageList != null && mPageList.size() >= 1) {
            if (mGLView != null) {
                mGLView.clear();

                // Without an external cache the method returns before the current page and
                // thumbnails are set, leaving the view empty.
                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir == null || !externalCacheDir.exists()) {
                    return;
                }
                for (GlobalVariables.ArticleInfo pageInfo : mPageList) {
                    // Pages without an image path are skipped, so the view can hold fewer entries
                    // than mPageList.
                    if (pageInfo.imagePath != null) {
                        RenderView.ImageData imageData = mGLView.obtain();
                        // A null imageName marks a local file whose imagePath is already a full
                        // path, so no URL is set; otherwise the URL comes from the CDN helper and
                        // the cache path is cache dir + imagePath + imageName, e.g. cache +
                        // "/x/y/" + "p1.jpg".
                        if (pageInfo.imageName == null && pageInfo.imagePath != null) {
                            imageData.imageUrl = null;
                            imageData.imagePath = pageInfo.imagePath;
                        } else {
                            imageData.imageUrl = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName);
                            imageData.imagePath = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + pageInfo.imageName;
                        }
                        imageData.pageKey = pageInfo.pageNo;
                        imageData.fileSize = pageInfo.fileSize;
                    }
                }
                // The page index extra defaults to 0, the first page.
                mGLView.setCurrentPage(intent.getIntExtra(INTENT_PAGE_INDEX, 0), true);

                synchronizeThumbnailList();
                createThumbnail();

                startNetworkDelayedTimer();
            } else if (mSFView != null) {
                mSFView.clear();

                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir == null || !externalCacheDir.exists()) {
                    return;
                }
                for (GlobalVariables.ArticleInfo pageInfo : mPageList) {
                    if (pageInfo.imagePath != null) {
                        PaperView.ImageData imageData = mSFView.obtain();
                        if (pageInfo.imageName == null && pageInfo.imagePath != null) {
                            imageData.imageUrl = null;
                            imageData.imagePath = pageInfo.imagePath;
                        } else {
                            imageData.imageUrl = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName);
                            imageData.imagePath = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + pageInfo.imageName;
                        }
                        imageData.pageKey = pageInfo.pageNo;
                        imageData.fileSize = pageInfo.fileSize;
                    }
                }
                mSFView.setCurrentPage(intent.getIntExtra(INTENT_PAGE_INDEX, 0), true);

                synchronizeThumbnailList();
                createThumbnail();

                startNetworkDelayedTimer();
            }
        } else if (!loadPageData(mGcc, mPublishDate)) {
            finish();
        }
    }

    /**
     * 각종 컨트롤 버튼 초기화
     */
    private void initButtons() {
        ImageButton b;

        b = (ImageButton) findViewById(R.id.image_viewer_control_back);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_search);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search screen receives the current date, media code and media name as
                // extras.
                Intent intent = new Intent(getBaseContext(), Search.class);
                intent.putExtra("searchDate", mPublishDate);
                intent.putExtra("searchGcc", mGcc);
                intent.putExtra("searchMedia", mMediaName);
                startActivity(intent);
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_thumbnail);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleThumbnail();
            }
        });

        // Kept in locals because the hide_scrapbook branch below changes their image and
        // visibility.
        ImageButton cropBtn = (ImageButton) findViewById(R.id.image_viewer_control_crop);
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(true);
            }
        });

        ImageButton scrapBtn = (ImageButton) findViewById(R.id.image_viewer_control_scrap);
        scrapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whole-page scrap: no crop rectangle and no header or footer text.
                createCropImage(false, false);
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open overlays are closed before the picker appears.
                closeOverlay();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mPublishDate);
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                int d = c.get(Calendar.DATE);
                // @formatter:off
                DatePickerDialog calendarPicker = new DatePickerDialog(ImageViewer.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // searchDate keeps today's time of day and the division truncates, so a
                        // date exactly 181 days back gives 181 and is refused while 180 passes;
                        // future dates give negative values and pass.
                        Calendar today = Calendar.getInstance();
                        Calendar searchDate = (Calendar) today.clone();
                        searchDate.set(year, month, day);

                        long elapsedMillis = today.getTimeInMillis() - searchDate.getTimeInMillis();
                        long elapsedDays = elapsedMillis / 1000 / 60 / 60 / 24;

                        if (elapsedDays > SEARCHABLE_PREVIOUS_DAY) {
                            new CustomDialog(ImageViewer.this).setTitle(R.string.alert)
                                    .setMessage(getString(R.string.can_not_search_message))
                                    .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                            return;
                        }

                        // A fresh Calendar gives the chosen day with the current time of day.
                        Calendar date = Calendar.getInstance();
                        date.set(year, month, day);

                        // Reloads this viewer in place for the same media code on the new date.
                        loadPageData(mGcc, date.getTimeInMillis());
                    }
                }, y, m, d);
                // @formatter:on
                calendarPicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), calendarPicker);
                calendarPicker.show();
            }
        });

        // With hide_scrapbook the crop button shows the share image, the whole-page scrap button
        // is hidden, and the more button opens settings directly instead of the menu.
        if (getResources().getBoolean(R.bool.hide_scrapbook)) {
            cropBtn.setImageResource(R.drawable.button_share);
            scrapBtn.setVisibility(View.GONE);

            b = (ImageButton) findViewById(R.id.image_viewer_control_more);
            b.setImageResource(R.drawable.button_setting);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeOverlay();
                    Intent intent = new Intent(getBaseContext(), Setting.class);
                    startActivity(intent);
                }
            });
        } else {
            // Otherwise the more button toggles a small menu holding the scrapbook and settings
            // entries.
            b = (ImageButton) findViewById(R.id.image_viewer_control_more);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMoreMenu();
                }
            });

            b = (ImageButton) findViewById(R.id.image_viewer_more_scrapbook);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeOverlay();
                    Intent intent = new Intent(getBaseContext(), ScrapBook.class);
                    startActivity(intent);
                }
            });

            b = (ImageButton) findViewById(R.id.image_viewer_more_setting);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeOverlay();
                    Intent intent = new Intent(getBaseContext(), Setting.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 모드 변화에 따라 버튼 초기화 (기본)
     */
    private void initHiddenBtns() {
        ImageButton b;

        // Edit-mode share: the crop rectangle is used and header and footer text are added.
        b = (ImageButton) findViewById(R.id.image_viewer_crop_control_share);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCropImage(true, true);
            }
        });

        // Edit-mode scrap: the crop rectangle is used without added text.
        b = (ImageButton) findViewById(R.id.image_viewer_crop_control_scrap);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCropImage(false, true);
            }
        });

        if (getResources().getBoolean(R.bool.hide_scrapbook)) {
            b.setVisibility(View.GONE);
        }

        b = (ImageButton) findViewById(R.id.image_viewer_crop_control_close);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });
    }

    /**
     * 모드 변화에 따라 버튼 초기화 (검색 모드)
     */
    private void initSearchButtons() {
        ImageButton b;

        b = (ImageButton) findViewById(R.id.image_viewer_control_back);
        b.setImageResource(R.drawable.button_back);

        b = (ImageButton) findViewById(R.id.image_viewer_control_search);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_thumbnail);
        b.setVisibility(View.GONE);

        // In search mode the calendar slot is reused as a whole-page share button.
        b = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        b.setImageResource(R.drawable.button_share);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCropImage(true, false);
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_more);
        b.setVisibility(View.GONE);
    }

    /**
     * 모드 변화에 따라 버튼 초기화 (스크랩북 모드)
     */
    private void initScrapButtons() {
        ImageButton b;

        b = (ImageButton) findViewById(R.id.image_viewer_control_back);
        b.setImageResource(R.drawable.button_back);

        b = (ImageButton) findViewById(R.id.image_viewer_control_search);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_thumbnail);
        b.setVisibility(View.GONE);

        // In scrapbook mode crop becomes whole-page share and scrap becomes delete of the shown
        // scrap.
        b = (ImageButton) findViewById(R.id.image_viewer_control_crop);
        b.setImageResource(R.drawable.button_share);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCropImage(true, false);
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_scrap);
        b.setImageResource(R.drawable.button_delete);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCurrentScrap();
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_more);
        b.setVisibility(View.GONE);
    }

    /**
     * 모드 변화에 따라 버튼 초기화 (스크랩 선택 모드)
     */
    private void initScrapSelButtons() {
        ImageButton b;

        // Set first so onKeyUp and the page-change listeners know the mode.
        isSelectMode = true;

        b = (ImageButton) findViewById(R.id.image_viewer_control_back);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_search);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_thumbnail);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_crop);
        b.setVisibility(View.GONE);

        b = (ImageButton) findViewById(R.id.image_viewer_control_scrap);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the checked flag of the current page and returns the whole list with
                // RESULT_PARTIAL_REFRESH; each toggle replaces the previous result intent.
                int pageIndex = (mGLView != null) ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
                ArticleInfo pageInfo = mPageList.get(pageIndex);

                pageInfo.isChecked ^= true; // XOR, invert boolean
                Intent intent = new Intent();
                intent.putExtra(INTENT_ARTICLE_LIST, mPageList);
                setResult(RESULT_PARTIAL_REFRESH, intent);
                changeScrapSelectButton();
            }
        });

        // The calendar slot becomes a close button in this mode.
        b = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        b.setImageResource(R.drawable.button_close1);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnimation();
            }
        });

        b = (ImageButton) findViewById(R.id.image_viewer_control_more);
        b.setVisibility(View.GONE);

        // Shows the check state of the starting page; it returns early while mPageList is still
        // null.
        changeScrapSelectButton();
    }

    /**
     * 메뉴 표시/감춤 전환 (더보기 부분)
     */
    private void toggleMoreMenu() {
        if (isShowMoreMenu) {
            hideMoreMenu();
        } else {
            showMoreMenu();
        }
    }

    /**
     * 메뉴 표시 (더보기 부분)
     */
    private void showMoreMenu() {
        isShowMoreMenu = true;

        // The thumbnail grid is closed so only one overlay is shown at a time.
        if (isShowThumb) {
            toggleThumbnail();
        }

        LinearLayout menuLayer = (LinearLayout) findViewById(R.id.image_viewer_more_menu);

        int[] loc = new int[2];
        ImageButton b = (ImageButton) findViewById(R.id.image_viewer_control_more);
        b.getLocationOnScreen(loc);
        // Centers the menu under the button; >> 1 halves the width difference keeping its sign,
        // e.g. button at x 600, width 80, menu width 200 gives 600 + (-120 >> 1) = 540.
        int menuX = loc[0] + ((b.getWidth() - menuLayer.getWidth()) >> 1);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) menuLayer.getLayoutParams();
        p.setMargins(menuX, 0, 0, 0);
        menuLayer.setLayoutParams(p);

        menuLayer.setVisibility(View.VISIBLE);
    }

    /**
     * 메뉴 감춤 (더보기 부분)
     */
    private void hideMoreMenu() {
        isShowMoreMenu = false;

        LinearLayout menuLayer = (LinearLayout) findViewById(R.id.image_viewer_more_menu);
        menuLayer.setVisibility(View.GONE);
    }

    /**
     * 애니매이션과 함께 액티비티 종료
     */
    private void finishWithAnimation() {
        finish();
        // Called after finish so the exit animation applies to this transition.
        overridePendingTransition(R.anim.stay, R.anim.left_to_right);
    }

    /**
     * 스크랩 셀렉터 버튼 체크/언체크 표시
     */
    private void changeScrapSelectButton() {
        if (mPageList == null) {
            return;
        }

        // The view's current page index is used directly as an mPageList index.
        int pageIndex = (mGLView != null) ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
        ArticleInfo pageInfo = mPageList.get(pageIndex);
        ImageButton b = (ImageButton) findViewById(R.id.image_viewer_control_scrap);
        if (pageInfo.isChecked) {
            b.setImageResource(R.drawable.checkcircle_checked);
        } else {
            b.setImageResource(R.drawable.checkcircle_unchecked);
        }
    }

    /**
     * 현재 스크랩을 삭제한다
     */
    private void removeCurrentScrap() {
        if (mGLView != null) {
            int pageIndex = mGLView.getCurrentPage();
            // A negative index means no page is shown, so nothing is removed.
            if (pageIndex < 0) {
                return;
            }
            // The progress view is removed in onPostExecute, or in onDestroy if the activity
            // closes first.
            GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);
            new PriorityAsyncTask<ArticleInfo, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(ArticleInfo... params) {
                    ArticleInfo pageInfo = params[0];
                    if (pageInfo == null) {
                        return null;
                    }

                    ArrayList<ArticleInfo> backup = new ArrayList<>();
                    // Runs on a background thread; the page info was taken from mPageList on the
                    // UI thread when execute was called.
                    return WebAPI.removeScrap(getBaseContext(), backup, GlobalVariables.account().scrapFolderNo, false, pageInfo.udno);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (isDestroyed) {
                        return;
                    }

                    GlobalVariables.removeProgressView();
                    // A failed removal leaves the scrap in place.
                    if (result == null || !result) {
                        CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The caller is asked for a full refresh whenever a removal succeeds.
                    setResult(RESULT_FULL_REFRESH);

                    if (mGLView != null) {
                        // The value returned by the view's removal is used to drop the matching
                        // entry from mPageList, after which thumbnails are rebuilt from the
                        // shortened list.
                        mPageList.remove(mGLView.removeImageData());
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_removed, Toast.LENGTH_SHORT);
                        synchronizeThumbnailList();
                        createThumbnail();
                        // With the last scrap removed there is nothing left to show, so the viewer
                        // closes with the full-refresh result already set.
                        if (mPageList.size() < 1) {
                            finish();
                        }
                    }
                }
            }.execute(mPageList.get(pageIndex));
        } else if (mSFView != null) {
            // Same flow as the GL branch, applied to the PaperView.
            final int pageIndex = mSFView.getCurrentPage();
            if (pageIndex < 0) {
                return;
            }
            GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);
            new PriorityAsyncTask<ArticleInfo, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(ArticleInfo... params) {
                    ArticleInfo pageInfo = params[0];
                    if (pageInfo == null) {
                        return null;
                    }

                    ArrayList<ArticleInfo> backup = new ArrayList<>();
                    return WebAPI.removeScrap(getBaseContext(), backup, GlobalVariables.account().scrapFolderNo, false, pageInfo.udno);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (isDestroyed) {
                        return;
                    }

                    GlobalVariables.removeProgressView();
                    // A failed removal leaves the scrap in place.
                    if (result == null || !result) {
                        CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                        return;
                    }
                    setResult(RESULT_FULL_REFRESH);

                    if (mSFView != null) {
                        mPageList.remove(mSFView.removeImageData());
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_removed, Toast.LENGTH_SHORT);
                        synchronizeThumbnailList();
                        createThumbnail();
                        if (mPageList.size() < 1) {
                            finish();
                        }
                    }
                }
            }.execute(mPageList.get(pageIndex));
        }
    }

    /**
     * 뷰어 이미지를 로딩한다
     */
    private boolean loadPageData(String gcc, long publishDate) {
        // Returns true as soon as the task is started; the page results arrive later in
        // onPostExecute.
        if (gcc == null || gcc.length() < 1) {
            Log.w(TAG, "Invalid intent: " + gcc + " (" + publishDate + ")");
            return false;
        }

        // Updates the progress bar from the group's current counts.
        updateDownloadPercentage();

        startNetworkDelayedTimer();

        // The calendar button is re-enabled and given the date image again.
        final ImageButton calBtn = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        calBtn.setEnabled(true);
        calBtn.setImageResource(R.drawable.button_date);

        GlobalVariables.createProgressView(this, R.string.load_page_progress);

        // Fields are set before the task starts, since the task reads mGcc and mPublishDate on its
        // background thread.
        mGcc = gcc;
        mPublishDate = publishDate;

        if (mGLView != null) {
            mGLView.clear();
        } else if (mSFView != null) {
            mSFView.clear();
        }
        // The old lists are emptied here, on the UI thread that reads them.
        if (mArticleList != null) {
            mArticleList.clear();
        }
        if (mPageList != null) {
            mPageList.clear();
        }

        new PriorityAsyncTask<Void, Void, Void>() {
            ArrayList<ArticleInfo> pageList = null;
            ArrayList<ArticleInfo> articleList = null;

            @Override
            protected Void doInBackground(Void... voids) {
                // Fresh lists are filled off the UI thread and swapped in at the end.
                pageList = new ArrayList<>();
                articleList = new ArrayList<>();

                final long publishDate = mPublishDate;

                ArrayList<ArticleInfo> originPageList = new ArrayList<>();
                // Fills originPageList with page and article rows; an empty result ends the task
                // with the member lists still empty.
                WebAPI.getNewspaperPageList(getBaseContext(), originPageList, mGcc, publishDate);
                if (originPageList.isEmpty()) {
                    if (DebugUtils.isDebugMode) {
                        Log.w(TAG, "No page info list");
                    }
                    return null;
                }

                if (mDownloadGroup != null) {
                    // Old download items are removed only after a non-empty response, so an empty
                    // fetch keeps the previous queue.
                    mDownloadGroup.removeAllItems();
                }

                int viewerType;
                SurfaceView surfaceView;
                if (mGLView != null) {
                    // viewerType 1 means the GL view and 0 the PaperView; the same choice is
                    // repeated in synchronizeTopicList and createCropImage.
                    viewerType = 1;
                    surfaceView = mGLView;
                } else {
                    viewerType = 0;
                    surfaceView = mSFView;
                }

                if (surfaceView == null) {
                    return null;
                }

                if (viewerType != 0) {
                    ((RenderView) surfaceView).clear();
                } else {
                    ((PaperView) surfaceView).clear();
                }

                // Rows with a negative pageNo receive unique keys -1, -2, ... in list order, e.g.
                // three such rows get -1, -2 and -3.
                int nextPageNo = -1;
                for (ArticleInfo pageInfo : originPageList) {
                    if (isDestroyed) {
                        return null;
                    }
                    if (pageInfo.pageNo < 0) {
                        pageInfo.pageNo = nextPageNo;
                        nextPageNo--;
                    }
                    // Rows without a page name are articles; rows with a non-negative cno or
                    // totalCount are skipped; only the rest are pages.
                    if (pageInfo.pageName == null || pageInfo.pageName.isEmpty()) {
                        articleList.add(pageInfo);
                        continue;
                    }
                    if (pageInfo.cno >= 0 || pageInfo.totalCount >= 0) {
                        continue;
                    }

                    pageList.add(pageInfo);

                    // Checked for each page; if the cache dir is missing the task returns without
                    // publishing either list.
                    File externalCacheDir = getExternalCacheDir();
                    if (externalCacheDir == null || !externalCacheDir.exists()) {
                        return null;
                    }
                    if (viewerType != 0) {
                        RenderView.ImageData imageData = ((RenderView) surfaceView).obtain();
                        imageData.imageUrl = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName);
                        imageData.imagePath = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + pageInfo.imageName;
                        imageData.pageKey = pageInfo.pageNo;
                        imageData.fileSize = pageInfo.fileSize;
                        // Each page image is also queued for download with the same URL, cache
                        // path and file size the view holds.
                        mDownloadGroup.addItem(imageData.imageUrl, imageData.imagePath).fileSize = pageInfo.fileSize;
                    } else {
                        PaperView.ImageData imageData = ((PaperView) surfaceView).obtain();
                        imageData.imageUrl = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName);
                        imageData.imagePath = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + pageInfo.imageName;
                        imageData.pageKey = pageInfo.pageNo;
                        imageData.fileSize = pageInfo.fileSize;
                        mDownloadGroup.addItem(imageData.imageUrl, imageData.imagePath).fileSize = pageInfo.fileSize;
                    }
                }
                // The new lists are assigned only at the end. Until then the UI thread sees the
                // old lists, which were emptied before the task. An early return leaves them
                // empty, and onPostExecute then shows a dialog.
                mArticleList = articleList;
                mPageList = pageList;

                // Builds thumbnails and article markers from the new lists, still on the
                // background thread.
                synchronizeScrapData();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isDestroyed) {
                    return;
                }

                GlobalVariables.removeProgressView();

                // With no pages, the WebAPI flag tells an empty answer from the server apart from
                // a failed request.
                if (mPageList == null || mPageList.size() < 1) {
                    buttonEnabled(false);

                    if (WebAPI.isReceivedDataFromServer) {
                        showNoArticleDialog();
                    } else {
                        showNetworkErrorArticleDialog();
                    }

                    // No pages means no main page will load, so the delay warning is stopped.
                    stopNetworkDelayedTimer();
                } else {
                    buttonEnabled(true);
                }

                if (mGLView != null) {
                    mGLView.updateImages();
                } else if (mSFView != null) {
                    mSFView.updateImages();
                }

                // Rebuilds the grid from mThumbList; createThumbnail returns early when that list
                // is empty.
                createThumbnail();
            }
        }.execute();

        return true;
    }

    /**
     * Called from loadPageData's background task after both lists are assigned: thumbnails first,
     * then article markers.
     */
    private void synchronizeScrapData() {
        synchronizeThumbnailList();
        synchronizeTopicList();
    }

    private void synchronizeTopicList() {
        // Markers are rebuilt from scratch: cleared, then one per article with a negative
        // totalCount, placed on its page by pageNo.
        if (mArticleList == null || mArticleList.size() < 1) {
            return;
        }

        int viewerType;
        SurfaceView surfaceView;
        if (mGLView != null) {
            viewerType = 1;
            surfaceView = mGLView;
        } else {
            viewerType = 0;
            surfaceView = mSFView;
        }
        if (surfaceView == null) {
            return;
        }

        if (viewerType != 0) {
            ((RenderView) surfaceView).clearMarkerData();
        } else {
            ((PaperView) surfaceView).clearMarkerData();
        }

        for (ArticleInfo articleInfo : mArticleList) {
            if (articleInfo.totalCount < 0) {
                if (viewerType != 0) {
                    RenderView.MarkerData marker = ((RenderView) surfaceView).addArticleData();
                    marker.pageKey = articleInfo.pageNo;
                    marker.setPositions(articleInfo.poly);
                    // tag holds cno; the click handlers compare it with each article's cno to find
                    // the tapped article.
                    marker.tag = articleInfo.cno;
                    marker.setNormalColor(mNormColor);
                } else {
                    PaperView.MarkerData marker = ((PaperView) surfaceView).addArticleData();
                    marker.pageKey = articleInfo.pageNo;
                    marker.setPositions(articleInfo.poly);
                    marker.tag = articleInfo.cno;
                    marker.setNormalColor(mNormColor);
                }
            }
        }
    }

    private void synchronizeThumbnailList() {
        // An empty page list leaves any previous thumbnails in place.
        if (mPageList == null || mPageList.size() < 1) {
            return;
        }
        if (mThumbList != null) {
            mThumbList.clear();
        } else {
            mThumbList = new ArrayList<>();
        }

        // pageIndex counts only pages with a negative totalCount, so it is the position among
        // included pages.
        int pageIndex = 0;
        int thumbWidth = (int) getResources().getDimension(R.dimen.thumbnail_width);
        boolean isShowCategory = getResources().getBoolean(R.bool.show_category);
        for (ArticleInfo pageInfo : mPageList) {
            if (pageInfo.totalCount < 0) {
                ThumbInfo thumbInfo = new ThumbInfo();
                thumbInfo.pageIndex = pageIndex++;
                thumbInfo.pageNo = pageInfo.pageNo;
                thumbInfo.pageName = pageInfo.pageName;
                if (isShowCategory) {
                    thumbInfo.category = pageInfo.nctName;
                } else {
                    thumbInfo.category = "";
                }
                thumbInfo.nct = pageInfo.nct;

                // Pages without an image path or name are logged and left out of the grid,
                // although pageIndex has already advanced past them.
                if (pageInfo.imagePath == null || pageInfo.imageName == null) {
                    Log.w(TAG, "No image path");
                } else {
                    File externalCacheDir = getExternalCacheDir();
                    if (externalCacheDir == null || !externalCacheDir.exists()) {
                        return;
                    }

                    // "/UserScrap" is 10 characters, so the length check needs something after it;
                    // such paths use the full image at its own name, while other pages use a
                    // width-scaled CDN image cached with a thumb_ prefix, e.g. "/x/" +
                    // "thumb_p1.jpg".
                    if (pageInfo.imagePath.length() > 10 && pageInfo.imagePath.startsWith("/UserScrap")) {
                        thumbInfo.path = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + pageInfo.imageName;
                        thumbInfo.url = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName);
                    } else {
                        thumbInfo.path = externalCacheDir.getAbsolutePath() + pageInfo.imagePath + "thumb_" + pageInfo.imageName;
                        thumbInfo.url = NetworkConnection.cdn(pageInfo.imagePath, pageInfo.imageName, thumbWidth);
                    }
                    this.mThumbList.add(thumbInfo);
                }
            }
        }
    }

    /**
     * 썸네일을 생성한다
     */
    private void createThumbnail() {
        // The close listener is set on every call, before the empty-list return below.
        Button closeButton = (Button) findViewById(R.id.image_viewer_thumb_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleThumbnail();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.image_viewer_thumb_title);
        titleText.setText(GlobalVariables.dateForm(getBaseContext(), mPublishDate));

        boolean isOnly20Pan = false; // 20판
        try {
            // True when the media code from index 5 on is exactly "99"; a five-character code
            // gives an empty string and a shorter one throws and is caught, both leaving false.
            isOnly20Pan = mGcc != null && mGcc.substring(5).equals("99");
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }

        int thumbWidth = (int) getResources().getDimension(R.dimen.thumbnail_width);
        int thumbHeight = (int) getResources().getDimension(R.dimen.thumbnail_height);

        if (mThumbList == null || mThumbList.size() <= 0) {
            return;
        }

        // The gallery view comes from the layout but is only assigned here, so mThumbView stays
        // null until a non-empty list arrives; callers check for null.
        mThumbView = (GalleryView) findViewById(R.id.image_viewer_thumb_grid);

        mThumbView.setCoverImageSize(thumbWidth, thumbHeight);
        mThumbView.showIconText(CompatibleUtils.getColor(getBaseContext(), R.color.theme_color));
        mThumbView.showInnerText(isOnly20Pan);

        mThumbView.setOnGalleryListener(new GalleryView.OnGalleryListener() {
            @Override
            public void onItemClicked(float x, float y, int page, GalleryView.ThumbData data) {
                if (mGLView != null) {
                    mGLView.setCurrentPage(page, true);
                } else if (mSFView != null) {
                    mSFView.setCurrentPage(page, true);
                }
            }
        });

        // Cleared and refilled so repeated calls after a reload or removal do not duplicate
        // entries.
        mThumbView.clear();
        for (ThumbInfo thumbInfo : mThumbList) {
            GalleryView.ThumbData data = mThumbView.obtain();
            data.imageUrl = thumbInfo.url;
            data.imagePath = thumbInfo.path;
            data.iconText = thumbInfo.pageName;
            data.innerText = thumbInfo.category;
            // Pages whose nct contains the twenty_pan string get the alternate theme color.
            if (thumbInfo.nct != null && thumbInfo.nct.contains(getString(R.string.twenty_pan))) {
                data.iconTextColor = CompatibleUtils.getColor(getBaseContext(), R.color.theme_color_20pan);
            } else {
                data.iconTextColor = CompatibleUtils.getColor(getBaseContext(), R.color.theme_color);
            }
        }

        mThumbView.updateImages();
    }

    private void closeOverlay() {
        if (isShowThumb) {
            toggleThumbnail();
        }
        if (isShowMoreMenu) {
            hideMoreMenu();
        }
    }

    /**
     * 썸네일 뷰를 보여줄지 기본 상태로 되돌릴지 스위칭한다
     */
    private void toggleThumbnail() {
        // Flipped first; the visibility below follows the new value.
        isShowThumb ^= true; // XOR, invert boolean
        RelativeLayout thumbLayer = (RelativeLayout) findViewById(R.id.image_viewer_thumb_layer);
        if (isShowThumb) {
            // Opening the grid hides the more menu.
            hideMoreMenu();
            thumbLayer.setVisibility(View.VISIBLE);
            if (mThumbView != null) {
                mThumbView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mThumbView != null) {
                mThumbView.setVisibility(View.GONE);
            }
            thumbLayer.setVisibility(View.GONE);
        }
    }

    /**
     * 스크랩을 하기 위한 잘라내기 모드로 전환
     */
    private void setEditMode(boolean editMode) {
        // Entering edit mode needs the main page image loaded, and the check toasts if it is not;
        // leaving is always allowed.
        if (editMode && !isMainPageLoaded()) {
            return;
        }

        isShowEditor = editMode;

        if (mGLView != null) {
            mGLView.setCropMode(isShowEditor, false);
            // Scroll adjustment is off while cropping and back on afterwards.
            mGLView.setScrollAdjustment(!isShowEditor);
        } else if (mSFView != null) {
            mSFView.setCropMode(isShowEditor, false);
            mSFView.setScrollAdjustment(!isShowEditor);
        }

        LinearLayout normalLayer = (LinearLayout) findViewById(R.id.image_viewer_normal_control);
        LinearLayout editLayer = (LinearLayout) findViewById(R.id.image_viewer_crop_control);

        closeOverlay();

        if (isShowEditor) {
            editLayer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the normal bar's space in the layout while the crop bar is shown.
            normalLayer.setVisibility(View.INVISIBLE);
        } else {
            normalLayer.setVisibility(View.VISIBLE);
            editLayer.setVisibility(View.GONE);
        }
    }

    /**
     * 잘라내어서 별도의 이미지 파일로 임시 저장한다
     */
    private void createCropImage(final boolean forShare, final boolean fromCrop) {
        // Same loaded-page precondition as setEditMode.
        if (!isMainPageLoaded()) {
            return;
        }

        GlobalVariables.createProgressView(this, R.string.crop_page_progress);

        new PriorityAsyncTask<Boolean, Void, Boolean>() {
            // Copies of the arguments, set from params in doInBackground and read in
            // onPostExecute.
            boolean forShare = false;
            boolean fromCrop = false;

            @Override
            protected Boolean doInBackground(Boolean... params) {
                forShare = params[0];
                fromCrop = params[1];

                int viewerType;
                SurfaceView surfaceView;
                if (mGLView != null) {
                    viewerType = 1;
                    surfaceView = mGLView;
                } else {
                    viewerType = 0;
                    surfaceView = mSFView;
                }

                if (surfaceView == null) {
                    return null;
                }

                if (mPageList == null) {
                    return null;
                }

                if (viewerType != 0) {
                    // The clone keeps the page list entry unchanged when mCropData's image fields
                    // are overwritten below.
                    mCropData = mPageList.get(((RenderView) surfaceView).getCurrentPage()).clone();
                } else {
                    mCropData = mPageList.get(((PaperView) surfaceView).getCurrentPage()).clone();
                }

                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir == null || !externalCacheDir.exists()) {
                    return null;
                }

                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(externalCacheDir.getAbsolutePath());
                pathBuilder.append("/");
                pathBuilder.append("temp");
                pathBuilder.append("/");
                // Creates the cache dir's temp folder before the file name is appended.
                IOUtils.getDirectory(pathBuilder.toString());

                // The file name is the account gcode, an underscore, the current millis in
                // lowercase hex and .jpg; e.g. millis 255 would give "_ff.jpg".
                pathBuilder.append(GlobalVariables.account().gcode);
                pathBuilder.append(String.format(Locale.getDefault(), "_%x", System.currentTimeMillis()));
                pathBuilder.append(".jpg");

                // Subject is the media name, then " [category page]" when either part is known,
                // then a space and the date; e.g. name "A", no category, page "B" plus the page
                // suffix and a date gives "A [B<suffix>] <date>".
                StringBuilder subjectBuilder = new StringBuilder();

                if (mMediaName != null) {
                    subjectBuilder.append(mMediaName);
                }

                String category = null;
                if (getResources().getBoolean(R.bool.show_category)) {
                    if (mCropData.nctName != null) {
                        category = mCropData.nctName;
                    }
                }
                String page = null;
                if (mCropData.pageName != null) {
                    page = mCropData.pageName + getString(R.string.page_post);
                }

                if (category != null || page != null) {
                    subjectBuilder.append(" [");
                    if (category != null) {
                        subjectBuilder.append(category);
                    }
                    if (category != null && page != null) {
                        subjectBuilder.append(" ");
                    }
                    if (page != null) {
                        subjectBuilder.append(page);
                    }
                    subjectBuilder.append("]");
                }

                if (mCropData.publishDate > 0) {
                    subjectBuilder.append(" ");
                    subjectBuilder.append(ConvertUtils.millisToDateString(mCropData.publishDate, ConvertUtils.FORMAT_DATE));
                }

                String subject = subjectBuilder.toString();
                // Footer text built from share_from_contents with app_hint filled in;
                // shareCropData builds the same text for the share extras.
                String shared = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));

                String destination = pathBuilder.toString();

                int destWidth = 0;
                int destHeight = 0;
                // fromCrop takes the cropped bitmap from the view; otherwise the whole main page
                // file is used.
                if (fromCrop) {
                    Bitmap cropBmp;
                    if (viewerType != 0) {
                        cropBmp = ((RenderView) surfaceView).getCropImage(true);
                    } else {
                        cropBmp = ((PaperView) surfaceView).getCropImage(true);
                    }
                    if (cropBmp == null || cropBmp.isRecycled()) {
                        return false;
                    }

                    // For sharing, header and footer text are drawn onto a new bitmap and the
                    // plain crop is recycled.
                    if (forShare) {
                        Bitmap processedBitmap = MediaUtils.addHeaderAndTailTextToImage(cropBmp, subject, shared, 32);
                        cropBmp.recycle();
                        cropBmp = processedBitmap;
                    }

                    if (cropBmp == null || cropBmp.isRecycled()) {
                        return false;
                    }

                    // Saved as JPEG at quality 80; width and height are read before the bitmap is
                    // recycled.
                    if (!MediaUtils.saveBitmapToFile(cropBmp, destination, Bitmap.CompressFormat.JPEG, 80)) {
                        return false;
                    }
                    destWidth = cropBmp.getWidth();
                    destHeight = cropBmp.getHeight();
                    cropBmp.recycle();
                } else {
                    String originPath;
                    if (viewerType != 0) {
                        originPath = ((RenderView) surfaceView).getMainPageImagePath();
                    } else {
                        originPath = ((PaperView) surfaceView).getMainPageImagePath();
                    }
                    if (originPath == null) {
                        return false;
                    }

                    if (forShare) {
                        // Whole-page share builds the texted image from the page file; whole-page
                        // scrap copies the file unchanged.
                        if (!MediaUtils.createShareImage(originPath, destination, subject, shared, 32, 80)) {
                            return false;
                        }
                    } else {
                        IOUtils.fileCopy(originPath, destination);
                    }

                    // Width and height are read from the original page file's header.
                    BitmapFactory.Options opt = MediaUtils.getImageOption(originPath);
                    if (opt == null) {
                        return false;
                    }
                    destWidth = opt.outWidth;
                    destHeight = opt.outHeight;
                }

                // mCropData now describes the temp JPEG; a null imageName marks imagePath as a
                // full local path, the same convention initData uses.
                mCropData.sctName = mMediaName;
                mCropData.imageWidth = destWidth;
                mCropData.imageHeight = destHeight;
                mCropData.imagePath = destination;
                mCropData.imageName = null;
                if (viewerType != 0) {
                    // The crop polygon is stored even for whole-page actions; scrapFromCropImage
                    // substitutes a full-image rectangle when it is empty.
                    mCropData.poly = ((RenderView) surfaceView).getCropPoly();
                } else {
                    mCropData.poly = ((PaperView) surfaceView).getCropPoly();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (isDestroyed) {
                    return;
                }

                GlobalVariables.removeProgressView();

                // Both null (no view, no page list or no cache) and false show the error toast.
                if (result != null && result) {
                    if (forShare) {
                        shareCropData();
                    } else {
                        scrapCropData(fromCrop);
                    }
                } else {
                    CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_LONG);
                }
            }
        }.execute(forShare, fromCrop);
    }

    /**
     * 잘라내어서 별도의 이미지 파일로 임시 저장한 정보를 공유한다
     */
    private void shareCropData() {
        // The crop data is also stored globally, with the global list cleared.
        GlobalVariables.tempArticle = mCropData;
        GlobalVariables.tempArticleList = null;

        Uri uri = null;
        // Below Android N a file URI is used; from N on a FileProvider content URI is needed
        // because exposing file URIs to other apps throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(mCropData.imagePath));
        } else {
            uri = FileProvider.getUriForFile(this, "com.calvovo.dss.etnews.provider", new File(mCropData.imagePath));
        }

        String shared = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mCropData.subject == null ? "" : mCropData.subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shared);
        // sms_body carries the same text for messaging apps that read that extra instead of
        // EXTRA_TEXT.
        sendIntent.putExtra("sms_body", shared);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra("com.calvovo.common.intent.saveFolderPath", getString(R.string.save_path));
        // Goes through the overridden startActivityForResult, so touch stays blocked until the
        // viewer resumes; RESULT_OK then leaves edit mode in onActivityResult.
        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.share)), REQUEST_SHARE_ARTICLE);
    }

    private void scrapCropData(boolean fromCrop) {
        // The default subject is media name, page name and page suffix, followed by the crop or
        // all text in parentheses.
        int pageIndex = (mGLView != null) ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
        ArticleInfo pageInfo = mPageList.get(pageIndex);

        String defaultText = mMediaName + " " + pageInfo.pageName + getString(R.string.page_post);
        if (fromCrop) {
            defaultText += " (" + getString(R.string.crop) + ")";
        } else {
            defaultText += " (" + getString(R.string.all) + ")";
        }

        // @formatter:off
        new CustomDialog(this).setTitle(R.string.scrap_desc)
                .setInput(null, defaultText, null)
                .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        // If the field is left empty, the field's hint text is used instead.
                        String subject = dialog.getInputView().getText().toString();
                        if (subject.length() < 1) {
                            subject = dialog.getInputView().getHint().toString();
                        }
                        if (mCropData != null) {
                            mCropData.subject = subject;
                        }
                        // fromCrop is carried through the dialog tag set below.
                        scrapFromCropImage((Boolean) dialog.getTag());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setTag(fromCrop)
                .show();
        // @formatter:on
    }

    /**
     * 보여지는 페이지를 스크랩
     */
    private void scrapFromCropImage(final boolean fromCrop) {
        GlobalVariables.createProgressView(this, R.string.scrap_progress);

        new PriorityAsyncTask<Boolean, Void, ArrayList<ArticleInfo>>() {
            @Override
            @SuppressWarnings("unchecked")
            protected ArrayList<ArticleInfo> doInBackground(Boolean... params) {
                if (mCropData == null) {
                    return null;
                }

                // With no polygon, the full image rectangle is stored as x,y pairs from the
                // top-left going clockwise; e.g. 800x600 gives 0,0, 800,0, 800,600, 0,600.
                if (mCropData.poly == null || mCropData.poly.size() < 1) {
                    mCropData.poly = new ArrayList<>();
                    mCropData.poly.add(0);
                    mCropData.poly.add(0);
                    mCropData.poly.add(mCropData.imageWidth);
                    mCropData.poly.add(0);
                    mCropData.poly.add(mCropData.imageWidth);
                    mCropData.poly.add(mCropData.imageHeight);
                    mCropData.poly.add(0);
                    mCropData.poly.add(mCropData.imageHeight);
                }

                ArrayList<ArticleInfo> userScrap = new ArrayList<>();

                // free_version copies the file into the app's local files dir and records the
                // scrap in the local database; otherwise the data is sent to the server.
                if (getResources().getBoolean(R.bool.free_version)) {
                    File external = getExternalFilesDir("local");
                    if (external == null) {
                        return null;
                    }

                    String src = mCropData.imagePath;
                    String dst = external.getAbsolutePath() + File.separator + MediaUtils.getFileName(src);
                    IOUtils.fileCopy(src, dst);

                    DatabaseManager.scrapArticle(mCropData);

                    userScrap = DatabaseManager.getScrapList();
                } else {
                    // The image path and polygon are sent only for crops (params[0]); whole-page
                    // scraps send null for both.
                    WebAPI.sendScrapData(getBaseContext(), userScrap, true,
                                         mCropData.subject, mGcc, -1, mCropData.imageWidth, mCropData.imageHeight, mCropData.pageNo,
                                         GlobalVariables.account().scrapFolderNo, GlobalVariables.account().scrapFolderType,
                                         params[0] ? mCropData.imagePath : null,
                                         params[0] ? (ArrayList<Integer>) mCropData.poly : null, mKeyword);
                }

                return userScrap;
            }

            @Override
            protected void onPostExecute(ArrayList<ArticleInfo> info) {
                if (isDestroyed) {
                    return;
                }

                GlobalVariables.removeProgressView();
                // Success means a non-empty scrap list came back; null or an empty list counts as
                // failure.
                if (info != null && info.size() > 0) {
                    CommonUtils.centerToast(getBaseContext(), R.string.scrap_success, Toast.LENGTH_SHORT);
                    setEditMode(false);
                } else {
                    CommonUtils.centerToast(getBaseContext(), R.string.scrap_failed, Toast.LENGTH_SHORT);
                }
            }
        }.execute(fromCrop);
    }

    /**
     * 선택일자에 기사 없음 알림 다이얼로그
     */
    private void showNoArticleDialog() {
        String publishDate = ConvertUtils.millisToDateString(mPublishDate, ConvertUtils.FORMAT_DATE);
        // The date text becomes today or yesterday when it matches; yesterday is the current time
        // minus 86,400,000 ms, formatted the same way.
        if (ConvertUtils.millisToDateString(System.currentTimeMillis(), ConvertUtils.FORMAT_DATE).equals(publishDate)) {
            publishDate = getString(R.string.today);
        } else if (ConvertUtils.millisToDateString(System.currentTimeMillis() - 1000 * 60 * 60 * 24, ConvertUtils.FORMAT_DATE).equals(publishDate)) {
            publishDate = getString(R.string.yesterday);
        }

        // @formatter:off
        new CustomDialog(this).setTitle(R.string.alert)
            .setMessage(String.format(Locale.getDefault(), getString(R.string.no_article_yet), publishDate))
            .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                }
            })
            .setCancelable(true)
            .show();
        // @formatter:on
    }

    /**
     * Shown when no pages arrived and the server sent no data; unlike the no-article dialog, OK
     * also closes the viewer.
     */
    private void showNetworkErrorArticleDialog() {
        // @formatter:off
        new CustomDialog(this).setTitle(R.string.alert)
                .setMessage(getString(R.string.network_error_occur))
                .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
        // @formatter:on
    }

    /**
     * 주요 버튼들 활성화/비활성화 설정
     */
    private void buttonEnabled(boolean enabled) {
        ImageButton searchBtn = (ImageButton) findViewById(R.id.image_viewer_control_search);
        ImageButton scrapBtn = (ImageButton) findViewById(R.id.image_viewer_control_scrap);
        ImageButton thumbnailBtn = (ImageButton) findViewById(R.id.image_viewer_control_thumbnail);
        ImageButton cropBtn = (ImageButton) findViewById(R.id.image_viewer_control_crop);

        // The calendar, back and more buttons stay enabled so another date can still be picked
        // after an empty load.
        searchBtn.setEnabled(enabled);
        scrapBtn.setEnabled(enabled);
        thumbnailBtn.setEnabled(enabled);
        cropBtn.setEnabled(enabled);
    }

    /**
     * 키워드 하이라이트 처리
     */
    private void showKeywordHighlight(ArticleInfo pageInfo) {
        // Pages without a keyword return at once.
        if (pageInfo == null || pageInfo.keyword == null || pageInfo.keyword.length() < 1) {
            return;
        }
        new PriorityAsyncTask<ArticleInfo, Void, Void>(10) {
            @Override
            protected Void doInBackground(ArticleInfo... params) {
                ArticleInfo pageInfo = params[0];
                if (pageInfo == null) {
                    return null;
                }

                if (mGLView != null) {
                    RenderView renderView = mGLView;
                    // Markers are cleared before parsing, so on a keyword page the article markers
                    // from synchronizeTopicList are removed.
                    renderView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), pageInfo.imagePath, pageInfo.imageName, pageInfo.keyword, pageInfo.pageNo, mHighlight, renderView);
                } else if (mSFView != null) {
                    PaperView paperView = mSFView;
                    paperView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), pageInfo.imagePath, pageInfo.imageName, pageInfo.keyword, pageInfo.pageNo, mHighlight, paperView);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isDestroyed) {
                    return;
                }

                if (mGLView != null) {
                    // Runs on the UI thread once the highlight data has been parsed into the view.
                    mGLView.setMarkerLifeTime(0);
                } else if (mSFView != null) {
                    mSFView.setMarkerLifeTime(0);
                }
            }
        }.execute(pageInfo);
    }

    private void updateDownloadingFlag() {
        // TODO 다운로드 중임을 나타내는 플래그 표시
    }

    /**
     * 다운로드의 진행 상태를 보여줍니다
     */
    private void updateDownloadPercentage() {
        ProgressBar indicator = (ProgressBar) findViewById(R.id.image_viewer_progress);
        // Without a download group the bar is hidden.
        if (mDownloadGroup == null) {
            indicator.setVisibility(View.GONE);
            return;
        }
        int totalCount = mDownloadGroup.getTotalCount();
        int restCount = mDownloadGroup.getDownloadCount();
        // current is the number of finished items; e.g. total 12 with 4 left shows 8 of 12, and
        // total 0 gives 0 >= 0 and hides the bar.
        int current = totalCount - restCount;
        if (current >= totalCount) {
            indicator.setVisibility(View.GONE); // 다운로드가 모두 완료되면 감춤
        } else {
            indicator.setMax(totalCount);
            indicator.setProgress(current);
            indicator.setVisibility(View.VISIBLE); // 다운로드가 하나도 완료 안되어도 보여줌
        }
    }

    private void initSFViewer() {
        mSFView = new PaperView(getBaseContext());
        mSFView.setBackgroundColor(0xFFE4E4E4);
        mSFView.setProgressResource(R.drawable.progress_64);
        mSFView.setNoImageResource(R.drawable.no_image);
        mSFView.setProgressTextResource(R.drawable.image_loading_text_120);
        mSFView.setCropLineColor(0xFF, 0x00, 0x83, 0xFF);
        mSFView.setScrollAdjustment(true);
        mSFView.setShowProgressText(true);
        // Page changes sync the thumbnail selection, load keyword highlights for the new page and
        // refresh the select button in scrap-select mode.
        mSFView.setOnPaperListener(new PaperView.OnPaperListener() {
            @Override
            public void onPageChanged(int curPage) {
                if (mThumbView != null) {
                    mThumbView.setCurrentPage(curPage, false);
                }
                // Guards against a view index past the end of mPageList.
                if (curPage < mPageList.size()) {
                    ArticleInfo pageInfo = mPageList.get(curPage);
                    showKeywordHighlight(pageInfo);
                }
                if (isSelectMode) {
                    changeScrapSelectButton();
                }
            }

            @Override
            public void onArticleClicked(float x, float y, @NonNull PaperView.MarkerData data) {
                // Markers without a tag open nothing.
                if (data.tag == null) {
                    return;
                }
                // Builds the article viewer's list from articles with a negative totalCount and a
                // cno of 0 or more, in mArticleList order, each given its page name and category
                // from the matching page; articleIndex is the position of the one whose cno equals
                // the tag, e.g. tag 7 among cnos 3, 7, 9 gives 1.
                int currentArticle = 0;
                GlobalVariables.tempArticle = null;
                GlobalVariables.tempArticleList = new ArrayList<>();
                Intent intent = new Intent(getBaseContext(), ArticleViewer.class);
                intent.putExtra("mediaName", mMediaName);
                intent.putExtra("mediaCode", mGcc);
                intent.putExtra("fromViewer", true);
                for (ArticleInfo articleInfo : mArticleList) {
                    if (articleInfo.totalCount >= 0 || articleInfo.cno <= -1) {
                        continue;
                    }
                    articleInfo.sctName = mMediaName;
                    for (ArticleInfo pageInfo : mPageList) {
                        if (articleInfo.pageNo == pageInfo.pageNo) {
                            articleInfo.pageName = pageInfo.pageName;
                            articleInfo.nctName = pageInfo.nctName;
                            break;
                        }
                    }
                    GlobalVariables.tempArticleList.add(articleInfo);
                    // Casting the Object tag to long unboxes a Long, so the tag has to hold a
                    // Long.
                    if (articleInfo.cno == (long) data.tag) {
                        intent.putExtra("articleIndex", currentArticle);
                    }
                    currentArticle++;
                }

                // Uses the guarded start, so repeated taps open only one article viewer.
                startActivityForResult(intent, REQUEST_ARTICLE_VIEW);
            }
        });
    }

    private void initGLViewer() {
        mGLView = new RenderView(getBaseContext());
        mGLView.setBackgroundColor(0xFFE4E4E4);
        mGLView.setProgressResource(R.drawable.progress_108);
        mGLView.setNoImageResource(R.drawable.no_image);
        mGLView.setProgressTextResource(R.drawable.image_loading_text_200);
        mGLView.setCropLineColor(0xFF, 0x00, 0x83, 0xFF);
        mGLView.setScrollAdjustment(true);
        mGLView.setShowProgressText(true);
        // Same listener logic as the PaperView, with one extra check on page changes.
        mGLView.setOnRenderViewListener(new RenderView.OnRenderViewListener(this) {
            @Override
            public void onPageChanged(int curPage) {
                if (mThumbView != null) {
                    mThumbView.setCurrentPage(curPage, false);
                }
                // Highlight and select-button updates run only when the reported page equals the
                // view's current page.
                if (curPage == mGLView.getCurrentPage()) {
                    if (curPage < mPageList.size()) {
                        ArticleInfo pageInfo = mPageList.get(curPage);
                        showKeywordHighlight(pageInfo);
                    }
                    if (isSelectMode) {
                        changeScrapSelectButton();
                    }
                }
            }

            @Override
            public void onArticleClicked(float x, float y, @NonNull RenderView.MarkerData data) {
                if (data.tag == null) {
                    return;
                }
                int currentArticle = 0;
                GlobalVariables.tempArticle = null;
                GlobalVariables.tempArticleList = new ArrayList<>();
                Intent intent = new Intent(getBaseContext(), ArticleViewer.class);
                intent.putExtra("mediaName", mMediaName);
                intent.putExtra("mediaCode", mGcc);
                intent.putExtra("fromViewer", true);
                for (ArticleInfo articleInfo : mArticleList) {
                    if (articleInfo.totalCount >= 0 || articleInfo.cno <= -1) {
                        continue;
                    }
                    articleInfo.sctName = mMediaName;
                    for (ArticleInfo pageInfo : mPageList) {
                        if (articleInfo.pageNo == pageInfo.pageNo) {
                            articleInfo.pageName = pageInfo.pageName;
                            articleInfo.nctName = pageInfo.nctName;
                            break;
                        }
                    }
                    GlobalVariables.tempArticleList.add(articleInfo);
                    if (articleInfo.cno == (long) data.tag) {
                        intent.putExtra("articleIndex", currentArticle);
                    }
                    currentArticle++;
                }

                startActivityForResult(intent, REQUEST_ARTICLE_VIEW);
            }
        });
    }

    private void startNetworkDelayedTimer() {
        // Stopping first keeps at most one pending check in the queue.
        stopNetworkDelayedTimer();

        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(NETWORK_DELAYED, NETWORK_DELAYED_TIME);
        }
    }

    private void stopNetworkDelayedTimer() {
        if (mHandler != null) {
            mHandler.removeMessages(NETWORK_DELAYED);
        }
    }

    /**
     * Warns each minute while the main page is missing and stops only when every download is done
     * and the main page has loaded; otherwise, including when there is no download group, it
     * reschedules itself.
     */
    private void checkNetworkDelayedState() {
        if (isDestroyed) {
            return;
        }

        boolean isLoadedMainPage = false;
        if (mGLView != null) {
            isLoadedMainPage = mGLView.isMainPageLoaded();
        } else if (mSFView != null) {
            isLoadedMainPage = mSFView.isMainPageLoaded();
        }

        if (!isLoadedMainPage) {
            CommonUtils.centerToast(getBaseContext(), R.string.network_delayed, Toast.LENGTH_LONG);
        }

        if (mDownloadGroup != null) {
            int totalCount = mDownloadGroup.getTotalCount();
            int restCount = mDownloadGroup.getDownloadCount();
            int current = totalCount - restCount;
            // E.g. total 10 with 0 left and the page loaded stops the timer; total 10 with 2 left
            // keeps it running.
            if (current >= totalCount && isLoadedMainPage) {
                stopNetworkDelayedTimer();
                return;
            }
        }

        startNetworkDelayedTimer();
    }

    /**
     * Shared precondition of edit mode and cropping; it toasts the loading message when returning
     * false, and also returns false when neither view exists.
     */
    private boolean isMainPageLoaded() {
        boolean isLoadedMainPage = false;
        if (mGLView != null) {
            isLoadedMainPage = mGLView.isMainPageLoaded();
        } else if (mSFView != null) {
            isLoadedMainPage = mSFView.isMainPageLoaded();
        }
        if (!isLoadedMainPage) {
            CommonUtils.centerToast(getBaseContext(), R.string.load_image_progress, Toast.LENGTH_SHORT);
        }

        return isLoadedMainPage;
    }

    /**
     * Holder for one thumbnail: position among included pages, page key, labels, and the image URL
     * and cache path.
     */
    static class ThumbInfo {
        int pageIndex;
        int pageNo;
        String category;
        String pageName;
        String url;
        String path;
        String nct;
    }
}
