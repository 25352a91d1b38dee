/*
 * Keeps the crosshair on screen above other apps: onCreate goes foreground with a low-importance
 * notification and adds one full-screen CrosshairView window that takes neither focus nor touches,
 * each onStartCommand reloads every setting from the shared preferences file into that view and
 * redraws it, and onDestroy removes the window. The main screen drives it through service starts
 * and stops in startOverlay, stopOverlay and saveAndApply, and reads the companion flag running to
 * learn whether the window is up.
 */
package com.syvarix.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.MutableState

/**
 * 悬浮窗服务: 在其他应用上方显示一个不接收触摸的 CrosshairView
 */
class OverlayService : Service() {
    /**
     * Set in onCreate, which the system runs before any onStartCommand, so loadSettings always
     * finds it assigned.
     */
    private lateinit var view: CrosshairView

    override fun onBind(intent: Intent?): IBinder? = null

    /** Goes foreground and adds the overlay window once; the settings come with each start. */
    override fun onCreate() {
        // The channel has to exist before startForeground posts its notification; creating a
        // channel whose id already exists leaves it as it is.
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // From UPSIDE_DOWN_CAKE on, startForeground is given the service type, here special use;
        // this call must come soon after the startForegroundService in startOverlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification)
        // MATCH_PARENT with centred gravity puts the view's centre at the screen centre;
        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE pass every touch and key to the app below, and
        // TRANSLUCENT lets that app show through the view's empty pixels.
        view = CrosshairView(this)
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.CENTER })
        // Set only after addView returns, so an addView that throws leaves it false.
        running = true
    }

    /** Every start reads the saved settings again, which is how saveAndApply updates the overlay. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is not read, so the null intent that a START_STICKY restart delivers still
        // reloads the saved settings.
        loadSettings(view, getSharedPreferences(PREFS_NAME, MODE_PRIVATE))
        view.invalidate()
        return START_STICKY
    }

    /**
     * stopOverlay's stopService leads here; the window that onCreate added is removed and running
     * cleared so the next main screen shows the start button.
     */
    override fun onDestroy() {
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view)
        running = false
        super.onDestroy()
    }

    private fun loadSettings(v: CrosshairView, prefs: SharedPreferences) {
        // The stored Int is used as the enum ordinal, the same index the main screen saves under
        // KEY_STYLE.
        v.style = CrosshairView.CrosshairStyle.entries[prefs.getInt(KEY_STYLE, 0)]
        v.color = prefs.getInt(KEY_COLOR, Color.GREEN)
        v.size = prefs.getFloat(KEY_SIZE, 20f)
        v.thickness = prefs.getFloat(KEY_THICKNESS, 2f)
        v.gap = prefs.getFloat(KEY_GAP, 5f)
        v.showOutline = prefs.getBoolean(KEY_SHOW_OUTLINE, true)
        v.outlineColor = prefs.getInt(KEY_OUTLINE_COLOR, Color.BLACK)
        v.outlineThickness = prefs.getFloat(KEY_OUTLINE_THICKNESS, 1f)
        v.showDot = prefs.getBoolean(KEY_SHOW_DOT, false)
        v.dotSize = prefs.getFloat(KEY_DOT_SIZE, 2f)
        v.alpha_ = prefs.getFloat(KEY_ALPHA, 1f)
        // Only CUSTOM draws the image, so other styles skip reading the file on every start.
        v.customBitmap = if (v.style != CrosshairView.CrosshairStyle.CUSTOM) null
            else prefs.getString("custom_image", null)?.let { BitmapFactory.decodeFile(it) }
    }

    companion object {
        private const val CHANNEL_ID = "crosshair_overlay"

        /** Whether the overlay window is up, so a newly opened main screen shows the right button. */
        var running = false
            private set
    }
}

/**
 * 启动悬浮窗: 没有悬浮窗权限时打开系统设置页, 不启动服务
 */
internal fun startOverlay(ctx: Context, isRunning: MutableState<Boolean>) {
    // Without the permission the app's own permission page opens through the package: Uri and no
    // service starts, so isRunning keeps its value and the button label stays the same.
    if (!Settings.canDrawOverlays(ctx)) {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
        return
    }
    // isRunning is set right away, before the service has run onCreate, so the button switches to
    // stop at once.
    ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
    isRunning.value = true
}

/**
 * stopService leads to onDestroy, which removes the window; isRunning drops without waiting for
 * it.
 */
internal fun stopOverlay(ctx: Context, isRunning: MutableState<Boolean>) {
    ctx.stopService(Intent(ctx, OverlayService::class.java))
    isRunning.value = false
}
