/*
 * A list preference that can show a colour grid or a texture preview beside its summary, and next
 * to each option in its selection dialog. setImageResource and setImageColors store the row's
 * preview, which is redrawn after every bind once the ImageView is laid out. Per-entry maps set
 * through setEntryColors and setEntryBackgrounds switch onClick to a custom dialog built on
 * PreviewAdapter; with neither map set, the standard ListPreference dialog is used. A chosen entry
 * is saved only if the change listener accepts it.
 */
package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

import com.stealthcopter.nexusrevamped.preferences.fragments.onImageViewLaidOut
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background
import com.stealthcopter.nexusrevampedpro.R

class PreferenceListIcon(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    /**
     * Both maps are keyed by entry value, not by the displayed entry text.
     */
    private var entryColors: Map<String, List<Int>>? = null
    private var entryBackgrounds: Map<String, Background>? = null
    private var colors: List<Int>? = null
    private var bg: Background? = null
    private var holderView: View? = null
    private var imageView: ImageView? = null

    init { widgetLayoutResource = R.layout.widget_image }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        imageView = holder.findViewById(R.id.imageView) as ImageView
        holderView = holder.findViewById(R.id.holderView)

        // Drawing always waits for layout here. When both a texture and colours are set, the
        // colour grid is drawn second and replaces the texture image.
        imageView?.onImageViewLaidOut {
            bg?.let { setImageResource(it) }
            colors?.let { setImageColors(it) }
            if (bg == null && colors == null) {
                holderView?.visibility = View.GONE
            }
        }
    }

    fun setImageResource(bg: Background) {
        this.bg = bg
        holderView?.visibility = View.VISIBLE
        imageView?.let { createWidgetResource(it, bg) }
    }

    fun setImageColors(colors: List<Int>) {
        this.colors = colors
        holderView?.visibility = View.VISIBLE
        imageView?.let { createWidgetColors(it, colors) }
    }

    /**
     * Image, bitmap and background are all reset because createWidgetResource may have put the
     * texture in either the image or the background.
     */
    fun clear() {
        bg = null
        colors = null
        holderView?.visibility = View.GONE
        imageView?.setImageDrawable(null)
        imageView?.setImageBitmap(null)
        imageView?.background = null
    }

    fun setEntryColors(colorMap: Map<String, List<Int>>) {
        entryColors = colorMap
    }

    fun setEntryBackgrounds(bgMap: Map<String, Background>) {
        entryBackgrounds = bgMap
    }

    override fun onClick() {
        val colorMap = entryColors
        val backgroundMap = entryBackgrounds

        // The custom dialog is used when at least one preview map exists; entries missing from
        // both maps get a row with its preview hidden.
        if (colorMap != null || backgroundMap != null) {
            val currentValue = value
            val ctx = context

            AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setAdapter(
                            PreviewAdapter(
                                    ctx,
                                    entries.map(CharSequence::toString),
                                    entryValues.map(CharSequence::toString),
                                    colorMap,
                                    backgroundMap,
                                    currentValue
                            )
                    ) { dialog, which ->
                        entryValues[which].toString().let { newValue ->
                            if (callChangeListener(newValue)) {
                                // Assigning value stores the new choice; this runs only when the
                                // change listener returns true.
                                value = newValue
                            }
                        }
                        // Closes the dialog whether or not the choice was accepted.
                        dialog.dismiss()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        } else {
            // Falls back to ListPreference's normal dialog.
            super.onClick()
        }
    }

    /**
     * Takes its entries and current value when the dialog is built; the radio button is checked on
     * the row whose value equals selectedValue.
     */
    private class PreviewAdapter(
            private val context: Context,
            private val entries: List<String>,
            private val entryValues: List<String>,
            private val colorMap: Map<String, List<Int>>?,
            private val bgMap: Map<String, Background>?,
            private val selectedValue: String?
    ) : BaseAdapter() {

        override fun getCount(): Int = entries.size
        override fun getItem(position: Int): Any = entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows may be reused views, so every branch below sets the checked state and preview
            // visibility again.
            val view = convertView
                    ?: LayoutInflater.from(context).inflate(R.layout.list_item_color_preview, parent, false)
            val radioButton = view.findViewById<RadioButton>(R.id.radioButton)
            val textView = view.findViewById<TextView>(R.id.textView)
            val colorHolder = view.findViewById<View>(R.id.colorHolder)
            val colorPreview = view.findViewById<ImageView>(R.id.colorPreview)

            val value = entryValues[position]

            textView.text = entries[position]
            radioButton.isChecked = value == selectedValue

            val colors = colorMap?.get(value)
            val bg = bgMap?.get(value)

            // If an entry value is in both maps, its colours win over its texture.
            when {
                colors != null -> {
                    colorHolder.visibility = View.VISIBLE
                    // The drawing is posted to the view's queue so the preview can be laid out
                    // first, because createWidgetColors draws nothing while its size is zero.
                    colorPreview.post { createWidgetColors(colorPreview, colors) }
                }
                bg != null -> {
                    colorHolder.visibility = View.VISIBLE
                    colorPreview.post { createWidgetResource(colorPreview, bg) }
                }
                else -> colorHolder.visibility = View.GONE
            }

            return view
        }
    }
}
