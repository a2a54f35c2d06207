/*
 * Holds process-wide app state in a singleton created lazily by get: the logged-in account, media
 * list, update and notice info, the messaging token and an optional test API table. Static
 * constants, temporary article caches and helpers share this state. login replaces the account and
 * media list, fills them through WebAPI and maps the outcome to one of the LOGIN_ codes, and clear
 * resets that state and deletes old cache files in the background. createProgressView and
 * removeProgressView share one blocking overlay through mProgressView and mProgressThread.
 * updateVersion needs updateInfo set beforehand and shows that overlay while it downloads and
 * launches an APK.
 */
package com.calvovo.dss.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.dss.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GlobalVariables
{
    static final String TAG = "BF_Global";
    
    // Intent extras
    public static final String INTENT_ARTICLE_INDEX_INT = "articleIndex";
    public static final String INTENT_DATE_STR = "date";
    public static final String INTENT_GCC_STR = "gcc";
    
    public static final String BUNDLE_SEARCH_KEYWORD_STR = "searchKeyword";
    
    // Shared preference names
    public static final String PREF_ARTICLE_VIEW_FONT_SIZE_INT = "fontSize";
    public static final String PREF_FAV_NEWS_SPINNER_POS_INT = "favNewsSpinnerPos";
    public static final String PREF_USE_IGNORE_PUSH_TIME_BOOL = "useIgnorePush";
    public static final String PREF_IGNORE_PUSH_START_TIME_INT = "ignoreStart";
    public static final String PREF_IGNORE_PUSH_END_TIME_INT = "ignoreEnd";
    
    public static final String PREF_REFRESH_INTERVAL_INT = "refreshInterval";
    /**
     * The stored key string differs in spelling from the constant name; the string is what is
     * persisted, so changing it would orphan values already saved.
     */
    public static final String PREF_CHECKED_VERSION_INT = "lastestVersion";
    public static final String PREF_SHOW_HELP_BOBBLE_BOOL = "showHelpBobble";
    public static final String PREF_READ_NOTICE_LIST_STR_ARR = "readNoticeList";
    public static final String PREF_NO_MORE_POPUP_LONG = "noMorePopup";
    public static final String PREF_SEARCH_OPERATOR_INT = "searchOperator";
    public static final String PREF_PERMISSION_REQUESTED_BOOL = "premissionRequested";
    
    // Login related
    public static final int LOGIN_SUCCEED = 0x02003100;
    public static final int LOGIN_FAILURE = 0x0200310F;
    public static final int LOGIN_NETWORK_ERROR = 0x0200310E;
    public static final int LOGIN_NETWORK_DISCONNECTED = 0x0200310D;
    public static final int LOGIN_SECESSION_ID = 0x0200310A;
    
    // Article list
    public static final int LIST_ITEMS_PER_PAGE = 30;
    public static final long BACK_KEY_TIMEOUT = 2000;
    
    // Article view
    public static final int FLING_THRESHOLD = 1000;
    public static final int FLING_ADJUSTMENT = 2;
    
    // Flag variables
    public static boolean isMoveToMain = false;
    
    // Accessors for application variables
    public static LoginInfo account()
    {
        // Creates the singleton on first use; the returned field stays null until code such as
        // login sets it, and clear sets account back to null.
        return get().account;
    }

    public static VersionInfo updateInfo()
    {
        return get().updateInfo;
    }

    public static NoticeInfo noticeInfo()
    {
        return get().noticeInfo;
    }

    public static ArrayList<MediaInfo> mediaList()
    {
        return get().mediaList;
    }

    public static Map<String, String> testApiList()
    {
        return get().testApiList;
    }

    /**
     * Set once in the constructor from DebugUtils.checkExternalSetting.
     */
    public boolean isSkipDevice = false;
    
    // Application variables
    public LoginInfo account = null;
    public VersionInfo updateInfo = null;
    public NoticeInfo noticeInfo = null;
    public RCNEWSNotiInfo rc_news_noticeInfo = null;
    public ArrayList<MediaInfo> mediaList = null;
    /**
     * Null unless the test API file exists and its first line matches the key; see parseTestApi.
     */
    public Map<String, String> testApiList = null;

    /**
     * Null until set, for example by FcmInstanceIdService.onTokenRefresh.
     */
    public String gcmToken = null;

    public static boolean isLogoutMode = false;
    
    // Singleton accessor
    static GlobalVariables mSingleton = null;
    /**
     * Created on the first call and reused afterwards, so the constructor's setting and file
     * checks run once per process.
     */
    public static GlobalVariables get()
    {
        if (mSingleton == null)
            mSingleton = new GlobalVariables();
        
        return mSingleton;
    }
    //////////////////////////////////////////////
    
    GlobalVariables()
    {
        mProgressView = null;

        isSkipDevice = DebugUtils.checkExternalSetting("skip.device");
        // Read only here, so a test API file added or changed later takes effect only in a new
        // process.
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "api.test.txt";
        File testFile = new File(strPath);
        if (testFile.exists())
        {
            // The file's first line must equal "dss" exactly for any entries to load.
            parseTestApi(testFile, "dss");
        }
    }

    // Clear cached data
    public static void clear(File cahceDir)
    {
        // Reset variables
        GlobalVariables.get().mProgressView = null;
        GlobalVariables.get().mProgressThread = null;
        
        // testApiList is built only in the constructor and the singleton is never recreated, so
        // once cleared here it stays null for the rest of the process.
        if (GlobalVariables.get().testApiList != null)
        {
            GlobalVariables.get().testApiList.clear();
            GlobalVariables.get().testApiList = null;
        }
        
        GlobalVariables.get().account = null;
        
        // The static temporary caches are dropped too; tempNotice is left as it is.
        GlobalVariables.tempArticle = null;
        GlobalVariables.tempArticleList = null;
        GlobalVariables.tempCategory = null;

        // Deletion runs in an AsyncTask, so clear returns before any file is removed; with a null
        // directory no task starts.
        if (cahceDir != null)
            new DeleteCacheTask().execute(cahceDir.getAbsolutePath());
    }
    
    public static class DeleteCacheTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground( String... path)
        {
            // In debug mode the task cancels itself and cached files are kept; a cancelled
            // AsyncTask calls onCancelled instead of onPostExecute, so "Cache removed" is not
            // logged.
            if (DebugUtils.isDebugMode)
            {
                cancel(true);
                return null;
            }
            
            // Only the first path is used; a null path skips deletion.
            if (path[0] != null)
            {
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int
                // before being subtracted from the long current time; the resulting cutoff is
                // handed to IOUtils.deleteOldFiles.
                long cutoffTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
                IOUtils.deleteOldFiles(path[0], cutoffTime);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.i(TAG, "Cache removed");
        }
    }
    
    private void parseTestApi(File testFile, String key)
    {
        // Reset first so the list is null whenever the header check below fails.
        testApiList = null;
        try
        {
            FileInputStream fis = new FileInputStream(testFile);
            // The file is read as EUC-KR text.
            InputStreamReader isr = new InputStreamReader(fis, "euc-kr");
            BufferedReader reader = new BufferedReader(isr);
            
            String line = reader.readLine();
            // The first line is a header that must equal key exactly; with no match or an empty
            // file, testApiList stays null and nothing more is read.
            if (line != null && line.equals(key))
            {
                // Now, key is confirmed
                testApiList = new HashMap<>();                
                Log.e(TAG, "Test API detected");
            }

            // Invalid test API URL file
            if (testApiList == null)
            {
                reader.close();
                fis.close();
                return;
            }
            
            while ((line = reader.readLine()) != null)
            {
                String[] parts = line.trim().split("=");
                if (parts.length > 1)
                {
                    String name = parts[0];
                    StringBuilder value = new StringBuilder();
                    for (int i = 1; i < parts.length; i++)
                    {
                        if (value.length() > 0)
                            value.append("=");
                        value.append(parts[i]);
                    }
                    Log.v(TAG, "Test API added: [" + name + "] " + value.toString());
                    // A repeated name overwrites the earlier value.
                    testApiList.put(name, value.toString());
                }
            }
            
            reader.close();
            fis.close();
        }
        catch (IOException e)
        {
            // On a read error the stack trace is printed and testApiList keeps any entries added
            // before the failure, or null if the header was never read.
            e.printStackTrace();
        }
    }
    
    /**
     * Declares NetworkOnMainThreadException, so callers must run it off the main thread.
     */
    public static int login(Context context, String id, String password) throws NetworkOnMainThreadException
    {
        get().account = new LoginInfo();
        get().mediaList = new ArrayList<>();

        // account and mediaList are replaced before the request, so earlier values are lost even
        // when this login fails; WebAPI.login receives both objects along with the credentials and
        // the unique ID.
        String uniqueId = CommonUtils.getUniqueId();
        WebAPI.login(context, get().account, get().mediaList, id, password, uniqueId);
        
        // Login failed
        if (get().account == null)
            return LOGIN_FAILURE;

        // Login failed 2
        if (get().account.errorCode == 403)
            return LOGIN_FAILURE;
        
        // 403 and 413 are tested before the general check below so each gets its own code;
        // errorCode stays -1 if never set, which passes. Example: 500 gives LOGIN_NETWORK_ERROR,
        // and 200 with a null gcode gives it too.
        if (get().account.errorCode == 413)
            return LOGIN_SECESSION_ID;

        // Error code or missing gcode
        if (get().account.errorCode >= 400 || get().account.gcode == null)
            return LOGIN_NETWORK_ERROR;

        if (DebugUtils.isDebugMode)
            Log.i(TAG, "Login: " + get().account.gcode + " (" + get().account.scrapFolderNo + ") ");
        // Reached only after every failure check has passed.
        WebAPI.userLog(context, 1);

        // Save device ID
        SharedPreferences pref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // The unique ID is saved only on success, under key "deviceUniqueId" in the private
        // "settings" preferences.
        pref.edit().putString("deviceUniqueId", uniqueId).apply();

        return LOGIN_SUCCEED;
    }

    /////////////////////////////////////////////////
    // Custom progress indicator
    RelativeLayout mProgressView = null;
    /**
     * The overlay and the thread that created it; both are null whenever no overlay is shown.
     */
    Thread mProgressThread = null;

    public static void createProgressView(Activity from, int message)
    {
        createProgressView(from, from.getString(message));
    }
    
    public static void createProgressView(Activity from, String message)
    {
        // Only one overlay exists at a time; a second call while one is shown does nothing and
        // does not change its message.
        if (get().mProgressView == null)
        {
            get().mProgressView = (RelativeLayout) View.inflate(from, R.layout.progresslayout, null);
            
            // Show custom progress message
            if (message != null && message.length() > 0)
            {
                TextView title = (TextView) get().mProgressView.findViewById(R.id.progress_text);
                // The text view is shown only for a non-empty message; otherwise the layout's own
                // setting for it is kept.
                title.setText(message);
                title.setVisibility(View.VISIBLE);
            }
            
            // Added over the activity's content at full width and height so it covers the whole
            // screen.
            from.addContentView(get().mProgressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            get().mProgressView.bringToFront();
            get().mProgressView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Consumes every touch so the views under the overlay cannot be used while it
                    // is shown.
                    return true;
                }
            });
            
            get().mProgressThread = Thread.currentThread();
        }
    }

    public static void removeProgressView()
    {
        // The view is removed directly only on the thread that created it; from any other thread
        // the removal is posted to the main looper, and with nothing shown the call does nothing.
        if (get().mProgressView != null && get().mProgressThread == Thread.currentThread())
        {
            get().mProgressView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) get().mProgressView.getParent();
            if (parent != null)
                parent.removeView(get().mProgressView);
            get().mProgressView = null;
            get().mProgressThread = null;
        }
        else if (get().mProgressThread != null)
        {
            // The posted handler calls removeProgressView again on the main thread and then clears
            // both fields regardless, so any later call finds nothing left to remove.
            new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    removeProgressView();
                    get().mProgressView = null;
                    get().mProgressThread = null;
                }
            }.sendEmptyMessage(0);
        }
    }

    public static boolean isProcessExist()
    {
        // True from createProgressView until removeProgressView has cleared the overlay.
        return get().mProgressView != null;
    }
    
    // Just apply memory cache for temp data
    public static ArticleInfo tempArticle = null;
    public static ArrayList<ArticleInfo> tempArticleList = null;
    public static MediaInfo tempCategory = null;
    public static NoticeInfo tempNotice = null;
    
    public static String dateForm(Context context, long date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        
        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so March gives 2 and is shown as 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an index
        // from 0 to 6; R.array.day_of_week must hold seven names starting with Sunday.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        
        String days[] = context.getResources().getStringArray(R.array.day_of_week);
        
        // The format string receives year, month, day and the day name as arguments, in that
        // order.
        return String.format(Locale.getDefault(), context.getString(R.string.date_form), year, month, day, days[dayOfWeek]);
    }

    public static String dateFormSimple(Context context, long date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Same as dateForm without the day name: year, month and day are the only arguments.
        return String.format(Locale.getDefault(), context.getString(R.string.date_form_simple), year, month, day);
    }
    
    public static class ArticleInfo implements Serializable
    {
        /**
         * Fixed so that serialized instances stay readable after compatible field changes; tag
         * must be null or hold a serializable object for serialization to succeed.
         */
        private static final long serialVersionUID = 4015038852724052169L;

        public boolean isChecked = false;       // Selection status
        public boolean isScrapped = false;

        public int totalCount = -1;             // Total request count & Search keyword list (Only first index)
        public ArrayList<String> searchList = null;
        
        public Object tag = null;               // Internal tag data
        public List<Integer> poly = null;
        
        public long cno = -1;
        public int isn = -1;
        public long udno = -1;
        
        public String subject = null;           // Subject
        public String content = null;           // Content (HTML)

        public String sct = null;               // Medium {Category} code
        public String sctName = null;           // Medium {Category} name
        public String gcc = null;               // Medium gcc code

        public String nct = null;               // Article category code
        public String nctName = null;           // Article category name
        public String keyword = null;           // Each keyword list (Except sp element)
        
        public long publishDate = -1;           // Publish date/time (EPOCH)

        public boolean isExtractPDF = false;    // Is this file auto converted to PDF/XPS (OR are there PDF/XPS file in 'subList')
        public int imageWidth = -1;             // Image width
        public int imageHeight = -1;            // Image height
        public int fileSize = -1;               // File size
        
        public int pageNo = -1;                 // Scraped page no
        public String pageName = null;          // Scraped page name
        
        // For Vector Map --------------------------------------
        public String imageName = null;
        public String imagePath = null;
        public ArrayList<Long> scrapList = null;
        public ArrayList<Long> pageNoList = null;
        public ArrayList<Long> cnoList = null;
        public String imageList = null;
        public int linkedISN1 = -1;
        public int linkedISN2 = -1;
        //-----------------------------------------------------

        public String url = null;  // Favorite 게시물 페이지 URL

        @Override
        public ArticleInfo clone()
        {
            // Builds the copy field by field rather than through super.clone; list fields get new
            // lists holding the same elements, while strings and tag are shared.
            ArticleInfo data = new ArticleInfo();

            data.isChecked = isChecked;
            data.isScrapped = isScrapped;
            
            data.totalCount = totalCount;
            if (searchList != null)
            {
                data.searchList = new ArrayList<>();
                for (String st : searchList)
                    data.searchList.add(st);
            }
            
            // tag is shared, so changes made through the object it refers to show up in both
            // copies.
            data.tag = tag;
            data.cno = cno;
            data.isn = isn;
            data.udno = udno;
            
            data.subject = subject;
            data.content = content;
            
            data.sct = sct;
            data.sctName = sctName;
            data.gcc = gcc;
            
            data.nct = nct;
            data.nctName = nctName;
            data.keyword = keyword;
            data.publishDate = publishDate;

            data.isExtractPDF = isExtractPDF;
            data.imageWidth = imageWidth;
            data.imageHeight = imageHeight;
            data.fileSize = fileSize;
            
            data.pageNo = pageNo;
            data.pageName = pageName;

            // poly and the three vector map lists are copied the same way as searchList; a null
            // list stays null in the copy.
            if (poly != null)
            {
                data.poly = new ArrayList<>();
                for (Integer st : poly)
                    data.poly.add(st);
            }

            if (scrapList != null)
            {
                data.scrapList = new ArrayList<>();
                for (Long l : scrapList)
                    data.scrapList.add(l);
            }

            if (pageNoList != null)
            {
                data.pageNoList = new ArrayList<>();
                for (Long l : pageNoList)
                    data.pageNoList.add(l);
            }

            if (cnoList != null)
            {
                data.cnoList = new ArrayList<>();
                for (Long l : cnoList)
                    data.cnoList.add(l);
            }

            data.imageName = imageName;
            data.imagePath = imagePath;
            data.imageList = imageList;
            data.linkedISN1 = linkedISN1;
            data.linkedISN2 = linkedISN2;

            data.url = url;
            
            return data;
        }

        public static int getArticleCount(ArrayList<ArticleInfo> articleList)
        {
            int totalItem = 0;
            // Counts entries whose totalCount is negative, leaving out any entry that carries a
            // count. Example: one entry with 120 and 30 entries with -1 gives 30. A null list
            // throws NullPointerException.
            for (ArticleInfo article : articleList)
            {
                if (article.totalCount < 0)
                    ++totalItem;
            }

            return totalItem;
        }

        public static int getTotalCount(ArrayList<ArticleInfo> articleList)
        {
            int totalCount = 0;
            for (ArticleInfo article : articleList)
            {
                // Returns the last non-negative totalCount in the list, or 0 if there is none; the
                // example above gives 120.
                if (article.totalCount > -1)
                    totalCount = article.totalCount;
            }

            return totalCount;
        }

        public static ArrayList<String> getSearchList(ArrayList<ArticleInfo> articleList)
        {
            ArrayList<String> searchList = null;
            for (ArticleInfo article : articleList)
            {
                // Returns the last non-null searchList itself rather than a copy, or null if no
                // entry has one.
                if (article.searchList != null)
                    searchList = article.searchList;
            }

            return searchList;
        }
    }

    public static class LoginInfo
    {
        public String gcode = null;
        
        public String sessionId = null;
        /**
         * Read by login, which maps 403, 413 and any other value from 400 up to its result codes.
         */
        public int errorCode = -1;

        public long expireDate = -1;
        public boolean isExpired = false;
        
        public int scrapFolderNo = -1;
        public String scrapFolderType = null;
        
        public int devRegLimit = -1;
        public ArrayList<String> svtGccList = null;
        
        public long startDate = -1;
        public String status = null;
    }

    public static class VersionInfo
    {
        public int minVersion = 0;
        public int curVersion = 0;
        /**
         * Download address used by updateVersion.
         */
        public String url = null;
        public String version = null;
        public String desc = null;
    }

    public static class RCNEWSNotiInfo
    {
        public String gcc = null;
        public String sctName = null;
        public long publishDate = -1;
        
        public RCNEWSNotiInfo(Intent intent)
        {
            // A null intent leaves every field at its default; a missing publishDate extra also
            // gives -1.
            if (intent == null)
                return;
            
            sctName = intent.getStringExtra("mediaName");
            gcc = intent.getStringExtra("mediaCode");
            publishDate = intent.getLongExtra("publishDate", -1);
        }
    }

    public static class NoticeInfo
    {
        public static final int TYPE_NO_MORE = 0;
        public static final int TYPE_EVERY_DAY = 1;
        public static final int TYPE_FORCED_SHOW = 2;
        
        public int no = 0;
        /**
         * -1 matches none of the TYPE_ constants until a real type is set.
         */
        public int type = -1;
        public String url = null;
        public String src = null;
        public String title = null;
    }

    public static class DeviceInfo
    {
        public boolean isChecked = false;
        
        public int num = -1;
        public String regDate = null;
        
        public String name = null;
        public String model = null;
        public String id = null;
        public String token = null;
    }

    public static class MediaInfo
    {
        public static final String POSTFIX_RC = "98";
        public static final String POSTFIX_RETIAL = "99";
        public static final int PUBLISH_OTHER = 0;
        public static final int PUBLISH_NEWSPAPER = 1;
        public static final int PUBLISH_RC_NEWS = 2;
        public static final int PUBLISH_MAGAZINE = 3;
        
        public boolean isChecked = false;
        
        public String sct = null;
        public String sctName = null;
        public String gcc = null;

        public String categoryCode = null;
        public String categoryName = null;
        
        public String imagePath = null;
        public String imageName = null;

        public long publishDate = -1;
        public int publishType = -1;
        public boolean isRC = false;
        public boolean isSubscribed = false;
        
        public ArrayList<MediaInfo> subList = null;

        @Override
        public MediaInfo clone()
        {
            MediaInfo data = new MediaInfo();
            
            data.sct = sct;
            data.sctName = sctName;
            data.gcc = gcc;
            
            data.categoryCode = categoryCode;
            data.categoryName = categoryName;
            
            data.imagePath = imagePath;
            data.imageName = imageName;
            
            data.publishDate = publishDate;
            data.publishType = publishType;
            data.isRC = isRC;
            data.isSubscribed = isSubscribed;
            
            data.isChecked = isChecked;

            if (subList != null)
            {
                data.subList = new ArrayList<>();
                // Each sub-entry is cloned recursively, so nested lists at every depth are new
                // lists independent of the original.
                for (MediaInfo temp : subList)
                    data.subList.add(temp.clone());
            }
            
            return data;
        }
    }

    // Grant read permission on the URI to every activity that can handle the intent
    public static void grantUriPermissions(@NonNull Context context, @NonNull Intent intent, @NonNull Uri uri)
    {
        // Below KitKat the method returns without granting anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities accepting the default category, the ones an
        // implicit startActivity can reach; each of their packages gets read access to uri.
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        for (ResolveInfo resolveInfo : resInfoList)
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    
    public static void updateVersion(final Activity activity)
    {
        // Without updateInfo a warning is logged and no overlay or download starts.
        if (get().updateInfo == null)
        {
            Log.w(TAG, "No update info");
            return;
        }

        // The overlay is created on the calling thread; onPostExecute removes it before checking
        // the result.
        createProgressView(activity, R.string.download_new_version);
        new PriorityAsyncTask<Activity, Void, String>()
        {
            // Set in doInBackground and set back to null after use so the task holds no reference
            // to the activity.
            Activity mActivity = null;
            
            @Override
            protected String doInBackground(Activity... params)
            {
                mActivity = params[0];

                // Destination directory
                File saveDir = mActivity.getExternalFilesDir(".");
                // getExternalFilesDir can return null when external storage is unavailable;
                // returning null makes onPostExecute stop after removing the overlay.
                if (saveDir == null || !saveDir.exists())
                    return null;
                
                String url = updateInfo().url;
                String path = saveDir.getAbsolutePath() + "/update.apk";

                NetworkConnection.downloadFile(url, null, "EUC-KR", path);
                
                // The path is returned whatever the download did; success is judged in
                // onPostExecute by the file's size.
                return path;
            }

            @Override
            protected void onPostExecute(String path)
            {
                removeProgressView();
                
                // No destination directory, do nothing now
                if (path == null)
                    return;

                // A missing file or one of at most 1,048,576 bytes (1024 * 1024) counts as a
                // failed download.
                File file = new File(path);
                // File size should larger than 1 MB
                if (file.exists() && file.length() > 1024 * 1024)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    {
                        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                    }
                    else
                    {
                        Uri contentUri = FileProvider.getUriForFile(mActivity, com.calvovo.dss.BuildConfig.APPLICATION_ID + ".provider", file);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        grantUriPermissions(mActivity, intent, contentUri);
                    }
                    mActivity.startActivity(intent);
                    // The activity is finished after the installer has been started.
                    mActivity.finish();
                    mActivity = null;
                }
                // If download failed... (Maybe network is disconnected?)
                else
                {
                    // With the network disconnected only a short toast is shown; any other failure
                    // shows a long toast and opens the download page from
                    // R.string.url_downloadPage.
                    if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED)
                        CommonUtils.centerToast(mActivity, R.string.network_disconnect, Toast.LENGTH_SHORT);
                    else
                    {
                        CommonUtils.centerToast(mActivity, R.string.network_error_occur, Toast.LENGTH_LONG);
                        
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(mActivity.getString(R.string.url_downloadPage)));
                        mActivity.startActivity(webIntent);
                    }
                    mActivity = null;
                }
            }
        }.execute(activity);
    }
}
