/*
 * Shows theme entries in a RecyclerView: preset themes on tab 0 and custom themes on every other
 * tab, with the adapter rebuilt on each load. Each row reports back through one callback with a
 * ThemeAction. A click applies the theme and finishes the activity. Rename and delete change a
 * custom theme and then reload tab 1. The floating button opens a name dialog that saves the
 * current settings as a new custom theme and then shows the custom tab. The ImageView extension at
 * the end runs an action once, after the view's next layout pass.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.stealthcopter.nexusrevamped.databinding.DialogRenameBinding
import com.stealthcopter.nexusrevamped.databinding.FragmentPresetBinding
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.ThemeItem
import com.stealthcopter.nexusrevamped.settings.activateTheme
import com.stealthcopter.nexusrevamped.settings.deleteBackgroundImage
import com.stealthcopter.nexusrevamped.settings.deleteTheme
import com.stealthcopter.nexusrevamped.settings.loadCustomThemes
import com.stealthcopter.nexusrevamped.settings.loadPresetThemes
import com.stealthcopter.nexusrevamped.settings.renameTheme
import com.stealthcopter.nexusrevamped.settings.saveTheme
import com.stealthcopter.nexusrevamped.ui.TabLayoutListener
import com.stealthcopter.nexusrevampedpro.R

class PresetFragment : Fragment() {

    /**
     * Set in onCreateView and used by onViewCreated, loadThemes and the save dialog's callback, so
     * none of these may run before onCreateView.
     */
    private lateinit var binding: FragmentPresetBinding
    /**
     * One Settings object serves both paths: applyPreset and prefs on a click, and prefs when a
     * new theme is saved.
     */
    private val settings = Settings()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = FragmentPresetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the fragment has no activity, setup stops here: no list, no tab listener and no
        // button listener are installed.
        val activity = activity ?: return

        binding.apply {
            presetRecyclerView.layoutManager = LinearLayoutManager(context)
            presetRecyclerView.addItemDecoration(
                MaterialDividerItemDecoration(
                    activity,
                    MaterialDividerItemDecoration.VERTICAL
                )
            )

            // -- Init data ------------------------------------
            loadThemes(0)

            // The listener passes the selected tab's index, and each selection rebuilds the
            // adapter through loadThemes.
            presetTabs.addOnTabSelectedListener(TabLayoutListener(activity, presetTabs) { tab ->
                loadThemes(tab)
            })

            saveNewThemeFAB.setOnClickListener {
                saveCurrentTheme(activity)
            }
        }
    }

    private fun loadThemes(tab: Int) {
        binding.apply {
            // Only index 0 means presets; any other index loads the custom themes.
            val themes = if (tab == 0) loadPresetThemes() else loadCustomThemes()

            // Pass data in
            presetRecyclerView.adapter = PresetAdapter(themes) { theme, action ->
                when (action) {
                    // Rename and delete reload tab 1 directly, because the view holder shows these
                    // buttons only on custom themes.
                    ThemeAction.RENAME -> {
                        activity?.let { activity ->
                            showRenameDialog(activity, theme) { loadThemes(1) }
                        }
                    }

                    ThemeAction.DELETE -> {
                        deleteTheme(theme.customId!!)
                        loadThemes(1)
                    }

                    ThemeAction.CLICK -> {
                        // The stored background image is removed on every click, before the check
                        // for preset or custom and whatever the theme's type.
                        deleteBackgroundImage()
                        // The two checks are independent; an item that is neither preset nor
                        // custom only loses the background image and leaves the activity open.
                        if (theme.isPreset) {
                            settings.applyPreset(theme.presetValue!!)
                            activity?.finish()
                        }
                        if (theme.isCustom) {
                            activateTheme(settings.prefs, theme.customId!!)
                            activity?.finish()
                        }
                    }
                }
            }
        }
    }

    private fun showRenameDialog(context: Context, theme: ThemeItem, onRenamed: () -> Unit) {
        // A new dialog layout is inflated on each call, with the text field prefilled with the
        // current title.
        val dialogBinding = DialogRenameBinding.inflate(layoutInflater)
        dialogBinding.apply {
            renameEditText.setText(theme.title)
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.rename_theme_title)
                .setView(root)
                .setPositiveButton(R.string.save_theme) { dialog, _ ->
                    theme.customId?.let {
                        val newName = renameEditText.text.toString()
                        renameTheme(it, newName)
                        onRenamed()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .show()
        }
    }

    private fun saveCurrentTheme(context: Context) {
        // The rename layout is reused here as an empty name field.
        val dialogBinding = DialogRenameBinding.inflate(layoutInflater)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.save_new_theme_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.save_theme) { dialog, _ ->
                saveTheme(
                    settings.prefs,
                    dialogBinding.renameEditText.text.toString()
                )
                // Reloads the custom list so the new theme appears, under its own tab.
                binding.presetTabs.getTabAt(1)?.select()
                // This explicit reload refreshes the list whether or not selecting the tab has
                // already triggered the tab listener.
                loadThemes(1)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }
}

/**
 * The layout listener removes itself before it calls the action, so later layout passes do not run
 * the action again; each call adds a new one-shot listener.
 */
fun ImageView.onImageViewLaidOut(action: () -> Unit) {
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Remove listener to ensure one-time execution
            viewTreeObserver?.removeOnGlobalLayoutListener(this)
            // Because the listener is removed first, a layout that the action itself triggers does
            // not run it again.
            action()
        }
    }

    viewTreeObserver?.addOnGlobalLayoutListener(listener)
}
