/*
 * Supplies the per-cell composable for a lazy grid of crosshair styles: for a cell index it looks
 * up the style and draws a square tile with a live CrosshairView preview and a label. Selection
 * compares selectedIdx with the style's ordinal, and a tap reports that ordinal through onSelect,
 * so the caller must keep selectedIdx in ordinal terms.
 */
package com.syvarix.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 組込スタイルタブ: 既存 CrosshairView を AndroidView で描画し、現在の色を反映.
 *
 * 既存 [CrosshairView] のレンダリングを Compose Grid の各アイテムで再利用する.
 */
internal class BuiltinStylesTabItemContent(
    private val styles: List<CrosshairView.CrosshairStyle>,
    private val selectedIdx: Int,
    private val onSelect: (Int) -> Unit,
    private val color: Int,
    private val labels: Map<CrosshairView.CrosshairStyle, String>,
) {
    /**
     * Index must be within styles' bounds or styles[index] throws. Because selection uses ordinal,
     * in a reordered or filtered list index 2 may hold a style with ordinal 5, and only
     * selectedIdx == 5 highlights that tile.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val style = styles[index]
        val isSelected = selectedIdx == style.ordinal
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(if (isSelected) Color(0xFF252540) else Color(0xFF141420))
                .border(
                    width = if (isSelected) 2.dp else 1.dp,
                    color = if (isSelected) AccentColor else Color(0xFF222235),
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable { onSelect(style.ordinal) },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // factory runs only when the view is first created, so size, thickness, gap and
                // the disabled outline and dot stay fixed; update reruns on recomposition,
                // reapplying style and color, and invalidate forces a redraw so a new color shows
                // without recreating the view.
                AndroidView(
                    factory = { ctx ->
                        CrosshairView(ctx).apply {
                            // Qualified with the outer class because inside apply a bare color
                            // would resolve to the view's own property.
                            this.color = this@BuiltinStylesTabItemContent.color
                            this.size = 12f
                            this.thickness = 1.5f
                            this.gap = 3f
                            this.showOutline = false
                            this.showDot = false
                        }
                    },
                    modifier = Modifier.size(56.dp),
                    update = { v ->
                        v.style = style
                        v.color = this@BuiltinStylesTabItemContent.color
                        v.invalidate()
                    },
                )
                Spacer(Modifier.height(4.dp))
                // Falls back to the enum constant's name when labels has no entry for this style.
                Text(
                    text = labels[style] ?: style.name,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = if (isSelected) Color.White else TextMuted,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
