/*
 * Commits an already scaled bitmap and its file as the custom crosshair image. It updates the
 * bitmap and path state and stores the file's absolute path in preferences. It then switches the
 * style to CUSTOM and the tab to 1, and passes every setting to saveAndApply before clearing the
 * loading flag.
 */
package com.syvarix.overlay

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 应用选取的图片（持久化 + 保存配置 + 更新 UI 状态）
 */
internal fun applyPickedImage(
    scaled: Bitmap,
    file: File,
    prefs: SharedPreferences,
    customBitmap: MutableState<Bitmap?>,
    customImagePath: MutableState<String?>,
    styleIdx: MutableIntState,
    activeTab: MutableIntState,
    ctx: Context,
    crossColor: MutableIntState, size: MutableFloatState, thickness: MutableFloatState, gap: MutableFloatState,
    showOutline: MutableState<Boolean>, outlineColor: MutableIntState, outlineThick: MutableFloatState,
    showDot: MutableState<Boolean>, dotSize: MutableFloatState,
    alpha: MutableFloatState, autoStart: MutableState<Boolean>, isRunning: MutableState<Boolean>,
    isLoadingImage: MutableState<Boolean>
) {
    setCustomBitmap(customBitmap, scaled)
    setCustomImagePath(customImagePath, file.absolutePath)
    prefs.edit().putString("custom_image", file.absolutePath).apply()
    // The style must be CUSTOM before saveAndApply runs, because saveAndApply receives styleIdx
    // and would otherwise save the previous style.
    setStyleIdx(styleIdx, CrosshairView.CrosshairStyle.CUSTOM.ordinal)
    setActiveTab(activeTab, 1)
    saveAndApply(
        prefs, ctx,
        styleIdx, crossColor, size, thickness, gap,
        showOutline, outlineColor, outlineThick,
        showDot, dotSize,
        alpha, autoStart, isRunning
    )
    // This is cleared last, so the loading state covers the whole commit, including the save.
    setIsLoadingImage(isLoadingImage, false)
}
