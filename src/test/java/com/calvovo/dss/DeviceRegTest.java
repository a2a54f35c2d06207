/*
 * Drives the device registration screen through Robolectric against the StandInServer rule, and
 * checks both the message shown for each server answer and the account's device list held by the
 * server. The first test signs in directly. It then tries to register this device three times:
 * first with a duplicate of its own id already seeded, then with a foreign id seeded, and finally
 * with both seeds removed. The second test opens the screen from Setting, deletes both listed
 * devices, and hands the result back to Setting, which must then log out.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.*;
import static org.junit.Assert.*;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

// Device registration and management
@RunWith(RobolectricTestRunner.class)
public class DeviceRegTest
{
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule and
     * server data.
     */
    @Rule
    public StandInServer server = new StandInServer();
    Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the id this device registers under, and it is compared with the device ids stored on
     * the server.
     */
    String myId = CommonUtils.getUniqueId();

    /**
     * Presses the positive button of whatever dialog Robolectric recorded last, so callers must
     * have just opened the dialog they mean.
     */
    static void yes()
    {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    }

    @Test
    public void registeringAddsThisDeviceAfterDuplicateAndLimitErrors() throws Exception
    {
        // The token is set before login so that the registration made later carries it; the final
        // assertion needs a non-null stored token.
        GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();
        GlobalVariables.login(context, READER, PASSWORD);
        DeviceReg.checkRegisteredDevice(context);
        DeviceReg reg = Robolectric.setupActivity(DeviceReg.class);
        // The description string is expected with the number 2 formatted into it.
        assertEquals(String.format(reg.getString(R.string.device_reg_desc), 2),
                ((TextView) reg.findViewById(R.id.regist_new_count)).getText().toString());
        // This is a reference to the server's own list, so its size reflects the app's requests,
        // and editing it changes what the server answers next.
        List<DssServer.Device> devices = server.account(READER).devices;
        int before = devices.size();

        // The dialog asks a device name; No closes it and registers nothing
        reg.findViewById(R.id.regist_new_regist_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(reg.getString(R.string.device_name), ((EditText) dialog.findViewById(R.id.custom_dialog_input)).getHint().toString());
        dialog.findViewById(R.id.custom_dialog_negative).performClick();
        assertFalse(dialog.isShowing());

        // Opens the name dialog, types a name and confirms, so every server answer is reached by
        // the same steps.
        Runnable register = () ->
        {
            reg.findViewById(R.id.regist_new_regist_btn).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_input)).setText("내 폰");
            yes();
        };
        // Round one seeds myId, so the server answers duplicate; round two seeds "other", so it
        // answers limited. After each round, removeIf drops that seed so the next attempt meets
        // only the intended case.
        for (String id : new String[] {myId, "other"})
        {
            server.addDevice(id);
            assertEquals(reg.getString(id.equals(myId) ? R.string.reg_duplicate : R.string.reg_limited), awaitToast(register));
            devices.removeIf(d -> id.equals(d.id));
        }
        // With both seeds gone, the same steps must succeed, close the dialog, set RESULT_OK and
        // add exactly one device, this one, with the typed name and a token.
        assertEquals(reg.getString(R.string.reg_success), awaitToast(register));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals(before + 1, devices.size());
        assertTrue(devices.stream().anyMatch(d -> myId.equals(d.id) && "내 폰".equals(d.name) && d.token != null));
    }

    @Test
    public void manageModeRemovesDevicesAndRemovingThisOneFromSettingLogsOut() throws Exception
    {
        signIn(context, READER, PASSWORD);
        List<DssServer.Device> devices = server.account(READER).devices;
        Setting setting = Robolectric.setupActivity(Setting.class);
        // Setting starts the screen for a result, and that intent is reused so DeviceReg opens
        // with the same extras.
        setting.findViewById(R.id.setting_device).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        DeviceReg reg = Robolectric.buildActivity(DeviceReg.class, intent).setup().get();
        ListView list = reg.findViewById(R.id.regist_manage_list);
        // populateItems lays out the rows, so getChildAt returns row views instead of null.
        shadowOf(list).populateItems();
        assertEquals(0xFFFF0000, ((TextView) list.getChildAt(1).findViewById(R.id.regist_item_name)).getCurrentTextColor());

        // Each pass deletes the current first row. The first deletion removes another device and
        // the second removes this one, which is why the logout message comes second.
        int[] messages = {R.string.remove_success, R.string.remove_success_logout};
        for (int message : messages)
        {
            shadowOf(list).populateItems();
            list.getChildAt(0).performClick();
            reg.findViewById(R.id.regist_manage_del).performClick();
            int before = devices.size();
            // Confirms the deletion, then waits up to 15 seconds before forcing the layout pass.
            assertEquals(reg.getString(message), awaitToast(() -> {
                yes();
                // After the background refill, before its result, a layout pass moves the list (as a line
                // above it changing would): the rows it shows must not have changed under it
                long end = System.currentTimeMillis() + 15000;
                // Spins while the server list still has its old size or the static deviceList has
                // not caught up; with before = 2, the loop exits only once the server holds 1 and
                // deviceList also holds 1, or the time runs out.
                while ((devices.size() == before || DeviceReg.deviceList.size() != devices.size())
                        && System.currentTimeMillis() < end)
                    Thread.yield();
                list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
            }));
        }
        assertTrue(devices.isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // RESULT_OK reaching Setting after this device was removed must finish Setting, set logout
        // mode and leave no session on the server.
        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, null);
        await(setting::isFinishing);
        assertTrue(GlobalVariables.isLogoutMode && server.data.sessions.isEmpty());
    }
}
