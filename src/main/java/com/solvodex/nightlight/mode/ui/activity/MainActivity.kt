/*
 * Main screen of a screen-filter app. It reads saved values through PrefsHelper and sets up a
 * horizontal list of color-temperature choices, two seek bars (strength and dim), three switches
 * (filter, scheduled alarm, persistent notification), and banner and interstitial ads. Each
 * control writes its value under a preference key, then sends a broadcast whose action names the
 * service package, starting FilterService first where it is not running. onResume and an EventBus
 * subscriber keep the filter switch in line with the stored "switch_on" flag. Alarm times are
 * stored as hour, minute and formatted text, which AlarmScheduler then schedules from.
 */
package com.solvodex.nightlight.mode.ui.activity

import android.content.Context
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import com.common.lib.widget.recycler.decoration.SpaceItemDecoration
import com.app.prefs.util.PrefsHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.solvodex.nightlight.mode.R
import com.solvodex.nightlight.mode.common.DialogHelper
import com.solvodex.nightlight.mode.common.EventTypes
import com.solvodex.nightlight.mode.event.MessageEvent
import com.solvodex.nightlight.mode.model.SettingItem
import com.solvodex.nightlight.mode.permission.AlarmScheduler
import com.solvodex.nightlight.mode.permission.OverlayPermission
import com.solvodex.nightlight.mode.permission.RunningServiceChecker
import com.solvodex.nightlight.mode.service.FilterService
import com.solvodex.nightlight.mode.ui.ads.AdsInitializer
import com.solvodex.nightlight.mode.ui.widget.RatingHelper
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主页
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The eight color choices, filled once by initSettings. The adapter receives this same list,
     * so it must be filled before initColorFilter runs.
     */
    private val settings = mutableListOf<SettingItem>()
    /**
     * Assigned in initColorFilter.
     */
    private lateinit var adapter: SettingsAdapter
    /**
     * Assigned in initAds. onBackPressed reads it, so it relies on onCreate having completed.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * While true, onBackPressed ignores the key entirely. The ad listener callbacks and the exit
     * dialog's confirm button set it back to false.
     */
    private var adShown = false  // 防止重复显示广告

    // ==================== Lifecycle ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before initAds, because initAds reaches initColorFilter, which builds the
        // adapter over this list.
        initSettings()
        initAds()
        RatingHelper.maybeShowRating(this)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so onMessageEvent only runs between onStart and
        // onStop. Registering without that pairing would break EventBus's one-registration rule.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // 同步开关状态
        if (filter_switch != null) {
            // Stored intent to have the filter on, read fresh on every resume.
            val switchOn = PrefsHelper.getPrefs(this).getBoolean("switch_on", false)
            val hasPermission = OverlayPermission.hasOverlayPermission(this)

            // The stored value says on, but overlay permission is now missing. Unchecking fires
            // the switch listener, which sees stored true against false, writes false and
            // broadcasts the switch_on action.
            if (!hasPermission && switchOn) {
                filter_switch.isChecked = false
            } else if (filter_switch.isChecked != switchOn) {
                // Mirrors the stored value. The listener then finds no difference and sends no
                // broadcast. When turning on, it still calls requestOverlayPermission first.
                filter_switch.isChecked = switchOn
            }
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // ==================== 事件处理 ====================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Identity comparison against the shared constant. item is cast to Boolean, so any other
        // payload type throws. Setting the switch runs its change listener.
        if (messageEvent.eventType === EventTypes.SwitchType.SWITCH_ON) {
            filter_switch?.isChecked = messageEvent.item as Boolean
        }
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view. Only the three ids below are handled, and others are ignored.
        when (v!!.id) {
            // 未开启时，点击提示文案可打开开关
            R.id.tv_reminder_off -> switch_alarm.isChecked = true
            // false selects the end time keys and the end cycle in showTimePicker.
            R.id.tv_alarm_end -> showTimePicker(false)
            R.id.tv_alarm_start -> showTimePicker(true)
        }
    }

    // ==================== 初始化设置 ====================

    private fun initSettings() {
        // Selection is matched by kelvin, so kelvin values must stay unique. If two items shared
        // one, both would show their pressed drawable. 3200 is the same default that
        // initColorFilter writes on first run.
        settings += SettingItem(R.drawable.ic_color_def_normal, R.drawable.ic_color_def_pressed, 3200, 6)
        settings += SettingItem(R.drawable.ic_color_1_normal, R.drawable.ic_color_1_pressed, 1800, 1)
        settings += SettingItem(R.drawable.ic_color_2_normal, R.drawable.ic_color_2_pressed, 2000, 2)
        settings += SettingItem(R.drawable.ic_color_3_normal, R.drawable.ic_color_3_pressed, 2700, 3)
        settings += SettingItem(R.drawable.ic_color_4_normal, R.drawable.ic_color_4_pressed, 3400, 4)
        settings += SettingItem(R.drawable.ic_color_eclipse_normal, R.drawable.ic_color_eclipse_pressed, 500, 7)
        settings += SettingItem(R.drawable.ic_color_forest_normal, R.drawable.ic_color_forest_pressed, 3300, 8)
        settings += SettingItem(R.drawable.ic_color_5_normal, R.drawable.ic_color_5_pressed, 4500, 5)
    }

    // ==================== 初始化广告 ====================

    private fun initAds() {
        // 初始化 Banner 广告
        val mAdView = findViewById<AdView>(R.id.adView)
        // Request sent before the listener is attached on the next statement.
        mAdView.loadAd(AdRequest.Builder().build())

        // Banner 广告加载后显示广告卡片
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The card keeps its layout visibility until a banner actually loads.
                findViewById<CardView>(R.id.card_banner_ad).visibility = View.VISIBLE
            }
        }

        // 初始化广告SDK
        AdsInitializer.initialize(this)

        // 初始化插页广告
        mInterstitialAd = InterstitialAd(this)
        // The interstitial is loaded once here. onBackPressed only shows it when isLoaded is true.
        mInterstitialAd.adUnitId = getString(R.string.ads_interstitial_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // 广告关闭后标记为未显示
                adShown = false
            }

            override fun onAdOpened() {
                // 广告打开后重置标记
                adShown = false
            }
        }


        // 初始化 UI 组件
        initColorFilter()
        // These run after initColorFilter, so the adapter and seek bars exist before the switches
        // are wired.
        initCapacitySeekBar()
        initDimSeekBar()
        initFilterSwitch()
        initAlarmSwitch()
        initQuickSwitch()
        initAlarmClicks()

        // 启动服务
        if (!RunningServiceChecker.isServiceRunning(this, FilterService::class.java)) {
            // Guarded so a second startService is not issued while the service runs.
            startService(Intent(this@MainActivity, FilterService::class.java))
        }
    }

    /**
     * Tapping either time label routes to onClick, which opens the time picker for that end.
     */
    private fun initAlarmClicks() {
        // 点击已设置时间可再次弹出选择
        tv_alarm_start.setOnClickListener(this)
        tv_alarm_end.setOnClickListener(this)
    }

    // ==================== 色温设置 ====================

    private fun initColorFilter() {
        // -1 marks a value never saved. The first run writes 3200 so that both the adapter and
        // later readers see the same default.
        var selectedKelvin: Int = PrefsHelper.getPrefs(this@MainActivity).getInt("filter_color", -1)

        if (selectedKelvin == -1) {
            selectedKelvin = 3200
            PrefsHelper.getPrefs(this@MainActivity).edit().putInt("filter_color", 3200).apply()
        }

        // For example, 3200 shows as "3200K".
        tv_ct.text = "${selectedKelvin}K"

        lvSetting.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        lvSetting.addItemDecoration(SpaceItemDecoration(this, 16f))
        // The adapter keeps its own copy of the selected kelvin, updated on item clicks.
        adapter = SettingsAdapter(this, selectedKelvin, settings)
        lvSetting.adapter = adapter
    }

    // ==================== 进度条 ====================

    private fun initCapacitySeekBar() {
        // -1 marks first run. The default of 20 is saved, and the service is started so it can
        // read it.
        var progress: Int = PrefsHelper.getPrefs(this@MainActivity).getInt("filter_capacity", -1)

        if (progress == -1) {
            progress = 20
            PrefsHelper.getPrefs(this@MainActivity).edit().putInt("filter_capacity", 20).apply()

            if (!RunningServiceChecker.isServiceRunning(this, FilterService::class.java)) {
                startService(Intent(this@MainActivity, FilterService::class.java))
            }
        }
        // Range 0..80. The raw progress is both stored and shown with a percent sign, so 20 shows
        // "20%".
        seekbar.max = 80
        seekbar.progress = progress
        tv_color_tran_percent.text = "$progress%"

        // Attached after the initial progress is set, so restoring the saved value fires no
        // callback.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Any change turns the filter switch on first. Its listener may request overlay
            // permission before this save and broadcast run.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!filter_switch.isChecked) filter_switch.isChecked = true

                // Same value as the progress parameter.
                PrefsHelper.getPrefs(this@MainActivity).edit().putInt("filter_capacity", seekBar.progress).apply()
                // The capacity change uses the same color action as the color list.
                sendBroadcast(Intent("com.solvodex.nightlight.mode.service.color"))

                tv_color_tran_percent.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun initDimSeekBar() {
        // No sentinel here: the default of 0 is not written until the bar moves.
        val dimProgress: Int = PrefsHelper.getPrefs(this@MainActivity).getInt("dim", 0)

        // Range 0..75, shown as a percent, e.g. 30 shows "30%".
        seekbar_dim.max = 75
        seekbar_dim.progress = dimProgress
        tv_screen_dim.text = "$dimProgress%"
        seekbar_dim.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Same flow as the capacity bar, but it also starts the service before broadcasting.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!filter_switch.isChecked) filter_switch.isChecked = true

                PrefsHelper.getPrefs(this@MainActivity).edit().putInt("dim", seekBar.progress).apply()

                if (!RunningServiceChecker.isServiceRunning(this@MainActivity, FilterService::class.java)) {
                    startService(Intent(this@MainActivity, FilterService::class.java))
                }

                sendBroadcast(Intent("com.solvodex.nightlight.mode.service.color"))
                tv_screen_dim.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }


    // ==================== 各种开关 ====================
    private fun initFilterSwitch() {
        val switchOn: Boolean = PrefsHelper.getPrefs(this@MainActivity).getBoolean("switch_on", false)
        // Set before the listener is attached, so restoring state sends nothing.
        filter_switch.isChecked = switchOn

        // Re-reads the stored flag on each change, shadowing the outer value. It writes and
        // broadcasts only when the new state differs.
        filter_switch.setOnCheckedChangeListener { _, isChecked ->
            val switchOn: Boolean = PrefsHelper.getPrefs(this@MainActivity).getBoolean("switch_on", false)

            // Turning on without permission returns early. The switch stays checked while
            // "switch_on" remains false. onActivityResult with request code 200 later stores true
            // once permission is held.
            if (isChecked && !OverlayPermission.requestOverlayPermission(this@MainActivity)) {
                return@setOnCheckedChangeListener
            }

            // Programmatic syncs from onResume or events that match the stored value therefore
            // send no broadcast.
            if (switchOn != isChecked) {
                PrefsHelper.getPrefs(this@MainActivity).edit().putBoolean("switch_on", isChecked).apply()
                sendBroadcast(Intent("com.solvodex.nightlight.mode.service.switch_on"))
            }
        }
    }

    /**
     * Restores the reminder UI from "alarm_enable", then wires the switch that fills in default
     * times on first enable.
     */
    private fun initAlarmSwitch() {
        val alarmEnabled: Boolean = PrefsHelper.getPrefs(this@MainActivity).getBoolean("alarm_enable", false)
        switch_alarm.isChecked = alarmEnabled

        if (alarmEnabled) {
            ly_reminder_on.visibility = View.VISIBLE
            tv_reminder_off.visibility = View.GONE

            // The formatted strings default to empty, which leaves only the On/Off label and a
            // space.
            val startT: String? = PrefsHelper.getPrefs(this@MainActivity).getString("alarm_start", "")
            val endT: String? = PrefsHelper.getPrefs(this@MainActivity).getString("alarm_end", "")
            tv_alarm_start.text = "${getString(R.string.on)} $startT"
            tv_alarm_end.text = "${getString(R.string.off)} $endT"
        } else {
            ly_reminder_on.visibility = View.GONE
            tv_reminder_off.visibility = View.VISIBLE
        }

        // Called on every creation, whether the alarm is enabled or not.
        AlarmScheduler.scheduleFromPreferences(this)
        // 未开启时，点击提示文案可打开开关
        tv_reminder_off.setOnClickListener(this)

        // Saves the flag first, so the scheduler call below reads the new value.
        switch_alarm.setOnCheckedChangeListener { _, isChecked ->
            PrefsHelper.getPrefs(this@MainActivity).edit().putBoolean("alarm_enable", isChecked).apply()
            if (isChecked) {
                // Defaults are 22:00 and 07:00. They apply only when no formatted time is stored.
                // For example, on first enable the start is saved as "10:00 PM" via
                // saveAlarmTime(true, 22, 0).
                val hS = PrefsHelper.getPrefs(this@MainActivity).getInt("alarm_start_h", 22)
                val mS = PrefsHelper.getPrefs(this@MainActivity).getInt("alarm_start_m", 0)
                val hE = PrefsHelper.getPrefs(this@MainActivity).getInt("alarm_end_h", 7)
                val mE = PrefsHelper.getPrefs(this@MainActivity).getInt("alarm_end_m", 0)
                val startTS = PrefsHelper.getPrefs(this@MainActivity).getString("alarm_start", "")
                val endTS = PrefsHelper.getPrefs(this@MainActivity).getString("alarm_end", "")
                if (TextUtils.isEmpty(startTS)) saveAlarmTime(true, hS, mS) else tv_alarm_start.text = startTS
                if (TextUtils.isEmpty(endTS)) saveAlarmTime(false, hE, mE) else tv_alarm_end.text = endTS
                // Runs after saveAlarmTime, so the scheduler sees the hour and minute keys just
                // written.
                AlarmScheduler.scheduleFromPreferences(this@MainActivity)
                ly_reminder_on.visibility = View.VISIBLE
                tv_reminder_off.visibility = View.GONE
            } else {
                // Turning off only swaps visibility here; no scheduler call is made in this
                // branch.
                ly_reminder_on.visibility = View.GONE
                tv_reminder_off.visibility = View.VISIBLE
            }
        }
    }

    private fun initQuickSwitch() {
        // Defaults to true when never saved.
        val showNotif = PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true)
        switch_quick.isChecked = showNotif
        setQuickSwitchText(showNotif)

        switch_quick.setOnCheckedChangeListener { _, isChecked ->
            if (PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true) != isChecked) {
                // Saved and broadcast only on a real change, so repeated identical states do
                // nothing.
                PrefsHelper.getPrefs(this).edit().putBoolean("always_show_notif", isChecked).apply()
                setQuickSwitchText(isChecked)

                if (!RunningServiceChecker.isServiceRunning(this@MainActivity, FilterService::class.java)) {
                    startService(Intent(this@MainActivity, FilterService::class.java))
                }

                // The service is started above before this broadcast is sent.
                sendBroadcast(Intent("com.solvodex.nightlight.mode.service.switch_notify"))
            }
        }
    }

    // ==================== Helper methods ====================
    private fun setQuickSwitchText(on: Boolean) {
        // Shows the same On/Off strings used for the alarm labels.
        tv_quick_switch.text = getString(if (on) R.string.on else R.string.off)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Android calls this before onResume. After the flag is stored here, onResume sees
        // permission plus "switch_on" true and checks the switch.
        if (requestCode == 200) {
            if (OverlayPermission.hasOverlayPermission(this)) {
                // Only the preference and broadcast are updated. The switch widget is brought in
                // line by onResume.
                PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", true).apply()
                sendBroadcast(Intent("com.solvodex.nightlight.mode.service.switch_on"))
            }
        }
    }

    /**
     * Any exception while building or showing the dialog is printed and swallowed.
     */
    private fun showTimePicker(start: Boolean) {
        try {
            // Defaults here are 0, unlike the 22 and 7 used by the alarm switch, so an unsaved
            // time opens at 12:00 AM.
            val h = PrefsHelper.getPrefs(this).getInt(if (start) "alarm_start_h" else "alarm_end_h", 0)
            val m = PrefsHelper.getPrefs(this).getInt(if (start) "alarm_start_m" else "alarm_end_m", 0)
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, h)
            c.set(Calendar.MINUTE, m)
            // The final false requests a 12-hour picker, matching formatTime.
            val dlg = TimePickerDialog(this, R.style.timePicker, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                saveAlarmTime(start, hour, minute)
                // Reschedules just the chosen cycle with the new time. This runs whatever
                // "alarm_enable" holds.
                AlarmScheduler.scheduleCycleAlarm(
                    this,
                    if (start) AlarmScheduler.startCycle else AlarmScheduler.endCycle,
                    hour,
                    minute
                )
            }, h, m, false)
            dlg.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores three keys per end: hour, minute and the formatted text that initAlarmSwitch reads
     * back. The label gets the On or Off prefix.
     */
    private fun saveAlarmTime(isStart: Boolean, hour: Int, minute: Int) {
        if (isStart) {
            tv_alarm_start.text = getString(R.string.on) + " " + formatTime(hour, minute)
            PrefsHelper.getPrefs(this).edit().putInt("alarm_start_h", hour).apply()
            PrefsHelper.getPrefs(this).edit().putInt("alarm_start_m", minute).apply()
            PrefsHelper.getPrefs(this).edit().putString("alarm_start", formatTime(hour, minute)).apply()
        } else {
            tv_alarm_end.text = getString(R.string.off) + " " + formatTime(hour, minute)
            PrefsHelper.getPrefs(this).edit().putInt("alarm_end_h", hour).apply()
            PrefsHelper.getPrefs(this).edit().putInt("alarm_end_m", minute).apply()
            PrefsHelper.getPrefs(this).edit().putString("alarm_end", formatTime(hour, minute)).apply()
        }
    }

    /**
     * Converts 24-hour input into 12-hour text. For example, h=0,m=5 gives "12:05 AM", h=12 gives
     * "12:.. PM", and h=13,m=5 gives "1:05 PM". Hours are not zero-padded.
     */
    private fun formatTime(h: Int, m: Int): String {
        // 12 小时制，0 点和 12 点显示为 12
        val hh = if (h % 12 == 0) 12 else h % 12
        val mm = String.format("%02d", m)
        val ap = if (h >= 12) " PM" else " AM"
        return "${hh}:${mm}${ap}"
    }

    /**
     * super is never called, so the activity closes only through the dialog's confirm button.
     */
    override fun onBackPressed() {
        // 检查广告是否已显示，避免重复显示
        if (!adShown) {
            // 检查插页广告是否已加载并显示
            if (mInterstitialAd.isLoaded) {
                // 显示插页广告
                mInterstitialAd.show()
                // Blocks further back presses until a listener callback or the confirm button
                // clears it.
                adShown = true
            }

            // 显示确认对话框
            DialogHelper.showConfirmDialog(
                this@MainActivity,
                R.string.dialog_confirm,
                R.string.dialog_confirm_exit,
                DialogInterface.OnClickListener { _, _ ->
                    adShown = false
                    // Clears the flag, then closes the activity.
                    finish()
                }
            )
        }
    }


    // ==================== Adapter ====================
    class SettingsAdapter(
        private var context: Context,
        private var selectedKelvin: Int,
        private val settings: List<SettingItem>
    ) : RecyclerView.Adapter<SettingsAdapter.SettingViewHolder>() {

        /**
         * Each row inflates item_setting, whose imgSetting view is held by the holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false)
            return SettingViewHolder(v)
        }

        /**
         * A row draws its pressed drawable only when its kelvin equals the adapter's selected
         * value.
         */
        override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
            val item = settings[position]
            holder.imageView.setImageResource(if (selectedKelvin != item.kelvin) item.normalRes else item.pressedRes)
            holder.itemView.setOnClickListener {
                // Tapping the already selected item does nothing.
                if (item.kelvin != selectedKelvin) {
                    selectedKelvin = item.kelvin
                    (context as MainActivity).tv_ct.text = "${selectedKelvin}K"
                    // Rebinds every row, so the previously pressed item returns to normal.
                    notifyDataSetChanged()
                    // Saved before the broadcast below, so the color action follows the stored
                    // value.
                    PrefsHelper.getPrefs(context).edit().putInt("filter_color", item.kelvin).apply()
                    // context must be a MainActivity, or the cast throws. Checking the switch runs
                    // its listener, including the permission request.
                    if (!(context as MainActivity).filter_switch.isChecked) {
                        (context as MainActivity).filter_switch.isChecked = true
                    }

                    // Start filter service
                    if (!RunningServiceChecker.isServiceRunning(context, FilterService::class.java)) {
                        context.startService(Intent(context, FilterService::class.java))
                    }
                    // Sent whether or not the service was just started.
                    context.sendBroadcast(Intent("com.solvodex.nightlight.mode.service.color"))
                }
            }
        }

        /**
         * Always eight here, from initSettings.
         */
        override fun getItemCount(): Int = settings.size

        /**
         * Declared inner, so each holder keeps a reference to the adapter.
         */
        inner class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.imgSetting)
        }
    }
}
