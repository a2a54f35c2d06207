/*
 * Tests the Setting screen, reached from Home, and the app's update download against the local
 * server rule, with no account signed in beforehand. The first test seeds the server's version,
 * signs READER in and loads the version info into GlobalVariables.updateInfo. It then opens Home
 * and builds Setting from the intent Home's button started, and works each row in turn: notices,
 * help and push toggles, the refresh interval dialog, the version rows and logout, checking the
 * preferences and the intents each row starts. The second test points updateInfo.url at the
 * server's download path and runs GlobalVariables.updateVersion twice: once for a real file, and
 * once for a missing one.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.net.NetworkState;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Setting from Home, and the update download
@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
    /**
     * No account is signed in by the rule; the first test signs in itself after setting the
     * server's version.
     */
    @Rule
    public StandInServer server = new StandInServer();
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the next started activity and returns its class name; a screen that started nothing
     * makes this throw rather than return null.
     */
    static String next(Activity activity)
    {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks a row in the list of the latest alert dialog; the row number serves as both position
     * and id.
     */
    static void pick(int row)
    {
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.performItemClick(null, row, row);
    }

    @Test
    public void everyRowWorksAndLogoutReturnsToLogin() throws Exception
    {
        // Set before getVersionInfo reads it, so the last-version row shows "1.0.12" and its click
        // opens the server's versionUrl.
        server.data.curVersion = 32;
        server.data.versionName = "1.0.12";
        StandInServer.signIn(app, StandInServer.READER, StandInServer.PASSWORD);
        // A fresh VersionInfo, filled by the synchronous WebAPI call, is what Setting reads for
        // the last-version row.
        GlobalVariables.get().updateInfo = new GlobalVariables.VersionInfo();
        WebAPI.getVersionInfo(app, GlobalVariables.get().updateInfo);
        ActivityController<MainActivity> home = StandInServer.openHome();
        home.get().findViewById(R.id.main_setting_btn).performClick();
        // Setting is built from the intent Home actually started, so the test uses the same extras
        // Home passes.
        ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        Setting setting = controller.get();

        setting.findViewById(R.id.setting_notice).performClick();
        assertEquals(NoticeList.class.getName(), next(setting));
        // Pausing and resuming brings Setting back to the foreground after the notice list opened,
        // before the next row is clicked.
        controller.pause().resume();
        // (the password and device rows: PasswordTest, DeviceRegTest)

        setting.findViewById(R.id.setting_show_help).performClick();
        setting.findViewById(R.id.setting_gcm_switch).performClick();
        // Each click flips its preference from the default: the help bubble turns off, which
        // defaults to true, and push turns on, which defaults to false.
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("showHelpBobble", true));
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("gcmAllow", false));

        TextView interval = setting.findViewById(R.id.setting_refresh_interval);
        setting.findViewById(R.id.setting_refresh_layer).performClick();
        pick(0);
        // Row 0 is 30 seconds, stored in milliseconds: 30 * 1000 = 30000, and shown as "30"
        // followed by the seconds label.
        assertEquals(30 * 1000, app.getSharedPreferences("settings", 0).getInt("refreshInterval", -1));
        assertEquals("30" + setting.getString(R.string.seconds), interval.getText().toString());
        setting.findViewById(R.id.setting_refresh_layer).performClick();
        // The row at INTERVAL_LIST.length, one past the listed intervals, is the "not used" row,
        // which stores 0 and shows the not_use text.
        pick(Setting.INTERVAL_LIST.length);
        assertEquals(0, app.getSharedPreferences("settings", 0).getInt("refreshInterval", -1));
        assertEquals(setting.getString(R.string.not_use), interval.getText().toString());

        // The current-version row shows the app's own version, which this test expects to be
        // "1.0.11", one below the server's last version.
        assertEquals(String.format(setting.getString(R.string.setting_cur_version), "1.0.11"),
                ((TextView) setting.findViewById(R.id.setting_curVersion)).getText().toString());
        TextView last = setting.findViewById(R.id.setting_lastVersion);
        assertEquals(String.format(setting.getString(R.string.setting_last_version), "1.0.12"), last.getText().toString());
        last.performClick();
        assertEquals(server.data.versionUrl, shadowOf(setting).getNextStartedActivity().getDataString());

        setting.findViewById(R.id.setting_logout).performClick();
        // Logout asks first; the custom dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        await(setting::isFinishing);
        // An empty session list on the server shows that the logout reached it, not just the app.
        assertTrue(server.data.sessions.isEmpty());
        home.pause().resume();
        // Home, resumed after the logout, starts Login.
        assertEquals(Login.class.getName(), next(home.get()));
    }

    @Test
    public void updateOpensTheInstallerOrOnFailureTheDownloadPage() throws Exception
    {
        // Marks the network as connected so that updateVersion goes ahead with the download.
        NetworkState.networkState = NetworkState.NETWORK_CONNECTED;

        String base = "http://127.0.0.1:" + server.data.port();
        GlobalVariables.get().updateInfo = new GlobalVariables.VersionInfo();
        // The server serves update.apk under /download, reached through its loopback port.
        GlobalVariables.updateInfo().url = base + "/download/update.apk";
        Setting screen = Robolectric.setupActivity(Setting.class);
        // updateVersion downloads the file and, on success, starts the installer and finishes the
        // screen it was given.
        GlobalVariables.updateVersion(screen);
        await(screen::isFinishing);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is passed as a content URI from the app's FileProvider, whose authority is the
        // application id plus ".provider".
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", install.getData().getAuthority());
        File apk = new File(screen.getExternalFilesDir("."), "update.apk");
        // More than 1 MiB (1,048,576 bytes), so the whole file was written, not just a partial
        // one.
        assertTrue(apk.length() > 1024 * 1024);

        // A later failed download does not install the earlier apk
        GlobalVariables.updateInfo().url = base + "/download/missing.apk";
        Setting setting = Robolectric.setupActivity(Setting.class);
        GlobalVariables.updateVersion(setting);
        // On failure the screen need not finish, so the test waits for the app's process flag to
        // clear.
        await(() -> !GlobalVariables.isProcessExist());
        assertEquals(app.getString(R.string.network_error_occur), ShadowToast.getTextOfLatestToast());
        // After the network error toast, the app opens its download page in place of the
        // installer.
        assertEquals(app.getString(R.string.url_downloadPage), shadowOf(setting).getNextStartedActivity().getDataString());
        // The failed download removes the update.apk left by the first run.
        assertFalse(apk.exists());
    }
}
