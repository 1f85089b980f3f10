/*
 * Draws preview images into an ImageView, either as a grid of colour cells painted onto a new
 * bitmap or as a texture drawable chosen from a Background value. normalizeColors stretches a
 * short colour list to exactly eight entries, so that createWidgetColors can paint them row by row
 * into a 4x2 grid sized from the view's current width and height. createWidgetResource picks a
 * drawable and, depending on whether its bitmap is smaller than the view, either tiles it as the
 * view background or sets it as the image. Both read the view's size, so they are meant to run
 * after layout.
 */
package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background
import com.stealthcopter.nexusrevampedpro.R

import timber.log.Timber

// Spreads 1..8 colours over the 8 cells of a 4x2 grid; other sizes give null
fun normalizeColors(colorsIn: List<Int>): List<Int>? {
    // Cells are filled row-major, with the first four forming the top row; for example, three
    // colours give a top row of c0,c0,c1,c1 and a bottom row of c2 in every cell.
    return when (colorsIn.size) {
        1 -> List(8) { colorsIn[0] }
        2 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1], colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1])
        3 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1], colorsIn[2], colorsIn[2], colorsIn[2], colorsIn[2])
        4 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1], colorsIn[2], colorsIn[2], colorsIn[3], colorsIn[3])
        5 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[2], colorsIn[3], colorsIn[3], colorsIn[4], colorsIn[4])
        6 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[3], colorsIn[4], colorsIn[4], colorsIn[5], colorsIn[5])
        7 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[3], colorsIn[4], colorsIn[5], colorsIn[6], colorsIn[6])
        8 -> colorsIn
        else -> null
    }
}

fun createWidgetColors(imageView: ImageView, colorsIn: List<Int>) {
    val x = imageView.width
    val y = imageView.height
    // A null result, from an empty list or one with more than eight colours, ends the call and
    // leaves the view untouched.
    val colors = normalizeColors(colorsIn) ?: return

    if (x != 0 && y != 0) {
        // Integer division: a 203px-wide view gives 50px cells, so the rightmost 3px stay
        // unpainted and transparent.
        val cellWidth = x / 4
        val cellHeight = y / 2
        val bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()

        for (row in 0 until 2) {
            for (col in 0 until 4) {
                val index = row * 4 + col
                if (index >= colors.size) break

                paint.color = colors[index]
                canvas.drawRect(
                    (col * cellWidth).toFloat(),
                    (row * cellHeight).toFloat(),
                    ((col + 1) * cellWidth).toFloat(),
                    ((row + 1) * cellHeight).toFloat(),
                    paint
                )
            }
        }
        // Removes any tint so the drawn colours show unchanged.
        imageView.imageTintList = null
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
    } else {
        // Nothing is drawn while the view has no size; callers wait for layout or post the call.
        Timber.e("Imageview is 0,0")
    }
}

fun createWidgetResource(imageView: ImageView, bg: Background) {
    // Any value not listed maps to null, and the view is then left unchanged.
    val drawable = when (bg) {
        Background.BG_NEXUS -> R.drawable.texture_nexus
        Background.BG_NEXUS_DARK -> R.drawable.texture_nexus_dark
        Background.BG_NEXUS_WHITE -> R.drawable.texture_nexus_white
        Background.BG_GRID -> R.drawable.texture_grid
        Background.BG_HONEYCOMB -> R.drawable.texture_honeycomb
        Background.BG_CARBON_FIBRE -> R.drawable.texture_carbonfibre
        Background.BG_BRUSHED_METAL -> R.drawable.metal7
        Background.BG_BOOT -> R.drawable.texture_boot
        Background.BG_GOO -> R.drawable.texture_goo
        Background.BG_CAMO -> R.drawable.texture_camo
        Background.BG_GOO2 -> R.drawable.texture_goo2
        Background.BG_SQUARES -> R.drawable.texture_squares
        else -> null
    }?.let {
        // Each listed resource must be a bitmap drawable; any other drawable type makes this cast
        // throw ClassCastException.
        ContextCompat.getDrawable(imageView.context, it) as BitmapDrawable
    }

    drawable?.let {
        // A texture smaller than the view in either dimension is repeated as the background. For
        // example, a 256x256 texture in a 300x100 view is tiled, while a 512x512 one is set as the
        // image.
        if (it.bitmap.width < imageView.width || it.bitmap.height < imageView.height) {
            it.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            imageView.background = it
            imageView.setImageDrawable(null)
        } else {
            imageView.background = null
            imageView.setImageDrawable(it)
        }

        imageView.imageTintList = null
        imageView.visibility = View.VISIBLE
    }
}
