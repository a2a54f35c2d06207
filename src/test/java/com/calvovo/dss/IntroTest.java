package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroTest
{
    @Test
    public void launcherIntentStartsIntroWithItsLayout()
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(Intro.class.getName(), launch.getComponent().getClassName());

        Intro intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
        View message = intro.findViewById(R.id.intro_message);
        assertNotNull(message);
    }
}
