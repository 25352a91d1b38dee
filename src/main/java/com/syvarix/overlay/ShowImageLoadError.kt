/*
 * Turns a failed image load into a visible message built from the throwable's localized message,
 * and ends loading.
 */
package com.syvarix.overlay

import androidx.compose.runtime.MutableState

/**
 * 显示图片加载错误信息
 */
internal fun showImageLoadError(
    e: Throwable,
    imageError: MutableState<String?>,
    isLoadingImage: MutableState<Boolean>
) {
    setImageError(imageError, "图片加载失败：${e.localizedMessage}")
    setIsLoadingImage(isLoadingImage, false)
}
