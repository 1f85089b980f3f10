/*
 * A preference row whose widget area shows either an image file from the app's private storage or
 * a colour grid. The setters store their argument so a later bind can redraw it, and they draw at
 * once if a view is already bound. onBindViewHolder resets the reused ImageView, then calls
 * loadContent right away when the view already has a width, or once layout finishes. When neither
 * a path nor colours are stored, the whole widget holder is hidden.
 */
package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.stealthcopter.nexusrevamped.preferences.fragments.onImageViewLaidOut
import com.stealthcopter.nexusrevampedpro.R

import java.io.File

class PreferenceIcon(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    /**
     * These hold the last path and colour list passed in, and loadContent replays them on each
     * bind. If both are set, the colour grid is drawn after the image and replaces it.
     */
    private var filePath: String? = null
    private var colors: List<Int>? = null
    private var holderView: View? = null
    private var imageView: ImageView? = null

    init { widgetLayoutResource = R.layout.widget_image }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The views are looked up again on every bind because the holder may be reused for another
        // row.
        imageView = holder.findViewById(R.id.imageView) as ImageView
        holderView = holder.findViewById(R.id.holderView)

        // Clears images, tints and filters left by a previous binding so that stale content
        // doesn't show.
        imageView?.apply {
            setImageDrawable(null)
            background = null
            imageTintList = null
            colorFilter = null
        }

        if ((imageView?.width ?: 0) > 0) {
            loadContent()
        } else {
            imageView?.onImageViewLaidOut { loadContent() }
        }
    }

    private fun loadContent() {
        filePath?.let { setImageFromPath(it) }
        colors?.let { setImageColors(it) }
        if (filePath == null && colors == null) {
            holderView?.visibility = View.GONE
        }
    }

    fun setImageFromPath(filePath: String) {
        this.filePath = filePath
        // With no bound view, only the path is stored, and loadContent applies it on the next
        // bind.
        val view = imageView ?: return

        // The path is taken relative to the app's private files directory.
        val file = File(context.filesDir, filePath)
        if (!file.exists()) {
            holderView?.visibility = View.GONE
            return
        }

        // The first decode only reads the image's dimensions, so the sample size can be chosen
        // before any pixels are loaded.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // The target is at least 128px, even for a narrower view.
        val targetSize = view.width.coerceAtLeast(128)
        options.inSampleSize = calculateInSampleSize(options, targetSize, targetSize)
        options.inJustDecodeBounds = false

        val bmp = BitmapFactory.decodeFile(file.absolutePath, options)
        if (bmp != null) {
            view.apply {
                background = null
                imageTintList = null
                colorFilter = null
                setImageBitmap(bmp)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            holderView?.visibility = View.VISIBLE
        } else {
            holderView?.visibility = View.GONE
        }
    }

    private fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {
        val (height, width) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // The factor doubles while the half-size image still meets both targets. For a 2000x1500
        // image and a target of 300, the halves are 1000x750: factor 2 passes (500, 375) but 4
        // fails (187 < 300), so 4 is returned and the decoded bitmap is 500x375.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun setImageColors(colors: List<Int>) {
        this.colors = colors
        // The holder is shown before drawing; if the view has no size yet, nothing is drawn, but
        // the colours are kept for the next bind.
        holderView?.visibility = View.VISIBLE
        imageView?.let { createWidgetColors(it, colors) }
    }

    /**
     * Forgets both sources, so later binds keep the widget hidden.
     */
    fun clear() {
        filePath = null
        colors = null
        imageView?.setImageDrawable(null)
        holderView?.visibility = View.GONE
    }
}
