/*
 * Decodes an image file on the caller's context and publishes the result to Compose state on the
 * main thread, logging failures instead of throwing.
 */
package com.syvarix.overlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从持久化存储加载自定义图片
 */
internal suspend fun loadSavedImage(path: String, customBitmap: MutableState<Bitmap?>) {
    runCatching {
        val bm = BitmapFactory.decodeFile(path)
        // BitmapFactory.decodeFile returns null for an unreadable file, so the state can become
        // null here.
        withContext(Dispatchers.Main) { setCustomBitmap(customBitmap, bm) }
    }.onFailure { Log.e("外置准星", "Failed to load saved image: $path", it) }
}
