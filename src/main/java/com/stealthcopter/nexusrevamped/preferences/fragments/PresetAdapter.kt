/*
 * Binds theme rows for a RecyclerView. Each view holder gets onThemeClicked when it is created,
 * and onBindViewHolder hands it the ThemeItem at that position. The list is used exactly as given,
 * so the item count and the positions follow its size and order.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.stealthcopter.nexusrevamped.databinding.ItemPresetBinding
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.ThemeItem

/**
 * Shows a fixed list of themes, one item_preset row each; row clicks, renames and deletes go to
 * onThemeClicked.
 */
class PresetAdapter(
    private val themes: List<ThemeItem>,
    private val onThemeClicked: (ThemeItem, ThemeAction) -> Unit,
) : RecyclerView.Adapter<PresetViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val binding = ItemPresetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The callback is given once per holder, so a recycled holder keeps it and only its bound
        // ThemeItem changes.
        return PresetViewHolder(binding, onThemeClicked)
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        holder.bind(themes[position])
    }

    override fun getItemCount(): Int = themes.size
}
