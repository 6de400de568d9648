/*
 * Drives the app end to end under Robolectric, with one test for each user task. Each test goes
 * through AppHost to launch the app, most often past the start screen with the overlay permission
 * already held. It then acts on a view, slider, notification, alarm, job or the back key. Finally
 * it checks the saved preferences, the overlay held by the window manager and the dialogs shown.
 * After any action that may start FilterService, deliverServiceStarts must run before the checks,
 * or the service never receives that start. Overlay colours are read from private OverlayView
 * fields by reflection.
 */
package com.solvodex.nightlight.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.solvodex.nightlight.mode.service.FilterService;
import com.solvodex.nightlight.mode.ui.activity.MainActivity;
import com.solvodex.nightlight.mode.ui.activity.StartActivity;
import com.solvodex.nightlight.mode.ui.widget.OverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** One test a job, each from the app's start as a new user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own FilterService
     * controller, start counter and NotificationKillerService binding.
     */
    private final AppHost host = new AppHost();

    /**
     * Path from a launch without the permission to the main screen: start screen, settings
     * request, return with RESULT_OK, then MainActivity showing 3200K.
     */
    @Test
    public void startScreenAsksForOverlayPermissionThenOpensMain() throws Exception {
        AppHost.grantOverlay(false);
        Activity start = host.launch().get();
        assertTrue(start instanceof StartActivity);
        start.findViewById(R.id.btnStart).performClick();

        // The permission is asked for with startActivityForResult, so the request is read from the
        // for-result record.
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(200, request.requestCode);

        // Granted before the result is delivered, as for a user who allowed it in settings and
        // came back.
        AppHost.grantOverlay(true);
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, null);
        // openMain also asserts that the next started activity is MainActivity and delivers the
        // service starts it caused.
        MainActivity main = host.openMain(start).get();
        assertTrue(start.isFinishing());
        assertEquals("3200K", ((TextView) main.findViewById(R.id.tv_ct)).getText().toString());
    }

    /**
     * Position 1 of the eight presets is the 1800 K one.
     */
    @Test
    public void presetTapSavesColourAndRepaintsOverlay() throws Exception {
        MainActivity main = host.startApp().get();
        RecyclerView list = main.findViewById(R.id.lvSetting);
        assertEquals(8, list.getAdapter().getItemCount());

        // The holder exists only because setup laid out the list; a position that is not laid out
        // would give null here.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Hands any FilterService start made by the tap to the service before the overlay is read.
        host.deliverServiceStarts();

        assertEquals(1800, host.prefs().getInt("filter_color", 0));
        assertEquals("1800K", ((TextView) main.findViewById(R.id.tv_ct)).getText().toString());
        assertTrue(((CompoundButton) main.findViewById(R.id.filter_switch)).isChecked());
        // 1800 K is (255, 126, 0); the first run's strength 20 gives alpha 51.
        assertEquals(Color.argb(51, 255, 126, 0), filterColor(host.overlay()));
    }

    @Test
    public void strengthSliderSavesCapacityAndTurnsFilterOn() throws Exception {
        MainActivity main = host.startApp().get();
        SeekBar seekBar = main.findViewById(R.id.seekbar);
        assertEquals(80, seekBar.getMax());
        assertEquals(20, seekBar.getProgress());

        // setProgress from code still calls the bar's change listener, so no touch has to be
        // faked.
        seekBar.setProgress(50);
        host.deliverServiceStarts();

        assertEquals(50, host.prefs().getInt("filter_capacity", 0));
        assertTrue(host.prefs().getBoolean("switch_on", false));
        // Same mapping as strength 20 giving alpha 51: 50 × 255 / 100 = 127.5, kept as 127.
        assertEquals(127, Color.alpha(filterColor(host.overlay())));
    }

    @Test
    public void dimSliderSavesDimAndDarkensOverlay() throws Exception {
        MainActivity main = host.startApp().get();
        SeekBar seekBar = main.findViewById(R.id.seekbar_dim);
        assertEquals(75, seekBar.getMax());

        seekBar.setProgress(30);
        host.deliverServiceStarts();

        assertEquals(30, host.prefs().getInt("dim", 0));
        // Dim 30 gives black at alpha 76: 30 × 255 / 100 = 76.5, kept as 76.
        assertEquals(Color.argb(76, 0, 0, 0), (int) ReflectionHelpers.getField(host.overlay(), "dimColor"));
    }

    @Test
    public void filterSwitchAddsAndRemovesOverlayAndFollowsService() throws Exception {
        MainActivity main = host.startApp().get();
        CompoundButton filterSwitch = main.findViewById(R.id.filter_switch);

        // Only the main looper is run here, not deliverServiceStarts, so the overlay must appear
        // without a new service start being handed over.
        filterSwitch.setChecked(true);
        AppHost.idle();
        assertTrue(host.prefs().getBoolean("switch_on", false));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) host.overlay().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // The flags are masked, so other flags on the window don't fail the check, while both bits
        // must still be set.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(flags, params.flags & flags);
        assertEquals(PixelFormat.TRANSLUCENT, params.format);

        filterSwitch.setChecked(false);
        AppHost.idle();
        assertFalse(host.prefs().getBoolean("switch_on", true));
        assertNull(host.overlay());

        // The service turning the filter on is posted on EventBus and flips the switch.
        host.filter.get().onStartCommand(command(FilterService.COMMAND_START), 0, 99);
        // host.filter is non-null only because startApp delivered an earlier FilterService start;
        // the EventBus post is handled once the looper runs.
        AppHost.idle();
        assertTrue(filterSwitch.isChecked());
        assertNotNull(host.overlay());
    }

    @Test
    public void scheduleSetsAlarmsAndJobsThatTurnFilterOnAndOff() throws Exception {
        // Must come before startApp, so the alarms are computed from the same clock that hourOf
        // reads.
        AppHost.syncClock();
        MainActivity main = host.startApp().get();
        ((CompoundButton) main.findViewById(R.id.switch_alarm)).setChecked(true);

        assertTrue(host.prefs().getBoolean("alarm_enable", false));
        // With the default times, the start alarm is at 22:00 and the end alarm at 7:00, both read
        // in the local time zone.
        assertEquals(22, AppHost.hourOf(host.alarmFor(0).triggerAtTime));
        assertEquals(7, AppHost.hourOf(host.alarmFor(1).triggerAtTime));
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(110));
        assertNotNull(jobs.getPendingJob(111));

        // The start alarm turns the filter on and sets the start alarm again.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // fireAlarm sends the alarm's pending intent; the service start this causes still needs
        // delivering.
        alarms.fireAlarm(host.alarmFor(0));
        host.deliverServiceStarts();
        assertTrue(host.prefs().getBoolean("switch_on", false));
        assertNotNull(host.overlay());
        // Still hour 22 after firing, and alarmFor fails if two cycle-0 alarms are pending, so the
        // alarm was replaced, not added.
        assertEquals(22, AppHost.hourOf(host.alarmFor(0).triggerAtTime));

        // The end cycle's backup job turns it off.
        host.runJob(111);
        assertFalse(host.prefs().getBoolean("switch_on", true));
        assertNull(host.overlay());
        // The end alarm stays set at 7 after the job has run.
        assertEquals(7, AppHost.hourOf(host.alarmFor(1).triggerAtTime));
    }

    @Test
    public void notificationTogglesFilterAndOpensSettings() throws Exception {
        MainActivity main = host.startApp().get();
        FilterService service = host.filter.get();
        // Read after startApp, so FilterService must already have gone to the foreground during
        // its first start.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_locked, notification.contentView.getLayoutId());

        // Inflating the RemoteViews gives real views whose clicks send the pending intents they
        // carry, so the notification's buttons can be pressed.
        View content = notification.contentView.apply(host.app, new FrameLayout(host.app));
        content.findViewById(R.id.ly_filter).performClick();
        // The pending intent's service start waits in the app's queue until it is delivered here.
        host.deliverServiceStarts();
        assertTrue(host.prefs().getBoolean("switch_on", false));
        assertNotNull(host.overlay());

        content.findViewById(R.id.ly_setting).performClick();
        // The start is recorded on the application, not on main, so the notification opens
        // MainActivity through the app context.
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Turning "always show" off takes the notification down with the service.
        ((CompoundButton) main.findViewById(R.id.switch_quick)).setChecked(false);
        host.deliverServiceStarts();
        assertFalse(host.prefs().getBoolean("always_show_notif", true));
        // The test checks the same service instance: stopSelf marks it, and the controller is
        // never destroyed.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceCommandsSwitchFilterAndServiceRestartsWhileOn() throws Exception {
        // With show_notification off, the service runs with no notification to show.
        host.prefs().edit().putBoolean("show_notification", false).apply();
        host.startApp();
        FilterService service = host.filter.get();

        // Commands go straight to onStartCommand with made-up start ids and skip the
        // started-service queue.
        service.onStartCommand(command(FilterService.COMMAND_START), 0, 11);
        AppHost.idle();
        OverlayView first = host.overlay();
        assertNotNull(first);

        service.onStartCommand(command(FilterService.COMMAND_ON), 0, 12);
        AppHost.idle();
        assertNotNull(host.overlay());
        // COMMAND_ON replaces the overlay with a new view instead of keeping the first one.
        assertTrue(first != host.overlay());

        service.onStartCommand(command(FilterService.COMMAND_STOP), 0, 13);
        AppHost.idle();
        assertNull(host.overlay());

        // After STOP, COMMAND_NOTIFICATION turns the filter back on and saves switch_on as true.
        service.onStartCommand(command(FilterService.COMMAND_NOTIFICATION), 0, 14);
        AppHost.idle();
        assertTrue(host.prefs().getBoolean("switch_on", false));
        assertNotNull(host.overlay());

        // Drains the earlier starts, so the only start left after destroy is one made by the
        // service's teardown.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // started before: not what is looked for
        }
        // Destroyed while switch_on is true, so the service is expected to start itself again.
        host.filter.destroy();
        assertEquals(FilterService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backShowsInterstitialAndConfirmDialog() throws Exception {
        ActivityController<MainActivity> controller = host.startApp();
        MainActivity main = controller.get();
        // The banner shows only after its load callback, which is posted to the main looper and
        // was run by the idle calls inside openMain.
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_banner_ad).getVisibility());

        InterstitialAd interstitial = ReflectionHelpers.getField(main, "mInterstitialAd");
        // True for the same reason: the load result is posted, and the looper has since run it.
        assertTrue(interstitial.isLoaded());

        // Showing uses up the ad and posts its open and close callbacks; idle runs them and
        // whatever dialog they lead to.
        main.onBackPressed();
        AppHost.idle();
        assertFalse("shown, so used up", interstitial.isLoaded());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_confirm_exit), shadowOf(dialog).getMessage().toString());

        // Pressing OK on the confirm dialog finishes MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratingDialogShowsOnSecondLaunch() throws Exception {
        host.startApp();
        // The first launch shows no rating.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second launch through the start screen; preferences persist within a test, so
        // launchCount reaches 2.
        Activity start = host.launch().get();
        start.findViewById(R.id.btnStart).performClick();
        MainActivity second = host.openMain(start).get();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.app_name), shadowOf(rating).getTitle().toString());
        assertEquals(2, host.prefs().getLong("launchCount", 0));

        // With no app store to open, OK still saves the choice.
        shadowOf(host.app).checkActivities(true);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(host.prefs().getBoolean("clickOK", false));
    }

    /**
     * The intent has no component and is passed to onStartCommand directly, so only the COMMAND
     * extra counts.
     */
    private static Intent command(int command) {
        return new Intent().putExtra(FilterService.COMMAND, command);
    }

    /**
     * Reads OverlayView's private field; a null overlay makes this throw instead of failing an
     * assertion.
     */
    private static int filterColor(OverlayView overlay) {
        return ReflectionHelpers.getField(overlay, "filterColor");
    }
}
