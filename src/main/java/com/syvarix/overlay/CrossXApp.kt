/*
 * Builds the main settings screen: every setting is read once from the shared preferences file
 * into Compose state, the widgets change that state, and each change calls saveAndApply, which
 * writes all settings back and, while the overlay is up, makes OverlayService reload them. A
 * picked image is decoded and shrunk by copyPickedImage on the IO dispatcher, then handed to
 * applyPickedImage, and failures go to showImageLoadError. The start button goes through
 * startOverlay and stopOverlay, and OverlayService.running seeds the button state so a reopened
 * screen matches a window that is already showing.
 */
package com.syvarix.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

internal val AccentColor = Color(0xFF6C63FF)
internal val TextMuted = Color(0xFF8A8AA0)

/**
 * These hex literals exceed Int's range, so Kotlin types them as Long; toInt() keeps the low 32
 * bits, giving the signed ARGB Int that android colours and the Int preference store use, so a
 * palette entry compares equal to a saved colour.
 */
private val CrossColors = listOf(0xFF00FF00, 0xFFFF0000, 0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFF00FF).map { it.toInt() }
private val OutlineColors = listOf(0xFF000000, 0xFFFFFFFF, 0xFF404040).map { it.toInt() }

/**
 * Labels pair with styles by position through zip, which stops at the shorter list, so a style
 * added to the enum without a label here gets no entry in the map.
 */
private val StyleLabels = CrosshairView.CrosshairStyle.entries.zip(
    listOf(
        "十字", "小十字", "粗十字", "大间隙", "T形", "角框", "内角框", "圆环", "圆十字", "圆心点",
        "X形", "米字", "圆点", "点环", "狙击", "菱形", "箭头", "三角", "自定义",
    )
).toMap()

/**
 * 主界面: 内置样式 / 自定义图片两个标签页, 以及准星的各项设置
 */
@Composable
fun CrossXApp() {
    val ctx = LocalContext.current
    // The same file name is used by OverlayService and saveAndApply, so all three read and write
    // one store; remember keeps the lookup across recompositions.
    val prefs = remember { ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // Each state starts from the saved value with the same default that
    // OverlayService.loadSettings uses, so screen and overlay agree even before anything has been
    // saved.
    val styleIdx = remember { mutableIntStateOf(prefs.getInt(KEY_STYLE, 0)) }
    val crossColor = remember { mutableIntStateOf(prefs.getInt(KEY_COLOR, android.graphics.Color.GREEN)) }
    val size = remember { mutableFloatStateOf(prefs.getFloat(KEY_SIZE, 20f)) }
    val thickness = remember { mutableFloatStateOf(prefs.getFloat(KEY_THICKNESS, 2f)) }
    val gap = remember { mutableFloatStateOf(prefs.getFloat(KEY_GAP, 5f)) }
    val showOutline = remember { mutableStateOf(prefs.getBoolean(KEY_SHOW_OUTLINE, true)) }
    val outlineColor = remember { mutableIntStateOf(prefs.getInt(KEY_OUTLINE_COLOR, android.graphics.Color.BLACK)) }
    val outlineThick = remember { mutableFloatStateOf(prefs.getFloat(KEY_OUTLINE_THICKNESS, 1f)) }
    val showDot = remember { mutableStateOf(prefs.getBoolean(KEY_SHOW_DOT, false)) }
    val dotSize = remember { mutableFloatStateOf(prefs.getFloat(KEY_DOT_SIZE, 2f)) }
    val alpha = remember { mutableFloatStateOf(prefs.getFloat(KEY_ALPHA, 1f)) }
    val autoStart = remember { mutableStateOf(prefs.getBoolean(KEY_AUTO_START, false)) }
    // Read once from the service's flag; after that startOverlay and stopOverlay set it, so it
    // follows what this screen asked for.
    val isRunning = remember { mutableStateOf(OverlayService.running) }
    // The image tab opens first when the saved style is CUSTOM: a saved index equal to
    // CUSTOM.ordinal gives 1, any other saved index gives 0.
    val activeTab = remember { mutableIntStateOf(if (styleIdx.intValue == CrosshairView.CrosshairStyle.CUSTOM.ordinal) 1 else 0) }
    val customImagePath = remember { mutableStateOf(prefs.getString("custom_image", null)) }
    val customBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoadingImage = remember { mutableStateOf(false) }
    val imageError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // saveAndApply receives the state holders themselves, not their values, so a callback that
    // first sets a state and then calls apply() saves the value it has just set.
    val apply = {
        saveAndApply(
            prefs, ctx,
            styleIdx, crossColor, size, thickness, gap,
            showOutline, outlineColor, outlineThick,
            showDot, dotSize,
            alpha, autoStart, isRunning
        )
    }

    // Keyed on Unit, this effect runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        // Auto start is tried only when the overlay permission is already granted, because
        // startOverlay would otherwise open the system settings page as soon as the screen opens.
        if (autoStart.value && !isRunning.value && Settings.canDrawOverlays(ctx)) startOverlay(ctx, isRunning)
        // The path stays null until an image has been picked; the saved file is decoded off the
        // main thread.
        customImagePath.value?.let { withContext(Dispatchers.IO) { loadSavedImage(it, customBitmap) } }
    }
    // GetContent hands back null when the picker is closed without a choice, and then no state
    // changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The old error is cleared and the loading flag raised before the work starts; the raised
        // flag also disables the pick button until the result is handled.
        setImageError(imageError, null)
        setIsLoadingImage(isLoadingImage, true)
        scope.launch {
            try {
                // Only the decode, scaling and file write run on the IO dispatcher;
                // applyPickedImage runs back in the composition's coroutine scope, where the state
                // writes happen.
                val (scaled, file) = withContext(Dispatchers.IO) { copyPickedImage(ctx, uri) }
                applyPickedImage(
                    scaled, file, prefs, customBitmap, customImagePath, styleIdx, activeTab, ctx,
                    crossColor, size, thickness, gap, showOutline, outlineColor, outlineThick,
                    showDot, dotSize, alpha, autoStart, isRunning, isLoadingImage
                )
            } catch (e: Exception) {
                // Any exception from copying or applying ends here, including the IOException for
                // an image that cannot be decoded, and the coroutine does not rethrow it.
                showImageLoadError(e, imageError, isLoadingImage)
            }
        }
    }

    // The background comes before systemBarsPadding and padding in the chain, so it also fills the
    // padded margins; the whole screen scrolls as one column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D14))
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 22.sp)
        TabRow(selectedTabIndex = activeTab.intValue, containerColor = Color.Transparent, contentColor = AccentColor) {
            Tab(activeTab.intValue == 0, onClick = { setActiveTab(activeTab, 0) }, text = { Text("内置样式") })
            Tab(activeTab.intValue == 1, onClick = { setActiveTab(activeTab, 1) }, text = { Text("自定义图片") })
        }
        if (activeTab.intValue == 0) {
            // CUSTOM gets no tile, since the image tab stands for it, so tile positions follow
            // this filtered list rather than the enum ordinals.
            val styles = CrosshairView.CrosshairStyle.entries.filter { it != CrosshairView.CrosshairStyle.CUSTOM }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(76.dp),
                modifier = Modifier.height(340.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The tile callback sets the style index first and then calls apply, so the new
                // style is saved and sent to a running overlay in one step.
                items(
                    styles.size,
                    itemContent = BuiltinStylesTabItemContent(
                        styles, styleIdx.intValue, { setStyleIdx(styleIdx, it); apply() }, crossColor.intValue, StyleLabels,
                    ).content,
                )
            }
        } else {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Disabled while loading, so a second pick cannot begin before the first has been
                // handled.
                Button(
                    onClick = { picker.launch("image/*") },
                    enabled = !isLoadingImage.value,
                    colors = ButtonDefaults.buttonColors(containerColor = AccentColor),
                ) { Text("选择图片", color = Color.White) }
                if (isLoadingImage.value) Text("正在加载图片…", color = TextMuted)
                imageError.value?.let { Text(it, color = Color(0xFFFF6B6B)) }
                // The preview appears only once a bitmap is loaded; factory builds the view once
                // with the CUSTOM style, and update reruns whenever a state it reads changes, so
                // moving the size or opacity slider repaints the preview through invalidate.
                customBitmap.value?.let { bm ->
                    AndroidView(
                        factory = { CrosshairView(it).apply { style = CrosshairView.CrosshairStyle.CUSTOM } },
                        modifier = Modifier.size(160.dp),
                        update = { v ->
                            v.customBitmap = bm
                            v.size = size.floatValue
                            v.alpha_ = alpha.floatValue
                            v.invalidate()
                        },
                    )
                }
            }
        }
        // A colour tap stores the picked ARGB Int and saves at once; ColorRow rings the swatch
        // equal to the current value.
        ColorRow("颜色", CrossColors, crossColor.intValue) { crossColor.intValue = it; apply() }
        ColorRow("描边颜色", OutlineColors, outlineColor.intValue) { outlineColor.intValue = it; apply() }
        // Outline thickness spans 0.5 to 5 and dot size 1 to 10; a slider calls back on every drag
        // step, so each step saves all settings and, with the overlay running, starts the service
        // again.
        SliderRow("描边粗细", outlineThick.floatValue, 0.5f..5f) { outlineThick.floatValue = it; apply() }
        SliderRow("中心点大小", dotSize.floatValue, 1f..10f) { dotSize.floatValue = it; apply() }
        // The arguments mirror renderOverlay's parameters; items must keep the order size,
        // thickness, gap, outline, dot, auto start, because renderOverlay reads them by index with
        // Float and Boolean casts and a swap fails with ClassCastException. Start and stop do not
        // call apply; the service reads the already saved settings when it starts.
        OverlayContentLambda(
            selectedIdx = styleIdx.intValue,
            startPadding = 0f, topPadding = 4f, endPadding = 0f,
            items = listOf(size.floatValue, thickness.floatValue, gap.floatValue, showOutline.value, showDot.value, autoStart.value),
            spacing = 8f, rowSpacing = 12f,
            cellWidth = 0f, cellHeight = 0f,
            enabled = true, count = 0, elevation = 0f,
            selected = isRunning.value,
            alpha = alpha.floatValue,
            visible = true,
            content = { _, _, _ -> },
            onSizeChange = { size.floatValue = it; apply() },
            onThicknessChange = { thickness.floatValue = it; apply() },
            onGapChange = { gap.floatValue = it; apply() },
            onAlphaChange = { alpha.floatValue = it; apply() },
            onShowOutlineChange = { showOutline.value = it; apply() },
            onShowDotChange = { showDot.value = it; apply() },
            onAutoStartChange = { autoStart.value = it; apply() },
            onRunningChange = { if (it) startOverlay(ctx, isRunning) else stopOverlay(ctx, isRunning) },
            onValue9 = { _, _ -> }, onValue10 = { _, _ -> }, onValue11 = { _, _ -> },
            onDismiss = {},
            indexA = 0, indexB = 0, indexC = 0,
        ).invoke(currentComposer, 0)
    }
}

@Composable
private fun ColorRow(label: String, colors: List<Int>, selected: Int, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = TextMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The swatch equal to selected gets a 3 dp accent ring and the others a 1 dp muted
            // one; equality is on the Int, so a saved colour outside the palette leaves every
            // swatch unmarked.
            colors.forEach { c ->
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(c))
                        .border(if (c == selected) 3.dp else 1.dp, if (c == selected) AccentColor else TextMuted, CircleShape)
                        .clickable { onPick(c) }
                )
            }
        }
    }
}

/** Decodes the picked image, bounds its longer side to 512 px and copies it into the app's files. */
private fun copyPickedImage(ctx: Context, uri: Uri): Pair<Bitmap, File> {
    // A null stream and a stream that decodeStream cannot turn into a bitmap both end in this
    // IOException, whose message the screen then shows.
    val bm = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("无法识别的图片")
    // The factor never exceeds 1, so small images keep their size: a 1024 x 256 image gets 512 /
    // 1024 = 0.5 and becomes 512 x 128, while a 30 x 20 image keeps factor 1.
    val scale = minOf(1f, 512f / maxOf(bm.width, bm.height))
    // maxOf(1, …) keeps each side at least one pixel, which createScaledBitmap needs: a 2000 x 1
    // image scales by 0.256, its height of 0.256 truncates to 0 and is raised to 1.
    val scaled = Bitmap.createScaledBitmap(bm, maxOf(1, (bm.width * scale).toInt()), maxOf(1, (bm.height * scale).toInt()), true)
    // The fixed name means every pick overwrites the previous copy, so one custom image is kept in
    // the app's private files directory.
    val file = File(ctx.filesDir, "custom_crosshair.png")
    // PNG keeps transparency, and the quality argument of 100 has no effect for this lossless
    // format.
    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return scaled to file
}
