/*
 * Runs the wallpaper service's engine in Robolectric and checks what its renderer draws by
 * recording every GL10 call into calls. start builds the service, turns random spawning off,
 * creates the engine and calls the renderer's surface callbacks by hand. frames then clears the
 * record and draws frames, so each test reads only the calls of the frames it asked for. Settings
 * reach the renderer when the tests write the shared preferences file, and particle positions are
 * read from the renderer's private fields by reflection.
 */
package com.stealthcopter.nexusshared

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import org.robolectric.RobolectricTestRunner
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import com.stealthcopter.nexusrevamped.wallpaper.BitmapHelper
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevamped.wallpaper.render.VertexHolder
import com.stealthcopter.nexusrevampedpro.MyWallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle as Beam

/**
 * The live wallpaper as the system runs it: MyWallpaperService's engine, fed surface, touch, offset,
 * sensor and settings events, drawing through a recording GL10 (EGL does not run here, so the
 * test makes the renderer calls the GL thread would make).
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    /**
     * Method name and arguments of each GL call, in call order; frames clears it.
     */
    private val calls = ArrayList<Pair<String, List<Any?>>>()
    /**
     * A dynamic proxy implements every GL10 method with the handler below.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, args ->
        if (m.name == "glGenTextures") (args[1] as IntArray)[args[2] as Int] = TEXTURE
        calls.add(m.name to (args?.toList() ?: emptyList()))
        // Methods returning int get 0 and all others get null, which suits the void GL methods.
        if (m.returnType == Int::class.javaPrimitiveType) 0 else null
    } as GL10

    private lateinit var service: MyWallpaperService
    private lateinit var engine: GlMyWallpaperService.MyEngine
    private val prefs by lazy { service.getSharedPreferences("NexusRevampedSettings", Context.MODE_PRIVATE) }

    /** Starts the service and engine; no random spawns, so only taps make particles. */
    private fun start(beforeEngine: () -> Unit = {}) {
        service = Robolectric.buildService(MyWallpaperService::class.java).create().get()
        // Spawn density is set to 0 before the engine exists, so no random particles appear.
        prefs.edit().putInt("Setting_SpawnDensity", 0).commit()
        // Hook for settings or sensors that must be in place when the engine is built.
        beforeEngine()
        engine = service.onCreateEngine() as GlMyWallpaperService.MyEngine
        // EGLConfig is abstract, so an empty anonymous subclass is passed.
        engine.renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        engine.renderer.onSurfaceChanged(gl, W, H)
    }

    private fun frames(n: Int = 1): List<Pair<String, List<Any?>>> {
        calls.clear()
        repeat(n) { engine.renderer.onDrawFrame(gl) }
        return calls.toList()
    }

    /**
     * Unchecked cast; the caller chooses T to match the field.
     */
    private fun <T> field(name: String): T =
        NexusRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(engine.renderer) as T

    /**
     * Each particle as its direction, x and y.
     */
    private fun particles() = field<List<Beam>>("particles").map { Triple(it.direction, it.x, it.y) }

    /**
     * Every event has downTime and eventTime 0 and no meta state.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** x of the background quad: the first translate after its texture is bound. */
    private fun backgroundX(frame: List<Pair<String, List<Any?>>>): Float {
        // Finds the background texture's bind by its texture-id argument.
        val bind = frame.indexOfFirst { it.first == "glBindTexture" && it.second[1] == TEXTURE }
        return frame.drop(bind).first { it.first == "glTranslatef" }.second[0] as Float
    }

    /**
     * Counts live threads whose name starts with GLWallpaperThread.
     */
    private fun threadsAlive() = Thread.getAllStackTraces().keys.count { it.name.startsWith("GLWallpaperThread") && it.isAlive }

    @Test
    fun engineRunsGlThreadWithSurfaceAndDrawsBackground() {
        start()
        val frame = frames(3)
        // Three frames give the renderer time to load textures; the bind must use GL_TEXTURE_2D
        // with the TEXTURE id.
        val bind = frame.indexOfFirst { it.first == "glBindTexture" && it.second == listOf(GL10.GL_TEXTURE_2D, TEXTURE) }
        assertTrue("background texture bound", bind >= 0)
        val draw = frame.drop(bind).first { it.first == "glDrawElements" }
        // The background quad is drawn as triangles from six indices, two triangles.
        assertEquals(listOf(GL10.GL_TRIANGLES, 6), draw.second.take(2))

        // The engine's surface callbacks start and stop its GL thread; a sized surface sends it into
        // EGL setup, which fails here (no native EGL) and ends the thread.
        val holder = engine.surfaceHolder
        // Errors on the GL thread never reach the test thread, so a default handler collects them
        // and finally restores the original.
        val failures = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(failures) { failures.add(e) } }
        try {
            engine.onSurfaceCreated(holder)
            Thread.sleep(50)
            // After 50 ms the thread started with the surface is still alive, waiting for a size.
            assertEquals("waits for a size", 1, threadsAlive())
            engine.onSurfaceDestroyed(holder)
            // Destroying the surface ends that thread.
            assertEquals(0, threadsAlive())

            engine.onSurfaceCreated(holder)
            engine.onSurfaceChanged(holder, 0, W, H)
            val end = System.currentTimeMillis() + 5000
            // Waits up to five seconds for the thread to end.
            while (threadsAlive() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(50)
            // Exactly one uncaught error, a LinkageError, shows the thread got as far as native
            // EGL.
            assertTrue("EGL attempted: $failures", synchronized(failures) { failures.single() } is LinkageError)
            engine.onSurfaceDestroyed(holder)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun tapAddsParticlePerAllowedDirectionAtItsCell() {
        start()
        // One frame first, so the renderer is set up before the tap.
        frames()
        // A tap at (270, 480) is world (-540, 960): screen pixels double, y flips.
        touch(MotionEvent.ACTION_DOWN, 270f, 480f)
        // The release is 10 px from the press on each axis, a short enough move to count as a tap.
        touch(MotionEvent.ACTION_UP, 280f, 470f)
        frames()
        // Keyed by direction, so each direction must appear exactly once.
        val born = particles().associateBy { it.first }
        assertEquals(Beam.Companion.Direction.entries.toSet(), born.keys)
        val (left, up, right, down) = listOf(Beam.Companion.Direction.LEFT, Beam.Companion.Direction.UP, Beam.Companion.Direction.RIGHT, Beam.Companion.Direction.DOWN).map { born[it]!! }
        // All start at one cell and have moved one tick at one speed.
        assertEquals(up.second, down.second, 0f)
        assertEquals(left.third, right.third, 0f)
        // Up's x must be the midpoint of the left and right x values, within 0.01.
        assertEquals(up.second, (left.second + right.second) / 2, 0.01f)
        assertEquals(left.third, (up.third + down.third) / 2, 0.01f)
        // The allowed distance from the tapped point is three beam heights.
        val cell = 3 * field<VertexHolder>("vertexHolder").beamHeight
        assertTrue("cell x ${up.second}", Math.abs(up.second + 540) <= cell)
        assertTrue("cell y ${left.third}", Math.abs(left.third - 960) <= cell)

        frames()
        val moved = particles().associateBy { it.first }
        // Each particle has moved along its direction: left lowers x, right raises it, up lowers y
        // and down raises it.
        assertTrue(moved.getValue(Beam.Companion.Direction.LEFT).second < left.second)
        assertTrue(moved.getValue(Beam.Companion.Direction.RIGHT).second > right.second)
        assertTrue(moved.getValue(Beam.Companion.Direction.UP).third < up.third)
        assertTrue(moved.getValue(Beam.Companion.Direction.DOWN).third > down.third)

        // A drag over 50 px spawns nothing; with direction "3" only LEFT particles are born.
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 200 px horizontal drag, well over the tap limit.
        touch(MotionEvent.ACTION_UP, 300f, 100f)
        frames()
        // Still only the four particles from the tap.
        assertEquals(4, particles().size)
        // With direction "3" the list afterwards holds only the new LEFT particle.
        prefs.edit().putString("Setting_Direction", "3").commit()
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(MotionEvent.ACTION_UP, 500f, 500f)
        frames()
        assertEquals(listOf(Beam.Companion.Direction.LEFT), particles().map { it.first })

        // Speed by size, with every particle the same size, still moves them.
        prefs.edit().putBoolean("Setting_Speed_Scale", true).commit()
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(MotionEvent.ACTION_UP, 500f, 500f)
        frames()
        // The last particle in the list is the newest one.
        val x = particles().last().second
        frames()
        assertTrue(particles().last().second < x)
    }

    @Test
    fun offsetsPanBackgroundOnlyWithParallax() {
        start()
        // xOffset 0 with a step of 0.25 (five home screens).
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0)
        val atStart = backgroundX(frames())
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0)
        // Moving from offset 0 to 1 shifts the stock background one surface width, 1080, to the
        // left.
        assertEquals(atStart - W, backgroundX(frames()), 0.01f)

        prefs.edit().putBoolean("Setting_Parallax", false).commit()
        // One frame to pick up the parallax change before the offset moves.
        frames()
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0)
        // At offset 0.5 the background stays at -1080, the same as with no pan at all.
        assertEquals(-W.toFloat(), backgroundX(frames()), 0.01f)
    }

    @Test
    fun settingsChangeReachesRendererThroughEngine() {
        start()
        frames()
        // Setting_BG "-2" together with a bg_color: the stock quad goes and the colour becomes the
        // clear colour.
        prefs.edit().putString("Setting_BG", "-2").putInt("bg_color", 0xFF336699.toInt()).commit()
        // The change reloads the textures twice (the reload, then the arrays' reset asks again).
        frames(2)
        val frame = frames()
        val clear = frame.last { it.first == "glClearColor" }.second
        // 0x33, 0x66 and 0x99, each over 255, with alpha 1.
        assertEquals(listOf(0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f), clear)
        assertTrue("no background quad", frame.none { it.first == "glBindTexture" && it.second[1] == TEXTURE })
    }

    @Test
    fun pickedImageBecomesPannedCustomBackground() {
        start()
        // A 128 by 32 PNG, a 4:1 image.
        val picked = File(service.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(128, 32, BufferedImage.TYPE_INT_RGB), "png", picked)
        val uri = Uri.parse("content://picker/picked.png")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.contentResolver).registerInputStream(uri, picked.inputStream())
        // A null result Intent yields a null path.
        assertNull(BitmapHelper.copyImageToStorage(activity, null))
        // What NexusSettingsActivity does with the picker's result
        val path = BitmapHelper.copyImageToStorage(activity, Intent().setData(uri))
        // The copy lands at the path getBackgroundImage gives.
        assertEquals(getBackgroundImage().absolutePath, path)
        Settings().setBackgroundImagePath(path)

        // Two frames let the renderer reload the new background.
        frames(2)
        // At offset 0.5 the expected x is -0.5 * 2 * (7680 - 1080) - 1080 = -6600 - 1080 = -7680.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0)
        // The 4:1 image spans the surface height: 7680 wide, so it pans over 2 * (7680 - 1080).
        assertEquals(-0.5f * 2 * (4 * H - W) - W, backgroundX(frames()), 0.5f)

        // A stored path whose file is gone leaves the stock background, panned one width.
        prefs.edit().putString("Setting_Background_URI", File(service.filesDir, "gone.png").path).commit()
        frames(2)
        // For the stock background the expected x is -0.5 * 1080 - 1080 = -1620.
        assertEquals(-0.5f * W - W, backgroundX(frames()), 0.5f)
    }

    @Test
    fun tiltTurnsSceneOutsideDeadZone() {
        // The shadow accelerometer is registered inside the start hook, before the engine is
        // built.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        start {
            shadowOf(service.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(accelerometer)
            prefs.edit().putBoolean("Setting_ACC", true).commit()
        }
        val sensors = shadowOf(service.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // sin 30° is 0.5, so x = -g/2 must give a 30-degree turn.
        fun tilt(x: Float): Float {
            // y stays 8.5 and z stays 0 in every event; only x varies.
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 8.5f, 0f)).build()
            )
            // The angle is the first argument of the frame's first glRotatef.
            return frames().first { it.first == "glRotatef" }.second[0] as Float
        }
        // x = -g sin(tilt): the scene turns back by the tilt so it stays level.
        assertEquals(30f, tilt(-SensorManager.GRAVITY_EARTH / 2), 0.01f)
        // x = 0.2 falls inside the dead zone, so there is no turn at all.
        assertEquals(0f, tilt(0.2f), 0f)
    }

    private companion object {
        /**
         * Surface width and height in pixels, and the one texture id that glGenTextures hands out.
         */
        const val W = 1080
        const val H = 1920
        const val TEXTURE = 7
    }
}
