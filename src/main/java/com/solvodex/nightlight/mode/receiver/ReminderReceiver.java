/*
 * Reacts to the reminder-cycle broadcast only while alarm_enable is true. At the start cycle it
 * turns the filter on, and at the end cycle it turns it off, tracking the state in the switch_on
 * preference. It then re-arms that same cycle's alarm from the stored hour and minute. When
 * alarm_enable is false, the broadcast is ignored and no new alarm is scheduled.
 */
package com.solvodex.nightlight.mode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.prefs.util.PrefsHelper;
import com.solvodex.nightlight.mode.permission.AlarmScheduler;
import com.solvodex.nightlight.mode.service.FilterService;

/**
 * This BroadcastReceiver starts or stops the filter service.
 */

public final class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("reminder", "receive reminder");
		String action = intent.getAction();
		if ("com.solvodex.nightlight.mode.reminder.cycle".equals(action)
						&& PrefsHelper.getPreferences(context).getBoolean("alarm_enable", false)) {
			int cycle = intent.getIntExtra("cycle", 0);
			// Read once, so both checks below see the state from before this broadcast.
			boolean switchOn = PrefsHelper.getPreferences(context).getBoolean("switch_on", false);
			Log.e("reminder", "reminder type:" + cycle + " " + switchOn);
			// Starting only when not already on, and stopping only when on, keeps repeated alarms
			// from re-sending the same command.
			if (cycle == AlarmScheduler.INSTANCE.getStartCycle() && !switchOn) {
				PrefsHelper.getPreferences(context).edit().putBoolean("switch_on", true).apply();
				try {
					Intent serviceIntent = new Intent(context, FilterService.class);
					serviceIntent.putExtra(FilterService.COMMAND, FilterService.COMMAND_START);
					context.startService(serviceIntent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (cycle == AlarmScheduler.INSTANCE.getEndCycle() && switchOn) {
				try {
					PrefsHelper.getPreferences(context).edit().putBoolean("switch_on", false).apply();
					Intent serviceIntent = new Intent(context, FilterService.class);
					serviceIntent.putExtra(FilterService.COMMAND, FilterService.COMMAND_STOP);
					context.startService(serviceIntent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			PrefsHelper.getPreferences(context).edit().putInt("last_on_off_type", 0).apply();
			// A cycle that matches neither start nor end is rescheduled at 00:00.
			int hour = 0;
			int minute = 0;
			if (cycle == AlarmScheduler.INSTANCE.getStartCycle()) {
				hour = PrefsHelper.getPreferences(context).getInt("alarm_start_h", 22);
				minute = PrefsHelper.getPreferences(context).getInt("alarm_start_m", 0);
			}
			if (cycle == AlarmScheduler.INSTANCE.getEndCycle()) {
				hour = PrefsHelper.getPreferences(context).getInt("alarm_end_h", 7);
				minute = PrefsHelper.getPreferences(context).getInt("alarm_end_m", 0);
			}
			// Rescheduling runs even when no start or stop command was sent, so the alarm chain
			// continues whatever the current switch state is.
			AlarmScheduler.INSTANCE.cancelCycle(context, cycle);
			AlarmScheduler.INSTANCE.scheduleCycleAlarm(context, cycle, hour, minute);
		}
	}
}
