/*
 * Draws a crosshair centred in the view, either as vector strokes in one of several styles or as a
 * user-supplied bitmap. On each draw, onDraw multiplies the size properties by the display
 * density, resets three shared paints from the current properties, and then hands off by style to
 * a helper. Each helper strokes the shape first with the wider outline paint and then with the
 * main paint on top, so the outline shows as a rim of outlineThickness on each side. The
 * properties are plain fields that are read only in onDraw, so a change shows on the next draw
 * pass.
 */
package com.syvarix.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class CrosshairView(context: Context) : View(context) {

    enum class CrosshairStyle {
        CROSS, CROSS_SMALL, CROSS_WIDE, CROSS_GAP, T_SHAPE,
        CORNER, CORNER_INWARD, CIRCLE, CIRCLE_CROSS, CIRCLE_DOT,
        X_SHAPE, CROSS_X, DOT, DOT_RING, SNIPER,
        DIAMOND, ARROW, TRIANGLE, CUSTOM
    }

    var style: CrosshairStyle = CrosshairStyle.CROSS
    var color: Int = Color.GREEN
    var outlineColor: Int = Color.BLACK
    var size: Float = 20f
    var thickness: Float = 2f
    var gap: Float = 5f
    var outlineThickness: Float = 1f
    var showOutline: Boolean = true
    var dotSize: Float = 2f
    /**
     * A factor from 0 to 1 that becomes paint alpha: 1 gives 255, and 0.5 gives 127 after
     * truncation.
     */
    var alpha_: Float = 1f
    var showDot: Boolean = false
    var customBitmap: Bitmap? = null

    private val density = resources.displayMetrics.density
    /**
     * These paints are shared by all helpers. onDraw sets their colour, width, style and alpha
     * again on every pass, so a per-style change such as CROSS_X halving the alpha is gone by the
     * next frame.
     */
    private val paintMain = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintOutline = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintDot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintBitmap = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Example: size 20 at density 2 gives sz 40, and gap 5 gives gp 10. The top CROSS arm then
        // runs from cy-10 to cy-50.
        val sz = size * density
        val th = thickness * density
        val gp = gap * density
        val ol = outlineThickness * density
        val ds = dotSize * density
        val a = (alpha_ * 255).toInt()
        if (style == CrosshairStyle.CUSTOM) { drawCustomBitmap(canvas, cx, cy, a); return }
        paintMain.apply { this.color = this@CrosshairView.color; strokeWidth = th; this.style = Paint.Style.STROKE; strokeCap = Paint.Cap.SQUARE; alpha = a }
        // The outline is wider by ol on each side, so it shows as a rim around the main stroke
        // drawn over it.
        paintOutline.apply { this.color = outlineColor; strokeWidth = th + ol * 2; this.style = Paint.Style.STROKE; strokeCap = Paint.Cap.SQUARE; alpha = a }
        paintDot.apply { this.color = this@CrosshairView.color; this.style = Paint.Style.FILL; alpha = a }
        when (style) {
            CrosshairStyle.CROSS -> drawCross(canvas, cx, cy, sz, gp, th, ol)
            CrosshairStyle.CROSS_SMALL -> drawCross(canvas, cx, cy, sz * 0.55f, gp * 0.6f, th, ol)
            // drawCross strokes with paintMain and paintOutline, so the wider width has to be set
            // on the paints here.
            CrosshairStyle.CROSS_WIDE -> { paintMain.strokeWidth = th * 2.5f; paintOutline.strokeWidth = th * 2.5f + ol*2; drawCross(canvas, cx, cy, sz * 0.8f, gp, th * 2.5f, ol) }
            CrosshairStyle.CROSS_GAP -> drawCross(canvas, cx, cy, sz * 0.7f, gp * 2.5f, th, ol)
            CrosshairStyle.T_SHAPE -> drawTShape(canvas, cx, cy, sz, gp, th, ol)
            CrosshairStyle.CORNER -> drawCorner(canvas, cx, cy, sz, gp, th, ol, false)
            CrosshairStyle.CORNER_INWARD -> drawCorner(canvas, cx, cy, sz, gp, th, ol, true)
            CrosshairStyle.CIRCLE -> drawCircle(canvas, cx, cy, sz * 0.6f, th, ol)
            // The gap grows by the ring radius, so the cross arms start just outside the circle.
            CrosshairStyle.CIRCLE_CROSS -> { drawCircle(canvas, cx, cy, sz * 0.45f, th, ol); drawCross(canvas, cx, cy, sz, gp + sz * 0.45f, th * 0.7f, ol) }
            CrosshairStyle.CIRCLE_DOT -> { drawCircle(canvas, cx, cy, sz * 0.55f, th, ol); drawDot(canvas, cx, cy, ds*1.5f, ol) }
            // Rotating the canvas 45 degrees about the centre turns the cross into an X. restore
            // undoes the rotation so the centre dot drawn below is not affected.
            CrosshairStyle.X_SHAPE -> { canvas.save(); canvas.rotate(45f, cx, cy); drawCross(canvas, cx, cy, sz * 0.8f, gp, th, ol); canvas.restore() }
            // The diagonal cross is drawn second at half alpha, so the upright cross stays the
            // stronger of the two.
            CrosshairStyle.CROSS_X -> { drawCross(canvas, cx, cy, sz, gp, th, ol); canvas.save(); canvas.rotate(45f, cx, cy); paintMain.alpha = a/2; paintOutline.alpha = a/2; drawCross(canvas, cx, cy, sz * 0.75f, gp, th * 0.8f, ol); canvas.restore() }
            CrosshairStyle.DOT -> drawDot(canvas, cx, cy, ds * 2.5f, ol)
            // The dot is drawn before paintMain is faded, so the dot keeps full alpha and only the
            // ring is drawn at 60%.
            CrosshairStyle.DOT_RING -> { drawDot(canvas, cx, cy, ds*1.5f, ol); paintMain.alpha = (a*0.6f).toInt(); drawCircle(canvas, cx, cy, sz*0.35f, th*0.7f, ol) }
            CrosshairStyle.SNIPER -> drawSniper(canvas, cx, cy, sz, th, ol)
            CrosshairStyle.DIAMOND -> drawDiamond(canvas, cx, cy, sz, th, ol)
            CrosshairStyle.ARROW -> drawArrow(canvas, cx, cy, sz, th, ol)
            CrosshairStyle.TRIANGLE -> drawTriangle(canvas, cx, cy, sz, th, ol)
            CrosshairStyle.CUSTOM -> {}
        }
        // These styles already draw their own centre dot
        if (showDot && style !in listOf(CrosshairStyle.DOT, CrosshairStyle.DOT_RING, CrosshairStyle.CIRCLE_DOT)) {
            if (showOutline) { val op = Paint(paintDot); op.style = Paint.Style.FILL; op.color = outlineColor; op.alpha = a; canvas.drawCircle(cx, cy, ds + ol,op) }
            canvas.drawCircle(cx, cy, ds, paintDot)
        }
    }

    private fun drawCross(c: Canvas, cx:Float, cy:Float, sz:Float, gp:Float, th:Float, ol:Float) {
        // Each array holds one arm as startX, startY, endX, endY. An arm starts gp from the centre
        // and runs sz further out: up, down, left, then right.
        val arms = arrayOf(floatArrayOf(cx,cy-gp,cx,cy-gp-sz),floatArrayOf(cx,cy+gp,cx,cy+gp+sz),floatArrayOf(cx-gp,cy,cx-gp-sz,cy),floatArrayOf(cx+gp,cy,cx+gp+sz,cy))
        if(showOutline)arms.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintOutline)}
        arms.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintMain)}
    }

    private fun drawTShape(c: Canvas, cx:Float, cy:Float, sz:Float, gp:Float, th:Float, ol:Float) {
        // The same as drawCross without the upward arm.
        val arms = arrayOf(floatArrayOf(cx,cy+gp,cx,cy+gp+sz),floatArrayOf(cx-gp,cy,cx-gp-sz,cy),floatArrayOf(cx+gp,cy,cx+gp+sz,cy))
        if(showOutline)arms.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintOutline)}
        arms.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintMain)}
    }

    private fun drawCorner(c: Canvas, cx:Float, cy:Float, sz:Float, gp:Float, th:Float, ol:Float, inward:Boolean) {
        // The corner points sit at the four diagonal offsets of gp from the centre. Each corner
        // gets two lines of length 0.45·sz, which point away from the centre, or towards it when
        // inward is true.
        val len=sz*0.45f;val half=gp
        val corners=if(!inward) listOf(
            floatArrayOf(cx-half,cy-half,cx-half-len,cy-half),floatArrayOf(cx-half,cy-half,cx-half,cy-half-len),
            floatArrayOf(cx+half,cy-half,cx+half+len,cy-half),floatArrayOf(cx+half,cy-half,cx+half,cy-half-len),
            floatArrayOf(cx-half,cy+half,cx-half-len,cy+half),floatArrayOf(cx-half,cy+half,cx-half,cy+half+len),
            floatArrayOf(cx+half,cy+half,cx+half+len,cy+half),floatArrayOf(cx+half,cy+half,cx+half,cy+half+len))
        else listOf(
            floatArrayOf(cx-half,cy-half,cx-half+len,cy-half),floatArrayOf(cx-half,cy-half,cx-half,cy-half+len),
            floatArrayOf(cx+half,cy-half,cx+half-len,cy-half),floatArrayOf(cx+half,cy-half,cx+half,cy-half+len),
            floatArrayOf(cx-half,cy+half,cx-half+len,cy+half),floatArrayOf(cx-half,cy+half,cx-half,cy+half-len),
            floatArrayOf(cx+half,cy+half,cx+half-len,cy+half),floatArrayOf(cx+half,cy+half,cx+half,cy+half-len))
        if(showOutline)corners.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintOutline)}
        corners.forEach{c.drawLine(it[0],it[1],it[2],it[3],paintMain)}
    }

    private fun drawCircle(c: Canvas, cx:Float, cy:Float, r:Float, th:Float, ol:Float) {
        // Both circles use the stroke widths already set on the shared paints.
        if(showOutline)c.drawCircle(cx,cy,r,paintOutline);c.drawCircle(cx,cy,r,paintMain)
    }

    private fun drawDot(c: Canvas, cx:Float, cy:Float, r:Float, ol:Float) {
        // Works on a copy so paintDot is not changed; the colour is set back to color after the
        // outline disc, and each colour keeps paintDot's alpha.
        val fp=Paint(paintDot);if(showOutline){fp.color=outlineColor;fp.alpha=paintDot.alpha;fp.style=Paint.Style.FILL;c.drawCircle(cx,cy,r+ol,fp)};fp.color=color;fp.alpha=paintDot.alpha;fp.style=Paint.Style.FILL;c.drawCircle(cx,cy,r,fp)
    }

    private fun drawSniper(c: Canvas, cx:Float, cy:Float, sz:Float, th:Float, ol:Float) {
        // The ring has radius 0.55·sz. The four slim ticks start on the ring and reach 0.35·sz
        // beyond it, stroked at half the main thickness.
        val r=sz*0.55f;if(showOutline)c.drawCircle(cx,cy,r,paintOutline);c.drawCircle(cx,cy,r,paintMain)
        val ext=sz*0.35f;val slim=Paint(paintMain);slim.strokeWidth=th*0.5f
        val olSlim=Paint(paintOutline);olSlim.strokeWidth=th*0.5f+ol
        val ticks=arrayOf(floatArrayOf(cx,cy-r,cx,cy-r-ext),floatArrayOf(cx,cy+r,cx,cy+r+ext),floatArrayOf(cx-r,cy,cx-r-ext,cy),floatArrayOf(cx+r,cy,cx+r+ext,cy))
        if(showOutline)ticks.forEach{c.drawLine(it[0],it[1],it[2],it[3],olSlim)};ticks.forEach{c.drawLine(it[0],it[1],it[2],it[3],slim)}
        // The faint horizontal line spans 0.7·r on each side of the centre. Its alpha is
        // alpha_·150, which is 150 when alpha_ is 1.
        val centreLine=Paint(slim);centreLine.strokeWidth=th*0.35f;centreLine.alpha=(alpha_*150).toInt()
        c.drawLine(cx-r*0.7f,cy,cx+r*0.7f,cy,centreLine)
    }

    private fun drawDiamond(c: Canvas, cx:Float, cy:Float, sz:Float, th:Float, ol:Float) {
        // The diamond is 1.4·sz tall and 0.8·sz wide, with mitre joins so its points stay sharp.
        val path=Path().apply{moveTo(cx,cy-sz*0.7f);lineTo(cx+sz*0.4f,cy);lineTo(cx,cy+sz*0.7f);lineTo(cx-sz*0.4f,cy);close()}
        val outP=Paint(paintOutline).apply{style=Paint.Style.STROKE;strokeJoin=Paint.Join.MITER}
        val mainP=Paint(paintMain).apply{style=Paint.Style.STROKE;strokeJoin=Paint.Join.MITER}
        if(showOutline)c.drawPath(path,outP);c.drawPath(path,mainP)
    }

    private fun drawArrow(c: Canvas, cx:Float, cy:Float, sz:Float, th:Float, ol:Float) {
        // The arrow points up, with its tip at 0.8·sz above the centre, barbs 0.45·sz to each
        // side, and a notch just below the centre. The shape is filled with the main colour over
        // an outline stroke ol·2 wide, so ol of the outline shows outside the fill.
        val path=Path().apply{moveTo(cx,cy-sz*0.8f);lineTo(cx-sz*0.45f,cy+sz*0.3f);lineTo(cx,cy+sz*0.05f);lineTo(cx+sz*0.45f,cy+sz*0.3f);close()}
        val outP=Paint(paintOutline).apply{style=Paint.Style.STROKE;strokeWidth=ol*2;strokeJoin=Paint.Join.ROUND}
        if(showOutline)c.drawPath(path,outP);val mainP=Paint(paintMain).apply{style=Paint.Style.FILL}
        c.drawPath(path,mainP)
    }

    private fun drawTriangle(c: Canvas, cx:Float, cy:Float, sz:Float, th:Float, ol:Float) {
        val path=Path().apply{moveTo(cx,cy-sz*0.8f);lineTo(cx+sz*0.5f,cy+sz*0.4f);lineTo(cx-sz*0.5f,cy+sz*0.4f);close()}
        // Round joins keep the three vertices of the wider outline stroke from spiking past the
        // main stroke.
        val outP=Paint(paintOutline).apply{style=Paint.Style.STROKE;strokeWidth=ol*2+th;strokeJoin=Paint.Join.ROUND}
        val mainP=Paint(paintMain).apply{style=Paint.Style.STROKE;strokeJoin=Paint.Join.ROUND}
        if(showOutline)c.drawPath(path,outP);c.drawPath(path,mainP)
    }

    private fun drawCustomBitmap(canvas: Canvas, cx:Float, cy:Float, a:Int) {
        // With no bitmap set, CUSTOM draws nothing.
        val bm=customBitmap?:return
        // Longer side of the bitmap is scaled to this length, centred on the view
        val maxSide=(size*density*3).coerceAtLeast(40f)
        val bw=bm.width.toFloat();val bh=bm.height.toFloat()
        // Example: a maxSide of 120 and a 60×30 bitmap give a scale of 2, so the bitmap is drawn
        // at 120×60 and keeps its aspect ratio.
        val scale=maxSide/maxOf(bw,bh)
        val drawW=bw*scale;val drawH=bh*scale
        paintBitmap.alpha=a
        canvas.drawBitmap(bm,null,RectF(cx-drawW/2,cy-drawH/2,cx+drawW/2,cy+drawH/2),paintBitmap)
    }
}
