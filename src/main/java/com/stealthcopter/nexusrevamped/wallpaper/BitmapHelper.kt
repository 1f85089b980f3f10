/*
 * Prepares pixels for GL ES 1 textures and for the user's background image. findScale picks a
 * decode sample size from bounds-only options, scaleBitmap brings the sides to powers of two, and
 * createTextureBG gives the coordinates that tile a bitmap over the background quad.
 * convertToMutable gives a writable copy while keeping peak memory down. copyImageToStorage turns
 * a picker result into a file path.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import timber.log.Timber

/**
 * Bitmap work for the wallpaper's textures and the custom background image.
 */
object BitmapHelper {

    /**
     * Largest texture side used, which older GL ES 1 devices still take.
     */
    private const val MAX_TEXTURE_SIZE = 2048

    fun loadBitmap(context: Context, resId: Int): Bitmap {
        val options = BitmapFactory.Options()
        // Textures are used at their pixel size, whatever the screen density.
        options.inScaled = false
        return BitmapFactory.decodeResource(context.resources, resId, options)
    }

    /**
     * A mutable bitmap with the pixels of bitmap (bitmap itself when already mutable). With
     * recycle, the pixels wait in a cache file while bitmap is recycled, so the two never take
     * memory at once.
     */
    fun convertToMutable(context: Context, bitmap: Bitmap, recycle: Boolean): Bitmap {
        if (bitmap.isMutable) return bitmap
        // A bitmap may report no config; ARGB_8888 is used for the copy then.
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        // Without recycle, a plain copy is made and the original stays usable, at the cost of
        // holding both in memory.
        if (!recycle) return bitmap.copy(config, true)

        // The file lives in the app's cache dir and is deleted in finally, whether the copy
        // succeeds or throws.
        val file = File.createTempFile("mutable", ".tmp", context.cacheDir)
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val width = bitmap.width
                val height = bitmap.height
                // The mapping is sized to the pixel data, e.g. 100 x 50 at ARGB_8888 takes 100 *
                // 50 * 4 = 20000 bytes.
                val map = raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.byteCount.toLong())
                bitmap.copyPixelsToBuffer(map)
                // The original is recycled only after its pixels are in the file and before the
                // new bitmap is allocated.
                bitmap.recycle()
                val mutable = Bitmap.createBitmap(width, height, config)
                // copyPixelsToBuffer left the position at the end, so it is rewound before the
                // read.
                map.position(0)
                mutable.copyPixelsFromBuffer(map)
                return mutable
            }
        } finally {
            file.delete()
        }
    }

    /**
     * Texture coordinates (top left, bottom left, bottom right, top right) tiling bitmap over the
     * background quad, which is 4 surface widths by 2 surface heights in world units (2 per
     * pixel). Each tile shows the bitmap at scale times its pixel size.
     */
    fun createTextureBG(bitmap: Bitmap, scale: Float, surfaceSize: PointF): FloatArray {
        // Example: a 1080 x 1920 surface with a 540 x 960 bitmap at scale 2 gives u = 2160 / 1080
        // = 2 and v = 1920 / 1920 = 1, so two tiles across and one down.
        val u = 2.0f * surfaceSize.x / (bitmap.width * scale)
        val v = 1.0f * surfaceSize.y / (bitmap.height * scale)
        return floatArrayOf(
            0.0f, 0.0f,
            0.0f, v,
            u, v,
            u, 0.0f
        )
    }

    /**
     * The largest power of two sample size that still decodes the image (bounds in options) at
     * least as large as the surface. For example 4000 x 3000 on 1080 x 1920 gives 1.
     */
    fun findScale(options: BitmapFactory.Options, surfaceSize: PointF): Int {
        var scale = 1
        // The 1f floor stops the loop once a quotient reaches 0 on a zero-sized surface; otherwise
        // 0 >= 0 would double scale forever. Example: 4320 x 7680 on 1080 x 1920 passes at 2 and
        // at 4 (1080 >= 1080, 1920 >= 1920), then fails at 8, giving 4.
        while (options.outWidth / (scale * 2) >= maxOf(surfaceSize.x, 1f) &&
            options.outHeight / (scale * 2) >= maxOf(surfaceSize.y, 1f)
        ) {
            scale *= 2
        }
        return scale
    }

    /**
     * GL ES 1 textures need power of two sides: each side goes to the nearest power of two, at
     * most MAX_TEXTURE_SIZE. The background quad's 0..1 texture coordinates stretch it back to the
     * image's shape.
     */
    fun scaleBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        // Examples: 1000 goes up to 1024, because 1000 - 512 = 488 is not below 1024 - 1000 = 24.
        // 600 goes down to 512, because 88 is below 424. 3000 stops at 2048.
        val width = nearestPowerOfTwo(bitmap.width)
        val height = nearestPowerOfTwo(bitmap.height)
        // When both sides are already right, the same bitmap comes back and it is not recycled.
        if (width == bitmap.width && height == bitmap.height) return bitmap
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        // The input is recycled only when a new bitmap came back, so the caller must use the
        // returned bitmap from then on.
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    private fun nearestPowerOfTwo(size: Int): Int {
        var p = 1
        while (p < size && p < MAX_TEXTURE_SIZE) p *= 2
        // p is now the first power at or above size: take the one below when it is nearer.
        return if (p > size && size - p / 2 < p - size) p / 2 else p
    }

    /**
     * Copies the image picked by the user (the result's content Uri) to getBackgroundImage(), so
     * it outlives the picker's grant. Returns its path, or null when there is nothing to copy.
     */
    fun copyImageToStorage(activity: Activity, result: Intent?): String? {
        val uri = result?.data ?: return null
        val target = getBackgroundImage()
        return try {
            // openInputStream may return null, and that also gives null here.
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            input.use { inStream ->
                target.outputStream().use { inStream.copyTo(it) }
            }
            // Each pick overwrites the same file, so the returned path is the same every time.
            target.absolutePath
        } catch (e: IOException) {
            Timber.e(e, "Could not copy background image")
            null
        } catch (e: SecurityException) {
            Timber.e(e, "Could not copy background image")
            null
        }
    }
}
