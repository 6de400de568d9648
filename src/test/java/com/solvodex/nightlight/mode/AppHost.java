package com.solvodex.nightlight.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.solvodex.nightlight.mode.service.CheckJobService;
import com.solvodex.nightlight.mode.service.FilterService;
import com.solvodex.nightlight.mode.service.NotificationKillerService;
import com.solvodex.nightlight.mode.ui.activity.MainActivity;
import com.solvodex.nightlight.mode.ui.widget.OverlayView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * Does the host's part around the app under Robolectric: starts it from the launcher intent,
 * opens the activities it starts, creates FilterService and hands it the app's start intents,
 * and answers its bind of NotificationKillerService with that service's real binder.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<FilterService> filter;
    private int startId;

    AppHost() {
        NotificationKillerService killer = Robolectric.buildService(NotificationKillerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationKillerService.class),
                killer.onBind(new Intent(app, NotificationKillerService.class)));
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void grantOverlay(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /** Opens MainActivity from the intent that the given activity started. */
    ActivityController<MainActivity> openMain(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        deliverServiceStarts();
        return main;
    }

    /** Launches the app with the overlay permission held and opens its main screen. */
    ActivityController<MainActivity> startApp() throws ClassNotFoundException {
        grantOverlay(true);
        Activity start = launch().get();
        start.findViewById(R.id.btnStart).performClick();
        return openMain(start);
    }

    /** Creates FilterService on its first start and hands it each start intent, then runs the main looper. */
    void deliverServiceStarts() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!FilterService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (filter == null) {
                filter = Robolectric.buildService(FilterService.class, intent).create();
            }
            filter.get().onStartCommand(intent, 0, ++startId);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app reads the time from both System.currentTimeMillis, which Robolectric answers with its
     * own clock, and Calendar, which reads the real one: set Robolectric's clock to the real time.
     */
    static void syncClock() {
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
    }

    static int hourOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** The pending alarm for a schedule cycle (0 start, 1 end). */
    ShadowAlarmManager.ScheduledAlarm alarmFor(int cycle) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("cycle", -1) == cycle) {
                assertNull("one alarm a cycle", found);
                found = alarm;
            }
        }
        return found;
    }

    /** Runs the pending job with this id as JobScheduler does, then hands on what it starts. */
    void runJob(int jobId) {
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId));
        // JobParameters' hidden constructor of SDK 35: the job id is the third argument.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, jobId),
                from(PersistableBundle.class, null), from(Bundle.class, null), from(ClipData.class, null),
                from(int.class, 0), from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
        Robolectric.buildService(CheckJobService.class).create().get().onStartJob(params);
        deliverServiceStarts();
    }

    /** The overlay that FilterService has added to the window manager, or null. */
    OverlayView overlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        OverlayView found = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof OverlayView) {
                assertNull("one overlay at a time", found);
                found = (OverlayView) view;
            }
        }
        return found;
    }
}
