/*
 * Tests Login against the local server rule, with no one signed in beforehand. type fills the id
 * and password and clicks the button without waiting, and dialog does the same with PASSWORD and
 * returns the alert's title and message. The tests check that the auto-login box saves or clears
 * the password, and that the device's registration decides between DeviceReg and Home. They also
 * cover each refusal's toast or dialog, the two-press back exit, and WebAPI signing in again with
 * the kept password after the server drops its sessions.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

// Sign in from Login
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Only clicks; callers wait for the toast, dialog or started screen themselves.
     */
    static void type(Login login, String id, String password)
    {
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    // The dialog the sign-in shows: title and message
    static String dialog(Login login, String id) throws InterruptedException
    {
        // Resetting first means the await sees only the dialog this sign-in shows, not one left by
        // an earlier call.
        ShadowAlertDialog.reset();
        type(login, id, PASSWORD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined with "|" so one assertEquals checks both.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void unregisteredDeviceOpensDeviceRegAndRegisteredOneOpensHome() throws Exception
    {
        Login login = Robolectric.setupActivity(Login.class);
        // Ticks the auto-login box, so this sign-in saves the password.
        login.findViewById(R.id.login_auto_login).performClick();
        type(login, READER, PASSWORD);
        // READER's devices on the server do not include this one yet, so Login opens DeviceReg
        // rather than Home.
        assertEquals(DeviceReg.class.getName(), awaitStarted(login).getComponent().getClassName());
        SharedPreferences pref = login.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("savePw", false));
        // The password is saved under the key "loingPw".
        assertEquals(PASSWORD, pref.getString("loingPw", null));

        // Registering this device's unique id on the server makes the next sign-in go straight to
        // Home.
        server.addDevice(CommonUtils.getUniqueId());
        Login second = Robolectric.setupActivity(Login.class);
        // Unticking the box forgets the saved id and password at once
        second.findViewById(R.id.login_auto_login).performClick();
        // The box starts ticked from the saved preference, so this click unticks it and removes
        // the saved id and password before any sign-in.
        assertFalse(pref.contains("loginId") || pref.contains("loingPw"));
        type(second, READER, PASSWORD);
        assertEquals(MainActivity.class.getName(), awaitStarted(second).getComponent().getClassName());
        // A sign-in without the box leaves savePw false and no password stored.
        assertFalse(pref.getBoolean("savePw", true) || pref.contains("loingPw"));
    }

    @Test
    public void refusalsShowToastsAndDialogs() throws Exception
    {
        Login login = Robolectric.setupActivity(Login.class);
        // Each refusal is checked in turn: no id, no password, wrong password, then a withdrawn
        // account.
        assertEquals(login.getString(R.string.no_id), awaitToast(() -> type(login, "", "")));
        assertEquals(login.getString(R.string.no_password), awaitToast(() -> type(login, READER, "")));
        assertEquals(login.getString(R.string.wrong_password), awaitToast(() -> type(login, READER, "wrong")));
        assertEquals(login.getString(R.string.secession_id), awaitToast(() -> type(login, WITHDRAWN, PASSWORD)));

        // The message is the date label followed by the account's expireDate, formatted by
        // ConvertUtils.millisToDateString with the flag shown.
        assertEquals(login.getString(R.string.expired) + "|" + login.getString(R.string.expire_date)
                + ConvertUtils.millisToDateString(server.account(EXPIRED).expireDate, 0x01FFBA20), dialog(login, EXPIRED));
        assertEquals(login.getString(R.string.no_start_service) + "|" + login.getString(R.string.start_date)
                + ConvertUtils.millisToDateString(server.account(NOT_STARTED).startDate, 0x01FFBA20), dialog(login, NOT_STARTED));

        // A full back press, key down then key up, as the hardware key sends it.
        Runnable back = () ->
        {
            login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        };
        // The first press only shows the exit toast and keeps Login open.
        assertEquals(login.getString(R.string.press_back_for_exit), awaitToast(back));
        assertFalse(login.isFinishing());
        // A second press soon after finishes Login.
        back.run();
        assertTrue(login.isFinishing());
    }

    @Test
    public void droppedSessionSignsInAgainOnceWithTheKeptPassword()
    {
        Context context = RuntimeEnvironment.getApplication();
        signIn(context, READER, PASSWORD);
        // With its sessions cleared, the server no longer knows the app's session.
        server.data.sessions.clear();
        ArrayList<GlobalVariables.DeviceInfo> list = new ArrayList<>();
        assertTrue(WebAPI.getRegisteredDeviceList(context, list));
        // The call still succeeds; the flags show that WebAPI noticed the dropped session and
        // signed in again.
        assertTrue(WebAPI.isSessionDisconnected && WebAPI.isTryToReconnection);
        // READER has two devices on the server.
        assertEquals(2, list.size());

        server.data.sessions.clear();
        // With the password changed on the server, signing in again with the kept one fails, so
        // the call returns false and adds nothing to the list.
        server.account(READER).pw = "changed";
        list.clear();
        assertFalse(WebAPI.getRegisteredDeviceList(context, list));
        assertTrue(WebAPI.isTryToReconnection && list.isEmpty());
    }
}
