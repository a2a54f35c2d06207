package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.server.DssServer;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Test helper: the server stand-in on a free loopback port, the app pointed at it through api.test.txt
public class StandInServer
{
    public static final String READER = "reader";         // current subscriber, 2 devices, 2 of the 3 media
    public static final String EXPIRED = "expired";
    public static final String NOT_STARTED = "notyet";
    public static final String WITHDRAWN = "gone";
    public static final String PASSWORD = "pass1234";     // every account's password

    // The server's state (accounts, devices, scraps, notices, version), to read or change
    public final DssServer data;

    StandInServer(DssServer data)
    {
        this.data = data;
    }

    // Fresh data, storage mounted and allowed, api.test.txt written and read again by GlobalVariables
    public static StandInServer start() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        DssServer data = DssServer.start(0, "stubs/server/data.txt");
        String base = "http://127.0.0.1:" + data.port();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "api.test.txt")))
        {
            out.write(("dss\napi=" + base + "/api/\ncdn=" + base + "/cdn\n").getBytes(StandardCharsets.US_ASCII));
        }

        setStatic(GlobalVariables.class, "mSingleton", null);
        setStatic(WebAPI.class, "sUserId", null);
        setStatic(WebAPI.class, "sPassword", null);
        NetworkConnection.resetCookie();
        return new StandInServer(data);
    }

    public void stop()
    {
        data.stop();
    }

    public DssServer.Account account(String id)
    {
        return data.accounts.get(id);
    }

    // Signs in through the app's own GlobalVariables.login and registers this device when needed
    public static void signIn(Context context, String id, String password)
    {
        GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();
        assertEquals(GlobalVariables.LOGIN_SUCCEED, GlobalVariables.login(context, id, password));
        if (!DeviceReg.checkRegisteredDevice(context))
        {
            NetworkConnection.ForResultObject result = new NetworkConnection.ForResultObject();
            WebAPI.registDevice(context, result, GlobalVariables.account().gcode, CommonUtils.getUniqueId(), "test", GlobalVariables.get().gcmToken);
            assertTrue(DeviceReg.checkRegisteredDevice(context));
        }
    }

    // Runs the main looper (advancing its clock) until done, failing after 15 s
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // The next activity the screen started (intents without a component, such as permission requests, skipped)
    public static Intent awaitStarted(Activity from) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    // Runs the action and waits for the toast it shows
    public static String awaitToast(Runnable action) throws InterruptedException
    {
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
