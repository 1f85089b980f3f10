/*
 * Brings each screen up to resumed through its full lifecycle under native graphics. screenshot
 * drains the main looper, draws the window's decor view into a bitmap of its laid-out size and
 * saves it as a PNG. For the wallpaper, the only check is that the service is created and
 * onCreateEngine returns without throwing.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.stealthcopter.nexusrevampedpro.MyWallpaperService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app in its host, Robolectric (the README's start command, `mvn -B test -Dtest=AppStart`):
 * the launcher screen and the settings screen are shown and written as PNGs under target/, and the
 * wallpaper engine is created. Left out of the default test run by pom.xml.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        screenshot(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "launcher")
        screenshot(Robolectric.buildActivity(NexusSettingsActivity::class.java).setup().get(), "settings")

        val service = Robolectric.buildService(MyWallpaperService::class.java).create().get()
        val engine = service.onCreateEngine()
        println("wallpaper engine created: ${engine.javaClass.name}")
    }

    private fun screenshot(activity: Activity, name: String) {
        // Runs pending layout and posted work first, so the decor view has a measured size. A zero
        // width or height would make createBitmap throw.
        ShadowLooper.idleMainLooper()
        val view: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        // PNG is lossless, so the quality argument has no effect. use closes the file stream even
        // if compress fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown, written to ${file.absolutePath}")
    }
}
