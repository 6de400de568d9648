/*
 * Schedules two daily trigger times, a start and an end, read from saved hour and minute
 * preferences, each delivered as a broadcast to ReminderReceiver that carries the cycle number.
 * Each cycle uses its number as the PendingIntent request code and cycle + 110 as its JobScheduler
 * job id, and cancelAlarm and cancelJob rebuild these same identities to remove them. Above API 22
 * an exact alarm that may fire while idle is paired with a job for CheckJobService in the same
 * time window, while older versions get a plain alarm. Scheduling ends by broadcasting a
 * timer-update action.
 */
package com.solvodex.nightlight.mode.permission

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.app.prefs.util.PrefsHelper
import com.solvodex.nightlight.mode.receiver.ReminderReceiver
import com.solvodex.nightlight.mode.service.CheckJobService
import java.util.Calendar

object AlarmScheduler {

    /**
     * Cycle ids passed to every scheduling and cancel call: 0 for start and 1 for end; they can be
     * read from outside but only set here.
     */
    var startCycle = 0
        private set
    var endCycle = 1
        private set

    /**
     * Evaluated once when the object is created, giving 110 and 111, the same numbers used as job
     * ids for the two cycles.
     */
    private var startRequestCode = startCycle + 110
    private var endRequestCode = endCycle + 110

    /** Schedule the daily start and end alarms from preferences when enabled */

    fun scheduleFromPreferences(context: Context) {

        // When alarm_enable is false or missing, nothing is scheduled or cancelled; otherwise the
        // defaults are 22:00 for start and 7:00 for end.
        if (PrefsHelper.getPreferences(context).getBoolean("alarm_enable", false)) {
            // 开始计时
            val startH =
                PrefsHelper.getPreferences(context).getInt("alarm_start_h", 22)
            val startM =
                PrefsHelper.getPreferences(context).getInt("alarm_start_m", 0)
            // Clears both the alarm and any pending job for the cycle before the new one is
            // registered.
            cancelCycle(context, startCycle)
            scheduleCycleAlarm(context, startCycle, startH, startM)
            // 结束计时
            val endH =
                PrefsHelper.getPreferences(context).getInt("alarm_end_h", 7)
            val endM =
                PrefsHelper.getPreferences(context).getInt("alarm_end_m", 0)
            cancelCycle(context, endCycle)
            scheduleCycleAlarm(context, endCycle, endH, endM)
        }
    }

    fun cancelCycle(context: Context, cycle: Int) {
        cancelAlarm(context, cycle)
        cancelJob(context, cycle)
    }


    /** Schedule alarm for cycle(0 start and 1 end) */

    @SuppressLint("WrongConstant")
    @TargetApi(21)
    fun scheduleCycleAlarm(context: Context, cycle: Int, hour: Int, minute: Int) {
        val myIntent = Intent(context, ReminderReceiver::class.java)
        myIntent.action = "com.solvodex.nightlight.mode.reminder.cycle"
        myIntent.putExtra("cycle", cycle)
        // The request code is the cycle, which keeps the start and end PendingIntents apart, since
        // extras are ignored when Android matches PendingIntents.
        val pendingIntent = PendingIntent.getBroadcast(context, cycle, myIntent, 0)

        val currentTimeMillis = System.currentTimeMillis()

        // 获取Calendar实例
        val startCal = Calendar.getInstance()
        // The Calendar starts at the current moment, so these fields give today at
        // hour:minute:00.000.
        startCal.set(Calendar.HOUR_OF_DAY, hour)
        startCal.set(Calendar.MINUTE, minute)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)

        var startTime = startCal.getTimeInMillis()

        //如果当前时间大于预设的时间，就要推迟1天
        if (currentTimeMillis > startTime) {
            // Example: at 23:10 with a 22:00 target, today's 22:00 has passed, so tomorrow's is
            // used and out is about 22h50m; an exactly equal time stays today with out = 0.
            startCal.add(Calendar.DAY_OF_MONTH, 1)
            startTime = startCal.getTimeInMillis()
        }
        // 倒计时时间
        val out = startTime - currentTimeMillis

        Log.e("current time out: ", out.toString())
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Removes any earlier alarm with the same identity, so each cycle keeps only one alarm.
        alarmManager.cancel(pendingIntent)
        // API 23 and above, where setExactAndAllowWhileIdle is available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            cancelJob(context, cycle)
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    startTime,
                    pendingIntent
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val scheduler =
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Job id 110 for start and 111 for end; cancelJob uses the same formula.
                val builder = JobInfo.Builder(
                    cycle + 110,
                    ComponentName(context, CheckJobService::class.java)
                )
                // The job may run no earlier than the alarm time and must run within one minute
                // after it; for example, out = 3,600,000 ms gives a window from 3,600,000 to
                // 3,660,000 ms.
                builder.setMinimumLatency(out)
                builder.setOverrideDeadline(out + (60 * 1000))
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                scheduler.schedule(builder.build())
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        } else {
            try {
                // Before API 23 only this alarm is set, and no backup job is scheduled.
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        context.sendBroadcast(Intent("com.popularapp.colorfilter.service.UPDATE_TIMER"))
    }


    /**
     * Cancel the check job for this cycle
     **/
    @SuppressLint("WrongConstant")
    fun cancelJob(context: Context, cycle: Int) {
        // Cancelling runs on API 21 and above, which also covers the API 23+ versions where jobs
        // are scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(cycle + 110)
        }
    }

    @SuppressLint("WrongConstant")
    fun cancelAlarm(context: Context, cycle: Int) {
        try {
            // Built with the same action, request code and flags as in scheduleCycleAlarm, so the
            // PendingIntent matches the scheduled one.
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.action = "com.solvodex.nightlight.mode.reminder.cycle"
            intent.putExtra("cycle", cycle)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(PendingIntent.getBroadcast(context, cycle, intent, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
