package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.dss.server.DssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// J2: sign in from Login against the stand-in
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        server = StandInServer.start();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    static void type(Login login, String id, String password)
    {
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    static Intent awaitStarted(Login login) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    static void back(Login login)
    {
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void unregisteredDeviceOpensDeviceRegAndRegisteredOneOpensHome() throws Exception
    {
        Login login = Robolectric.setupActivity(Login.class);
        login.findViewById(R.id.login_auto_login).performClick();
        type(login, StandInServer.READER, StandInServer.PASSWORD);
        assertEquals(DeviceReg.class.getName(), awaitStarted(login).getComponent().getClassName());
        SharedPreferences pref = login.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("savePw", false));
        assertEquals(StandInServer.PASSWORD, pref.getString("loingPw", null));

        DssServer.Device device = new DssServer.Device();
        device.id = CommonUtils.getUniqueId();
        server.account(StandInServer.READER).devices.add(device);
        login = Robolectric.setupActivity(Login.class);
        login.findViewById(R.id.login_auto_login).performClick();
        type(login, StandInServer.READER, StandInServer.PASSWORD);
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertFalse(pref.getBoolean("savePw", true));
        assertFalse(pref.contains("loingPw"));
    }

    @Test
    public void refusalsShowToastsAndDialogs() throws Exception
    {
        Login login = Robolectric.setupActivity(Login.class);
        type(login, "", "");
        assertEquals(login.getString(R.string.no_id), ShadowToast.getTextOfLatestToast());
        type(login, StandInServer.READER, "");
        assertEquals(login.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());

        String[][] cases = {
                {StandInServer.READER, "wrong", login.getString(R.string.wrong_password)},
                {StandInServer.WITHDRAWN, StandInServer.PASSWORD, login.getString(R.string.secession_id)}};
        for (String[] c : cases)
        {
            ShadowToast.reset();
            type(login, c[0], c[1]);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        type(login, StandInServer.EXPIRED, StandInServer.PASSWORD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.expired), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.expire_date) + ConvertUtils.millisToDateString(
                server.account(StandInServer.EXPIRED).expireDate, 0x01FFBA20), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        ShadowAlertDialog.reset();
        type(login, StandInServer.NOT_STARTED, StandInServer.PASSWORD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.no_start_service), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.start_date) + ConvertUtils.millisToDateString(
                server.account(StandInServer.NOT_STARTED).startDate, 0x01FFBA20), shadowOf(dialog).getMessage().toString());

        // Back twice leaves
        back(login);
        assertEquals(login.getString(R.string.press_back_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing());
    }
}
