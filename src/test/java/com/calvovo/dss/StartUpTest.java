/*
 * Tests the start-up path from Intro and the api.test.txt override, using the local server rule
 * with no one signed in. versionDialog starts Intro, waits for the version alert, presses its
 * positive button and waits for Intro to finish, returning the title and message. The tests cover
 * several start-ups. A first start asks for storage, then push consent, then opens Login. An Intro
 * destroyed right away requests nothing. Saved credentials open Home directly. The forced,
 * interrupted and optional version dialogs are checked, as is a missing network. Finally, the api
 * file must start with its key line.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.calvovo.dss.utils.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

// Start-up from Intro, and the api.test.txt override
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    /**
     * The rule writes api.test.txt for a fresh server, so every Intro here talks to that server.
     */
    @Rule
    public StandInServer server = new StandInServer();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "settings" file the app writes its choices to.
     */
    SharedPreferences pref = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    // Starts Intro and answers the version dialog it shows: title and message
    String versionDialog() throws InterruptedException
    {
        // Resetting first lets the await see only this Intro's dialog.
        ShadowAlertDialog.reset();
        Intro intro = Robolectric.setupActivity(Intro.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button makes Intro finish, which the next await waits for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(intro::isFinishing);
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstStartAsksStorageAndPushThenOpensLogin() throws Exception
    {
        // Storage is denied so that Intro has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As the launcher starts it
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to Intro, so the test starts the screen users actually see
        // first.
        assertEquals(Intro.class.getName(), launch.getComponent().getClassName());
        Intro intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
        assertNotNull(intro.findViewById(R.id.intro_message));
        // The request comes after a delay, so the looper is idled until it appears.
        await(() -> shadowOf(intro).getLastRequestedPermission() != null);
        // The request code must be the one that onRequestPermissionsResult is given below.
        assertEquals(0x0272AA00, shadowOf(intro).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow and delivering the result with the same code acts as the user's
        // grant.
        intro.onRequestPermissionsResult(0x0272AA00, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The push consent dialog's positive button stores gcmAllow true, and Intro then opens
        // Login.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(pref.getBoolean("gcmAllow", false));
        assertEquals(Login.class.getName(), awaitStarted(intro).getComponent().getClassName());
    }

    @Test
    public void leavingWithinTheFirstSecondStartsNothing() throws Exception
    {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Intro is destroyed straight after setup, before its delayed start-up step runs.
        Intro intro = Robolectric.buildActivity(Intro.class).setup().destroy().get();
        // Idling two seconds lets any pending delayed step run; none requests the permission,
        // because the destroyed Intro skips it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(intro).getLastRequestedPermission());
    }

    @Test
    public void savedPasswordSignsInAutomatically() throws Exception
    {
        // saveSignIn registers the device and stores the id, password and gcmAllow, so Intro signs
        // in without any dialog.
        server.saveSignIn();
        Intro intro = Robolectric.setupActivity(Intro.class);
        assertEquals(MainActivity.class.getName(), awaitStarted(intro).getComponent().getClassName());
    }

    @Test
    public void versionDialogsAndDisconnectedNetwork() throws Exception
    {
        // With push already allowed, the version check's alert is the first dialog Intro shows.
        pref.edit().putBoolean("gcmAllow", true).apply();
        // A minimum version of 99 is above the app's own, so the update is forced.
        server.data.minVersion = 99;
        assertEquals(app.getString(R.string.version_updated) + "|" + app.getString(R.string.version_updated_forced), versionDialog());
        // Both versions at -1 give the service-interruption dialog, whose message is the server's
        // versionDesc.
        server.data.minVersion = -1;
        server.data.curVersion = -1;
        assertEquals(app.getString(R.string.service_interruptions) + "|" + server.data.versionDesc, versionDialog());
        // The optional update's dialog closed with the back key goes on as "later"
        server.data.minVersion = 1;
        // A current version above the app's and a minimum below it make the update optional.
        server.data.curVersion = 40;
        ShadowAlertDialog.reset();
        while (shadowOf(app).getNextStartedActivity() != null);    // the update pages opened above
        Intro later = Robolectric.setupActivity(Intro.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Back on the optional dialog counts as "later", so Intro goes on to Login.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertEquals(Login.class.getName(), awaitStarted(later).getComponent().getClassName());

        // With no active network, Intro shows the disconnect toast and finishes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intro intro = Robolectric.setupActivity(Intro.class);
        await(intro::isFinishing);
        assertEquals(app.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testApiFileNeedsItsKeyLine() throws Exception
    {
        // The rule's file starts with "dss", so testApiList maps "api" to the server's /api/ path.
        assertEquals("http://127.0.0.1:" + server.data.port() + "/api/", GlobalVariables.testApiList().get("api"));
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "api.test.txt")))
        {
            // The first line here is "other", not "dss".
            out.write("other\napi=http://127.0.0.1:1/api/\n".getBytes("US-ASCII"));
        }
        // Clearing the singleton makes GlobalVariables read the file again.
        setStatic(GlobalVariables.class, "mSingleton", null);
        // With the wrong first line, the override is ignored and testApiList returns null.
        assertNull(GlobalVariables.testApiList());
    }
}
