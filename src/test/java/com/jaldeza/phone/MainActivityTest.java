package com.jaldeza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsIdleStatusAndBuildStamp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Status: idle", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.build_stamp_text)).getText().toString().startsWith("v0.26"));
    }
}
