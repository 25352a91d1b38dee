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
    private val onValue1: (Float) -> Unit,
    private val onValue2: (Float) -> Unit,
    private val onValue3: (Float) -> Unit,
    private val onValue4: (Float) -> Unit,
    private val onValue5: (Boolean) -> Unit,
    private val onValue6: (Boolean) -> Unit,
    private val onValue7: (Boolean) -> Unit,
    private val onValue8: (Boolean) -> Unit,
    private val onValue9: (CoachTone, String) -> Unit,
    private val onValue10: (CoachTone, String) -> Unit,
    private val onValue11: (CoachTone, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val indexA: Int,
    private val indexB: Int,
    private val indexC: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Adapts the overlay into the Function2<Composer?, Int, Unit> form the Compose runtime
     * invokes. Every field is fixed when this object is built, so showing new values needs a new
     * instance. Only composer and changed come from the runtime on each call.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Forwards each captured value under the same name, then composer and changed, to
        // renderOverlay without changing them.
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
            onValue1 = onValue1,
            onValue2 = onValue2,
            onValue3 = onValue3,
            onValue4 = onValue4,
            onValue5 = onValue5,
            onValue6 = onValue6,
            onValue7 = onValue7,
            onValue8 = onValue8,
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
