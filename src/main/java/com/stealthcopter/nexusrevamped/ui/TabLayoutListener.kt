/*
 * Adapts TabLayout's three-callback listener to a single callback that takes a tab index.
 */
package com.stealthcopter.nexusrevamped.ui

import android.app.Activity
import com.google.android.material.tabs.TabLayout

/**
 * Reports the index of each newly selected tab of tabLayout to onTabSelected. Reselecting the
 * current tab or leaving one reports nothing. The activity is the screen that owns tabLayout.
 */
@Suppress("UNUSED_PARAMETER")
class TabLayoutListener(
    activity: Activity,
    private val tabLayout: TabLayout,
    private val onTabSelected: (Int) -> Unit,
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab falls back to the layout's selected position, which TabLayout gives as -1
        // when no tab is selected.
        onTabSelected(tab?.position ?: tabLayout.selectedTabPosition)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
