package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvovo.common.view.InputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordInputTest
{
    @Test
    public void deleteIconShowsWithTextAndATapOnItClears()
    {
        Password screen = Robolectric.buildActivity(Password.class).setup().get();
        InputText input = screen.findViewById(R.id.password_cur_pass);
        assertNull(input.getCompoundDrawables()[2]);

        input.setText("secret");
        Drawable icon = input.getCompoundDrawables()[2];
        assertNotNull(icon);

        // A tap on the text leaves it; a tap on the icon clears it.
        tap(input, input.getPaddingLeft() + 1);
        assertEquals("secret", input.getText().toString());
        tap(input, input.getWidth() - input.getPaddingRight() - icon.getBounds().width() / 2f);
        assertEquals("", input.getText().toString());
        assertNull(input.getCompoundDrawables()[2]);
    }

    static void tap(InputText view, float x)
    {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
