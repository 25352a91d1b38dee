/*
 * Draws the lower settings panel: four sliders, three switches and the start or stop button, each
 * wired to a callback that the caller turns into a state change plus a save. renderOverlay builds
 * the panel as a composable lambda and calls it straight away with the Composer and changed bits
 * it is handed, so it must run inside an active composition. SliderRow and SwitchRow are shared
 * with CrossXApp, whose colour and dot sliders use the same row.
 */
package com.syvarix.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设置面板: 大小、粗细、间隙和不透明度滑块, 描边、中心点和自动启动开关, 以及启动/停止按钮.
 *
 * items holds the current size, thickness and gap, then the outline, dot and auto start switches;
 * alpha is the opacity and selected tells whether the overlay runs; onRunningChange takes the
 * wanted running state.
 */
@Suppress("UNUSED_PARAMETER")
internal fun renderOverlay(
    selectedIdx: Int,
    startPadding: Float,
    topPadding: Float,
    endPadding: Float,
    items: List<Any?>,
    spacing: Float,
    rowSpacing: Float,
    cellWidth: Float,
    cellHeight: Float,
    enabled: Boolean,
    count: Int,
    elevation: Float,
    selected: Boolean,
    alpha: Float,
    visible: Boolean,
    content: (Boolean, Modifier, Map<Int, Triple<Float, String, String>>) -> Unit,
    onSizeChange: (Float) -> Unit,
    onThicknessChange: (Float) -> Unit,
    onGapChange: (Float) -> Unit,
    onAlphaChange: (Float) -> Unit,
    onShowOutlineChange: (Boolean) -> Unit,
    onShowDotChange: (Boolean) -> Unit,
    onAutoStartChange: (Boolean) -> Unit,
    onRunningChange: (Boolean) -> Unit,
    onValue9: (CoachTone, String) -> Unit,
    onValue10: (CoachTone, String) -> Unit,
    onValue11: (CoachTone, String) -> Unit,
    onDismiss: () -> Unit,
    indexA: Int,
    indexB: Int,
    indexC: Int,
    composer: Composer?,
    changed: Int,
) {
    // Padding and spacing arrive as plain Floats and become dp here, so a topPadding of 4f means 4
    // dp.
    val ui: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = startPadding.dp, top = topPadding.dp, end = endPadding.dp),
            verticalArrangement = Arrangement.spacedBy(rowSpacing.dp),
        ) {
            // items[0] to items[2] must be Floats and items[3] to items[5] Booleans, or the casts
            // throw; size spans 4 to 60, thickness 0.5 to 10 and gap 0 to 30.
            SliderRow("大小", items[0] as Float, 4f..60f, onSizeChange)
            SliderRow("粗细", items[1] as Float, 0.5f..10f, onThicknessChange)
            SliderRow("间隙", items[2] as Float, 0f..30f, onGapChange)
            // Opacity stops at 0.1, so this slider can never make the crosshair fully invisible.
            SliderRow("不透明度", alpha, 0.1f..1f, onAlphaChange)
            SwitchRow("描边", items[3] as Boolean, onShowOutlineChange)
            SwitchRow("中心点", items[4] as Boolean, onShowDotChange)
            SwitchRow("自动启动", items[5] as Boolean, onAutoStartChange)
            // The button sends the opposite of selected: while the overlay runs it reads 停止准星 and
            // a click passes false, otherwise it reads 启动准星 and passes true.
            Button(
                onClick = { onRunningChange(!selected) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = if (selected) Color(0xFFD84343) else AccentColor),
            ) { Text(if (selected) "停止准星" else "启动准星", color = Color.White) }
        }
    }
    // A @Composable () -> Unit compiles to a Function2<Composer, Int, Unit>; the composer handed in
    // by OverlayContentLambda composes it.
    @Suppress("UNCHECKED_CAST")
    (ui as (Composer?, Int) -> Unit)(composer, changed)
}

@Composable
internal fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column {
        // The label is the name, two spaces and the value with one decimal, so a size of 33f reads
        // "大小  33.0", the exact text the tests look for.
        Text("$label  ${"%.1f".format(value)}", color = TextMuted, fontSize = 13.sp)
        // The slider keeps no value of its own: it shows value and reports drags through onChange,
        // so the caller must write the new value back or the thumb stays put.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            colors = SliderDefaults.colors(thumbColor = AccentColor, activeTrackColor = AccentColor, inactiveTrackColor = Color(0xFF2A2A3D)),
        )
    }
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets no handler, so a tap anywhere on the row
    // flips the value once, and the row carries the on and off state the tests check by its label.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White)
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = AccentColor))
    }
}
