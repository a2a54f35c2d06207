/*
 * Walks the app in one test method, from Intro and its first dialog to Login, then DeviceReg if
 * Login starts it, and then the screen that follows. Each step takes the intent the previous
 * screen started through next, builds that activity from it, and prints it with show. show walks
 * the window's views depth-first and prints every shown non-empty text. A sign-in that starts no
 * activity ends the walk after printing the toast or alert that appeared.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.await;
import static com.calvovo.dss.StandInServer.awaitStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Not a test: runs the app from Intro against the stand-in, doing the host's and the user's part
// (storage allowed, push consent answered, -Did / -Dpw typed into Login, this device registered),
// and prints each screen reached with its visible texts.
// mvn -q test -Dtest=RunApp -Did=reader -Dpw=pass1234
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void run() throws Exception
    {
        System.out.println("Stand-in server on http://127.0.0.1:" + server.data.port());
        Activity intro = show(Robolectric.setupActivity(Intro.class));
        // Intro's dialog appears asynchronously, so the walk waits for it before printing and
        // confirming it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        show(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();

        Login login = (Login) show(next(intro));
        ((EditText) login.findViewById(R.id.login_id)).setText(System.getProperty("id", StandInServer.READER));
        ((EditText) login.findViewById(R.id.login_pw)).setText(System.getProperty("pw", StandInServer.PASSWORD));
        login.findViewById(R.id.login_button).performClick();
        // Login ends with a toast, an alert dialog or a started activity, and the wait covers all
        // three.
        await(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(login).peekNextStartedActivity() != null);
        // No started activity means sign-in did not get through, so the message that appeared is
        // printed and the run stops.
        if (shadowOf(login).peekNextStartedActivity() == null)
        {
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            if (ShadowAlertDialog.getLatestAlertDialog() != null)
                show(ShadowAlertDialog.getLatestAlertDialog());
            return;
        }

        // peekNextStartedActivity leaves the intent queued, so next(login) can still take it.
        Intent intent = shadowOf(login).peekNextStartedActivity();
        // When Login started DeviceReg, the device is registered under the name "Robolectric", and
        // DeviceReg's result code is handed back to Login so that Login starts the following
        // screen.
        if (intent.getComponent().getClassName().equals(DeviceReg.class.getName()))
        {
            Activity reg = show(next(login));
            reg.findViewById(R.id.regist_new_regist_btn).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_input)).setText("Robolectric");
            show(ShadowDialog.getLatestDialog());
            ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            shadowOf(login).receiveResult(intent, shadowOf(reg).getResultCode(), null);
        }
        show(next(login));
    }

    // Builds the next screen the activity started
    static Activity next(Activity from) throws Exception
    {
        // awaitStarted supplies the started intent; the class it names is loaded by reflection,
        // and asSubclass throws ClassCastException if that class is not an Activity.
        Intent intent = awaitStarted(from);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> true);
        return activity;
    }

    static Activity show(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    static void show(Dialog dialog)
    {
        System.out.println("== Dialog");
        print(dialog.getWindow().getDecorView());
    }

    static void print(View view)
    {
        // isShown is false when the view or any ancestor is not visible, so hidden branches are
        // skipped whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
