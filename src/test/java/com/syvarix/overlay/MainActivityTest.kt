/*
 * Drives the real MainActivity through ActivityScenario and the Compose test rule on a 400 x 800
 * dp xhdpi screen, then checks results where the app leaves them: the shared preferences file,
 * Robolectric's records of started activities and services, the window manager's views and drawn
 * pixels. Robolectric only records service starts, so the overlay test builds OverlayService from
 * the recorded intent and drives its lifecycle by hand.
 */
package com.syvarix.overlay

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.core.view.allViews
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val custom = CrosshairView.CrosshairStyle.CUSTOM.ordinal
    /**
     * Set by launch(); every test launches, because closeActivity reads it after each one.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity as the launcher does; it is closed after each test. */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After
    fun closeActivity() = scenario.close()

    /** Draws the activity's window, as the README's start command does, into target/main-screen.png. */
    private fun screenshot(save: Boolean = false): Bitmap {
        // Waiting for idle lets recomposition and layout finish, so the picture shows the latest
        // state.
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
        // commit() writes synchronously, so the values are stored before the activity reads them
        // at launch; 33f then shows as "大小  33.0".
        prefs.edit().putFloat(KEY_SIZE, 33f).putBoolean(KEY_SHOW_DOT, true).putBoolean(KEY_SHOW_OUTLINE, false).commit()
        launch()
        compose.onNodeWithText("大小  33.0").assertExists()
        compose.onNodeWithText("中心点").assertIsOn()
        compose.onNodeWithText("描边").assertIsOff()
        val shot = screenshot(save = true)
        // x = 4 lies inside the screen's 16 dp padding, which still shows the column background
        // because the background precedes the padding in the modifier chain.
        assertEquals(0xFF0D0D14.toInt(), shot.getPixel(4, shot.height / 2))
    }

    @Test
    fun tappingStyleSavesAndHighlightsIt() {
        launch()
        val tile = compose.onNodeWithText("狙击")
        val bounds = tile.fetchSemanticsNode().boundsInRoot
        // The same point, 12 px inside the tile's left edge at its vertical centre, is sampled
        // before and after the tap, so the test sees the tile's look change along with the saved
        // ordinal.
        fun tileBackground() = screenshot().getPixel(bounds.left.toInt() + 12, bounds.center.y.toInt())
        assertEquals(0xFF141420.toInt(), tileBackground())
        tile.performClick()
        assertEquals(CrosshairView.CrosshairStyle.SNIPER.ordinal, prefs.getInt(KEY_STYLE, -1))
        assertEquals(0xFF252540.toInt(), tileBackground())
    }

    @Test
    fun movedSliderIsSaved() {
        launch()
        compose.onNodeWithText("大小  20.0").assertExists()
        // SetProgress nodes come in screen order: the outline thickness and dot size sliders
        // first, then renderOverlay's size slider at index 2; adding or moving a slider above it
        // changes this index.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // apply() already holds the new value in memory, so the read right after the action sees
        // 40.
        assertEquals(40f, prefs.getFloat(KEY_SIZE, 0f))
    }

    /**
     * Only the dimensions matter here; the pixels stay blank.
     */
    private fun writePng(file: File, width: Int, height: Int) = file.also {
        it.outputStream().use { out -> Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    /** Opens tab 1's picker and answers it with [file], as the system picker would. */
    private fun pick(file: File) {
        compose.onNodeWithText("自定义图片").performClick()
        compose.onNodeWithText("选择图片").performClick()
        // Robolectric records the GetContent launch instead of showing a picker, and receiveResult
        // answers it with a file Uri that the content resolver can open.
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun pickedImageBecomesTheCrosshair() {
        launch()
        // 1024 x 256 scales by 0.5 to 512 x 128, so the width check below shows the longer side
        // was capped at 512.
        pick(writePng(File(app.cacheDir, "pick.png"), 1024, 256))
        // The copy runs in a coroutine on the IO dispatcher, so the test polls until the custom
        // style has been saved rather than checking at once.
        compose.waitUntil(5000) { prefs.getInt(KEY_STYLE, -1) == custom }
        val copy = File(prefs.getString("custom_image", null)!!)
        assertEquals(app.filesDir, copy.parentFile)
        assertEquals(512, android.graphics.BitmapFactory.decodeFile(copy.path).width)
        compose.onNodeWithText("正在加载图片…").assertDoesNotExist()
        // The image tab's preview CrosshairView exists only once a bitmap is set, so finding one
        // with a bitmap shows the picked image reached the screen.
        assertTrue(crosshairs().any { it.customBitmap != null })
    }

    @Test
    fun unreadableImageShowsTheError() {
        launch()
        // Text cannot be decoded, so copyPickedImage throws its IOException and the screen shows
        // that message after a prefix; -1 means the style was never written.
        pick(File(app.cacheDir, "bad.png").apply { writeText("not an image") })
        compose.waitUntil(5000) { compose.onAllNodesWithText("图片加载失败：无法识别的图片").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("正在加载图片…").assertDoesNotExist()
        assertEquals(-1, prefs.getInt(KEY_STYLE, -1))
    }

    @Test
    fun savedImageIsDecodedAgainAtStart() {
        // At launch the style is CUSTOM, so the image tab is open, and the effect in CrossXApp
        // loads this 30 x 20 file; a preview bitmap 30 px wide shows it was read back.
        val png = writePng(File(app.filesDir, "saved.png"), 30, 20)
        prefs.edit().putInt(KEY_STYLE, custom).putString("custom_image", png.path).commit()
        launch()
        compose.waitUntil(5000) { crosshairs().any { it.customBitmap?.width == 30 } }
    }

    private fun crosshairs(): List<CrosshairView> {
        compose.waitForIdle()
        var views = listOf<CrosshairView>()
        // The AndroidView's CrosshairView is part of the activity's view tree, so walking the
        // decor view's descendants finds it.
        scenario.onActivity { views = it.window.decorView.allViews.filterIsInstance<CrosshairView>().toList() }
        return views
    }

    @Test
    fun startWithoutPermissionOpensItsSettings() {
        // The overlay permission is not granted here, so the tap opens this package's permission
        // page instead of starting a service.
        launch()
        compose.onNodeWithText("启动准星").performScrollTo().performClick()
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
            assertEquals("package:com.syvarix.overlay", opened.dataString)
        }
        assertNull(shadowOf(app).nextStartedService)
        // isRunning stays false, so the label does not change.
        compose.onNodeWithText("启动准星").assertExists()
    }

    @Test
    fun overlayShowsFollowsTheSettingsAndStops() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putInt(KEY_STYLE, CrosshairView.CrosshairStyle.SNIPER.ordinal).putInt(KEY_COLOR, Color.RED).commit()
        launch()
        compose.onNodeWithText("启动准星").performScrollTo().performClick()
        val shadowApp = shadowOf(app)
        // create() runs onCreate, which adds the window, and startCommand runs onStartCommand,
        // which loads the saved SNIPER style and red colour into it.
        val service = Robolectric.buildService(OverlayService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        val overlay = windows.views.filterIsInstance<CrosshairView>().single()
        assertEquals(CrosshairView.CrosshairStyle.SNIPER, overlay.style)
        assertEquals(Color.RED, overlay.color)
        assertTrue((overlay.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertEquals(app.getString(R.string.channel_name), channels.single().name)

        // With the overlay running, toggling the dot saves and starts the service again; replaying
        // that recorded intent as start 2 shows the new setting reaching the existing view.
        compose.onNodeWithText("中心点").performScrollTo().performClick()
        service.withIntent(shadowApp.nextStartedService!!).startCommand(0, 2)
        assertTrue(overlay.showDot)

        // The stop tap only records a stopService call, so destroy() runs onDestroy by hand to
        // check that the window goes away.
        compose.onNodeWithText("停止准星").performScrollTo().performClick()
        assertNotNull(shadowApp.nextStoppedService)
        service.destroy()
        assertTrue(windows.views.none { it is CrosshairView })
        compose.onNodeWithText("启动准星").assertExists()
    }

    @Test
    fun autoStartStartsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted and auto start saved, the launch effect starts the overlay
        // at once, so the button already reads 停止准星.
        prefs.edit().putBoolean(KEY_AUTO_START, true).commit()
        launch()
        compose.onNodeWithText("停止准星").assertExists()
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
    }
}
