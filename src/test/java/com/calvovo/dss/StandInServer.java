package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.server.DssServer;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Test helper (a @Rule): the server stand-in on a free loopback port for each test, the app pointed at it
// through api.test.txt
public class StandInServer extends ExternalResource
{
    public static final String READER = "reader";         // current subscriber, 2 devices, 2 of the 3 media
    public static final String EXPIRED = "expired";
    public static final String NOT_STARTED = "notyet";
    public static final String WITHDRAWN = "gone";
    public static final String PASSWORD = "pass1234";     // every account's password

    // The server's state (accounts, devices, scraps, notices, version), to read or change
    public DssServer data;
    final String signedIn;

    public StandInServer()
    {
        this(null);
    }

    // With an id: that account is signed in, on this device, before each test
    public StandInServer(String signedIn)
    {
        this.signedIn = signedIn;
    }

    // Fresh data, storage mounted and allowed, api.test.txt written and read again by GlobalVariables
    @Override
    protected void before() throws Throwable
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        data = DssServer.start(0, "stubs/server/data.txt");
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
        // FileProvider keeps the roots it parsed in a static cache, stale in a later test
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        if (signedIn != null)
            signIn(app, signedIn, PASSWORD);
    }

    @Override
    protected void after()
    {
        data.stop();
    }

    public DssServer.Account account(String id)
    {
        return data.accounts.get(id);
    }

    // Adds a device of the reader on the server, with the current push token
    public DssServer.Device addDevice(String id)
    {
        DssServer.Device device = new DssServer.Device();
        device.id = id;
        device.token = FirebaseInstanceId.getInstance().getToken();
        account(READER).devices.add(device);
        return device;
    }

    // As an earlier sign-in with the auto-login box leaves it: this device registered, id and password saved
    public void saveSignIn()
    {
        addDevice(CommonUtils.getUniqueId());
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("gcmAllow", true)
                .putBoolean("savePw", true).putString("loginId", READER).putString("loingPw", PASSWORD).apply();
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

    // Home as Login opens it after a sign-in
    public static ActivityController<MainActivity> openHome()
    {
        GlobalVariables.isLogoutMode = false;
        return Robolectric.buildActivity(MainActivity.class).setup();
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

    // The next activity the screen started (or chooser), permission requests skipped
    public static Intent awaitStarted(Activity from) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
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

    static void touch(View view, int action, long time, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y)
    {
        touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(view, MotionEvent.ACTION_UP, 50, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
