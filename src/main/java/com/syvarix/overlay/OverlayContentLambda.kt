/*
 * Wraps one set of overlay parameters in an object callable as a function of a Composer and an Int
 * change mask, so the overlay content can be passed wherever that function type is expected. Every
 * value is captured once at construction in a read-only field, and each invocation forwards them
 * unchanged to renderOverlay along with the composer and mask it received. A change to
 * renderOverlay's parameter list has to be mirrored here in both the constructor and the
 * forwarding call.
 */
package com.syvarix.overlay

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Composable コンテンツラムダ
 */
class OverlayContentLambda(
    private val selectedIdx: Int,
    private val startPadding: Float,
    private val topPadding: Float,
    private val endPadding: Float,
    private val items: List<Any?>,
    private val spacing: Float,
    private val rowSpacing: Float,
    private val cellWidth: Float,
    private val cellHeight: Float,
    private val enabled: Boolean,
    private val count: Int,
    private val elevation: Float,
    private val selected: Boolean,
    private val alpha: Float,
    private val visible: Boolean,
    private val content: (Boolean, Modifier, Map<Int, Triple<Float, String, String>>) -> Unit,
    private val onSizeChange: (Float) -> Unit,
    private val onThicknessChange: (Float) -> Unit,
    private val onGapChange: (Float) -> Unit,
    private val onAlphaChange: (Float) -> Unit,
    private val onShowOutlineChange: (Boolean) -> Unit,
    private val onShowDotChange: (Boolean) -> Unit,
    private val onAutoStartChange: (Boolean) -> Unit,
    private val onRunningChange: (Boolean) -> Unit,
    private val onValue9: (CoachTone, String) -> Unit,
    private val onValue10: (CoachTone, String) -> Unit,
    private val onValue11: (CoachTone, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val indexA: Int,
    private val indexB: Int,
    private val indexC: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Performs no work beyond delegation; composer may be null per its declared type and is passed
     * on without any check.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Named arguments keep the many same-typed Float and callback values from landing in the
        // wrong parameter if the declaration order differs.
        renderOverlay(
            selectedIdx = selectedIdx,
            startPadding = startPadding,
            topPadding = topPadding,
            endPadding = endPadding,
            items = items,
            spacing = spacing,
            rowSpacing = rowSpacing,
            cellWidth = cellWidth,
            cellHeight = cellHeight,
            enabled = enabled,
            count = count,
            elevation = elevation,
            selected = selected,
            alpha = alpha,
            visible = visible,
            content = content,
            onSizeChange = onSizeChange,
            onThicknessChange = onThicknessChange,
            onGapChange = onGapChange,
            onAlphaChange = onAlphaChange,
            onShowOutlineChange = onShowOutlineChange,
            onShowDotChange = onShowDotChange,
            onAutoStartChange = onAutoStartChange,
            onRunningChange = onRunningChange,
            onValue9 = onValue9,
            onValue10 = onValue10,
            onValue11 = onValue11,
            onDismiss = onDismiss,
            indexA = indexA,
            indexB = indexB,
            indexC = indexC,
            composer = composer,
            changed = changed,
        )
    }
}
