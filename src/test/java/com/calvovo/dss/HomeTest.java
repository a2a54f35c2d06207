/*
 * Tests the main screen opened through StandInServer.openHome with the rule built for READER. It
 * covers the subscribed-media pager and its cover click, the help overlay, manual and idle-timed
 * refresh, and the periodic session check that logs out a device removed on the server. A refresh
 * shows up as a new server session followed by GlobalVariables.isProcessExist turning false. Timed
 * work runs by advancing the Robolectric main looper's clock with idleFor, without real waiting.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.utils.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// The home screen after sign-in, its auto refresh and its session check
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Rule
    public StandInServer server = new StandInServer(StandInServer.READER);
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;

    /**
     * Stores the interval in the "settings" preferences before the activity is built, so the
     * screen finds it when it starts; 0 means no auto refresh, as the second test shows.
     */
    MainActivity home(int refreshInterval)
    {
        app.getSharedPreferences("settings", 0).edit().putInt("refreshInterval", refreshInterval).apply();
        controller = StandInServer.openHome();
        return controller.get();
    }

    @Test
    @Config(qualifiers = "sw600dp-port")
    public void subscribedMediaShowCoversAndACoverOpensItsIssue() throws Exception
    {
        MainActivity home = home(0);
        // 3 media on the server, 2 subscribed
        assertEquals(2, home.mAdapter.getGroupCount());
        ViewPager pager = home.findViewById(R.id.home_sub_item_pager);
        assertEquals(5, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        ImageView cover = page.findViewById(R.id.home_pager_item_cover);
        // The cover loads in the background, so the test waits for its drawable before checking
        // the page.
        await(() -> cover.getDrawable() != null);
        // The first page must show the first issue of the first media in the global list, with its
        // date formatted by dateForm.
        GlobalVariables.MediaInfo issue = GlobalVariables.mediaList().get(0).subList.get(0);
        assertEquals(GlobalVariables.dateForm(app, issue.publishDate),
                ((TextView) page.findViewById(R.id.home_pager_item_text)).getText().toString());

        // The cover click must start ImageViewer with that issue's media code and publish date as
        // extras.
        cover.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals("ETNWS99", intent.getStringExtra("mediaCode"));
        assertEquals(issue.publishDate, intent.getLongExtra("publishDate", 0));

        // Help overlay until its box is ticked
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_help).getVisibility());
        home.findViewById(R.id.main_help_close).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.main_help).getVisibility());
        // Closing the help stores showHelpBobble as false, which keeps the overlay hidden from
        // then on.
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("showHelpBobble", true));

        // Refresh signs in again
        int sessions = server.data.sessions.size();
        home.findViewById(R.id.main_refresh_btn).performClick();
        // The session count rises when the refresh signs in again, and isProcessExist turning
        // false means its background work has ended.
        await(() -> server.data.sessions.size() > sessions && !GlobalVariables.isProcessExist());
        assertEquals(2, home.mAdapter.getGroupCount());

        // A turned tablet keeps Home and its list
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric recreates the activity on a configuration change unless the activity handles
        // the change itself; assertSame proves Home was kept, with its two groups.
        controller.configurationChange();
        assertSame(home, controller.get());
        assertEquals(2, home.mAdapter.getGroupCount());
    }

    @Test
    public void autoRefreshRunsAfterTheIdleIntervalUnlessOff() throws Exception
    {
        MainActivity home = home(30 * 1000);
        int sessions = server.data.sessions.size();
        // Advances the main looper's clock by the 30-second interval, so the delayed refresh runs
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> server.data.sessions.size() > sessions && !GlobalVariables.isProcessExist());

        // Set to off in Setting: a touch no longer schedules a refresh
        app.getSharedPreferences("settings", 0).edit().putInt("refreshInterval", 0).apply();
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1) with no meta state, timed at the current uptime.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(home.mHandler.hasMessages(MainActivity.AUTO_REFRESH));
    }

    @Test
    public void sessionCheckLogsOutWhenThisDeviceWasRemoved() throws Exception
    {
        MainActivity home = home(0);
        // A registered device passes the check, which comes again 10 minutes later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // KEEP_SESSION queued again shows that the check ran, passed and scheduled its next run.
        await(() -> home.mHandler.hasMessages(MainActivity.KEEP_SESSION));
        assertFalse(home.isFinishing());

        String myId = CommonUtils.getUniqueId();
        synchronized (server.data)
        {
            // The device is removed under server.data's lock, so the next session check finds it
            // missing.
            server.account(StandInServer.READER).devices.removeIf(d -> myId.equals(d.id));
        }
        // The next 10-minute step runs the check again, which must finish Home, show the logout
        // toast, start Login, set logout mode and end every session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        await(home::isFinishing);
        assertEquals(app.getString(R.string.remove_success_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GlobalVariables.isLogoutMode);
        await(() -> server.data.sessions.isEmpty());

        // The next start with the saved sign-in opens Home, which stays
        server.saveSignIn();
        Intent main = StandInServer.awaitStarted(Robolectric.setupActivity(Intro.class));
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }
}
