/*
 * Tests two push paths: an app launch from a notification whose extras carry a media code, name
 * and publish date, and a refreshed Firebase token. The first follows the launch from Intro to
 * Home and checks that Home starts both the notice popup and the viewer for that issue. The second
 * checks that the token service stores the new token and that the next Login sends it to this
 * device's record on the server.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.fcm.FcmInstanceIdService;
import com.calvovo.dss.server.DssServer;
import com.calvovo.dss.utils.GlobalVariables;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;

// A launch from a push notification, and the push token
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    @Rule
    public StandInServer server = new StandInServer();
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationLaunchOpensItsIssueAfterSignIn() throws Exception
    {
        // saveSignIn lets Intro get past Login, and currentNotice 1 gives Home a notice to pop up.
        server.saveSignIn();
        server.data.currentNotice = 1;

        // Yesterday's local midnight in epoch milliseconds; it must come back unchanged as
        // publishDate in the viewer intent.
        long date = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Intent launch = new Intent(app, Intro.class).putExtra("mediaCode", "ETNWK99")
                .putExtra("mediaName", "주간테크").putExtra("publishDate", date);
        Intro intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
        Intent main = awaitStarted(intro);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The server's notice pops up, and the notification's issue opens
        Intent first = awaitStarted(home), second = awaitStarted(home);
        Intent viewer = ImageViewer.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        assertEquals(PopupNotice.class.getName(), (viewer == first ? second : first).getComponent().getClassName());
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("ETNWK99", viewer.getStringExtra("mediaCode"));
        assertEquals("주간테크", viewer.getStringExtra("mediaName"));
        assertEquals(date, viewer.getLongExtra("publishDate", 0));
    }

    @Test
    public void newTokenReRegistersTheDeviceAtTheNextSignIn() throws Exception
    {
        StandInServer.signIn(app, StandInServer.READER, StandInServer.PASSWORD);
        FirebaseInstanceId.getInstance().refreshToken(app);
        // After refreshToken, the next started service intent must resolve to
        // FcmInstanceIdService.
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals(FcmInstanceIdService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // Runs the service by hand with that intent, after which the current token must be in
        // gcmToken.
        Robolectric.buildService(FcmInstanceIdService.class, event).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, GlobalVariables.get().gcmToken);

        Login login = Robolectric.setupActivity(Login.class);
        ((EditText) login.findViewById(R.id.login_id)).setText(StandInServer.READER);
        ((EditText) login.findViewById(R.id.login_pw)).setText(StandInServer.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        String myId = CommonUtils.getUniqueId();
        // get() throws if this device is missing, which fails the test.
        DssServer.Device mine = server.account(StandInServer.READER).devices.stream()
                .filter(d -> myId.equals(d.id)).findFirst().get();
        assertEquals(token, mine.token);
    }
}
