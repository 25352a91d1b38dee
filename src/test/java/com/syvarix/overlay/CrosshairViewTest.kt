/*
 * Renders CrosshairView with chosen settings into a 100 x 100 bitmap under Robolectric's native
 * graphics and checks single pixels, so the drawing runs without a device.
 */
package com.syvarix.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrosshairViewTest {
    /**
     * layout gives the view its 100 x 100 size, which puts the centre that the pixel checks use at
     * (50, 50).
     */
    private fun draw(settings: CrosshairView.() -> Unit): Bitmap {
        val view = CrosshairView(ApplicationProvider.getApplicationContext()).apply(settings)
        view.layout(0, 0, 100, 100)
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** At density 1 the default cross has 2 px arms from 5 to 25 px off the centre, outlined 1 px each side. */
    @Test
    fun stylesDrawFromTheirSettings() {
        val cross = draw { }
        assertEquals(Color.GREEN, cross.getPixel(50, 35))
        assertEquals(Color.BLACK, cross.getPixel(48, 35))
        assertEquals(0, cross.getPixel(50, 50))
        val faint = draw { showOutline = false; alpha_ = 0.5f }
        // Half opacity reads back as alpha 127 of 255, and with the outline off the pixel at x 48
        // stays fully transparent.
        assertEquals(127, Color.alpha(faint.getPixel(50, 35)))
        assertEquals(0, faint.getPixel(48, 35))
        assertEquals(127, Color.alpha(draw { style = CrosshairView.CrosshairStyle.DOT; showOutline = false; alpha_ = 0.5f }.getPixel(50, 50)))
        // The T shape is expected to leave empty the pixel 15 px above the centre, where the plain
        // cross draws an arm.
        assertEquals(0, draw { style = CrosshairView.CrosshairStyle.T_SHAPE }.getPixel(50, 35))
        val red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        assertEquals(Color.RED, draw { style = CrosshairView.CrosshairStyle.CUSTOM; customBitmap = red }.getPixel(50, 50))
    }
}
