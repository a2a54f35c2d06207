package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// J3: device registration and management against the stand-in
@RunWith(RobolectricTestRunner.class)
public class DeviceRegTest
{
    StandInServer server;
    Context context = RuntimeEnvironment.getApplication();
    String myId = CommonUtils.getUniqueId();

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

    String awaitToast(Runnable action) throws InterruptedException
    {
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void answer(boolean yes)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(yes ? R.id.custom_dialog_positive : R.id.custom_dialog_negative).performClick();
    }

    DssServer.Device device(String id)
    {
        DssServer.Device device = new DssServer.Device();
        device.id = id;
        device.token = GlobalVariables.get().gcmToken;
        return device;
    }

    @Test
    public void registeringAddsThisDeviceAfterDuplicateAndLimitErrors() throws Exception
    {
        GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();
        assertEquals(GlobalVariables.LOGIN_SUCCEED, GlobalVariables.login(context, StandInServer.READER, StandInServer.PASSWORD));
        DeviceReg.checkRegisteredDevice(context);
        DeviceReg reg = Robolectric.setupActivity(DeviceReg.class);
        assertEquals(String.format(reg.getString(R.string.device_reg_desc), 2),
                ((TextView) reg.findViewById(R.id.regist_new_count)).getText().toString());

        Runnable register = () ->
        {
            reg.findViewById(R.id.regist_new_regist_btn).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_input)).setText("내 폰");
            answer(true);
        };
        List<DssServer.Device> devices = server.account(StandInServer.READER).devices;
        devices.add(device(myId));
        assertEquals(reg.getString(R.string.reg_duplicate), awaitToast(register));

        devices.removeIf(d -> myId.equals(d.id));
        devices.add(device("other"));
        assertEquals(reg.getString(R.string.reg_limited), awaitToast(register));

        devices.removeIf(d -> "other".equals(d.id));
        assertEquals(reg.getString(R.string.reg_success), awaitToast(register));
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(devices.stream().anyMatch(d -> myId.equals(d.id) && "내 폰".equals(d.name) && d.token != null));
    }

    @Test
    public void manageModeRemovesDevicesAndRemovingThisOneFromSettingLogsOut() throws Exception
    {
        StandInServer.signIn(context, StandInServer.READER, StandInServer.PASSWORD);
        List<DssServer.Device> devices = server.account(StandInServer.READER).devices;
        assertEquals(2, devices.size());

        Setting setting = Robolectric.setupActivity(Setting.class);
        setting.findViewById(R.id.setting_device).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        DeviceReg reg = Robolectric.buildActivity(DeviceReg.class, intent).setup().get();
        ListView list = reg.findViewById(R.id.regist_manage_list);
        shadowOf(list).populateItems();
        assertEquals(0xFFFF0000, ((TextView) list.getChildAt(1).findViewById(R.id.regist_item_name)).getCurrentTextColor());

        list.getChildAt(0).performClick();
        reg.findViewById(R.id.regist_manage_del).performClick();
        assertEquals(reg.getString(R.string.remove_success), awaitToast(() -> answer(true)));
        assertEquals(1, devices.size());

        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        reg.findViewById(R.id.regist_manage_del).performClick();
        assertEquals(reg.getString(R.string.remove_success_logout), awaitToast(() -> answer(true)));
        assertTrue(devices.isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, null);
        await(() -> setting.isFinishing());
        assertTrue(GlobalVariables.isLogoutMode);
        assertTrue(server.data.sessions.isEmpty());
    }
}
