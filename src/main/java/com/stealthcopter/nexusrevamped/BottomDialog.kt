/*
 * Material bottom-sheet dialog driven by a chainable API. Each setter updates the inflated view
 * binding and returns the dialog, so calls can be strung together before show(). Title and message
 * are applied in init. Sections and checkboxes are appended to the settings holder in the order
 * they are added. Each button click runs its action first and then dismisses the sheet unless the
 * caller opted out.
 */
package com.stealthcopter.nexusrevamped

import android.content.Context
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.stealthcopter.nexusrevamped.databinding.DialogBottomSheetBinding
import com.stealthcopter.nexusrevampedpro.R

class BottomDialog(
    context: Context,
    title: String? = null,
    message: String? = null
) : BottomSheetDialog(context, R.style.AppBottomSheetDialog) {

    /**
     * This property initializer runs before the init block, so the setters called from init
     * already have views to write to.
     */
    val binding = DialogBottomSheetBinding.inflate(layoutInflater)

    init {
        setTitle(title)
        setMessage(message)

        setContentView(binding.root)
    }

    fun setTitle(title: String?): BottomDialog {
        binding.title.text = title
        binding.title.isVisible = title.isNotNullOrEmpty()
        return this
    }

    fun setMessage(message: String?): BottomDialog {
        binding.message.text = message
        binding.message.isVisible = message.isNotNullOrEmpty()
        return this
    }

    fun setPositive(text: String, shouldDismiss: Boolean = true, clickAction: (() -> Unit)? = null): BottomDialog {
        return setButton(binding.btnPositive, text, shouldDismiss, clickAction)
    }

    fun setNeutral(text: String, shouldDismiss: Boolean = true, clickAction: (() -> Unit)? = null): BottomDialog {
        return setButton(binding.btnNeutral, text, shouldDismiss, clickAction)
    }

    fun setNegative(text: String, shouldDismiss: Boolean = true, clickAction: (() -> Unit)? = null): BottomDialog {
        return setButton(binding.btnNegative, text, shouldDismiss, clickAction)
    }

    fun addSection(title: String): BottomDialog {

        val textView = TextView(context)
        textView.text = title
        // Subhead text with the small padding dimension above and below it and none at the sides,
        // which separates groups of checkboxes.
        textView.setTextAppearance(R.style.TextAppearance_AppCompat_Subhead)
        val padding = context.resources.getDimensionPixelSize(R.dimen.vsmall_padding)
        textView.setPadding(0, padding, 0, padding)

        binding.settingsHolder.addView(textView)
        return this
    }

    fun addCheckboxSetting(text: String, isChecked: Boolean, clickAction: (value: Boolean) -> Unit): BottomDialog {
        val checkBox = MaterialCheckBox(context)
        checkBox.text = text
        checkBox.isChecked = isChecked
        // The listener ignores its state argument and reads checkBox.isChecked instead. It hands
        // clickAction the new boolean on every change, so the callback must tolerate repeated
        // calls.
        checkBox.addOnCheckedStateChangedListener { _, _ ->
            clickAction(checkBox.isChecked)
        }
        binding.settingsHolder.addView(checkBox)

        return this
    }

    private fun setButton(
        button: MaterialButton,
        text: String,
        shouldDismiss: Boolean = true,
        clickAction: (() -> Unit)? = null
    ): BottomDialog {
        button.text = text
        button.isVisible = text.isNotNullOrEmpty()
        // Replaces any earlier listener on this button. Because the action runs before dismiss(),
        // it still sees the dialog open. With shouldDismiss set to false, the sheet stays up after
        // the click.
        button.setOnClickListener {
            clickAction?.invoke()
            if (shouldDismiss) {
                dismiss()
            }
        }
        return this
    }


}
