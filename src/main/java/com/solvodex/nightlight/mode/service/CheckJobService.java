/*
 * Job entry point that turns a scheduled job into the same reminder broadcast that
 * ReminderReceiver handles, deriving the cycle from the job id.
 */
package com.solvodex.nightlight.mode.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solvodex.nightlight.mode.receiver.ReminderReceiver;

/**
 * 只能在5.0以上使用
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class CheckJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Log.e("--on start job--", "--on start job--");
		Intent intent = new Intent(this, ReminderReceiver.class);
		intent.setAction("com.solvodex.nightlight.mode.reminder.cycle");
		// job ids are the cycle type offset by 110
		intent.putExtra("cycle", jobParameters.getJobId() - 110);
		// For example, job id 111 arrives at the receiver as cycle 1.
		sendBroadcast(intent);
		// False tells the scheduler the work finished here, so jobFinished is never needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		return false;
	}
}
