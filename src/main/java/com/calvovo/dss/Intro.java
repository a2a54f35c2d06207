/*
 * Runs the startup screen: after a one-second pause it secures the storage write permission,
 * prepares shared application state, then waits for four conditions before signing in and moving
 * on. The conditions are a two-second minimum display time, the notice fetch, the version check
 * and the push-token step. Each step sets its flag and calls startApplication, and only the call
 * that finds all four set goes on, first to one sign-in attempt and then to MainActivity, Login,
 * or closing. Timed steps and network-change notices arrive as messages on one main-thread
 * Handler, while the notice, version and login lookups run in AsyncTasks whose results are applied
 * back on the main thread. Shared state built here is released in onDestroy unless isTerminate was
 * cleared by handing off to the next screen.
 */
package com.calvovo.dss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.firebase.iid.FirebaseInstanceId;

public class Intro extends Activity
{
	/**
	 * While isTouchDisabled is set, every touch is swallowed: returning true reports it as handled
	 * without passing it to any view, so nothing can be pressed between launching another screen
	 * and coming back to this one.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (isTouchDisabled == false)
			return super.dispatchTouchEvent(event);
		else
			Log.i(TAG, "Touch disabled");

		return true;
	}

	/**
	 * Routes through startActivityForResult with request code -1, which asks for no result, so the
	 * duplicate-launch guard below covers plain launches too.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// The first launch sets the flag and later launches are dropped until onResume clears it,
		// so two launch requests before the screen resumes start only one activity.
		if (isTouchDisabled)
		{
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}

		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}

    ///////////////////////////////////////////////////////////////////////////

    static final String TAG = "BF_Intro";
    /**
     * Main-thread handler that receives the timed steps, the permission steps and NetworkState
     * notices. It is set to null in onDestroy, but messages already queued still reach it, which
     * is why several cases test isDestroyed.
     */
    Handler mHandler = null;

    /**
     * Milliseconds after registGCM before the intro_message text is shown, if this screen is still
     * up.
     */
    static final int NETWORK_DELAYED_TIME = 10000;
    /**
     * Milliseconds the screen must stay up at least: startApplication goes nowhere until
     * MINIMUM_TIMER has fired.
     */
    static final int MINIMUM_TIME = 2000;
    /**
     * Message codes for this handler; their values only need to differ from the other codes it
     * switches on.
     */
    static final int NETWORK_DELAYED = 33590016;
    static final int MINIMUM_TIMER = 35943424;

    /**
     * These four flags form the gate in startApplication; each is set by its own step and never
     * cleared.
     */
    boolean isMinimumTimer = false;
    boolean isCheckNotice = false;
    boolean isCheckVersion = false;
    boolean isCheckGCM = false;
    /**
     * Outcome of the single sign-in attempt; isTryToLogin records that the attempt has finished,
     * so startApplication does not start another.
     */
    boolean isAutoLogin = false;
    boolean isTryToLogin = false;
    /**
     * Set by the first prepare() call, so later calls return at once and onDestroy knows the
     * application counter was raised.
     */
    boolean isPrepared = false;
    /**
     * Set in onDestroy; background-task callbacks and late handler messages read it to avoid
     * continuing on a finished screen.
     */
    boolean isDestroyed = false;
    /**
     * Stays true unless startup hands off to MainActivity or Login, so leaving any other way (an
     * error, the settings page, a cancel button) makes onDestroy release the shared application
     * state.
     */
    boolean isTerminate = true;
    boolean isTouchDisabled = false;

    /**
     * Created in prepare(); stays null if prepare() never got that far, hence the null checks in
     * onDestroy.
     */
    NetworkState networkState = null;

    ///////////////////////////////////////////////////////////////////////////
    // for Activity

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // createHandler always assigns mHandler, so checkPermissions follows DELAYED_START_TIME
        // (1000 ms) after creation.
        createHandler();

        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(DELAYED_START, DELAYED_START_TIME);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears the launch guard whenever this screen comes back to the front, for instance after
        // a launched activity returns.
        isTouchDisabled = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // prepare() made the matching increase() call
        if (isPrepared)
            ((DSApplication)getApplication()).decrease();

        // Marked before the handler and NetworkState are detached, so any AsyncTask finishing
        // later skips its follow-up work.
        isDestroyed = true;

        // Stops NetworkState from posting NETWORK_STATE_CHANGED to this activity's handler.
        if (networkState != null)
            networkState.removeHandler();

        mHandler = null;

        if (isTerminate)
        {
            ((DSApplication)getApplication()).release();
            GlobalVariables.clear(getExternalCacheDir());

            if (networkState != null)
                networkState.clear(this);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // private calls

    private void createHandler()
    {
        mHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // network state change notified by NetworkState
                    case NetworkState.NETWORK_STATE_CHANGED:
                        // The current state is read from the static NetworkState.networkState
                        // rather than from the message; once prepare() has registered the handler,
                        // losing the connection shows a toast and ends the screen.
                        if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED)
                        {
                            CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
                            finish();
                        }
                        break;

                    // Posted 10 seconds after registGCM; it only reveals the intro_message text
                    // while startup itself keeps waiting.
                    case NETWORK_DELAYED:
                        if (isDestroyed == false)
                        {
                            TextView text = (TextView)findViewById(R.id.intro_message);
                            text.setVisibility(View.VISIBLE);
                        }
                        break;

                    case DELAYED_START:
                        // Also queued past a destroy within the first second
                        if (isDestroyed == false)
                            checkPermissions();
                        break;

                    // Queued rather than called directly, so the request runs after the current
                    // callback, such as a dialog dismissal, has returned.
                    case REQUEST_PERMISSION:
                        CompatibleUtils.requestPermissions(Intro.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;

                    case REQUEST_MOVETO_SETTING:
                        moveToSetting();
                        break;

                    // Fires MINIMUM_TIME (2000 ms) after initialize(); if the other three steps
                    // finished first, this is the call that lets startApplication go on.
                    case MINIMUM_TIMER:
                        isMinimumTimer = true;
                        startApplication();
                        break;
                }
                // Returning false lets Handler fall through to its own handleMessage, which a
                // plain Handler leaves empty.
                return false;
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // permission checking

    private void checkPermissions()
    {
        // The key is spelled "premissionRequested" here and in onRequestPermissionsResult; both
        // must stay the same.
        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean permissionRequested = sharedPref.getBoolean("premissionRequested", false);

        int permissionPolicy = CompatibleUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PERMISSION_GRANTED continues straight on. Otherwise the first ever attempt requests directly;
        // after that, PERMISSION_SHOW_RATIONALE shows the explanation popup, which re-requests, and any
        // other value shows the popup that points to the system settings.
        if (permissionPolicy == CompatibleUtils.PERMISSION_GRANTED)
        {
            prepare();
        }
        else
        {
            if (permissionRequested == false)
                mHandler.sendEmptyMessage(REQUEST_PERMISSION);
            else if (permissionPolicy == CompatibleUtils.PERMISSION_SHOW_RATIONALE)
                showRationalePopup(false);
            else
                showRationalePopup(true);
        }
    }

    static final int REQUEST_PERMISSION     = 33590048;
    static final int REQUEST_MOVETO_SETTING = 33590064;
    static final int DELAYED_START          = 33590032;
    /**
     * The pause in milliseconds between onCreate and checkPermissions.
     */
    static final int DELAYED_START_TIME     = 1000;

    /**
     * Set only by the settings button of the required popup; its onDismiss reads it to choose
     * between opening settings and carrying on without the permission.
     */
    boolean isRequestSetting = false;

    /**
     * Opens this app's details page in the system settings so the user can grant the permission by
     * hand, then finishes Intro; isTerminate is still true, so onDestroy releases the shared
     * state.
     */
    private void moveToSetting()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // The new-task, no-history and exclude-from-recents flags keep the settings page out of
        // this app's back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case CompatibleUtils.REQUEST_PERMISSIONS:
                // Only the shorter of the two arrays is walked, so a length mismatch cannot go out
                // of bounds. Empty arrays mean the request was interrupted: as with a cancelled
                // popup, startup goes on without the permission.
                int len = (permissions.length < grantResults.length) ? permissions.length : grantResults.length;
                if (len == 0)
                    prepare();
                for (int seq = 0; seq < len; seq++)
                {
                    String permission = permissions[seq];
                    int grantResult = grantResults[seq];

                    Log.i(TAG, permission + " permission " + (grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // Read before the value is overwritten just below, so it tells whether an
                        // earlier answer was already recorded. Example: a first denial finds false
                        // and shows the settings popup; a denial after the rationale popup
                        // re-requested finds true, and startup goes on without the permission.
                        boolean permissionRequested = sharedPref.getBoolean("premissionRequested", false);

                        sharedPref.edit().putBoolean("premissionRequested", true).apply();

                        // A grant on any request goes straight on to prepare().
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                        {
                            prepare();
                        }
                        else
                        {
                            Log.w(TAG, "Write external storage permission denied");

                            if (permissionRequested == true)
                                prepare();
                            else
                                showRationalePopup(true);
                        }
                    }
                }
                break;
        }
    }

    @SuppressLint("NewApi")
    private void showRationalePopup(boolean required)
    {
        // true selects the popup that sends the user to system settings; false selects the
        // explanation popup that asks again.
        if (required)
        {
            // The ContextThemeWrapper gives the dialog the light device-default theme regardless
            // of the activity's own theme.
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_desc_manual)
                    .setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            isRequestSetting = true;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        // onDismiss runs for both buttons and also for the back key; only the
                        // settings button leaves isRequestSetting set, so every other way out
                        // continues startup without the permission.
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (isRequestSetting)
                                mHandler.sendEmptyMessage(REQUEST_MOVETO_SETTING);
                            else
                                prepare();
                        }
                    })
                    .show();
        }
        else
        {
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_desc_detail)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Whether closed by OK or the back key, this popup always leads to a
                            // new permission request, whose answer returns to
                            // onRequestPermissionsResult.
                            mHandler.sendEmptyMessage(REQUEST_PERMISSION);
                        }
                    })
                    .show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // prepare for application

    private void prepare()
    {
        // prepare() can be reached from several callbacks (a grant, an interrupted request, a
        // popup dismissal); this guard makes its body run once.
        if (isPrepared)
            return;

        isPrepared = true;

        DSApplication app = (DSApplication)getApplication();
        app.setCurrentActivity(this);
        // Raises the application's counter; onDestroy lowers it again because isPrepared is
        // already true, even when the checks below finish the screen early.
        app.increase();

        // Free builds open the database through DatabaseManager and hand it to protectStatic, as
        // is done with GlobalVariables below.
        if (getResources().getBoolean(R.bool.free_version))
        {
            DatabaseManager databaseManager = DatabaseManager.prepare(getBaseContext());
            if (databaseManager != null)
                app.protectStatic(databaseManager);
        }

        // Without mounted storage the screen ends with a toast; isTerminate is still true, so
        // onDestroy releases what was set up above.
        if (CommonUtils.isStorageMounted() == false)
        {
            CommonUtils.centerToast(getBaseContext(), R.string.storage_not_found, Toast.LENGTH_LONG);
            finish();
            return;
        }

        CommonUtils.setLandscapeSupport(this);

        app.protectStatic( GlobalVariables.get() );
        app.glesTest(this);

        NetworkConnection.prepare();

        // Registering the handler makes later connection changes arrive as NETWORK_STATE_CHANGED;
        // the check below only covers the state at this moment.
        networkState = NetworkState.prepare(this);
        if (mHandler != null)
            networkState.setHandler(mHandler);

        // disconnected
        if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED)
        {
            CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
            finish();
            return;
        }

        GlobalVariables.get();
        // Opened from a push notification: Home opens that issue after sign-in
        if (getIntent().hasExtra("mediaCode"))
            GlobalVariables.get().rc_news_noticeInfo = new GlobalVariables.RCNEWSNotiInfo(getIntent());

        // Reached only when every check above passed.
        initialize();
    }

    ///////////////////////////////////////////////////////////////////////////
    // initialize

    private void initialize()
    {
        // Starts the 2000 ms minimum display timer; the four gate flags begin filling from here.
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(MINIMUM_TIMER, MINIMUM_TIME);

        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both answers of the push dialog store gcmAllow, so the dialog appears only while the key
        // is missing; either way registGCM() runs, and the stored value is not read here.
        if (sharedPref.contains("gcmAllow") == false)
        {
            showGcmDialog();
        }
        else
        {
            registGCM();
        }

        // The notice and version lookups run as background tasks; each sets its flag and calls
        // startApplication from onPostExecute, except that the version dialogs may hold or end
        // startup.
        noticeCheck();
        versionCheck();
    }

    private void startApplication()
    {
        // Called after each step completes; only the call that finds all four flags set gets past
        // here, and earlier calls return with no effect.
        if (isMinimumTimer && isCheckVersion && isCheckNotice && isCheckGCM)
        {
            // The first full pass starts the sign-in attempt and returns; autoLogin() or
            // tryToLogin() sets isTryToLogin and calls back here for the second pass.
            if (isTryToLogin == false)
            {
                autoLogin();
                return;
            }

            CommonUtils.calculateIndicatorHeight( getWindow() );

            boolean isFree = getResources().getBoolean(R.bool.free_version);

            // Signed in: isTerminate is cleared so onDestroy keeps the shared state for
            // MainActivity.
            if (isAutoLogin == true)
            {
                isTerminate = false;
                GlobalVariables.isLogoutMode = false;

                if (isDestroyed == false)
                {
                    startActivity(new Intent(getBaseContext(), MainActivity.class));
                    finish();
                }
            }
            else
            {
                // Free builds do not fall back to Login: a failed attempt ends startup with a
                // network-error toast and leaves isTerminate true.
                if (isFree)
                {
                    CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                    finish();
                }
                else
                {
                    isTerminate = false;

                    if (isDestroyed == false)
                    {
                        startActivity(new Intent(getBaseContext(), Login.class));
                        finish();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // for NOTICE

    @SuppressLint("StaticFieldLeak")
    private void noticeCheck()
    {
        // Fetches the notice in the background; only a notice numbered above zero is kept in
        // GlobalVariables, anything else stores null, so readers can test for a notice with a null
        // check.
        AsyncTask<Void, Void, Void> runner = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                GlobalVariables.NoticeInfo info = new GlobalVariables.NoticeInfo();
                WebAPI.getNoticeInfo(getBaseContext(), info);
                // Debug logging only; it prints src when present, otherwise just the url.
                if (DebugUtils.isDebugMode == true && info.no > 0)
                {
                    if (info.src != null && info.src.length() > 0)
                        Log.i(TAG, "Notice no." + info.no + ": " + info.src + " (" + info.url + ")");
                    else
                        Log.i(TAG, "Notice no." + info.no + ": " + info.url);
                }

                GlobalVariables globalVariables = GlobalVariables.get();
                globalVariables.noticeInfo = (info.no > 0) ? info : null;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Runs on the main thread after the fetch; a screen destroyed meanwhile neither
                // sets the flag nor continues.
                if (isDestroyed == false)
                {
                    isCheckNotice = true;
                    startApplication();
                }
            }
        };
        runner.execute();
    }

    ///////////////////////////////////////////////////////////////////////////
    // for VERSION

    @SuppressLint("StaticFieldLeak")
    private void versionCheck()
    {
        AsyncTask<Void, Void, Integer> runner = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                // Falls back to build 1 if the package lookup fails, so any server minimum above 1
                // then forces an update.
                int buildVersion = 1;
                try
                {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    buildVersion = packageInfo.versionCode;

                    Log.i(TAG, "Version " + packageInfo.versionName + " build " + buildVersion);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                GlobalVariables.VersionInfo updateInfo = new GlobalVariables.VersionInfo();
                WebAPI.getVersionInfo(getBaseContext(), updateInfo);

                GlobalVariables globalVariables = GlobalVariables.get();
                globalVariables.updateInfo = updateInfo;

                // With no url the checks are skipped and the result is 0, so startup continues
                // without a prompt.
                if (updateInfo.url != null)
                {
                    Log.v(TAG, "Newest version is " + updateInfo.curVersion + ", compatible version is " + updateInfo.minVersion);

                    // Both versions negative is read as a service interruption (result -1), which
                    // ends startup through a dialog.
                    if (updateInfo.minVersion < 0 && updateInfo.curVersion < 0)
                    {
                        Log.w(TAG, "Service interruptions!");
                        return -1;
                    }

                    // Example: build 15, minVersion 12, curVersion 18 and a stored lastestVersion
                    // of 15 give 15 != 18, so 18 is stored and 15 < 18 returns 1. On the next
                    // launch the stored 18 equals curVersion, so the optional prompt is skipped
                    // (result 0) until the server names a newer version.
                    if (buildVersion >= updateInfo.minVersion)
                    {
                        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // With no stored value the default is the build itself, so on a first run
                        // with build equal to curVersion nothing is written and the result is 0.
                        int newestVersion = sharedPref.getInt("lastestVersion", buildVersion);
                        if (newestVersion != updateInfo.curVersion)
                        {
                            sharedPref.edit().putInt("lastestVersion", updateInfo.curVersion).apply();
                            if (buildVersion < updateInfo.curVersion)
                                return 1;    // Need update
                        }
                    }
                    else
                    {
                        // Below minVersion, e.g. build 10 against a minimum of 12, the update is
                        // forced.
                        return 2;    // Force update
                    }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // A screen destroyed while the check ran shows no dialog and does not continue.
                if (isDestroyed)
                    return;

                switch (result)
                {
                    case -1:
                    {
                        // Service-interruption dialog: it cannot be cancelled and both buttons end
                        // startup; the detail button first opens the server's url in a viewer.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this)
                                .setTitle(R.string.service_interruptions)
                                .setMessage(GlobalVariables.updateInfo().desc)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.detail), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Uri uri = Uri.parse(GlobalVariables.updateInfo().url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(uri);
                                        startActivity(intent);

                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setCancelable(false);
                        builder.show();
                    }
                    break;

                    case 0:
                        isCheckVersion = true;
                        startApplication();
                        break;

                    case 1:
                    {
                        // Optional-update dialog: updating opens the url and ends startup, while
                        // later or the back key marks the version step done and continues.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this)
                                .setTitle(R.string.version_updated)
                                .setMessage(R.string.version_updated_desc)
                                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(GlobalVariables.updateInfo().url));
                                        startActivity(intent);

                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        isCheckVersion = true;
                                        startApplication();
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // The back key counts as "later".
                                        isCheckVersion = true;
                                        startApplication();
                                    }
                                });
                        builder.show();
                    }
                    break;

                    case 2:
                    {
                        // Forced-update dialog: it cannot be cancelled and both buttons end
                        // startup, so isCheckVersion stays unset and the gate never opens.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this)
                                .setTitle(R.string.version_updated)
                                .setMessage(R.string.version_updated_forced)
                                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(GlobalVariables.updateInfo().url));
                                        startActivity(intent);

                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setCancelable(false);
                        builder.show();
                    }
                    break;
                }
            }
        };
        runner.execute();
    }

    ///////////////////////////////////////////////////////////////////////////
    // for LOGIN

    private void autoLogin()
    {
        // The same spelling, "loingPw", is used as the preferences key below.
        String loginId = null;
        String loingPw = null;
        boolean savePw;

        boolean isFree = getResources().getBoolean(R.bool.free_version);

        // Free builds use credentials from resources and always count as saved.
        if (isFree)
        {
            loginId = getString(R.string.free_id);
            loingPw = getString(R.string.free_pw);
            savePw = true;
        }
        else
        {
            // Paid builds use what the preferences hold; missing keys give null or false and skip
            // the sign-in.
            SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);

            loginId = sharedPref.getString("loginId", null);
            loingPw = sharedPref.getString("loingPw", null);
            savePw = sharedPref.getBoolean("savePw", false);
        }

        // All three must hold; otherwise sign-in is recorded as tried but failed, which sends paid
        // builds to Login and ends free ones.
        if (savePw && loginId != null && loingPw != null)
        {
            tryToLogin(loginId, loingPw);
        }
        else
        {
            isAutoLogin = false;
            isTryToLogin = true;
            startApplication();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void tryToLogin(String loginId, String loingPw)
    {
        // Signs in on a background thread and returns whether startup may go straight to
        // MainActivity.
        AsyncTask<String, Void, Boolean> runner = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                String loginId = params[0];
                String loingPw = params[1];

                boolean isFree = getResources().getBoolean(R.bool.free_version);

                // Only a login return of 33566976 leads to the account checks; any other value
                // returns false.
                if (GlobalVariables.login(getBaseContext(), loginId, loingPw) == 33566976)
                {
                    if (GlobalVariables.account() == null)
                        return false;

                    // Checked after the login call so a screen closed during sign-in goes no
                    // further.
                    if (isDestroyed)
                        return false;

                    // An expired account, or one whose status equals the expire string resource,
                    // is logged out again and yields false.
                    if (GlobalVariables.account().isExpired)
                    {
                        WebAPI.logout(getBaseContext());
                    }
                    else if (GlobalVariables.account().status != null
                            && GlobalVariables.account().status.equals(getString(R.string.expire)))
                    {
                        WebAPI.logout(getBaseContext());
                    }
                    else
                    {
                        // Free builds succeed here; paid builds also need DeviceReg to report this
                        // device as registered, and are logged out otherwise.
                        if (isFree)
                            return true;
                        else if (DeviceReg.checkRegisteredDevice(getBaseContext()))
                            return true;
                        else
                            WebAPI.logout(getBaseContext());
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean canStart)
            {
                // Runs on the main thread; a destroyed screen ignores the result.
                if (isDestroyed == false)
                {
                    isAutoLogin = canStart;
                    isTryToLogin = true;
                    startApplication();
                }
            }
        };
        runner.execute(loginId, loingPw);
    }

    ///////////////////////////////////////////////////////////////////////////
    // for GCM

    private void registGCM()
    {
        // Marks the push step done before calling startApplication, so this call can itself open
        // the gate.
        isCheckGCM = true;
        GlobalVariables globalVariables = GlobalVariables.get();
        // Stores whatever the Firebase instance-ID token call returns in GlobalVariables.
        globalVariables.gcmToken = FirebaseInstanceId.getInstance().getToken();
        if (DebugUtils.isDebugMode == true)
            Log.v(TAG, "Set token: " + globalVariables.gcmToken);
        startApplication();

        // The slow-network hint is scheduled only after the push step, so its 10 seconds count
        // from here.
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(NETWORK_DELAYED, NETWORK_DELAYED_TIME);
    }

    private void showGcmDialog()
    {
        // Not cancelable, so one of the two buttons must be pressed; the push step, and with it
        // the gate, waits on this answer.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.gcm_dialog_title)
                .setMessage(R.string.gcm_dialog_message)
                .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        // 1. 유저가 동의하면 sharedPreference 에 gcm을 담아두고 gcm 등록
                        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        pref.edit().putBoolean("gcmAllow", true).apply();
                        dialog.dismiss();
                        registGCM();
                    }
                })
                .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        // 2. 유저가 동의하지 않으면 sharedPreference 에 gcm을 담아두고 다음번에 기억
                        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        pref.edit().putBoolean("gcmAllow", false).apply();
                        dialog.dismiss();
                        registGCM();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
