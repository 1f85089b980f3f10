// Stand-in for the rarepebble colour picker's ColorPreference (com.rarepebble.colorpicker.ColorPreference),
// which no registry here serves. Written from its callers: a preference that stores an Int colour under
// its key (default from android:defaultValue, a colour literal such as #FF00FFE1 or an integer), shows
// the current colour as a swatch in its widget area, and whose showDialog(fragment, requestCode) opens a
// dialog (hex field, A/R/G/B sliders, preview) that hands the confirmed colour to the change listener and
// persists it only if the listener accepts. Views are built in code: no resources of its own.
package com.rarepebble.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

open class ColorPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    /** The current colour; null while nothing is stored and no default was given. */
    var color: Int? = null
        private set

    /** Stores [value] under the key and shows it. */
    fun setColor(value: Int) {
        color = value
        persistInt(value)
        notifyChanged()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        val value = a.peekValue(index) ?: return null
        return if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            value.data
        } else {
            value.coerceToString()?.let { parseDefault(it.toString()) }
        }
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        val fallback = defaultValue as? Int ?: color
        if (fallback == null && !(sharedPreferences?.contains(key) ?: false)) return
        setColor(getPersistedInt(fallback ?: Color.BLACK))
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val frame = holder.findViewById(android.R.id.widget_frame) as? ViewGroup ?: return
        frame.removeAllViews()
        val current = color
        if (current == null) {
            frame.visibility = View.GONE
            return
        }
        val size = dp(32)
        frame.addView(View(context).apply { background = swatch(current) }, ViewGroup.LayoutParams(size, size))
        frame.visibility = View.VISIBLE
    }

    /**
     * Opens the colour dialog over the fragment's context. [requestCode] is accepted for the callers'
     * form; the result goes straight to this preference.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showDialog(fragment: Fragment, requestCode: Int) {
        val ctx = fragment.requireContext()
        var chosen = color ?: Color.BLACK
        var updating = false

        val preview = View(ctx).apply { background = swatch(chosen) }
        val hex = EditText(ctx).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(9))
            setText(toHex(chosen))
        }
        val shifts = intArrayOf(24, 16, 8, 0) // alpha, red, green, blue
        val bars = shifts.map { shift ->
            SeekBar(ctx).apply {
                max = 255
                progress = (chosen ushr shift) and 0xFF
            }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(16)
            setPadding(pad, pad, pad, 0)
            addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
            addView(hex)
            bars.forEach { addView(it) }
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(dialogTitle ?: title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (callChangeListener(chosen)) {
                    setColor(chosen)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        fun show(value: Int, fromText: Boolean) {
            chosen = value
            preview.background = swatch(value)
            updating = true
            if (!fromText) {
                hex.setText(toHex(value))
                hex.error = null
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
            }
            bars.forEachIndexed { i, bar -> bar.progress = (value ushr shifts[i]) and 0xFF }
            updating = false
        }

        hex.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (updating) return
                val parsed = parseHex(s?.toString() ?: "")
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = parsed != null
                hex.error = if (parsed == null) "#AARRGGBB" else null
                if (parsed != null) show(parsed, true)
            }
        })
        bars.forEachIndexed { i, bar ->
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (updating) return
                    val mask = 0xFF shl shifts[i]
                    show((chosen and mask.inv()) or (progress shl shifts[i]), false)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        dialog.show()
    }

    private fun swatch(value: Int) = GradientDrawable().apply {
        setColor(value)
        setStroke(dp(1), Color.GRAY)
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        fun toHex(value: Int) = String.format("#%08X", value)

        /** "#RRGGBB" or "#AARRGGBB" (the '#' may be left out); null when it is no such colour. */
        fun parseHex(text: String): Int? {
            val digits = text.trim().removePrefix("#")
            if (digits.length != 6 && digits.length != 8) return null
            val value = digits.toLongOrNull(16) ?: return null
            return if (digits.length == 6) (value or 0xFF000000L).toInt() else value.toInt()
        }

        /** An XML default: a colour literal ("#..."), hexadecimal ("0x...") or a decimal integer. */
        fun parseDefault(text: String): Int? {
            val t = text.trim()
            return when {
                t.startsWith("#") -> parseHex(t)
                t.startsWith("0x", true) -> t.substring(2).toLongOrNull(16)?.toInt()
                else -> t.toLongOrNull()?.toInt()
            }
        }
    }
}
