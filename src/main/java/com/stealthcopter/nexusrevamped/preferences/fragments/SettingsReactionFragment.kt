/*
 * Shows the reaction settings screen and passes the "Screen_Battery" key to the base class.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import com.stealthcopter.nexusrevampedpro.R

class SettingsReactionFragment : SettingsFragment(R.xml.reaction, listOf("Screen_Battery"))
