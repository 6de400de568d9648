/*
 * Checks the rules beneath the user tasks: kelvin-to-colour conversion in each branch, the start
 * screen's shortcut when the filter is already on, and a refused overlay permission. It also
 * covers the reminder receiver's checks for each cycle, moving a past time to the next day, the
 * time picker's 12-hour text and how often the rating dialog appears. Some tests call
 * ColorPresets, AlarmScheduler and RatingHelper directly rather than going through the screens.
 * Reminders are sent as explicit broadcasts to ReminderReceiver, and the looper is run before the
 * results are read.
 */
package com.solvodex.nightlight.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvodex.nightlight.mode.permission.AlarmScheduler;
import com.solvodex.nightlight.mode.permission.ColorPresets;
import com.solvodex.nightlight.mode.receiver.ReminderReceiver;
import com.solvodex.nightlight.mode.ui.activity.MainActivity;
import com.solvodex.nightlight.mode.ui.widget.RatingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private final AppHost host = new AppHost();

    /**
     * 1500 K and 4000 K are warm, with red held at 255, while 10000 K is cool, with blue at 255;
     * each channel is an int from 0 to 255.
     */
    @Test
    public void kelvinToRgbTakesWarmAndCoolBranchesAndClamps() {
        ColorPresets presets = ColorPresets.instance;
        assertEquals(Arrays.asList(255, 108, 0), presets.kelvinToRgb(1500));
        assertEquals(Arrays.asList(255, 205, 166), presets.kelvinToRgb(4000));
        assertEquals(Arrays.asList(201, 218, 255), presets.kelvinToRgb(10000));
        // Green below zero clamps to 0.
        assertEquals(Arrays.asList(255, 0, 0), presets.kelvinToRgb(500));
    }

    /**
     * With the filter saved as on and the permission held, the start screen finishes itself at
     * once and the overlay is back after main opens.
     */
    @Test
    public void startOpensMainAtOnceWhenFilterIsOn() throws Exception {
        AppHost.grantOverlay(true);
        host.prefs().edit().putBoolean("switch_on", true).apply();
        Activity start = host.launch().get();
        assertTrue(start.isFinishing());
        host.openMain(start);
        assertNotNull(host.overlay());
    }

    @Test
    public void refusedOverlayPermissionKeepsFilterOff() throws Exception {
        AppHost.grantOverlay(false);
        Activity start = host.launch().get();
        start.findViewById(R.id.btnStart).performClick();
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        // After a refusal, the next recorded start is the settings screen and nothing follows it,
        // so the main screen is not opened and the start screen stays.
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(start).getNextStartedActivity().getAction());
        assertNull("no main screen", shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());

        // On the main screen, the switch asks again and goes back off on return until it is granted.
        ActivityController<MainActivity> controller = host.startApp();
        // Revoked only after main is reached, so the switch finds the permission missing.
        AppHost.grantOverlay(false);
        MainActivity main = controller.get();
        CompoundButton filterSwitch = main.findViewById(R.id.filter_switch);
        filterSwitch.setChecked(true);
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, again.requestCode);
        // switch_on stays false while the request is open.
        assertFalse(host.prefs().getBoolean("switch_on", false));
        // The switch is expected to be off only after the pause and resume that a trip to settings
        // would cause.
        controller.pause().resume();
        assertFalse(filterSwitch.isChecked());

        AppHost.grantOverlay(true);
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertTrue(host.prefs().getBoolean("switch_on", false));
        assertNotNull(host.overlay());
    }

    @Test
    public void reminderActsOnlyForItsCycleAndSwitchStateAndSetsNextAlarm() throws Exception {
        AppHost.syncClock();
        host.startApp();
        // Cycle 0 with the schedule off leads to no service start and no new alarm.
        reminder(0);
        assertNull("schedule off: nothing", shadowOf(host.app).getNextStartedService());
        assertNull(host.alarmFor(0));

        // Start hour 21 replaces the default 22, so the new alarm shows that the saved hour is
        // used.
        host.prefs().edit().putBoolean("alarm_enable", true).putBoolean("switch_on", true)
                .putInt("alarm_start_h", 21).putInt("alarm_start_m", 15).apply();
        reminder(0);
        assertNull("already on: not started again", shadowOf(host.app).getNextStartedService());
        assertEquals(21, AppHost.hourOf(host.alarmFor(0).triggerAtTime));

        host.prefs().edit().putBoolean("switch_on", false).apply();
        // Cycle 1 with the filter already off; no end hour is saved, so the end alarm keeps the
        // default hour 7.
        reminder(1);
        assertNull("already off: not stopped again", shadowOf(host.app).getNextStartedService());
        assertEquals(7, AppHost.hourOf(host.alarmFor(1).triggerAtTime));
    }

    /**
     * Scheduling 0:00 at any later time of day must land on the next midnight: at 14:30, the
     * trigger is 0:00 of the following day.
     */
    @Test
    public void timeAlreadyPastMovesToNextDay() {
        AppHost.syncClock();
        AlarmScheduler.INSTANCE.scheduleCycleAlarm(host.app, 0, 0, 0);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.getTimeInMillis(), host.alarmFor(0).triggerAtTime);
    }

    @Test
    public void timePickerSavesTwelveHourTextAndSetsAlarm() throws Exception {
        AppHost.syncClock();
        MainActivity main = host.startApp().get();
        ((CompoundButton) main.findViewById(R.id.switch_alarm)).setChecked(true);

        // Hour 0 shows as 12 AM and hour 13 as 1 PM, which tests both ends of the 12-hour form.
        pickTime(main, R.id.tv_alarm_start, 0, 5);
        pickTime(main, R.id.tv_alarm_end, 13, 7);

        assertEquals("On 12:05 AM", ((TextView) main.findViewById(R.id.tv_alarm_start)).getText().toString());
        assertEquals("Off 1:07 PM", ((TextView) main.findViewById(R.id.tv_alarm_end)).getText().toString());
        // The end time is saved both as display text and as a 24-hour hour, and the alarm uses the
        // 24-hour value.
        assertEquals("1:07 PM", host.prefs().getString("alarm_end", ""));
        assertEquals(13, host.prefs().getInt("alarm_end_h", 0));
        assertEquals(13, AppHost.hourOf(host.alarmFor(1).triggerAtTime));
    }

    @Test
    public void ratingShowsEverySeventhLaunchThenEverySeventeenthAfterOk() throws Exception {
        MainActivity main = host.startApp().get(); // launch 1
        List<Long> shownOn = new ArrayList<>();
        // Each call stands for the next launch, from 2 to 36.
        for (long launch = 2; launch <= 36; launch++) {
            Dialog before = ShadowDialog.getLatestDialog();
            RatingHelper.maybeShowRating(main);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts as shown only if a new one has become the latest.
            if (dialog != before) {
                shownOn.add(launch);
                // Pressing OK at launch 16 switches to the longer cadence.
                if (launch == 16) {
                    ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    AppHost.idle();
                }
            }
        }
        // Before OK the dialog shows at 2, 9 and 16, seven apart. After OK it shows at 19 and 36,
        // 17 apart counting from 2, so 23 and 30 no longer show it.
        assertEquals(Arrays.asList(2L, 9L, 16L, 19L, 36L), shownOn);
    }

    /**
     * Sent explicitly to ReminderReceiver with the action and cycle extra, then the looper is run
     * so the receiver has finished before the checks.
     */
    private void reminder(int cycle) {
        host.app.sendBroadcast(new Intent(host.app, ReminderReceiver.class)
                .setAction("com.solvodex.nightlight.mode.reminder.cycle").putExtra("cycle", cycle));
        AppHost.idle();
    }

    /**
     * Taps the time text to open the picker, sets the time and confirms; idle lets the resulting
     * save and alarm run.
     */
    private static void pickTime(MainActivity main, int textId, int hour, int minute) {
        main.findViewById(textId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }
}
