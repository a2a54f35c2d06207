/*
 * Tests the password change screen, reached from Setting when signed in and from Login when not.
 * Both paths use open, which clicks a button and builds Password from the intent that click
 * started, and change, which fills the four fields and returns the message shown after pressing
 * change. The server account's password is then checked. The last test checks the clear icon of
 * the custom InputText with simulated taps.
 */
package com.calvovo.dss;

import static com.calvovo.dss.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Password change
@RunWith(RobolectricTestRunner.class)
public class PasswordTest
{
    @Rule
    public StandInServer server = new StandInServer();
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Asserts that the click started Password, then builds the screen from that intent so it gets
     * the same extras.
     */
    static Password open(Activity from, int button)
    {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Password.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Password.class, intent).setup().get();
    }

    /**
     * texts needs at least four entries, for id, current, new and repeated new password in that
     * order; fewer would throw ArrayIndexOutOfBoundsException.
     */
    static String change(Password screen, String... texts) throws InterruptedException
    {
        int[] ids = {R.id.password_id, R.id.password_cur_pass, R.id.password_new_pass, R.id.password_new_pass2};
        for (int i = 0; i < ids.length; i++)
            ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
        return awaitToast(() -> screen.findViewById(R.id.password_change_btn).performClick());
    }

    @Test
    public void signedInChangeFromSettingReplacesThePassword() throws Exception
    {
        signIn(context, READER, PASSWORD);
        Password screen = open(Robolectric.setupActivity(Setting.class), R.id.setting_password);
        // When signed in, the id field is hidden, though change still fills it.
        assertEquals(View.GONE, screen.findViewById(R.id.password_id).getVisibility());

        assertEquals(screen.getString(R.string.change_pass_succeed), change(screen, READER, PASSWORD, "new5678", "new5678"));
        assertTrue(screen.isFinishing());
        // Signing in with the old password must now fail and with the new one succeed, which shows
        // the server's password really changed.
        assertEquals(GlobalVariables.LOGIN_FAILURE, GlobalVariables.login(context, READER, PASSWORD));
        assertEquals(GlobalVariables.LOGIN_SUCCEED, GlobalVariables.login(context, READER, "new5678"));
    }

    @Test
    public void checksRunInOrderAndAFailedChangeStays() throws Exception
    {
        Password screen = open(Robolectric.setupActivity(Login.class), R.id.login_change_pass);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_id).getVisibility());
        // Each call fills one more field, so it reaches the next check in turn: empty id, empty
        // current password, empty new password, a mismatch, and finally a wrong current password
        // refused by the server.
        assertEquals(screen.getString(R.string.no_id), change(screen, "", "", "", ""));
        assertEquals(screen.getString(R.string.no_cur_pass), change(screen, READER, "", "", ""));
        assertEquals(screen.getString(R.string.no_new_pass), change(screen, READER, "x", "", ""));
        assertEquals(screen.getString(R.string.not_matched), change(screen, READER, "x", "a", "b"));
        assertEquals(screen.getString(R.string.change_pass_failed), change(screen, READER, "wrong", "a", "a"));
        assertFalse(screen.isFinishing());
        assertEquals(PASSWORD, server.account(READER).pw);
    }

    @Test
    public void deleteIconShowsWithTextAndATapOnItClears()
    {
        Password screen = Robolectric.buildActivity(Password.class).setup().get();
        InputText input = screen.findViewById(R.id.password_cur_pass);
        // Index 2 of getCompoundDrawables is the right-hand drawable, and it is null while the
        // field is empty.
        assertNull(input.getCompoundDrawables()[2]);

        input.setText("secret");
        Drawable icon = input.getCompoundDrawables()[2];
        assertNotNull(icon);

        // A tap on the text leaves it; a tap on the icon clears it.
        float y = input.getHeight() / 2f;
        tap(input, input.getPaddingLeft() + 1, y);
        assertEquals("secret", input.getText().toString());
        tap(input, input.getWidth() - input.getPaddingRight() - icon.getBounds().width() / 2f, y);
        assertEquals("", input.getText().toString());
        assertNull(input.getCompoundDrawables()[2]);
    }
}
