/*
 * Holds the preference keys that the main screen and OverlayService share, plus saveAndApply,
 * which the main screen calls after every change to write all settings in one edit and, while the
 * overlay is up, start OverlayService again so its onStartCommand reloads them.
 */
package com.syvarix.overlay

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** The one preferences file that the main screen and the overlay service share. */
internal const val PREFS_NAME = "crossx_settings"
/**
 * The custom image path lives under the literal key "custom_image", which CrossXApp and
 * OverlayService spell out themselves.
 */
internal const val KEY_STYLE = "style"
internal const val KEY_COLOR = "color"
internal const val KEY_SIZE = "size"
internal const val KEY_THICKNESS = "thickness"
internal const val KEY_GAP = "gap"
internal const val KEY_SHOW_OUTLINE = "show_outline"
internal const val KEY_OUTLINE_COLOR = "outline_color"
internal const val KEY_OUTLINE_THICKNESS = "outline_thickness"
internal const val KEY_SHOW_DOT = "show_dot"
internal const val KEY_DOT_SIZE = "dot_size"
internal const val KEY_ALPHA = "alpha"
internal const val KEY_AUTO_START = "auto_start"

/**
 * 保存全部设置, 准星运行中时把新设置交给悬浮窗服务
 */
internal fun saveAndApply(
    prefs: SharedPreferences,
    ctx: Context,
    styleIdx: MutableIntState, crossColor: MutableIntState, size: MutableFloatState, thickness: MutableFloatState, gap: MutableFloatState,
    showOutline: MutableState<Boolean>, outlineColor: MutableIntState, outlineThick: MutableFloatState,
    showDot: MutableState<Boolean>, dotSize: MutableFloatState,
    alpha: MutableFloatState, autoStart: MutableState<Boolean>, isRunning: MutableState<Boolean>
) {
    // All values go into one editor, so readers never see half of a change; apply() updates the
    // values held in memory at once and writes the file in the background.
    prefs.edit()
        .putInt(KEY_STYLE, styleIdx.intValue)
        .putInt(KEY_COLOR, crossColor.intValue)
        .putFloat(KEY_SIZE, size.floatValue)
        .putFloat(KEY_THICKNESS, thickness.floatValue)
        .putFloat(KEY_GAP, gap.floatValue)
        .putBoolean(KEY_SHOW_OUTLINE, showOutline.value)
        .putInt(KEY_OUTLINE_COLOR, outlineColor.intValue)
        .putFloat(KEY_OUTLINE_THICKNESS, outlineThick.floatValue)
        .putBoolean(KEY_SHOW_DOT, showDot.value)
        .putFloat(KEY_DOT_SIZE, dotSize.floatValue)
        .putFloat(KEY_ALPHA, alpha.floatValue)
        .putBoolean(KEY_AUTO_START, autoStart.value)
        .apply()
    // A running service reads the settings again on each start and redraws.
    if (isRunning.value) ctx.startService(Intent(ctx, OverlayService::class.java))
}
