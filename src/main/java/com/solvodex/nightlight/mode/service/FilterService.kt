/*
 * Keeps a full-screen tinted overlay on top of other apps and, when asked, a foreground
 * notification with an on/off control. The shared preferences hold the state: "switch_on" decides
 * whether the overlay should exist, and "filter_color", "filter_capacity" and "dim" decide how it
 * looks. Commands arrive as int extras in onStartCommand, which writes the preference first and
 * then sends a broadcast. The inner receiver handles that broadcast by reading the preferences
 * back and adding, updating or removing the overlay view. Notification work goes through
 * bindAndForeground, which binds NotificationKillerService and then calls startForeground.
 */
package com.solvodex.nightlight.mode.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RemoteViews
import com.app.prefs.util.PrefsHelper
import com.solvodex.nightlight.mode.R
import com.solvodex.nightlight.mode.common.EventTypes
import com.solvodex.nightlight.mode.event.MessageEvent
import com.solvodex.nightlight.mode.permission.ColorPresets
import com.solvodex.nightlight.mode.permission.OverlayPermission
import com.solvodex.nightlight.mode.ui.activity.MainActivity
import com.solvodex.nightlight.mode.ui.widget.OverlayView
import com.cylalor.blfhelper.NativeUtil
import org.greenrobot.eventbus.EventBus

class FilterService : Service() {
    /**
     * Created on the first bindAndForeground call and reused after that, so each later unbind and
     * rebind acts on the same connection object; hideNotification unbinds it.
     */
    var connection: FilterConnection? = null
    /**
     * Null whenever no overlay is attached. The color branch of the receiver checks this to choose
     * between addView and updateViewLayout.
     */
    private var filterView: OverlayView? = null
    private lateinit var windowManager: WindowManager
    /**
     * Rebuilt inside each receiver branch just before it is used, so the lateinit property is
     * always assigned before it is read.
     */
    private lateinit var layoutParam: WindowManager.LayoutParams
    /**
     * Cached so that repeated bindAndForeground calls build the notification only once;
     * hideNotification clears it so the next build shows the current switch state.
     */
    private var notification: Notification? = null


    /**
     * Used as the foreground notification id.
     */
    val pid: Int = Process.myPid()

    /**
     * Clients cannot bind to this service; it only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. As an inner class it reads and
     * replaces the service's overlay fields directly.
     */
    private val receiver = FilterReceiver()

    /**
     * After a configuration change such as rotation, re-sending the switch broadcast makes the
     * receiver tear down the overlay and add a fresh one with new layout params, but only while
     * the filter is on.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            val intent = Intent(FILTER_ACTION_SWITCH_ON)
            this@FilterService.sendBroadcast(intent)
        }
    }

    override fun onCreate() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(FILTER_ACTION_COLOR)
            intentFilter.addAction(FILTER_ACTION_SWITCH_ON)
            intentFilter.addAction(FILTER_ACTION_SWITCH_NOTIFY)
            // The receiver must be registered before the color broadcast below is sent, or nothing
            // would handle that broadcast.
            registerReceiver(receiver, intentFilter)
            // When the service is recreated while "switch_on" is still true, for example after a
            // sticky restart, this puts the overlay back.
            if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                this@FilterService.sendBroadcast(Intent(FILTER_ACTION_COLOR))
            }
            // The notification preference defaults to true here, so a missing value keeps the
            // service in the foreground.
            if (PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true)) {
                bindAndForeground()
            }
        } catch (e: Exception) {
            Log.e("onCreate", e.message)
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        Log.e("onDestroy", "EXIT")
        // View removal is posted to run later on a new Handler rather than done at once;
        // removeFilterView tolerates the view already being gone.
        Handler().postDelayed({ removeFilterView() }, 38)
        unregisterReceiver(receiver)
        // While "switch_on" is still true the service starts itself again, so it only stays
        // stopped if that flag was cleared first, as turnOffAndStop does.
        if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            startService(Intent(applicationContext, this.javaClass))
        }
        super.onDestroy()
    }

    /**
     * A null intent, as on a sticky restart, skips every branch. A missing extra falls back to
     * COMMAND_ERROR, which matches no branch, so only START_STICKY is returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val command = intent.getIntExtra(COMMAND, COMMAND_ERROR)
            Log.e("service", "onStartCommand $command")
            when (command) {
                COMMAND_START -> {
                    Log.e("service", "FilterService COMMAND_START")
                    // apply() updates the in-memory preferences right away, so the receiver sees
                    // the new value when it handles the broadcast sent next.
                    PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", true).apply()
                    sendBroadcast(Intent(FILTER_ACTION_SWITCH_ON))
                    EventBus.getDefault().post(MessageEvent(EventTypes.SwitchType.SWITCH_ON, true))
                }
                COMMAND_STOP -> {
                    Log.e("service", "FilterService COMMAND_STOP")
                    PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
                    // Stopping sends the same switch action as starting: the receiver reads false,
                    // removes the view and adds nothing back.
                    sendBroadcast(Intent(FILTER_ACTION_SWITCH_ON))
                    EventBus.getDefault().post(MessageEvent(EventTypes.SwitchType.SWITCH_ON, false))
                }
                // Re-applies the overlay only if it is already on and leaves the preference
                // untouched.
                COMMAND_ON -> {
                    if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false))
                        sendBroadcast(Intent(FILTER_ACTION_SWITCH_ON))
                }
                // Handles taps on the notification's toggle area, flipping the filter on or off
                // depending on the stored state.
                COMMAND_NOTIFICATION -> {
                    Log.e("service", "FilterService SWITCH COMMAND_NOTIFICATION")
                    if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                        PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
                        EventBus.getDefault()
                            .post(MessageEvent(EventTypes.SwitchType.SWITCH_ON, false))
                        // When turning off with the notification kept, only the view is removed
                        // and the service stays in the foreground; otherwise the flag is cleared
                        // and the service stops.
                        if (PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true)) {
                            removeFilterView()
                            bindAndForeground()
                        } else {
                            turnOffAndStop()
                        }
                    } else {
                        // If the overlay settings screen was opened, the filter stays off until
                        // the user comes back; otherwise it turns on at once.
                        val permissionRequested = requestOverlayPermission(this)
                        if (!permissionRequested) {
                            PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", true)
                                .apply()
                            sendBroadcast(Intent(FILTER_ACTION_SWITCH_ON))
                            EventBus.getDefault()
                                .post(MessageEvent(EventTypes.SwitchType.SWITCH_ON, true))
                            bindAndForeground()
                        }

                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed; onCreate then restores the
        // overlay from the preferences.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Log.e("service", "onTaskRemoved")
    }

    /**
     * Serves the three actions registered in onCreate: restyle the overlay, rebuild it from the
     * switch state, or show or hide the notification.
     */
    private inner class FilterReceiver : BroadcastReceiver() {


        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.e("onReceive", action)
            if (TextUtils.equals(action, FILTER_ACTION_COLOR)) {
                // Stays true only when an existing view is being restyled in place; a newly
                // created view must be added instead.
                var isAdded = true
                if (filterView == null) {
                    filterView = OverlayView(this@FilterService)
                    isAdded = false
                }
                val color = PrefsHelper.getPrefs(this@FilterService).getInt("filter_color", 0)
                val capacity =
                    PrefsHelper.getPrefs(this@FilterService).getInt("filter_capacity", 0)
                val dim = PrefsHelper.getPrefs(this@FilterService).getInt("dim", 0)

                // Only the first three elements of the returned list are used, as red, green and
                // blue. For example, "filter_capacity" 40 gives alpha (40 × 255 / 100) = 102 on
                // that color, and "dim" 20 gives black at alpha 51.
                val rgbList = ColorPresets.instance.kelvinToRgb(color)
                filterView!!.setFilterColor(makeColor(capacity, rgbList[0], rgbList[1], rgbList[2]))
                filterView!!.setDimColor(makeColor(dim, 0, 0, 0))
                // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older
                // versions use TYPE_PHONE. Flags and pixel format come from NativeUtil.
                layoutParam = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else WindowManager.LayoutParams.TYPE_PHONE,
                    NativeUtil.getFlag(), NativeUtil.getFormat()
                )
                try {
                    if (isAdded) {
                        windowManager.updateViewLayout(filterView, layoutParam)
                    } else {
                        windowManager.addView(filterView, layoutParam)
                    }
                } catch (e: Exception) {
                    Log.e("updateFilter error: ", e.message)
                    e.printStackTrace()
                }

            } else if (TextUtils.equals(action, FILTER_ACTION_SWITCH_ON)) {
                // Any existing view is always removed, and a new one is added only if the flag is
                // on, so each switch broadcast starts from a fresh view.
                val isAdd = PrefsHelper.getPrefs(this@FilterService).getBoolean("switch_on", false)
                if (filterView != null) {
                    try {
                        windowManager.removeView(filterView)
                        // The reference is cleared only after removal succeeds; if removal throws,
                        // the old view is kept.
                        filterView = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                if (isAdd) {
                    val color = PrefsHelper.getPrefs(this@FilterService).getInt("filter_color", 0)
                    val capacity =
                        PrefsHelper.getPrefs(this@FilterService).getInt("filter_capacity", 0)
                    val dim = PrefsHelper.getPrefs(this@FilterService).getInt("dim", 0)
                    filterView = OverlayView(this@FilterService)
                    val rgbList = ColorPresets.instance.kelvinToRgb(color)
                    filterView!!.setFilterColor(
                        makeColor(capacity, rgbList[0], rgbList[1], rgbList[2]))
                    filterView!!.setDimColor(makeColor(dim, 0, 0, 0))
                    try {
                        layoutParam = WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            else WindowManager.LayoutParams.TYPE_PHONE,
                            NativeUtil.getFlag(), NativeUtil.getFormat()
                        )
                        windowManager.addView(filterView, layoutParam)
                        Log.e("javaClass", "addfilter")
                    } catch (e: Exception) {
                        Log.e("javaClass", e.message)

                        e.printStackTrace()
                    }

                }
                Log.e("javaClass", "switch_on")
            } else if (TextUtils.equals(action, FILTER_ACTION_SWITCH_NOTIFY)) {
                // This branch reads the notification preference with a default of false.
                val isNotify =
                    PrefsHelper.getPrefs(this@FilterService).getBoolean("always_show_notif", false)
                Log.e("switch notify", isNotify.toString())
                if (isNotify) {
                    bindAndForeground()
                } else {
                    hideNotification()
                }
            }
        }
    }

    /**
     * Turns a percentage into an alpha channel. The expected range is 0 to 100, which maps to 0 to
     * 255 with truncation: 50 gives 127.5, which becomes 127, and 100 gives 255.
     */
    private fun makeColor(percent: Int, r: Int, g: Int, b: Int): Int {
        return Color.argb((percent * 255.0f / 100.0f).toInt(), r, g, b)
    }

    /**
     * Forces a fixed 10sp size; a null RemoteViews is ignored.
     */
    private fun setTextSizeSmall(contentView: RemoteViews?, viewId: Int) {
        if (contentView != null) {
            contentView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, 10f)
        }
    }

    /**
     * Text longer than 11 characters gets 12sp, anything shorter gets 10sp. A 14-character label
     * becomes 12sp, and a null string leaves the size unchanged.
     */
    private fun setTextSizeAuto(contentView: RemoteViews, viewId: Int, content: String?) {
        if (content != null) {
            contentView.setTextViewTextSize(
                viewId,
                TypedValue.COMPLEX_UNIT_SP,
                (if (content.length > 11) 12 else 10).toFloat()
            )
        }
    }

    /**
     * Detaches the overlay if one exists. A failed removal is only printed, and the reference is
     * kept.
     */
    private fun removeFilterView() {
        if (filterView != null) {
            try {
                windowManager.removeView(filterView)
                filterView = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    private fun turnOffAndStop() {
        // The flag is cleared before stopSelf, so onDestroy does not start the service again.
        PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
        stopSelf()
    }

    /**
     * Binds NotificationKillerService and moves this service to the foreground with the cached or
     * newly built notification.
     */
    private fun bindAndForeground() {
        if (connection == null) {
            connection = FilterConnection(this)
        }

        try {
            // Unbinding first keeps repeated calls from stacking bindings; when nothing is bound
            // yet, the exception is caught and ignored.
            unbindService(connection)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val intent = Intent(this, NotificationKillerService::class.java)
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // If binding fails, the service does not go to the foreground.
            return
        }

        if (notification == null) {
            notification = buildNotification()
        }
        // The process id serves as the notification id, and it is always positive, which
        // startForeground requires. With no notification built, the service stays in the
        // background, as startForeground rejects a null one.
        notification?.let { startForeground(pid, it) }
    }

    /**
     * Creates the "normal" channel once on API 26 and later at low importance with no vibration.
     * buildNotification posts to this channel id, so the channel must exist before the
     * notification is built.
     */
    @SuppressLint("WrongConstant")
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (notificationManager.getNotificationChannel("normal") == null) {
                    val channel =
                        NotificationChannel(
                            "normal",
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW
                        )
                    channel.enableVibration(false)
                    notificationManager.createNotificationChannel(channel)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns true only when the system overlay settings screen was actually launched. One
     * manufacturer string always returns false, so on those devices the caller treats the
     * permission as granted and turns the filter on.
     */
    fun requestOverlayPermission(context: Context): Boolean {
        var requested = false
        val m = Build.MANUFACTURER
        if (TextUtils.equals("MEIZU", m.toUpperCase())) {
            return false
        }

        if (!OverlayPermission.hasOverlayPermission(context)) {
            try {
                // Before opening settings, a broadcast with a fixed action and COMMAND_STOP in its
                // extras is sent.
                var intent = Intent("com.popularapp.colorfilter.setting")
                intent.putExtra(COMMAND, COMMAND_STOP)
                context.sendBroadcast(intent)

                // 去应用程序设置Activity
                intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                val uri = Uri.parse("package:" + context.packageName)
                intent.data = uri
                // NEW_TASK is needed because the activity is started from a non-activity context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)

                requested = true
            } catch (e: Exception) {
                requested = false
                e.printStackTrace()
            }

        }

        return requested
    }

    /**
     * Cancels notification id 0, unbinds the connection if one exists, stops the service and drops
     * the cached notification. If "switch_on" is still true, onDestroy then starts the service
     * again.
     */
    fun hideNotification() {
        Log.e("javaClass", "hideNotify")
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(0)
        if (connection != null) {
            unbindService(connection!!)
        }
        stopSelf()
        notification = null
    }

    @SuppressLint("WrongConstant")
    fun buildNotification(): Notification? {
        createChannel()

        if (PrefsHelper.getPrefs(this).getBoolean("show_notification", true)) {
            try {
                val builder = NotificationCompat.Builder(this, "normal")
                // The intent has only a package set, so tapping the notification body resolves
                // against this app's package alone.
                val mainIntent = Intent()
                mainIntent.setPackage(packageName)

                val resultPendingIntent =
                    PendingIntent.getActivity(
                        this,
                        10,
                        mainIntent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                builder.setContentIntent(resultPendingIntent)
                builder.setSmallIcon(R.drawable.ic_nofitication)

                // The layout, and later the off-state text color, switch to separate resources
                // when isSamsungS8 matches.
                val resId =
                    if (isSamsungS8()) R.layout.notification_locked_s8 else R.layout.notification_locked
                val contentView = RemoteViews(
                    packageName,
                    resId
                )
                var color: Int
                if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                    contentView.setViewVisibility(R.id.iv_filter_off, View.GONE)
                    contentView.setViewVisibility(R.id.iv_filter_on, View.VISIBLE)
                    color = ContextCompat.getColor(this, R.color.notif_on)

                } else {
                    contentView.setViewVisibility(R.id.iv_filter_off, View.VISIBLE)
                    contentView.setViewVisibility(R.id.iv_filter_on, View.GONE)

                    // for Samsung S8
                    color = if (isSamsungS8()) {
                        ContextCompat.getColor(this, R.color.notif_off_s8)
                    } else {
                        ContextCompat.getColor(this, R.color.notif_off)
                    }
                }
                contentView.setTextColor(R.id.tv_filter, color)
                contentView.setTextViewText(R.id.tv_filter, getString(R.string.app_name))
                // Tapping the toggle area delivers COMMAND_NOTIFICATION to onStartCommand; request
                // code 2 keeps this PendingIntent separate from the activity intents.
                val filterIntent = Intent(this, FilterService::class.java)
                filterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                filterIntent.putExtra(COMMAND, COMMAND_NOTIFICATION)
                val pi =
                    PendingIntent.getService(this, 2, filterIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                contentView.setOnClickPendingIntent(R.id.ly_filter, pi)

                // The settings area opens MainActivity with a "tag_from" extra marking the
                // notification as the source.
                val i =
                    Intent(this, MainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                i.putExtra("tag_from", "from_notify")
                contentView.setOnClickPendingIntent(
                    R.id.ly_setting, PendingIntent.getActivity(
                        this,
                        0,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )


                setTextSizeAuto(contentView, R.id.tv_filter, getString(R.string.app_name))

                val manufacturer = Build.MANUFACTURER
                // For one manufacturer string the auto size is overridden with the fixed small
                // size.
                if (TextUtils.equals(manufacturer.toUpperCase(), "HUAWEI")) {
                    setTextSizeSmall(contentView, R.id.tv_filter)
                }

                // An ongoing notification cannot be swiped away.
                builder.setOngoing(true)
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                builder.setShowWhen(false)
                builder.setContent(contentView)
                return builder.build()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Lowercases the manufacturer and model, then returns true only for one brand string whose
     * model contains one of three fixed model fragments.
     */
    fun isSamsungS8(): Boolean {
        val brand = Build.MANUFACTURER.toLowerCase()
        val model = Build.MODEL.toLowerCase()
        return if (TextUtils.equals(brand, "samsung")) {
            (model.contains("sm-g950") || model.contains("sm-g955") || model.contains("sm-n950"))
        } else {
            false
        }
    }

    /**
     * Commands are int extras under the "command" key; the action strings are the ones the
     * receiver's IntentFilter matches.
     */
    companion object {
        const val COMMAND = "command"
        const val COMMAND_START = 3
        const val COMMAND_STOP = 2
        const val COMMAND_NOTIFICATION = 4
        const val COMMAND_ON = 1
        private const val COMMAND_ERROR = 0
        private const val FILTER_ACTION_COLOR = "com.solvodex.nightlight.mode.service.color"
        private const val FILTER_ACTION_SWITCH_ON = "com.solvodex.nightlight.mode.service.switch_on"
        private const val FILTER_ACTION_SWITCH_NOTIFY =
            "com.solvodex.nightlight.mode.service.switch_notify"
    }
}
