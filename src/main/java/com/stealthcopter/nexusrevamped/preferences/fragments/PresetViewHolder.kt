/*
 * Binds one theme to a list row: its title, its action buttons and its preview images. Each bind
 * first resets the visibility and images, because recycled holders keep the previous row's state.
 * A preset shows its bundled drawable if it has one. A custom theme loads its saved map from file
 * once and feeds two previews. The background preview tries, in order, a saved image file, then a
 * solid color, then a tiled texture. The particle color preview is drawn only after its view has
 * been laid out.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.stealthcopter.nexusrevamped.databinding.ItemPresetBinding
import com.stealthcopter.nexusrevamped.preferences.prefrences.createWidgetColors
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.ThemeItem
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import com.stealthcopter.nexusrevamped.settings.loadThemeFromFile
import com.stealthcopter.nexusrevampedpro.R

/**
 * The holder takes no action itself; every tap goes to onThemeClicked together with the matching
 * ThemeAction.
 */
class PresetViewHolder(private val binding: ItemPresetBinding, private val onThemeClicked: (ThemeItem, ThemeAction) -> Unit) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(theme: ThemeItem) {
        val context = binding.root.context

        binding.apply {
            name.text = theme.title
            // Without this reset, a recycled row could still show the previous theme's previews.
            backgroundPreviewHolder.visibility = View.GONE
            colorPreviewHolder.visibility = View.GONE
            // Both the image and the background are cleared, because custom previews set a bitmap
            // as the image but a color or texture as the background.
            backgroundPreview.setImageDrawable(null)
            backgroundPreview.background = null
            colorPreview.setImageDrawable(null)

            // Delete turns INVISIBLE and keeps its space, while rename turns GONE and collapses.
            deleteButton.visibility = if (theme.isCustom) View.VISIBLE else View.INVISIBLE
            renameButton.visibility = if (theme.isCustom) View.VISIBLE else View.GONE

            // The listeners capture the theme being bound, and binding again replaces them.
            root.setOnClickListener {
                onThemeClicked(theme, ThemeAction.CLICK)
            }
            deleteButton.setOnClickListener {
                onThemeClicked(theme, ThemeAction.DELETE)

            }
            renameButton.setOnClickListener {
                onThemeClicked(theme, ThemeAction.RENAME)

            }


            // A preset with no image resource shows no preview, and presets never show the color
            // preview.
            if (theme.isPreset && theme.image != null) {
                backgroundPreviewHolder.visibility = View.VISIBLE
                backgroundPreview.imageTintList = null
                backgroundPreview.setImageResource(theme.image)

            }

            if (theme.isCustom && theme.customId != null) {
                // Read once and shared by the background preview and the color preview.
                val themeData = loadThemeFromFile(theme.customId)

                backgroundPreviewHolder.visibility = View.VISIBLE
                showBackgroundPreview(context, theme.customId, themeData)

                colorPreviewHolder.visibility = View.VISIBLE
                // Drawing waits until colorPreview's next layout pass, through the one-shot
                // onImageViewLaidOut.
                colorPreview.onImageViewLaidOut {
                    showParticleColorsPreview(themeData)
                }
            }
        }
    }

    private fun showBackgroundPreview(
        context: Context,
        themeId: Long,
        themeData: Map<String, Any?>
    ) {
        // Setting_BG is stored as a string; a missing or non-numeric value yields null, which is
        // passed on to fromId.
        val bgId = (themeData["Setting_BG"] as? String)?.toIntOrNull()
        val background = Settings.Companion.Background.fromId(bgId)

        // First check if we have a background image for this theme
        getBackgroundImage(themeId).let {
            // A saved image file takes precedence. If the file is missing or fails to decode, the
            // code falls through to the color and texture checks.
            if (it.exists()) {
                BitmapFactory.decodeFile(it.absolutePath)?.let {
                    binding.backgroundPreview.apply {
                        setImageBitmap(it)
                        imageTintList = null
                    }
                    return
                }
            }
        }


        // If the theme uses a solid color background
        if (background == Settings.Companion.Background.BG_COLOR) {
            // The color is read as a Double and truncated to Int. For example, -16777216.0 becomes
            // -16777216, which is opaque black. A missing or non-Double value also gives
            // Color.BLACK.
            val colorValue = (themeData["bg_color"] as? Double)?.toInt() ?: Color.BLACK
            binding.backgroundPreview.apply {
                setBackgroundColor(colorValue)
                imageTintList = null
            }
            return
        }

        // Set texture background
        getTextureResource(background)?.let {
            try {
                ContextCompat.getDrawable(context, it)?.let { drawable ->
                    (drawable as? BitmapDrawable)?.let { bitmapDrawable ->
                        bitmapDrawable.setTileModeXY(
                            Shader.TileMode.REPEAT,
                            Shader.TileMode.REPEAT
                        )
                        binding.backgroundPreview.apply {
                            setBackground(bitmapDrawable)
                            imageTintList = null
                        }
                    }
                }
            } catch (e: Exception) {
                // Continue with default
            }
        }
    }


    /**
     * Maps each textured Background to its drawable; every other value gives null.
     */
    private fun getTextureResource(bg: Settings.Companion.Background): Int? {
        return when (bg) {
            Settings.Companion.Background.BG_NEXUS           -> R.drawable.texture_nexus
            Settings.Companion.Background.BG_NEXUS_DARK      -> R.drawable.texture_nexus_dark
            Settings.Companion.Background.BG_NEXUS_WHITE     -> R.drawable.texture_nexus_white
            Settings.Companion.Background.BG_GRID            -> R.drawable.texture_grid
            Settings.Companion.Background.BG_HONEYCOMB       -> R.drawable.texture_honeycomb
            Settings.Companion.Background.BG_CARBON_FIBRE    -> R.drawable.texture_carbonfibre
            Settings.Companion.Background.BG_BRUSHED_METAL   -> R.drawable.metal7
            Settings.Companion.Background.BG_BOOT            -> R.drawable.texture_boot
            Settings.Companion.Background.BG_GOO             -> R.drawable.texture_goo
            Settings.Companion.Background.BG_CAMO            -> R.drawable.texture_camo
            Settings.Companion.Background.BG_GOO2            -> R.drawable.texture_goo2
            Settings.Companion.Background.BG_SQUARES         -> R.drawable.texture_squares
            else -> null
        }
    }


    private fun showParticleColorsPreview(themeData: Map<String, Any?>) {
        // Parsed the same way as Setting_BG, so an unreadable value also reaches fromId as null.
        val fgId = (themeData["Setting_FG"] as? String)?.toIntOrNull()
        val foreground = Settings.Companion.Foreground.fromId(fgId)

        // For custom particles, get colors from theme
        val colors = if (foreground == Settings.Companion.Foreground.FG_CUSTOM) {
            getCustomColorsFromTheme(themeData)
        } else {
            foreground.colors
        }

        // An empty color list draws nothing, for example when the custom particle count is 0.
        if (colors.isEmpty()) return

        createWidgetColors(binding.colorPreview, colors)
    }

    private fun getCustomColorsFromTheme(themeData: Map<String, Any?>): List<Int> {
        val defaultColors = Settings.Companion.Foreground.FG_NEXUS.colors
        // The count defaults to 4 when it is missing or unparsable; a value of 0 or below gives an
        // empty range and so no colors.
        val numParticles = (themeData["Setting_Custom_Particles_No"] as? String)?.toIntOrNull() ?: 4

        // Each particle uses its own saved color if there is one. Otherwise it takes the FG_NEXUS
        // color at the same position, or the first one when the list is shorter. For example,
        // particle 6 with no saved color uses defaultColors[5] if that exists, and
        // defaultColors[0] if not.
        return (1..numParticles).map { i ->
            (themeData["particle_color$i"] as? Double)?.toInt()
                ?: defaultColors.getOrElse(i - 1) { defaultColors[0] }
        }
    }


}
