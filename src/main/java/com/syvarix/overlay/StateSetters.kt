/*
 * Each function writes one value into one main-screen state holder created by CrossXApp, with no
 * checks or other effects.
 */
package com.syvarix.overlay

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 主界面状态的设置函数
 */
internal fun setStyleIdx(styleIdx: MutableIntState, value: Int) { styleIdx.intValue = value }

/**
 * Switching tabs saves nothing; the saved style changes through setStyleIdx followed by apply.
 */
internal fun setActiveTab(activeTab: MutableIntState, value: Int) { activeTab.intValue = value }

internal fun setCustomBitmap(customBitmap: MutableState<Bitmap?>, value: Bitmap?) { customBitmap.value = value }

internal fun setCustomImagePath(customImagePath: MutableState<String?>, value: String?) { customImagePath.value = value }

internal fun setIsLoadingImage(isLoadingImage: MutableState<Boolean>, value: Boolean) { isLoadingImage.value = value }

internal fun setImageError(imageError: MutableState<String?>, value: String?) { imageError.value = value }
