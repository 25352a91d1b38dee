package com.syvarix.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Draws the activity's window, as the README's start command does, into target/main-screen.png. */
    private fun screenshot(scenario: ActivityScenario<MainActivity>, save: Boolean = false): Bitmap {
        compose.waitForIdle()
        lateinit var bitmap: Bitmap
        scenario.onActivity {
            val decor = it.window.decorView
            bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
        }
        if (save) File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    @Test
    fun opensWithSavedSettings() {
        prefs.edit().putFloat(KEY_SIZE, 33f).putBoolean(KEY_SHOW_DOT, true).putBoolean(KEY_SHOW_OUTLINE, false).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("大小  33.0").assertExists()
        compose.onNodeWithText("中心点").assertIsOn()
        compose.onNodeWithText("描边").assertIsOff()
        val shot = screenshot(scenario, save = true)
        assertEquals(0xFF0D0D14.toInt(), shot.getPixel(4, shot.height / 2))
    }

    @Test
    fun tappingStyleSavesAndHighlightsIt() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val tile = compose.onNodeWithText("狙击")
        val bounds = tile.fetchSemanticsNode().boundsInRoot
        fun tileBackground() = screenshot(scenario).getPixel(bounds.left.toInt() + 12, bounds.center.y.toInt())
        assertEquals(0xFF141420.toInt(), tileBackground())
        tile.performClick()
        assertEquals(CrosshairView.CrosshairStyle.SNIPER.ordinal, prefs.getInt(KEY_STYLE, -1))
        assertEquals(0xFF252540.toInt(), tileBackground())
    }

    @Test
    fun movedSliderIsSaved() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("大小  20.0").assertExists()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertEquals(40f, prefs.getFloat(KEY_SIZE, 0f))
    }
}
