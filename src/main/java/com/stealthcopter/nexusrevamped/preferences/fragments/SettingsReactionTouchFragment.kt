/*
 * Shows the touch reaction settings from its XML and adds no behaviour.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevampedpro.R

class SettingsReactionTouchFragment : SettingsFragment(R.xml.reaction_touch)
