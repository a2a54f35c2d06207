/*
 * Settings screen that offers logout behind a confirmation dialog, opens the notice list, device
 * registration and password screens, and keeps two on/off switches and a refresh interval in the
 * "settings" SharedPreferences. Each switch tap reads the stored value, flips it, writes it back
 * with apply, then redraws the button's right-hand icon. The interval picker is a list dialog kept
 * in mDialog, so selecting an item, cancelling or onDestroy can close it and clear the reference.
 * Device registration is started for a result, and RESULT_OK makes it call logout. Logout releases
 * DownloadManager, calls WebAPI.logout and resets the cookie in the background, then sets
 * GlobalVariables.isLogoutMode and closes. The current and latest versions come from the package
 * info and GlobalVariables.updateInfo().
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

import java.util.Locale;

public class Setting extends Activity {
    final static String TAG = "BF_Setting";
    /**
     * Request code for the DeviceReg launch; onActivityResult matches it to decide whether to log
     * out.
     */
    final static int REQUEST_DEVICE_MANAGE = 0x02003000;

    /**
     * Picker choices in milliseconds, in the order they are listed; a list position maps directly
     * to an index here, and the extra last row means not used.
     */
    final static int[] INTERVAL_LIST = {
            30 * 1000,
            60 * 1000,
            3 * 60 * 1000,
            5 * 60 * 1000,
            10 * 60 * 1000,
    };
    /**
     * Used when "refreshInterval" has not been stored yet; 300000 ms is shown as 5 followed by the
     * minutes string and equals INTERVAL_LIST[3].
     */
    public final static int DEFAULT_INTERVAL = 5 * 60 * 1000;

    /**
     * The open interval picker, or null when none is showing.
     */
    AlertDialog mDialog = null;

    boolean isDestroyed = false;

    // Touch event handling.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the flag is set, every touch is consumed here; onResume clears it.
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    // Override to disable the events for activities.
    @Override
    public void startActivity(Intent intent) {
        // Routes plain launches, such as the notice and password screens, through the guarded
        // override below.
        startActivityForResult(intent, -1);
    }

    boolean isTouchDisabled = false;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Blocks a second launch until onResume, so two quick taps on a menu row open only one
        // screen.
        if (isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }
        isTouchDisabled = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setLandscapeSupport(this);
        setContentView(R.layout.activity_setting);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isTouchDisabled = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isDestroyed = true;
        // Cancels an open picker so its window does not outlive the activity; its cancel listener
        // also clears mDialog.
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }

        // Removes a progress view that a logout still in progress may have left on screen.
        GlobalVariables.removeProgressView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from device registration logs out; every other request or result goes to
        // the default handling.
        if (requestCode == REQUEST_DEVICE_MANAGE && resultCode == RESULT_OK) {
            // Have to logout.
            logout();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Initialize view components.
    private void initialize() {
        // Set close button listener.
        findViewById(R.id.setting_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout_desc is formatted with the two app hint strings as its arguments.
                String strDesc = String.format(Locale.getDefault(), getString(R.string.logout_desc),
                        getString(R.string.app_hint), getString(R.string.app_hint_post));
                new CustomDialog(Setting.this)
                        .setTitle(R.string.logout)
                        .setMessage(strDesc)
                        .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                logout();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true).show();
            }
        });

        findViewById(R.id.setting_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), NoticeList.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DeviceReg.class);
                // Started for a result, so onActivityResult receives the outcome; it still passes
                // through the duplicate-launch guard.
                startActivityForResult(intent, REQUEST_DEVICE_MANAGE);
            }
        });

        findViewById(R.id.setting_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), Password.class);
                startActivity(intent);
            }
        });

        // Set help switch button listener.
        SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Key "showHelpBobble" with default true; the read at startup and the write in the
        // listener must use the same key string.
        boolean showHelpBubble = settings.getBoolean("showHelpBobble", true);
        toggleHelp(showHelpBubble);
        findViewById(R.id.setting_show_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the stored value on every tap instead of keeping a field, so the
                // preference stays the only source of the switch state.
                SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                boolean showHelpBubble = settings.getBoolean("showHelpBobble", true);
                showHelpBubble = !showHelpBubble;
                settings.edit().putBoolean("showHelpBobble", showHelpBubble).apply();

                toggleHelp(showHelpBubble);
            }
        });

        // Set GCM switch button listener.
        boolean isGcmAllow = settings.getBoolean("gcmAllow", false);
        // The "gcmAllow" switch defaults to off when nothing is stored.
        toggleGcm(isGcmAllow);
        findViewById(R.id.setting_gcm_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                boolean isGcmAllow = settings.getBoolean("gcmAllow", false);
                isGcmAllow = !isGcmAllow;
                settings.edit().putBoolean("gcmAllow", isGcmAllow).apply();

                toggleGcm(isGcmAllow);
            }
        });

        // Set refresh interval setting layer listener and interval value.
        findViewById(R.id.setting_refresh_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerSeletor();
            }
        });
        // A stored 0 means not used and is shown as not_use; with the default 300000, the label
        // reads 5 followed by the minutes string.
        int refreshInterval = settings.getInt("refreshInterval", Setting.DEFAULT_INTERVAL);
        TextView tvInterval = findViewById(R.id.setting_refresh_interval);
        if (refreshInterval > 0)
            tvInterval.setText(intervalText(refreshInterval));
        else
            tvInterval.setText(getString(R.string.not_use));

        // Get current app version.
        int curVersion = 0;
        // Starts as the installed versionName, so the latest-version line shows the installed
        // version unless the server reports a newer one.
        String lastVersion = null;
        TextView tvCurText = findViewById(R.id.setting_curVersion);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String curVersionText = String.format(Locale.getDefault(), getString(R.string.setting_cur_version), pi.versionName);
            tvCurText.setText(curVersionText);
            curVersion = pi.versionCode;
            lastVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, curVersion stays 0 and lastVersion stays null.
            e.printStackTrace();
        }

        // Display new version text.
        if (GlobalVariables.updateInfo() != null && GlobalVariables.updateInfo().version != null) {
            // Compares the installed versionCode with updateInfo().curVersion; e.g. installed 12
            // against 13 shows updateInfo().version, while 13 against 13 keeps the installed name.
            // After a failed lookup, curVersion is 0, so any positive server code wins.
            if (curVersion < GlobalVariables.updateInfo().curVersion)
                lastVersion = GlobalVariables.updateInfo().version;
        }
        TextView tvLastText = findViewById(R.id.setting_lastVersion);
        if (lastVersion != null) {
            String lastVersionText = String.format(Locale.getDefault(), getString(R.string.setting_last_version), lastVersion);
            SpannableString content = new SpannableString(lastVersionText);
            // Underlines the whole text so it reads as a tappable link.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tvLastText.setText(content);
            tvLastText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No update information to open.
                    if (GlobalVariables.updateInfo() == null || GlobalVariables.updateInfo().url == null)
                        return;
                    // The update URL is opened with ACTION_VIEW, handled by whatever app the
                    // system picks for it; the launch goes through the duplicate-launch guard.
                    Uri uri = Uri.parse(GlobalVariables.updateInfo().url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            // Hidden when no version is known from either the package or the update info.
            tvLastText.setVisibility(View.GONE);
        }
    }

    // Get interval text.
    private String intervalText(long interval) {
        // Uses integer division: below 1000 ms gives not_use, below 60 s gives seconds, and the
        // rest gives whole minutes, truncated. Examples: 30000 gives "30" seconds, 180000 gives
        // "3" minutes, 90000 gives "1" minutes.
        long sec = interval / 1000;
        if (sec < 1)
            return getString(R.string.not_use);
        else if (sec < 60)
            return (interval / 1000) + getString(R.string.seconds);
        else
            return (interval / 1000 / 60) + getString(R.string.minutes);
    }

    // Show timer seletor.
    private void showTimerSeletor() {
        // Rows are INTERVAL_LIST in order followed by not_use, so positions 0 to 4 map to the
        // array and position 5 is the last row.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_textview);
        for (int interval : INTERVAL_LIST)
            listAdapter.add(intervalText(interval));
        listAdapter.add(getString(R.string.not_use));
        listAdapter.notifyDataSetChanged();

        ListView listView = new ListView(getBaseContext());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A position past the array, which is the not_use row, leaves 0; it is stored
                    // as 0 and shown through intervalText as not_use.
                    int interval = 0;
                    // Last item is 'NOT USE'.
                    if (position < INTERVAL_LIST.length) {
                        interval = INTERVAL_LIST[position];
                    }
                    SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                    settings.edit().putInt("refreshInterval", interval).apply();

                    TextView tvInterval = findViewById(R.id.setting_refresh_interval);
                    tvInterval.setText(intervalText(interval));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Closes the picker once an item is chosen; cancel also runs the cancel listener,
                // which clears mDialog again.
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                }
            }
        });

        // The cancel listener covers the back key, a tap outside, and the explicit cancels in item
        // selection and onDestroy, so mDialog is null whenever no picker is open.
        mDialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mDialog = null;
            }
        }).setView(listView).setCancelable(true).show();
    }

    // Toggle help switch button.
    private void toggleHelp(boolean on) {
        Button button = findViewById(R.id.setting_show_help);
        // The on/off image is drawn on the right side of the button; the other three sides have no
        // drawable.
        if (on)
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on, 0);
        else
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off, 0);
    }

    // Toggle GCM switch button.
    private void toggleGcm(boolean on) {
        Button button = findViewById(R.id.setting_gcm_switch);
        if (on)
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on, 0);
        else
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off, 0);
    }

    // Logout from server.
    private void logout() {
        // Release all background connections.
        DownloadManager.release();

        // DownloadManager is released on the UI thread before the task starts; the server logout
        // and cookie reset then run in the background.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the progress view is visible
                // during the network call.
                GlobalVariables.createProgressView(Setting.this, R.string.logout_progress);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Call logout.
                WebAPI.logout(getApplicationContext());
                // Reset cookie.
                NetworkConnection.resetCookie();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Removes the progress view, then sets GlobalVariables.isLogoutMode before finish
                // closes this screen.
                GlobalVariables.removeProgressView();

                // Mark logout mode and close.
                GlobalVariables.isLogoutMode = true;
                finish();
            }
        }.execute();
    }
}
