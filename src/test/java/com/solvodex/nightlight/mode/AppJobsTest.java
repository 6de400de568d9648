package com.solvodex.nightlight.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.solvodex.nightlight.mode.ui.activity.MainActivity;
import com.solvodex.nightlight.mode.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** One test a job, each from the app's start as a new user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final AppHost host = new AppHost();

    @Test
    public void startScreenAsksForOverlayPermissionThenOpensMain() throws Exception {
        AppHost.grantOverlay(false);
        Activity start = host.launch().get();
        assertTrue(start instanceof StartActivity);
        start.findViewById(R.id.btnStart).performClick();

        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(200, request.requestCode);

        AppHost.grantOverlay(true);
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, null);
        MainActivity main = host.openMain(start).get();
        assertTrue(start.isFinishing());
        assertEquals(8, ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.lvSetting)).getAdapter().getItemCount());
        assertNotNull(host.filter);
    }
}
