package com.ralrarex.splitcam2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freeUserSeesAdThenCamera() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
