package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.server.DssServer;
import com.calvovo.dss.utils.GlobalVariables;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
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

// J1 start-up from Intro and J18 the api.test.txt override
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    StandInServer server;
    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() throws Exception
    {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    static Intent awaitStarted(Intro intro) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @Test
    public void firstStartAsksStorageAndPushThenOpensLogin() throws Exception
    {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intro intro = Robolectric.setupActivity(Intro.class);
        await(() -> shadowOf(intro).getLastRequestedPermission() != null);
        assertEquals(0x0272AA00, shadowOf(intro).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        intro.onRequestPermissionsResult(0x0272AA00, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(pref.getBoolean("gcmAllow", false));

        assertEquals(Login.class.getName(), awaitStarted(intro).getComponent().getClassName());
        assertEquals(31, GlobalVariables.updateInfo().curVersion);
    }

    @Test
    public void savedPasswordSignsInAutomatically() throws Exception
    {
        DssServer.Device device = new DssServer.Device();
        device.id = CommonUtils.getUniqueId();
        device.token = FirebaseInstanceId.getInstance().getToken();
        server.account(StandInServer.READER).devices.add(device);
        pref.edit().putBoolean("gcmAllow", true).putBoolean("savePw", true)
                .putString("loginId", StandInServer.READER).putString("loingPw", StandInServer.PASSWORD).apply();

        Intro intro = Robolectric.setupActivity(Intro.class);
        assertEquals(MainActivity.class.getName(), awaitStarted(intro).getComponent().getClassName());
        assertEquals(2, GlobalVariables.account().devRegLimit);
    }

    @Test
    public void versionDialogsAndDisconnectedNetwork() throws Exception
    {
        pref.edit().putBoolean("gcmAllow", true).apply();
        server.data.minVersion = 99;
        Intro intro = Robolectric.setupActivity(Intro.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.version_updated), shadowOf(dialog).getTitle().toString());
        assertEquals(intro.getString(R.string.version_updated_forced), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(intro::isFinishing);

        ShadowAlertDialog.reset();
        server.data.minVersion = -1;
        server.data.curVersion = -1;
        Intro second = Robolectric.setupActivity(Intro.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.service_interruptions), shadowOf(dialog).getTitle().toString());
        assertEquals(server.data.versionDesc, shadowOf(dialog).getMessage().toString());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intro third = Robolectric.setupActivity(Intro.class);
        await(third::isFinishing);
        assertEquals(app.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testApiFileNeedsItsKeyLine() throws Exception
    {
        assertTrue(GlobalVariables.testApiList().get("api").startsWith("http://127.0.0.1:" + server.data.port()));
        File file = new File(Environment.getExternalStorageDirectory(), "api.test.txt");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("other\napi=http://127.0.0.1:1/api/\n".getBytes("US-ASCII"));
        }
        StandInServer.setStatic(GlobalVariables.class, "mSingleton", null);
        assertNull(GlobalVariables.testApiList());
    }
}
