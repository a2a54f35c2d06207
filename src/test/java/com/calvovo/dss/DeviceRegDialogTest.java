package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.server.DssServer;
import com.calvovo.dss.utils.GlobalVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegDialogTest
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

    @Test
    public void registerDialogTakesTheNameAndItsButtonsAct() throws Exception
    {
        // Signed in with a device that is not registered yet, as Login leaves it before opening DeviceReg
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(GlobalVariables.LOGIN_SUCCEED, GlobalVariables.login(context, StandInServer.READER, StandInServer.PASSWORD));
        assertFalse(DeviceReg.checkRegisteredDevice(context));
        DssServer.Account account = server.account(StandInServer.READER);
        int before = account.devices.size();

        DeviceReg screen = Robolectric.buildActivity(DeviceReg.class).setup().get();

        // No closes the dialog and registers nothing
        Dialog dialog = openRegisterDialog(screen);
        EditText input = dialog.findViewById(R.id.custom_dialog_input);
        assertEquals(screen.getString(R.string.device_name), input.getHint().toString());
        dialog.findViewById(R.id.custom_dialog_negative).performClick();
        assertFalse(dialog.isShowing());

        // OK sends the typed name
        dialog = openRegisterDialog(screen);
        ((EditText) dialog.findViewById(R.id.custom_dialog_input)).setText("my phone");
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        assertFalse(dialog.isShowing());

        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(before + 1, account.devices.size());
        DssServer.Device added = account.devices.get(account.devices.size() - 1);
        assertEquals(CommonUtils.getUniqueId(), added.id);
        assertEquals("my phone", added.name);
    }

    static Dialog openRegisterDialog(DeviceReg screen)
    {
        screen.findViewById(R.id.regist_new_regist_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
